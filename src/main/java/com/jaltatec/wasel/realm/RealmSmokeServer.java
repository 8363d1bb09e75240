/*
 * Realm-persisted description of a server keyed by name. It stores a domain, a CA, an IPsec shared
 * secret, a main IP, a pool of ListenIp entries, a country code, SSH login data, a version string
 * and OpenVPN/IPsec visibility flags. Fields keep snake-case names as their stored column names,
 * and the accessors expose camel-case names. Every accessor reads or writes exactly one field, and
 * Realm routes these to the database once the object is managed.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmSmokeServer extends RealmObject {
    /**
     * Primary key, so no two RealmSmokeServer rows can share a name, and toString identifies the
     * object by it.
     */
    @PrimaryKey
    private String name;
    private String domain;
    private String ca;
    private String ipsec_shared_secret;
    /**
     * To-many link to ListenIp objects that keeps the stored order. On an unmanaged instance it
     * stays null until setListenIpPool is called.
     */
    private RealmList<ListenIp> listen_ip_pool;
    private boolean ipsec_hidden;
    private String main_ip;
    private String countryCode;
    private String sshUsername;
    private String sshUserKey;
    private String nas_version;
    private boolean openvpn_private;
    private boolean openvpn_hidden;

    public String getNasVersion() {
        return nas_version;
    }

    public void setNasVersion(String nas_version) {
        this.nas_version = nas_version;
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

    public void setCountryCode(String code) {
        this.countryCode = code;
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

    public void setIpsecHidden(boolean ipsec_hidden) {
        this.ipsec_hidden = ipsec_hidden;
    }

    public boolean isOpenvpnPrivate() {
        return openvpn_private;
    }

    public void setOpenvpnPrivate(boolean openvpn_private) {
        this.openvpn_private = openvpn_private;
    }

    public String getMainIp() {
        return main_ip;
    }

    public void setMainIp(String main_ip) {
        this.main_ip = main_ip;
    }

    public boolean isOpenvpnHidden() {
        return openvpn_hidden;
    }

    public void setOpenvpnHidden(boolean openvpn_hidden) {
        this.openvpn_hidden = openvpn_hidden;
    }

    public RealmList<ListenIp> getListenIpPool() {
        return listen_ip_pool;
    }

    /**
     * Like every setter here, this must run inside a write transaction when the object is managed.
     */
    public void setListenIpPool(RealmList<ListenIp> listen_ip_pool) {
        this.listen_ip_pool = listen_ip_pool;
    }

    public String getIpsecSharedSecret() {
        return ipsec_shared_secret;
    }

    public void setIpsecSharedSecret(String ipsec_shared_secret) {
        this.ipsec_shared_secret = ipsec_shared_secret;
    }

    @Override
    public String toString() {
        // Prints only name, domain, openvpn_hidden and nas_version, so the shared secret, CA and
        // SSH key fields never appear in this text.
        return "RealmSmokeServer{" +
                "name='" + name + '\'' +
                ", domain='" + domain + '\'' +
                ", openvpn_hidden=" + openvpn_hidden +
                ", nas_version=" + nas_version +
                '}';
    }
}
