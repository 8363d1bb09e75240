/*
 * One log entry: a state code, a GMT time string and an optional message. The two-argument
 * constructor leaves the message null, and every field can be changed later through its setter.
 */
package com.jaltatec.wasel.pojo;

public class LogEvent {

    /**
     * Codes meant for state. Neither the constructors nor setState check that a value is one of
     * them.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_SMOKE_EVENT = 2;

    private int state;
    private String gmtTime;
    private String message;


    public LogEvent(int state, String gmtTime) {
        this.state = state;
        this.gmtTime = gmtTime;
    }

    public LogEvent(int state, String gmtTime, String message) {
        this.state = state;
        this.gmtTime = gmtTime;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public String getGmtTime() {
        return gmtTime;
    }

    public void setGmtTime(String gmtTime) {
        this.gmtTime = gmtTime;
    }

    public void setState(int state) {
        this.state = state;
    }
}
