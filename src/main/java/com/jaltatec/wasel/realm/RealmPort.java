/*
 * Realm object wrapping one port, kept as a string rather than a number.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmObject;

public class RealmPort extends RealmObject {
    private String port;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
