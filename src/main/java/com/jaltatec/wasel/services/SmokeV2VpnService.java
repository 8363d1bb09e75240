/*
 * Runs a SmokeV2 tunnel as a foreground Android VPN service, started and stopped through intents
 * carrying connect or disconnect actions or a boolean extra. A connect request sets the static
 * connected flag and calls run() on a new thread; run() installs a status callback and starts the
 * tunnel after a 700 ms delay. The library's status codes update smokeV2Status, the logs table and
 * NetworkManager. Bus UpdateViewEvents pick the foreground notification's icon, colour and action
 * button, and the last event is replayed when a StatusRequestEvent arrives.
 */
package com.jaltatec.wasel.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.smoke2library.SmokeOptions;
import com.jaltatec.smoke2library.SmokeV2;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.ProxyAppsManager;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
import com.jaltatec.wasel.pojo.events.StatusRequestEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource;
import com.jaltatec.wasel.utils.NotificationUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import timber.log.Timber;

public class SmokeV2VpnService extends SmokeV2 implements Runnable {

    /**
     * Every notification here uses this one ID, so each new one replaces the last instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1234512345;
    public static final String SMOKE_V2_VPN_SERVICE_CONNECT_ACTION = SmokeV2VpnService.class.getSimpleName() + "_connect_action";
    public static final String SMOKE_V2_VPN_SERVICE_DESTROY_NOTIF_LEFT = SmokeV2VpnService.class.getSimpleName() + "_destroy_notif_left";

    private static final String ALWAYS_SHOW_NOTIFICATION = Settings.getActionAlwaysShowNotification();
    private static final String DISCONNECT_VPN = Settings.getActionDisconnectVpn();
    private static final String STOP_VPN = Settings.getActionStopVpn();
    private static final String CONNECT_VPN = Settings.getActionConnectVpn();

    @Inject
    NetworkManager mNetworkManager;
    @Inject
    Bus mBus;

    /**
     * Static flags that other classes can read; connected is also checked by the delayed start
     * task in run(), so clearing it cancels a pending start.
     */
    public static boolean connected = false;
    public static boolean isVpnRunning = false;
    public static boolean isServiceRunning = false;
    /**
     * Static so that the value read from the disconnect intent is still there when onDestroy()
     * runs after stopSelf().
     */
    private static boolean isShowNotificationAfterDestroy = true;
    private enum SmokeV2Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    /**
     * Written by the status callback and read by the delayed start task, which starts the tunnel
     * only while this is DISCONNECTED.
     */
    private SmokeV2Status smokeV2Status;
    private VpnStatus.ConnectionStatus mConnectionStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * Last UpdateViewEvent kept, other than level 100, so it can be re-posted to late subscribers;
     * cleared in onDestroy().
     */
    private UpdateViewEvent mLastEvent;

    public SmokeV2VpnService() {
        smokeV2Status = SmokeV2Status.DISCONNECTED;
        // Injection happens in the constructor, so mNetworkManager and mBus are set before
        // onCreate() registers with the bus.
        App.getInstance()
                .component()
                .inject(this);
    }

    /**
     * Any exception from starting the service is swallowed, so callers get no sign that the start
     * failed.
     */
    public static void postIntent(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("SmokeV2VpnService: onCreate()");
        isServiceRunning = true;

        // A foreground notification is posted at once on creation, before any connect or
        // disconnect command is handled.
        showNotification(getString(R.string.notifcation_title_notconnect),
                getString(R.string.notifcation_title_notconnect),
                System.currentTimeMillis(),
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                "",
                null);

        if (mBus != null) {
            mBus.register(this);
        }
    }

