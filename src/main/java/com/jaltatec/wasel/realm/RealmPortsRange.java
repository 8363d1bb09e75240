/*
 * Realm object holding a port range as first and last strings; nothing here parses them or checks
 * that first comes before last.
 */
package com.jaltatec.wasel.realm;

import io.realm.RealmObject;

public class RealmPortsRange extends RealmObject {
    private String first;
    private String last;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }
}
