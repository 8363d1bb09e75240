/*
 * Gson-mapped server record as returned by a connect request. It holds a status ("ok" or "error")
 * with error text, VPN credentials and CA certificate, host, port and protocol, SSH login data,
 * outbound IP, country, remaining time and a private flag. Lombok generates the getters, and the
 * setters are written by hand. @EqualsAndHashCode compares all the instance fields, including the
 * locally set ping, so two records that differ only in ping are not equal. toString returns the
 * name, which may be null.
 */
package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Represents server entity.
 */
@EqualsAndHashCode
public class Server {

    /**
     * Values this class names for the status field.
     */
    public static final String OK = "ok";
    public static final String ERROR = "error";

    @Getter
    @SerializedName("status")
    private String status;

    @Getter
    @SerializedName("error")
    private String error;

    //VPN username
    @Getter
    @SerializedName("username")
    private String username;

    @Getter
    @SerializedName("driver_type")
    private String driver;

    @Getter
    @SerializedName("ca_cert")
    private String caCertificate;

    @Getter
    @SerializedName("ssh_server_port")
    private int sshPort;

    @Getter
    @SerializedName("proto")
    private String protocol;

    @Getter
    @SerializedName("remaining_time")
    private int remainingTime;

    @Getter
    @SerializedName("vpn_password")
    private String vpnPassword;

    @Getter
    @SerializedName("out_ip")
    private String outIP;

    //VPN host
    @Getter
    @SerializedName("address")
    private String address;

    @Getter
    @SerializedName("port")
    private int port;

    @Getter
    @SerializedName("country_code")
    private String countryCode;

    @Getter
    @SerializedName("ssh_user_key")
    private String sshUserKey;

    @Getter
    @SerializedName("name")
    private String name;

    @Getter
    @SerializedName("ssh_user_name")
    private String sshUsername;

    /**
     * Named privateValue because the JSON key "private" is a Java keyword and cannot be a field
     * name.
     */
    @Getter
    @SerializedName("private")
    private int privateValue;

    @Getter
    private int ping;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }

    public void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    public void setOutIP(String outIP) {
        this.outIP = outIP;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setSshUserKey(String sshUserKey) {
        this.sshUserKey = sshUserKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public void setPrivateValue(int privateValue) {
        this.privateValue = privateValue;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public String toString() {
        return getName();
    }
}
