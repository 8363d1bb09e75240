/*
 * Event carrying one found anchor string in a public, mutable field.
 */
package com.jaltatec.wasel.pojo.events;

public class ScannerFoundAnchorEvent {
    public String anchor;

    public ScannerFoundAnchorEvent(String anchor) {
        this.anchor = anchor;
    }
}
