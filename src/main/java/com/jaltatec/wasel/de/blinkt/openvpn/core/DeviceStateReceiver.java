package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the device's network while the VPN runs: pauses the VPN when the network is gone,
 * resumes it when one is back, and tells it when the network changed under it. Screen on/off is
 * also delivered here but does not pause the VPN.
 */
public class DeviceStateReceiver extends BroadcastReceiver implements VpnStatus.ByteCountListener {
    private final OpenVPNManagement mManagement;
    /**
     * True once pause was sent, so pause and resume each go out only once per outage.
     */
    private boolean mPaused = false;
    /**
     * Type and extra info of the last connected network; null until the first connected broadcast.
     */
    private String mLastNetwork = null;

    public DeviceStateReceiver(OpenVPNManagement management) {
        mManagement = management;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action, screen on and off included, is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            networkStateChange(context);
        }
    }

    private void networkStateChange(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            // Repeated broadcasts without a network pause only once.
            if (!mPaused) {
                mPaused = true;
                mManagement.pause(OpenVPNManagement.pauseReason.noNetwork);
            }
            return;
        }
        // Two connections count as the same network when both type and extra info match.
        String network = info.getType() + "/" + info.getExtraInfo();
        if (mPaused) {
            mPaused = false;
            // After a pause only resume is sent, even when the network differs from the one
            // before.
            mManagement.resume();
        } else if (mLastNetwork != null && !mLastNetwork.equals(network)) {
            mManagement.networkChange();
        }
        // Recorded on every connected broadcast, so the first broadcast after start never counts
        // as a change.
        mLastNetwork = network;
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Traffic does not decide anything here: only the network state does.
    }
}
