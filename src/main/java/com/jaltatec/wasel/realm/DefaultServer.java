/*
 * Persists one server's connection settings as a Realm object: SSH user and key, NAS version,
 * domain, CA text, IPsec and OpenVPN flags, main IP, a pool of listen addresses and an IPsec
 * shared secret. Each field has a plain getter and setter, with camelCase accessor names over
 * snake_case fields. Once the object is managed by Realm, calling its setters needs an open write
 * transaction.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DefaultServer extends RealmObject {

    private String countryCode;
    private String sshUserKey;
    /**
     * Name is the primary key, so no two stored servers can share one; a plain insert with a
     * duplicate name fails, while copyToRealmOrUpdate replaces the stored row.
     */
    @PrimaryKey
    private String name;
    private String sshUsername;
    /**
     * Realm stores these fields under their snake_case Java names, so renaming one changes the
     * stored schema.
     */
    private String nas_version;
    private String domain;
    private String ca;
    private boolean ipsec_hidden;
    private boolean openvpn_private;
    private String main_ip;
    private boolean openvpn_hidden;
    /**
     * Holds ListenIp objects; on an unsaved object it stays null until setListenIpPool is called.
     */
    private RealmList<ListenIp> listen_ip_pool;
    private String ipsec_shared_secret;

    public String getNasVersion() {
        return nas_version;
    }

    public void setNasVersion(String nasVersion) {
        this.nas_version = nasVersion;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSshUserKey() {
        return sshUserKey;
    }

    public void setSshUserKey(String sshUserKey) {
        this.sshUserKey = sshUserKey;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    public boolean isIpsecHidden() {
        return ipsec_hidden;
    }

    public void setIpsecHidden(boolean ipsecHidden) {
        this.ipsec_hidden = ipsecHidden;
    }

    public boolean isOpenvpnPrivate() {
        return openvpn_private;
    }

    public void setOpenvpnPrivate(boolean openvpnPrivate) {
        this.openvpn_private = openvpnPrivate;
    }

    public String getMainIp() {
        return main_ip;
    }

    public void setMainIp(String mainIp) {
        this.main_ip = mainIp;
    }

    public boolean isOpenvpnHidden() {
        return openvpn_hidden;
    }

    public void setOpenvpnHidden(boolean openvpnHidden) {
        this.openvpn_hidden = openvpnHidden;
    }

    /**
     * Returns the held list itself, not a copy, so edits through it change this server's pool.
     */
    public RealmList<ListenIp> getListenIpPool() {
        return listen_ip_pool;
    }

    public void setListenIpPool(RealmList<ListenIp> listenIpPool) {
        this.listen_ip_pool = listenIpPool;
    }

    public String getIpsecSharedSecret() {
        return ipsec_shared_secret;
    }

    public void setIpsecSharedSecret(String ipsecSharedSecret) {
        this.ipsec_shared_secret = ipsecSharedSecret;
    }

    @Override
    public String toString() {
        return "DefaultServer{" +
                "countryCode='" + countryCode + '\'' +
                ", sshUserKey='" + sshUserKey + '\'' +
                ", name='" + name + '\'' +
                ", sshUsername='" + sshUsername + '\'' +
                ", nas_version='" + nas_version + '\'' +
                ", domain='" + domain + '\'' +
                ", ca='" + ca + '\'' +
                ", ipsec_hidden=" + ipsec_hidden +
                ", openvpn_private=" + openvpn_private +
                ", main_ip='" + main_ip + '\'' +
                ", openvpn_hidden=" + openvpn_hidden +
                ", listen_ip_pool=" + listen_ip_pool +
                ", ipsec_shared_secret='" + ipsec_shared_secret + '\'' +
                '}';
    }
}
