/*
 * Realm-persisted server record keyed by name, holding a public key, domain, NAS id, country code,
 * a ListenIp pool, a list of RealmPort entries and a RealmPortsRange link. Unlike RealmSmokeServer
 * it stores no main IP; getMainIp derives one from the first pool entry, and the other methods are
 * plain field accessors.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmSmokeV2Server extends RealmObject {
    private String publicKey;
    private String domain;
    private RealmList<ListenIp> listenIpPool;
    private RealmList<RealmPort> ports;
    private String nasId;
    @PrimaryKey
    private String name;
    private String countryCode;
    /**
     * To-one link; it is null when no range was set.
     */
    private RealmPortsRange portsRange;

    /**
     * Returns getListenIp() of the first pool entry, so a pool of two entries yields the first
     * one's value. An empty list makes first() throw, and a null pool throws NullPointerException;
     * both are caught and yield "". Because all exceptions are caught, a failure inside
     * getListenIp also ends as "".
     */
    public String getMainIp() {
        try {
            return listenIpPool.first().getListenIp();
        } catch (Exception e) {
            return "";
        }
    }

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

    public RealmList<ListenIp> getListenIpPool() {
        return listenIpPool;
    }

    public void setListenIpPool(RealmList<ListenIp> listenIpPool) {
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

    public RealmList<RealmPort> getPorts() {
        return ports;
    }

    public void setPorts(RealmList<RealmPort> ports) {
        this.ports = ports;
    }

    public RealmPortsRange getPortsRange() {
        return portsRange;
    }

    public void setPortsRange(RealmPortsRange portsRange) {
        this.portsRange = portsRange;
    }

    @Override
    public String toString() {
        // Embeds the lists' and range's own toString output, so the text grows with the number of
        // pool entries and ports.
        return "RealmSmokeV2Server{" +
                "publicKey='" + publicKey +
                ", domain='" + domain +
                ", name=" + name +
                ", listenIpPool=" + listenIpPool +
                ", nasId='" + nasId +
                ", countryCode='" + countryCode +
                ", ports=" + ports +
                ", portsRange=" + portsRange +
                '}';
    }
}
