/*
 * Gson-mapped entry of the "smoke_servers" list. It holds a name, CA, hidden and private flags for
 * IPsec and OpenVPN, a main IP, a pool of listen IPs, an IPsec shared secret, a domain, SSH
 * credentials, a NAS version and a country code. ping carries no annotation and is normally set
 * through setPing. getAddress chooses the connection address, preferring the pool over the main
 * IP. Boolean flags read as false when their keys are missing from the JSON.
 */
package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents server entity.
 */

public class SmokeServer {

    @SerializedName("name")
    private String name;

    @SerializedName("ca")
    private String ca;

    @SerializedName("ipsec_hidden")
    private boolean ipsec_hidden;

    @SerializedName("openvpn_private")
    private boolean openvpn_private;

    @SerializedName("main_ip")
    private String main_ip;

    /**
     * Has no initializer, so it stays null until deserialized or set; getAddress depends on it
     * being non-null.
     */
    @SerializedName("listen_ip_pool")
    private List<String> listenIpPool;

    @SerializedName("ipsec_shared_secret")
    private String ipsec_shared_secret;

    @SerializedName("openvpn_hidden")
    private boolean openvpn_hidden;

    @SerializedName("domain")
    private String domain;

    @SerializedName("ssh_user_key")
    private String sshUserKey;

    @SerializedName("ssh_user_name")
    private String sshUsername;

    @SerializedName("nas_version")
    private String nasVersion;

    @SerializedName("country_code")
    private String countryCode;

    private int ping;


    public String getAddress() {
        String ipAddress = getMain_ip();

        if (!getListenIpPool().isEmpty()) {
            ipAddress = getListenIpPool().get(0);
        }

        return ipAddress;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public String getNasVersion() {
        return nasVersion;
    }

    public void setNasVersion(String nasVersion) {
        this.nasVersion = nasVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSshUserKey() {
        return sshUserKey;
    }

    public void setSshUserKey(String sshUserKey) {
        this.sshUserKey = sshUserKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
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

    public boolean isIpsec_hidden() {
        return ipsec_hidden;
    }

    public void setIpsec_hidden(boolean ipsec_hidden) {
        this.ipsec_hidden = ipsec_hidden;
    }

    public boolean isOpenvpn_private() {
        return openvpn_private;
    }

    public void setOpenvpn_private(boolean openvpn_private) {
        this.openvpn_private = openvpn_private;
    }

    public String getMain_ip() {
        return main_ip;
    }

    public void setMain_ip(String main_ip) {
        this.main_ip = main_ip;
    }

    public boolean isOpenvpn_hidden() {
        return openvpn_hidden;
    }

    public void setOpenvpn_hidden(boolean openvpn_hidden) {
        this.openvpn_hidden = openvpn_hidden;
    }

    public List<String> getListenIpPool() {
        return listenIpPool;
    }

    public void setListenIpPool(List<String> listenIpPool) {
        this.listenIpPool = listenIpPool;
    }

    public String getIpsec_shared_secret() {
        return ipsec_shared_secret;
    }

    public void setIpsec_shared_secret(String ipsec_shared_secret) {
        this.ipsec_shared_secret = ipsec_shared_secret;
    }

    /**
     * Returns the name, which may be null.
     */
    @Override
    public String toString() {
        return getName();
    }
}
