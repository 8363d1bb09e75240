/*
 * Event carrying toast text; the constructor always overwrites the empty default.
 */
package com.jaltatec.wasel.pojo.events;

public class ShowToastEvent {
    public String message = "";

    public ShowToastEvent(String message) {
        this.message = message;
    }
}
