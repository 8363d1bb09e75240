/*
 * Listens for VPN status broadcasts and turns each one into UI and connection-state updates.
 * onReceive accepts only intents whose action equals Settings.getActionVpnStatus().
 * onVPNCommandReceived then sends each intent down a disconnect path or a connect/connecting path.
 * Both paths post UpdateViewEvent objects on the injected Otto bus, and the connect path and the
 * reconnect/flush step also update the shared NetworkManager. The disconnect path may start a
 * reconnect on a background thread or flush the manager. The level picked for a NONETWORK
 * disconnect depends on the status this same instance handled just before, kept in mPrevStatus.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.pojo.events.ShowToastEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import javax.inject.Inject;

import timber.log.Timber;

public class VPNThreadCommandReceiver extends BroadcastReceiver {

    @Inject
    Bus mBus;
    @Inject
    NetworkManager mNetworkManager;

    @Inject
    SSHManager mSSHManager;


    /**
     * Detail status of the previous broadcast handled by this instance. It starts empty, so a
     * first NONETWORK counts as a fresh loss of network.
     */
    private String mPrevStatus = "";

    public VPNThreadCommandReceiver() {
        // The app's Dagger component fills the injected fields during construction, so they are
        // set before the first onReceive.
        App.getInstance().component().inject(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Timber.d("onReceive %s", intent.getAction());
            String vpnActionStr = Settings.getActionVpnStatus();
            if (intent.getAction() != null) {
                // A null action or any other action is ignored.
                if (intent.getAction().equals(vpnActionStr)) {
                    onVPNCommandReceived(context, intent);
                }
            }
        }
    }

    /**
     * Picks the disconnect path when the disconnect extra is present or the trimmed detail status
     * is NONETWORK, and records the status afterwards. For example, NONETWORK after NOPROCESS
     * gives level -1, while NONETWORK after CONNECTED gives 4. A disconnect extra with an empty
     * status gives 4, and one with any other non-NONETWORK status gives -1.
     */
    private void onVPNCommandReceived(Context context, Intent in) {
        Timber.d("onVPNCommandReceived: ACTION %s", in.getAction());
        printVPNCommand(in);

        String status = in.getStringExtra(OpenVPNService.EXTRA_DETAIL_STATUS);
        // Null becomes empty so the trim and equals calls below cannot throw, and an absent status
        // is treated as empty.
        if (status == null) {
            status = "";
        }

        Timber.d("onVPNCommandReceived: STATUS -> %s, PREV -> %s", status, mPrevStatus);

        /*
         * disconnect case
         * */
        if (in.hasExtra(ConnectionFragment.EXTRA_DISCONNECT_STATUS) || status.trim().equals("NONETWORK")) {
            Timber.d("onVPNCommandReceived: onDisconnectedState");
            // a fresh loss of network (not right after NOPROCESS) or an empty status uses level 4
            if (TextUtils.isEmpty(status) || (status.trim().equals("NONETWORK")
                    && !mPrevStatus.equals("NOPROCESS"))) {
                onDisconnectedState(context, in, 4);
            } else {
                onDisconnectedState(context, in, -1);
            }
        }
        /*
         * connection case
         * */
        else {
            Timber.d("onVPNCommandReceived: onConnectedOrConnectingState");
            onConnectedOrConnectingState(context, in);
        }

        // Stored only after handling, so the check above always compares against the earlier
        // broadcast.
        mPrevStatus = status;
    }


    /**
     * Logging only. Any exception is swallowed, so a logging failure never stops the status
     * handling that follows.
     */
    private void printVPNCommand(Intent in) {
        try {
            String status = in.getStringExtra(OpenVPNService.EXTRA_STATUS);
            String detailStatus = in.getStringExtra(OpenVPNService.EXTRA_DETAIL_STATUS);
            Timber.d("Broadcast receiver got new message");
            Timber.d("| Action - %s", in.getAction());
            Timber.d("| Extra status - %s", status);
            Timber.d("| Extra detail status - %s", detailStatus);
            Timber.d("| --------------------------------------------");

            if (status != null) {
                Timber.i(status);
            }
            if (detailStatus != null) {
                Timber.i(detailStatus);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Turns the detail status into a string resource through VpnStatus.getLocalizedState and the
     * status extra into a ConnectionStatus, then stores that status in NetworkManager. A connected
     * status clears the in-progress flag and posts level 0. Other statuses post level -1 unless
     * the detail equals the disconnected text. An intent with no extras does nothing.
     */
    private void onConnectedOrConnectingState(Context context, Intent in) {
        Bundle b = in.getExtras();
        if (b != null) {
            String detailStatus = b.getString(OpenVPNService.EXTRA_DETAIL_STATUS);
            String statusMessage = in.getStringExtra(OpenVPNService.EXTRA_STATUS);

            if (detailStatus == null) {
                detailStatus = "";
            }
            final int localizedState = VpnStatus.getLocalizedState(detailStatus);
            String humanReadableMessage = context.getString(localizedState);

            final VpnStatus.ConnectionStatus connectionStatus = VpnStatus.ConnectionStatus.valueFor(statusMessage);
            Timber.d("onConnectedOrConnectingState: %s", connectionStatus);
            mNetworkManager.setConnectionStatus(connectionStatus);
            try {
                if (connectionStatus.equals(VpnStatus.ConnectionStatus.LEVEL_CONNECTED)) {
                    /*
                     * set Connected state
                     * */
                    mNetworkManager.setConnectionInProgress(false);

                    mBus.post(new UpdateViewEvent(context, true, 0, humanReadableMessage));
                } else {
                    // A detail status equal to the localized disconnected text, ignoring case,
                    // posts nothing from this path.
                    if (!detailStatus.equalsIgnoreCase(context.getString(R.string.state_disconnected))) {
                        mBus.post(new UpdateViewEvent(context, false, -1, humanReadableMessage));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Posts a toast for a NONETWORK detail, then always posts a not-connected view update with the
     * given level. Reconnect-or-flush handling runs only when the connection-status extra is true;
     * it defaults to false.
     */
    private void onDisconnectedState(Context context, Intent in, int level) {
        Timber.d("onDisconnectedState: ");
        String detailedStatus = in.getStringExtra(OpenVPNService.EXTRA_DETAIL_STATUS);
        if (detailedStatus != null && detailedStatus.trim().equals("NONETWORK")) {
            mBus.post(new ShowToastEvent("OpenVPN status: NONETWORK"));
        }

        mBus.post(new UpdateViewEvent(context, false, level, context.getString(R.string.state_disconnected)));

        if (in.getBooleanExtra(ConnectionFragment.EXTRA_CONNECTION_STATUS, false)) {
            onDisconnected(context);
        }
    }

    /**
     * Marks the manager not connected and not in progress. It reconnects only when both the saved
     * need-reconnect flag and the netchangereconnect preference, default true, are set; otherwise
     * it flushes the manager.
     */
    private void onDisconnected(Context context) {
        Timber.d("onDisconnected: ");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean shouldReconnect = PrefUtils.getNeedReconnect(context);
        boolean isReconnectOnNetworkChange = prefs
                .getBoolean("netchangereconnect", true);
        mNetworkManager.setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        mNetworkManager.setConnectionInProgress(false);

        Timber.d("shouldReconnect %s", shouldReconnect);
        if (shouldReconnect && isReconnectOnNetworkChange) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connectivity handling runs on a new thread, so onReceive returns without waiting for
            // it.
            new Thread(() -> ConnectionManager.handleConnectivityChange(context, mNetworkManager, connectivityManager))
                    .start();
        } else {
            mNetworkManager.flush();
        }
    }
}
