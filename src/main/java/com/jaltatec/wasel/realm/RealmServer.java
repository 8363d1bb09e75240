/*
 * Realm-persisted record of one server entry: its address, port and outIP, SSH login data and
 * port, a CA certificate, a VPN password, status and error text, a remaining-time count and two
 * flags. Each private field has a plain getter and setter. Once the object is managed by Realm,
 * these accessors read and write the database, so setters then need an open write transaction.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@SuppressWarnings("unused")
public class RealmServer extends RealmObject {
    /**
     * Holds the same text as the withTcpUdp field name, so it can name that field in Realm's
     * string-keyed queries such as equalTo(WITH_TCP_UDP, true). Renaming the field alone would
     * leave those queries pointing at a missing column.
     */
    public static final String WITH_TCP_UDP = "withTcpUdp";
    public static final String IS_SERVER_FOR_SMOKE = "serverForSmoke";
    /**
     * Realm primary key: two stored RealmServer rows cannot share a name. copyToRealm throws on a
     * duplicate, while copyToRealmOrUpdate overwrites the existing row.
     */
    @PrimaryKey
    private String name;
    //todo what it is?
    private String userName;
    private String driver;
    private String sshUserKey;
    private String caCertificate;
    private String protocol;
    private String status;
    /**
     * Numeric fields default to 0 and booleans to false until set, so a port or sshPort of 0 can
     * also mean the value was never assigned.
     */
    private int remainingTime;
    private String outIP;
    private String address;
    private int sshPort;
    private String countryCode;
    private String error;
    private int port;
    private String vpnPassword;
    private String sshUsername;
    /**
     * The snake-case field name is the stored column name, so string queries must use
     * openvpn_private even though the accessors use camel case.
     */
    private boolean openvpn_private;
    private boolean withTcpUdp;

    public boolean isOpenvpnPrivate() {
        return openvpn_private;
    }

    public void setOpenvpnPrivate(boolean openvpn_private) {
        this.openvpn_private = openvpn_private;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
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

    public String getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }

    public int getSshPort() {
        return sshPort;
    }

    public void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public String getVpnPassword() {
        return vpnPassword;
    }

    public void setVpnPassword(String vpnPassword) {
        this.vpnPassword = vpnPassword;
    }

    public String getOutIP() {
        return outIP;
    }

    public void setOutIP(String outIP) {
        this.outIP = outIP;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String code) {
        this.countryCode = code;
    }

    public boolean isWithTcpUdp() {
        return withTcpUdp;
    }

    public void setWithTcpUdp(boolean withTcpUdp) {
        this.withTcpUdp = withTcpUdp;
    }

    /**
     * Returns only the primary-key name, so anything that renders servers through toString shows
     * just that name.
     */
    @Override
    public String toString() {
        return getName();
    }
}
