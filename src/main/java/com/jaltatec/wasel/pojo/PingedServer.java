/*
 * Realm-stored pair of a server name and its ping value. Every getter, setter and toString goes
 * through the realmGet$/realmSet$ accessors rather than the fields. A Realm proxy subclass can
 * override these to read and write the managed store, while on a plain instance they just touch
 * the two fields. Each constructor injects the Realm object context first when the instance is a
 * proxy.
 */
package com.jaltatec.wasel.pojo;

import io.realm.RealmObject;
import io.realm.com_jaltatec_wasel_pojo_PingedServerRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class PingedServer extends RealmObject implements com_jaltatec_wasel_pojo_PingedServerRealmProxyInterface {

    private String name;
    private int ping;

    /**
     * Realm needs this public no-argument constructor to create instances itself.
     */
    public PingedServer() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PingedServer(String name, int ping) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Set through the accessors rather than the fields, so a proxy instance stores the values
        // in Realm.
        realmSet$name(name);
        realmSet$ping(ping);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public int getPing() {
        return realmGet$ping();
    }

    public void setPing(int ping) {
        realmSet$ping(ping);
    }

    @Override
    public String toString() {
        return "PingedServer{" +
                "name='" + realmGet$name() + '\'' +
                ", ping=" + realmGet$ping() +
                '}';
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$ping() {
        return ping;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$ping(int ping) {
        this.ping = ping;
    }
}
