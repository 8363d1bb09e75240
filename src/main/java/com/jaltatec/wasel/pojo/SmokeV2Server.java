/*
 * Gson-mapped record for a second server variant. It holds a public key, domain, name, listen IP
 * pool, NAS id, country code, a ports-range object and an explicit list of ports, plus a ping
 * value set locally. getAddress and the range-bound getters return "" instead of null when their
 * data is missing.
 */
package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmokeV2Server {

    @SerializedName("public_key")
    private String publicKey;

    @SerializedName("domain")
    private String domain;

    @SerializedName("name")
    private String name;

    /**
     * No initializer: null until deserialized or set, yet getAddress calls isEmpty on it directly.
     */
    @SerializedName("listen_ip_pool")
    private List<String> listenIpPool;

    @SerializedName("nas_id")
    private String nasId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("ports_range")
    private SmokeV2ServerPortsRange portsRange;

    @SerializedName("ports")
    private List<String> ports;

    private int ping;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getListenIpPool() {
        return listenIpPool;
    }

    public void setListenIpPool(List<String> listenIpPool) {
        this.listenIpPool = listenIpPool;
    }

    public String getNasId() {
        return nasId;
    }

    public void setNasId(String nasId) {
        this.nasId = nasId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public List<String> getPorts() {
        return ports;
    }

    public void setPorts(List<String> ports) {
        this.ports = ports;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public SmokeV2ServerPortsRange getPortsRange() {
        return portsRange;
    }

    public String getAddress() {
        String ipAddress = "";

        if (!getListenIpPool().isEmpty()) {
            ipAddress = getListenIpPool().get(0);
        }

        return ipAddress;
    }

    /**
     * A null range gives "", otherwise the range object's first value. getPortsRangeLast below
     * follows the same rule for the last value.
     */
    public String getPortsRangeFirst() {
        return portsRange != null ? portsRange.getFirst() : "";
    }

    public String getPortsRangeLast() {
        return portsRange != null ? portsRange.getLast() : "";
    }

    public void setPortsRange(SmokeV2ServerPortsRange portsRange) {
        this.portsRange = portsRange;
    }

    /**
     * Returns the name, which may be null.
     */
    @Override
    public String toString() {
        return getName();
    }

}
