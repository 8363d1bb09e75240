/*
 * Control interface for a running VPN connection, letting callers reconnect, pause with a reason,
 * resume, react to network changes and stop it. Its interval field is implicitly public static
 * final.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    public enum pauseReason {
        noNetwork,
        userPause,
        screenOff
    }

    int mBytecountInterval = 2;

    void reconnect();

    void pause(pauseReason reason);

    void resume();

    void networkChange();

    boolean stopVPN();

}
