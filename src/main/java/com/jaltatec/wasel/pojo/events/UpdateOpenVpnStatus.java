package com.jaltatec.wasel.pojo.events;

/**
 * Posted by the OpenVPN service on every state change: whether the tunnel is now connected.
 */
public class UpdateOpenVpnStatus {
    /**
     * Final and set once, so each event carries a single state.
     */
    private final boolean mConnected;

    public UpdateOpenVpnStatus(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
