/*
 * Realm object wrapping a single listen IP string, used as an element of a server's listen pool.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmObject;

public class ListenIp extends RealmObject {
    private String listenIp;

    public String getListenIp() {
        return listenIp;
    }

    public void setListenIp(String listenIp) {
        this.listenIp = listenIp;
    }
}
