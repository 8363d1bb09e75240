/*
 * Disconnects the VPN when the screen turns off and reconnects it after the user unlocks the
 * device. Both broadcasts are ignored unless the disconnect-on-screen-off preference is on. A
 * screen-off broadcast closes an active VPN and records in preferences that it was connected and
 * is now disconnected. A user-present broadcast starts a keyguard check, which re-checks every 5
 * seconds while the device stays locked and then makes up to three reconnect attempts 20 seconds
 * apart, counted in tryCount.
 */
package com.jaltatec.wasel.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.PrefUtils;

import javax.inject.Inject;

import timber.log.Timber;

public class ScreenModeReceiver extends BroadcastReceiver {

    /**
     * Delay between reconnect attempts, in milliseconds.
     */
    private static final long WAIT_TIME = 20000;
    /**
     * Delay between keyguard re-checks while the device is still locked, in milliseconds.
     */
    private static final long KEYGUARD_WAIT_TIME = 5000;
    @Inject NetworkManager mNetworkManager;

    /**
     * Attempts made since the last screen-off; makeAnyTry and mRunnable both increment it, and
     * mRunnable stops rescheduling once it reaches 4.
     */
    private int tryCount = 0;
    /**
     * A Handler built without a Looper argument binds to the looper of the thread that constructs
     * it, so both handlers run their callbacks on that thread.
     */
    private Handler mHandler = new Handler();
    private Handler mKeyguardHandler = new Handler();
    /**
     * Retry step: after makeAnyTry tryCount is 1, so the runs at 20 s and 40 s see 2 and 3 and try
     * again, and the run at 60 s sees 4 and stops, three attempts in all; removing callbacks first
     * keeps a single pending copy.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            tryCount++;
            mHandler.removeCallbacks(mRunnable);
            if (tryCount < 4) {
                mHandler.postDelayed(mRunnable, WAIT_TIME);
                tryToConnect();
            }
        }
    };
    /**
     * Kept as a field so removeCallbacks can cancel it; it uses the application context because no
     * broadcast context exists when it fires later.
     */
    private Runnable mKeyguardRunnable = () -> checkKeyguard(App.getAppContext());

    public ScreenModeReceiver() {
        // mNetworkManager stays null until this injection returns, and every handler path reads
        // it.
        App.getInstance().component().inject(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("================== mode on - %s", intent);
        if (intent.getAction() == null) return;
        if (!PrefUtils.isDisconnectEnabled(context)) return;

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && isVpnConnected(mNetworkManager)) {
            // Resets the attempt budget and cancels a pending retry before disconnecting, so a
            // queued retry cannot reconnect while the screen is off.
            tryCount = 0;
            mHandler.removeCallbacks(mRunnable);
            closeVpn(mNetworkManager);
            PrefUtils.setIsDisconnected(context, true);
            PrefUtils.setNeedReconnect(context, false);
            PrefUtils.setNeedScreenReconnect(context, false);
            // Together with the disconnected flag this marks a screen-off disconnect; tryToConnect
            // needs both before reconnecting.
            PrefUtils.setWasConnected(context, true);
            AlarmHelper.cancelRepeatAmForReconnect(context);
            if (PrefUtils.isFreeVersion(context)) {
                TimeCountService.stopCount(context);
            }
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            checkKeyguard(context);
        }
    }

    /**
     * Counts this attempt, schedules mRunnable for the next, then tries at once; tryToConnect
     * cancels the schedule if it reconnects.
     */
    private void makeAnyTry() {
        Timber.d("makeAnyTry: ");
        ++tryCount;
        mHandler.postDelayed(mRunnable, WAIT_TIME);
        tryToConnect();
    }

    /**
     * Cancels a pending re-check first so at most one is queued, and does nothing if the VPN
     * already counts as connected. With no KeyguardManager, or below Jelly Bean where
     * isKeyguardLocked is unavailable, it reconnects without checking the lock.
     */
    private void checkKeyguard(Context context) {
        mKeyguardHandler.removeCallbacks(mKeyguardRunnable);
        if (isVpnConnected(mNetworkManager)) return;
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                boolean isKeyguardSecure = myKM.isKeyguardSecure();
                boolean isKeyguardLocked = myKM.isKeyguardLocked();
                Timber.d("checkKeyguard: KEYGUARD, secure -> %s, locked -> %s", isKeyguardSecure, isKeyguardLocked);
                if (isKeyguardLocked) {
                    scheduleKeyguardCheck();
                } else {
                    makeAnyTry();
                }
            } else {
                makeAnyTry();
            }
        } else {
            makeAnyTry();
        }
    }

    private void scheduleKeyguardCheck() {
        Timber.d("scheduleKeyguardCheck: ");
        mKeyguardHandler.postDelayed(mKeyguardRunnable, KEYGUARD_WAIT_TIME);
    }

    /**
     * Reconnects only after a screen-off disconnect and, on the free version, only with connection
     * time above zero; a free user with 0 left gets no reconnect, and each retry fails the same
     * way until tryCount runs out.
     */
    private void tryToConnect() {
        if (PrefUtils.isDisconnected(App.getAppContext())) {
            boolean canConnect = true;
            if (PrefUtils.isFreeVersion(App.getAppContext())
                    && PrefUtils.getFreeUserConnectionTime(App.getAppContext()) <= 0) {
                canConnect = false;
            }
            Timber.d("tryToConnect: %s", canConnect);
            if (PrefUtils.wasConnected(App.getAppContext()) && canConnect) {
                // Cancels both handlers and clears wasConnected, so later retries or keyguard
                // checks do not start a second reconnect.
                mHandler.removeCallbacks(mRunnable);
                mKeyguardHandler.removeCallbacks(mKeyguardRunnable);
                PrefUtils.setWasConnected(App.getAppContext(), false);
                PrefUtils.setNeedReconnect(App.getAppContext(), true);
                PrefUtils.setNeedScreenReconnect(App.getAppContext(), true);
                ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Runs on a new thread, passing handleConnectivityChange as the callback to
                // ConnectionManager.stop.
                new Thread(() -> ConnectionManager.stop(() -> ConnectionManager.handleConnectivityChange(App.getAppContext(), mNetworkManager, connectivityManager))).start();
            }
        }
    }

    /**
     * Counts the VPN as up when connected, when the server has replied during connecting, or when
     * OpenVPNService.isVpnRunning is set.
     */
    private static boolean isVpnConnected(NetworkManager mNetworkManager) {
        return (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                || mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED)
                || OpenVPNService.isVpnRunning;
    }

    private static void closeVpn(NetworkManager mNetworkManager) {
        LogWriter.write("closeVpn: close vpn");
        // Also sets the stored status to not-connected, so both status checks in isVpnConnected
        // read false right after the stop.
        mNetworkManager.forceStopVpnConnection(true);
        mNetworkManager.setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