    /**
     * Two actions come from the notification buttons; other intents use the boolean extra, and a
     * missing key reads as false, which means disconnect. Every path returns START_NOT_STICKY, so
     * the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            Timber.d("SmokeV2VpnService: onStartCommand(),  isConnectAction = false");
            handleConnectDisconnect(intent, false);
            return START_NOT_STICKY;

        } else if (intent != null && CONNECT_VPN.equals(intent.getAction())) {
            Timber.d("SmokeV2VpnService: onStartCommand(),  isConnectAction = true");
            handleConnectDisconnect(intent, true);
            return START_NOT_STICKY;

        } else if (intent != null &&
                intent.getExtras() != null) {
            boolean isConnect = intent.getExtras().getBoolean(SMOKE_V2_VPN_SERVICE_CONNECT_ACTION);
            Timber.d("SmokeV2VpnService: onStartCommand(),  isConnectExtras = %s", isConnect);
            handleConnectDisconnect(intent, isConnect);
        }
        return START_NOT_STICKY;
    }

    /**
     * On connect, the tunnel starts on a worker thread; on disconnect, the tunnel is stopped and
     * the service leaves the foreground and stops itself, which leads to onDestroy().
     */
    private void handleConnectDisconnect(Intent intent, boolean isConnectAction) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplication());

        if (isConnectAction) {
            // A zero timestamp leaves the notification's default time, as showNotification() skips
            // setWhen for 0.
            showNotification(getString(R.string.start_vpn_title, ""),
                    getString(R.string.start_vpn_ticker, ""),
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                    "",
                    null);

            // This must be set before the thread starts, because the delayed task in run() checks
            // it.
            connected = true;
            new Thread(this).start();
        } else {
            showNotification(getString(R.string.notifcation_title_notconnect),
                    getString(R.string.notifcation_title_notconnect),
                    System.currentTimeMillis(),
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                    "",
                    null);

            connected = false;
            notificationUtils.getManager().cancel(NOTIFICATION_ID);
            // The extra defaults to true, so the disconnected notification stays after destroy
            // unless the caller passes false.
            isShowNotificationAfterDestroy = intent.getBooleanExtra(SMOKE_V2_VPN_SERVICE_DESTROY_NOTIF_LEFT, true);
            Timber.d("SmokeV2VpnService: StopSmoke");
            StopSmoke();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Runs on the thread started by a connect request; it only prepares options and schedules the
     * start, so it returns at once.
     */
    @Override
    public void run() {
        Timber.d("SmokeV2VpnService: run(){StartSmoke()}");

        // Options already held in memory take priority over the last saved ones.
        if (options == null) {
            SmokeOptions savedOptions = PrefUtils.getSmokeV2LastOptions(this);
            if (savedOptions != null) {
                options = savedOptions;
                Timber.d("SmokeV2VpnService: run(): savedOptions: %s", savedOptions.toString());
            }
        }

        // Maps the library's status codes: 0 is disconnected, 1 is connecting, and any other value
        // counts as connected. Each case records the state and tells NetworkManager.
        options.status_callback = (status) -> {
            switch (status) {
                case 0: {
                    Timber.d("SmokeV2VpnService status: DISCONNECTED");

                    LogsTable.getInstance().insertLog(getApplicationContext(), 0, "");
                    smokeV2Status = SmokeV2Status.DISCONNECTED;
                    mNetworkManager.smokeV2Disconnected();

                    break;
                }
                case 1: {
                    Timber.d("SmokeV2VpnService status: CONNECTING...");

                    smokeV2Status = SmokeV2Status.CONNECTING;
                    mNetworkManager.smokeV2Connecting();

                    break;
                }
                default: {
                    Timber.d("SmokeV2VpnService status: CONNECTED");

                    String log = "";
                    if(App.SMOKE_LOG_ENABLED){
                        // The full options text goes into the log only when smoke logging is on;
                        // otherwise an empty string is stored.
                        log = options.toString();
                    }
                    LogsTable.getInstance().insertLog(getApplicationContext(), 1, log);
                    smokeV2Status = SmokeV2Status.CONNECTED;
                    mNetworkManager.smokeV2Connected();

                    break;
                }
            }
        };
        // The 700 ms delay lets a quick disconnect (connected set back to false) cancel the start.
        // The DISCONNECTED check stops a second start while a session is connecting or connected.
        Executors.newSingleThreadScheduledExecutor()
                .schedule(() -> {
                    if (connected && smokeV2Status == SmokeV2Status.DISCONNECTED) {
                        Timber.d("SmokeV2VpnService: StartSmoke");
                        StartSmoke(options);
                    }
                }, 700, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the VPN interface with the given address, excluded routes and MTU, and returns the
     * raw file descriptor, or -1 if establish() gives null.
     */
    @Override
    public int establishTunnel(String ip, String excludedRoute, int mtu) {
        Timber.d("SmokeV2VpnService: establishTunnel(), ip = %s, excludedRoute = %s, mtu = %s", ip, excludedRoute, mtu);

        VpnService.Builder builder = new VpnService.Builder();

        // Once any allowed application is added, only the listed apps go through the VPN. This
        // app's own package is always listed; if one proxy app package fails, the loop stops for
        // the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProxyAppsManager proxyAppsManager = new ProxyAppsManager(this, new AppPreferencesSource(PrefUtils.getPreferences(this)));
            try {
                builder.addAllowedApplication(Settings.getApplicationId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                for (AppInfo appInfo : proxyAppsManager.getProxyApps()) {
                    builder.addAllowedApplication(appInfo.getPkgName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //set routes
        try {
            // Routes are split on newline, space or tab; repeated separators give empty tokens,
            // which are skipped.
            String[] excludedRouteArray = excludedRoute.split("[\n \t]");

            if ((excludedRouteArray.length > 0) && (excludedRouteArray[0] != null)
                    && !excludedRouteArray[0].isEmpty()) {
                for (String excludedRouteString : excludedRouteArray) {
                    if (!excludedRouteString.equals("")) {
                        String[] splitExcludedRoute = excludedRouteString.split("/");
                        // A bare address with no prefix is treated as a single host by adding /32.
                        if (splitExcludedRoute.length == 1) {
                            splitExcludedRoute = (excludedRouteString + "/32").split("/");
                        }
                        int ip1 = Utils.byteArrayToInt(InetAddress.getByName(splitExcludedRoute[0]).getAddress());
                        int mask = Integer.parseInt(splitExcludedRoute[1]);
                        // For each prefix length, route the sibling network of the excluded address
                        for (int i = 1; i <= mask; i++) {
                            int subnet = 1 << (32 - i);
                            byte[] resultArr = Utils.intToByteArray((ip1 ^ subnet) & (0xffffffff << (32 - i)));
                            builder = builder.addRoute(Inet4Address.getByAddress(resultArr), i);
                        }
                    }
                }

            } else {
                builder = builder.addRoute("0.0.0.0", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any parse failure, including a null excludedRoute, the default route is added;
            // routes added before the failure stay on the builder.
            builder = builder.addRoute("0.0.0.0", 0);
        }

        //set dns addresses
        try {
            for (int i = 0; i < options.dns_list.length; i++) {
                builder = builder.addDnsServer(options.dns_list[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            builder = builder.addDnsServer("8.8.8.8");
        }

        // The tunnel address uses a /30 prefix.
        ParcelFileDescriptor pfd = builder.addAddress(ip, 30)
                .setMtu(mtu)
                .establish();

        // Ownership of the descriptor passes to the caller, so closing the ParcelFileDescriptor
        // wrapper later will not close the tunnel. A null pfd (VPN not prepared) reports -1.
        return pfd != null ? pfd.detachFd() : -1;
    }

    @Override
    public void protectSocket(int sock) {
        Timber.d("SmokeV2VpnService: protectSocket(), sock = %s", sock);
        // Protecting the socket keeps its traffic outside the tunnel, so the library's own
        // connection does not loop back through the VPN.
        protect(sock);
    }

    @Override
    public void smokeV2Log(String logMessage) {
        Timber.d("SmokeV2VpnService: smokeV2Log() = %s", logMessage);

        if (App.SMOKE_LOG_ENABLED) {
            LogsTable.getInstance().insertSmokeLog(getApplicationContext(), 2, "SmokeV2: " + logMessage);
        }
    }

    /**
     * Resets the static flags and the cached event, and marks the app disconnected in preferences.
     * It also fires the status callback with 0, so the disconnected log entry and NetworkManager
     * update happen even if the library sent none.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy SmokeV2VpnService");
        isServiceRunning = false;
        isVpnRunning = false;
        mLastEvent = null;

        if (isShowNotificationAfterDestroy) {
            // This uses showOnlyNotification, which posts a plain notification that can be
            // dismissed, since the service is no longer in the foreground.
            showOnlyNotification(getString(R.string.state_disconnected),
                    getString(R.string.connect),
                    SmokeV2VpnService.CONNECT_VPN);
        }
        PrefUtils.setConnected(this, false);

        if (mBus != null) {
            try {
                // Otto throws IllegalArgumentException when unregistering an object that is not
                // registered; it is caught here.
                mBus.unregister(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        try {
            if(options!=null&&options.status_callback!=null){
                options.status_callback.SmokeStatusChanged(0);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Subscribe
    public void onStatusRequested(StatusRequestEvent event) {
        Timber.d("onStatusRequested: ");

        if (mBus != null
                && mLastEvent != null) {
            mBus.post(mLastEvent);
        }
    }

    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        // Events at level 100 are dropped and do not replace mLastEvent.
        if (event.getLevel() == 100) {
            return;
        }
        mLastEvent = event;

        // Cases are checked in order: connected (ignoring case) gets a disconnect button and sets
        // isVpnRunning, an exact disconnected match gets a connect button, and text containing
        // "Connecting to VPN" gets no button. Other text uses NetworkManager's status: not
        // connected gets connect; anything else gets an abort button that sends DISCONNECT_VPN.
        if (event.getStatus().equalsIgnoreCase(getString(R.string.state_connected))) {
            isVpnRunning = true;
            showNotification(event.getStatus(),
                    "",
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTED,
                    getString(R.string.disconnect),
                    DISCONNECT_VPN);
        } else if (event.getStatus().equals(getString(R.string.state_disconnected))) {
            showNotification(event.getStatus(),
                    "",
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                    getString(R.string.connect),
                    CONNECT_VPN);
        } else if (event.getStatus().contains("Connecting to VPN")) {
            showNotification(event.getStatus(),
                    "",
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                    "",
                    null);
        } else if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            showNotification(event.getStatus(),
                    "",
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                    getString(R.string.connect),
                    CONNECT_VPN);
        } else {
            showNotification(event.getStatus(),
                    "",
                    0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                    getString(R.string.abort_connection),
                    DISCONNECT_VPN);
        }
    }

    /**
     * Posts through the notification manager rather than startForeground, with ongoing off, so the
     * user can dismiss it. Once the time-over notification has been shown, it cancels this ID
     * instead.
     */
    private void showOnlyNotification(String text, String actionName, String actionType) {
        NotificationUtils notificationUtils = new NotificationUtils(App.getAppContext());

        if (!PrefUtils.isTimeOverNotificationShown(getApplicationContext())) {
            String smoke_server = PrefUtils.getSmokeV2LastSelectedServer(App.getAppContext());
            NotificationCompat.Builder builder = notificationUtils.getAndroidChannelNotification(
                    smoke_server != null
                            ? getString(R.string.notifcation_smoke_v2_title, smoke_server)
                            : getString(R.string.notifcation_title_notconnect),
                    text);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(false);
            builder.setContentIntent(getHomePendingIntent());

            builder.setSmallIcon(Utils.getIconByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(getApplicationContext(),
                        Utils.getIconColorByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)));
            }

            if (actionType != null) {
                Intent intent = new Intent(App.getAppContext(), SmokeV2VpnService.class);
                intent.setAction(actionType);
                PendingIntent pendingIntent = PendingIntent.getService(App.getAppContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(0, actionName, pendingIntent);
            }
            notificationUtils.getManager().notify(NOTIFICATION_ID,
                    builder.build());
        } else {
            notificationUtils.getManager().cancel(NOTIFICATION_ID);
        }
    }

    /**
     * The title shows the last selected server when one is saved. A zero when keeps the default
     * timestamp, an empty title means no ticker, and a null actionType means no button.
     */
    private void showNotification(String text, String title, long when, VpnStatus.ConnectionStatus connectionStatus, String actionName, String actionType) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        int drawableId = Utils.getIconByConnectionStatus(connectionStatus);

        String smoke_server = PrefUtils.getSmokeV2LastSelectedServer(App.getAppContext());
        NotificationCompat.Builder builder = notificationUtils.getAndroidChannelNotification(
                smoke_server != null
                        ? getString(R.string.notifcation_smoke_v2_title, smoke_server)
                        : getString(R.string.notifcation_title_notconnect),
                text);

        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setContentIntent(getHomePendingIntent());

        builder.setSmallIcon(drawableId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(getApplicationContext(),
                    Utils.getIconColorByConnectionStatus(connectionStatus)));
        }

        if (when != 0) {
            builder.setWhen(when);
        }

        if (title != null && !title.equals("")) {
            builder.setTicker(title);
        }

        if (actionType != null) {
            Intent intent = new Intent(getApplicationContext(), SmokeV2VpnService.class);
            intent.setAction(actionType);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, actionName, pendingIntent);
        }

        // The earlier notification with this ID is cancelled before startForeground posts the new
        // one under the same ID.
        notificationUtils.getManager().cancel(NOTIFICATION_ID);

        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent getHomePendingIntent() {
        Intent returnToApp = new Intent(getBaseContext(), HomeActivity.class);
        returnToApp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        returnToApp.putExtra("arg_notification", true);

        // The request code is NOTIFICATION_ID, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent, so the arg_notification extra is always present.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, returnToApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        returnToApp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return pendingIntent;
    }

}
