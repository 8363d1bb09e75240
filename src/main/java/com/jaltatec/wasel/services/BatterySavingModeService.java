/*
 * Runs a foreground service that keeps an ongoing notification whose icon and colour follow the
 * VPN connection state while battery saving mode is on. Callers use the static helpers:
 * updateBatterySavingModeServiceState compares the saved preference with the static running flag
 * and sends a start or stop intent carrying a boolean extra. onCreate sets the flag, shows the
 * notification, subscribes to the Otto bus and registers a ScreenModeReceiver for screen on,
 * screen off and user-present broadcasts, and onDestroy undoes each step. While running,
 * UpdateViewEvent posts redraw the notification.
 */
package com.jaltatec.wasel.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.receivers.ScreenModeReceiver;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.NotificationUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import javax.inject.Inject;

import timber.log.Timber;

public class BatterySavingModeService extends Service {

    /**
     * Used both as the foreground notification id and as the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 1234554321;

    @Inject
    NetworkManager mNetworkManager;

    @Inject
    Bus mBus;

    private BroadcastReceiver mScreenModeReceiver;

    public static final String BATTERY_SAVING_MODE_ACTION = BatterySavingModeService.class.getSimpleName() + "_action";

    /**
     * Set in onCreate and cleared in onDestroy, so it reflects the service only within this
     * process.
     */
    public static boolean isServiceRunning = false;

    /**
     * Starts the service only when the feature is enabled, the service is not running and the app
     * is not the free version. Stops it only when the feature is disabled and the service is
     * running. Any other combination, such as enabled on the free version, sends nothing.
     */
    public static void updateBatterySavingModeServiceState(Context context) {
        boolean isBatterySavingModeEnabled = PrefUtils.isDisconnectEnabled(context);
        boolean isBatterySavingModeServiceRunning = isServiceRunning;
        boolean isFreeVersion = PrefUtils.isFreeVersion(context);
        if (isBatterySavingModeEnabled && !isBatterySavingModeServiceRunning && !isFreeVersion) {
            actionToBatterySavingModeService(context, true);
        }
        if (!isBatterySavingModeEnabled && isBatterySavingModeServiceRunning) {
            actionToBatterySavingModeService(context, false);
        }
    }

    public static void actionToBatterySavingModeService(Context context, boolean enable) {
        Intent batterySavingModeIntent = new Intent(context, BatterySavingModeService.class);
        batterySavingModeIntent.putExtra(BATTERY_SAVING_MODE_ACTION, enable);
        postIntent(context, batterySavingModeIntent);
    }

    /**
     * From API 26 a service started this way must call startForeground soon after starting, which
     * onCreate does through showNotification. Any start failure is swallowed, so callers get no
     * signal.
     */
    public static void postIntent(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {

        }
    }

    public BatterySavingModeService() {
        App.getInstance().component().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("BatterySavingModeService: onCreate()");
        isServiceRunning = true;
        PrefUtils.setBatterySavingServiceEnabled(this, true);

        // Entering the foreground here, before any command is handled, meets the
        // startForegroundService requirement even when the first intent is a stop request.
        showNotification(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

        if (mBus != null) mBus.register(this);

        registerScreenModeReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterScreenModeReceiver();
        super.onDestroy();

        Timber.i("BatterySavingModeService: onDestroy()");
        isServiceRunning = false;
        PrefUtils.setBatterySavingServiceEnabled(this, false);

        // Otto throws IllegalArgumentException when this object is not registered; it is caught so
        // onDestroy still completes.
        if (mBus != null) try {
            mBus.unregister(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // A missing key reads as false, which takes the stop branch.
            boolean isEnabled = intent.getExtras().getBoolean(BATTERY_SAVING_MODE_ACTION);
            Timber.d("BatterySavingModeService: onStartCommand(),  isEnabled = %s",isEnabled);
            handleConnectDisconnect(isEnabled);
        }
        // The system will not recreate the service after killing it; it runs again only through a
        // new start request.
        return START_NOT_STICKY;
    }

    /**
     * true redraws the not-connected notification. false cancels the notification, leaves the
     * foreground and stops the service, which leads to onDestroy.
     */
    private void handleConnectDisconnect(boolean isEnabled) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplication());
        if (isEnabled) {
            showNotification(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            notificationUtils.getManager().cancel(NOTIFICATION_ID);
            stopForeground(true);
            stopSelf();
        }
    }

    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        // Events with level 100 leave the notification unchanged.
        if (event.getLevel() == 100) return;

        // Checks run in order: connected text ignoring case, exact disconnected text, then any
        // status containing "Connecting to VPN". Anything else falls back to the status stored in
        // NetworkManager, where only LEVEL_NOTCONNECTED shows not connected and every other value
        // shows connecting.
        if (event.getStatus().equalsIgnoreCase(getString(R.string.state_connected))) {
            showNotification(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        } else if (event.getStatus().equals(getString(R.string.state_disconnected))) {
            showNotification(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        } else if (event.getStatus().contains("Connecting to VPN")) {
            showNotification(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        } else {
            VpnStatus.ConnectionStatus connectionStatus = mNetworkManager.getConnectionStatus();
            if (connectionStatus == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                showNotification(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                showNotification(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void registerScreenModeReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenModeReceiver = new ScreenModeReceiver();
        try {
            registerReceiver(mScreenModeReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void unregisterScreenModeReceiver() {
        if (mScreenModeReceiver != null) {
            try {
                unregisterReceiver(mScreenModeReceiver);
                mScreenModeReceiver = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new notification each time, with icon and colour from Utils for the given status
     * and a tap action that opens HomeActivity. setOnlyAlertOnce keeps the many redraws from
     * alerting again. The old notification is cancelled before startForeground posts the new one
     * under the same id.
     */
    private void showNotification(VpnStatus.ConnectionStatus connectionStatus) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        int iconId = Utils.getIconByConnectionStatus(connectionStatus);

        NotificationCompat.Builder builder = notificationUtils.getAndroidChannelNotification(getString(R.string.battery_saving_mode_enabled), "");
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setContentIntent(getHomePendingIntent());
        builder.setSmallIcon(iconId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(getApplicationContext(), Utils.getIconColorByConnectionStatus(connectionStatus)));
        }

        notificationUtils.getManager().cancel(NOTIFICATION_ID);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent getHomePendingIntent() {
        Intent homeIntent = new Intent(getBaseContext(), HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        homeIntent.putExtra("arg_notification", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE keeps the sender from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return pendingIntent;
    }
}
