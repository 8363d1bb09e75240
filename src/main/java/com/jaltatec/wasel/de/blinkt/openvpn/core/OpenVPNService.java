/*
 * Runs the VPN as an Android VpnService. It takes start, stop, connect and disconnect requests as
 * intent actions, starts the OpenVPN process thread with its management side, and keeps a
 * foreground notification in step with the connection state. While the tunnel is being set up, the
 * management side calls addDNS, setDomain, setLocalIP, setLocalIPv6 and the addRoute variants.
 * These fill shared fields, which openTun turns into a VpnService.Builder and then clears. State
 * changes arrive through VpnStatus listeners and bus events. updateState logs them, rebroadcasts
 * them locally, refreshes the notification and keeps a 40-second timer that disconnects if the
 * server never answers. Teardown runs through endVpnService, which onRevoke, processDied and
 * onDestroy all reach.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.DnsPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.ProxyAppsManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
import com.jaltatec.wasel.pojo.events.StatusRequestEvent;
import com.jaltatec.wasel.pojo.events.UpdateOpenVpnStatus;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.realm.DefaultServer;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.CommonUtils;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.NotificationUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Acts as a VpnStatus state listener and byte-count listener, so it must be registered with
 * VpnStatus (done in onStartCommand) before it receives updates.
 */
public class OpenVPNService extends VpnService implements VpnStatus.StateListener, Handler.Callback, VpnStatus.ByteCountListener {
    public static final String START_SERVICE = Settings.getActionStartService();
    public static final String START_SERVICE_STICKY = Settings.getActionStartServiceSticky();
    public static final String ALWAYS_SHOW_NOTIFICATION = Settings.getActionAlwaysShowNotification();
    public static final String DISCONNECT_VPN = Settings.getActionDisconnectVpn();
    public static final String STOP_VPN = Settings.getActionStopVpn();
    public static final String STOP_SERVICE = Settings.getActionStopService();
    /**
     * Boolean extra read in onStartCommand with a default of true. Only an explicit false stops
     * the service at once, and it also suppresses the disconnected notification in endVpnService.
     */
    public static final String VPN_SERVICE_CONNECT_ACTION = OpenVPNService.class.getSimpleName() + "_connect_action";
    public static final String CONNECT_VPN = Settings.getActionConnectVpn();
    /**
     * One notification id serves startForeground, notify and cancel, so every call replaces the
     * previous notification. It is also the request code of the home PendingIntent.
     */
    public static final int SIMPLE_ID = 21452;
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_DETAIL_STATUS = "detailstatus";
    private static final String TAG = OpenVPNService.class.getSimpleName();
    /**
     * Static, so other components can read it without binding. It is set true only in updateViews
     * on a connected status and cleared in onDestroy.
     */
    public static boolean isVpnRunning = false;
    public static boolean isServiceRunning = false;
    /**
     * Static, so it carries over between service instances. onStartCommand reassigns it from every
     * incoming intent that has extras.
     */
    private static boolean isShowNotificationAfterDestroy = true;
    /**
     * Set from the ALWAYS_SHOW_NOTIFICATION extra and never reset in this class. While true,
     * endVpnService keeps the notification and the service, and updateState keeps refreshing the
     * notification with no process thread.
     */
    private static boolean mNotificationAlwaysVisible = false;
    /**
     * Pending tunnel configuration filled by the management callbacks. openTun consumes it and
     * clears it after copying its text form into mLastTunCfg.
     */
    private final Vector<String> mDnslist = new Vector<>();
    private final NetworkSpace mRoutes = new NetworkSpace();
    private final NetworkSpace mRoutesv6 = new NetworkSpace();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Guards mProcessThread across the runDelayed worker, endVpnService and onDestroy.
     */
    private final Object mProcessLock = new Object();
    @Inject
    Bus mBus;
    private VpnProfile mProfile;
    private UpdateViewEvent mLastEvent;
    private String mDomain = null;
    private CIDRIP mLocalIP = null;
    private String mLocalIPv6 = null;
    private int mMtu;
    /**
     * Text form of the configuration last handed to the builder. getTunReopenStatus compares the
     * next pending configuration against it.
     */
    private String mLastTunCfg;
    /**
     * Set by setLocalIP from its netmask argument. addRoute(String, String, String, String) sends
     * routes whose gateway equals this value through the tunnel.
     */
    private String mRemoteGW;
    /**
     * The level most recently passed through doSendBroadcast. updateState reads it to write one
     * log row per change into connected or not-connected, and the drop runnable clears it so the
     * next state is logged again.
     */
    private VpnStatus.ConnectionStatus mLastStatus;
    private DeviceStateReceiver mDeviceStateReceiver;
    private BroadcastReceiver mReceiver;
    private Thread mProcessThread = null;
    private OpenVPNManagement mManagement;
    private boolean mDisplayBytecount = false;
    /**
     * True from the profile start in onStartCommand until the runDelayed worker clears it. While
     * true, endVpnService neither leaves the foreground nor stops the service.
     */
    private boolean mStarting = false;
    private boolean mOvpn3 = false;
    @Inject
    NetworkManager mNetworkManager;
    /**
     * Fires 40 seconds after a connecting-with-no-reply status unless another status cancels it
     * first. It forgets the last status and disconnects with automatic reconnect turned off.
     */
    private Runnable mDropRunnable = () -> {
        mLastStatus = null;
        Timber.d("Drop runnable: ");
        disconnect(true);
    };
    /**
     * Bound to the main looper, so the drop runnable and the reconnect alarm run on the UI thread
     * whatever thread posted them.
     */
    private Handler mDropHandler = new Handler(Looper.getMainLooper());

    @Inject
    SSHManager mSSHManager;
    /**
     * Blocks a second connect while a DNS probe is still pending. The probe callback clears it.
     */
    private boolean isDnsChecking;
    /**
     * Main-looper handler used to show toasts from worker threads; getAccessHandler exposes it.
     */
    private Handler accessHandler = new Handler(Looper.getMainLooper());

    public OpenVPNService() {
        // Injection runs in the constructor, so mBus, mNetworkManager and mSSHManager are ready
        // before onCreate. It needs the App instance to exist already.
        App.getInstance().component().inject(this);
    }

    /**
     * Formats a count with binary units for bytes or decimal units for bits. For 1536 bytes: unit
     * 1024, exp = floor(ln 1536 / ln 1024) = 1, prefix K, 1536/1024 gives "1.5 KB". With mbit,
     * 1000 bytes becomes 8000 bits: unit 1000, exp 1, prefix k, giving "8.0 kbit". Values below
     * one unit are returned as a plain count. The decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        if (mbit)
            bytes = bytes * 8;
        int unit = mbit ? 1000 : 1024;
        if (bytes < unit) return bytes + (mbit ? " bit" : " B");
        // exp counts whole unit steps and serves as a one-based index into the prefix letters,
        // hence charAt(exp - 1).
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ((mbit ? "kMGTPE" : "KMGTPE")).charAt(exp - 1) + "";
        if (mbit)
            return String.format(Locale.getDefault(), "%.1f %sbit", bytes / Math.pow(unit, exp), pre);
        else
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Only a START_SERVICE bind gets the LocalBinder, which gives in-process clients direct access
     * to this object. Any other bind falls back to the VpnService default.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind VPN service");
        String action = intent.getAction();
        if (action != null && action.equals(START_SERVICE))
            return mBinder;
        else
            return super.onBind(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        isServiceRunning = true;

        // Calls startForeground through showNotification right away, because a service started
        // with startForegroundService must enter the foreground promptly.
        showNotification(getString(R.string.notifcation_title_notconnect), getString(R.string.notifcation_title_notconnect),
                System.currentTimeMillis(),
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "", null);
        // Needed for the @Subscribe methods below; onDestroy unregisters.
        if (mBus != null) mBus.register(this);
        Timber.d("onCreate VPN service");
    }

    /**
     * Re-posts the last UpdateViewEvent so a subscriber that arrives late still gets the current
     * state. Nothing is posted before the first event.
     */
    @Subscribe
    public void onStatusRequested(StatusRequestEvent statusRequestEvent) {
        Timber.d("onStatusRequested: ");
        if (mBus != null && mLastEvent != null) mBus.post(mLastEvent);
    }

    /**
     * Turns a UI status event into a notification and its button. Checks run in order: connected
     * (case-insensitive), disconnected (exact match), text containing "Connecting to VPN",
     * NetworkManager reporting not connected, and otherwise a connecting state with an abort
     * button.
     */
    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        Timber.d("updateViews: %s", event);
        // Level 100 means a disconnect request. It returns early without storing the event in
        // mLastEvent. The argument to disconnect decides whether automatic reconnect is turned
        // off.
        if (event.getLevel() == 100) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) disconnect(false);
            else disconnect(true);
            return;
        }
        mLastEvent = event;
        if (event.getStatus().equalsIgnoreCase(getString(R.string.state_connected))) {
            // Only this path sets the static running flag; it is cleared in onDestroy.
            isVpnRunning = true;
            showNotification(event.getStatus(), "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTED,
                    getString(R.string.disconnect),
                    DISCONNECT_VPN);

        } else if (event.getStatus().equals(getString(R.string.state_disconnected))) {
            showNotification(event.getStatus(), "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                    getString(R.string.connect), CONNECT_VPN);
        } else if (event.getStatus().contains("Connecting to VPN")) {
            showNotification(event.getStatus(), "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "", null);
        } else if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
            showNotification(event.getStatus(), "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                    getString(R.string.connect), CONNECT_VPN);
        else {
            showNotification(event.getStatus(), "", 0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                    getString(R.string.abort_connection),
                    DISCONNECT_VPN);
        }
        // The free-version time counter starts when an event reports a connected state.
        if (event.getStatus().trim().equals(getString(R.string.state_disconnected))
                && (PrefUtils.getNeedReconnect(App.getAppContext()) && !PrefUtils.isFreeVersion(App.getAppContext()))) {
            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                TimeCountService.stopCount(getApplicationContext());
            }
        } else if (event.isConnected() && PrefUtils.isFreeVersion(App.getAppContext()))
            TimeCountService.startCount(getApplicationContext());
    }

    /**
     * The system calls this when the user revokes VPN permission or another VPN takes over. It
     * stops the process through mManagement, which runDelayed sets, flushes the network manager,
     * then tears down.
     */
    @Override
    public void onRevoke() {
        mManagement.stopVPN();
        mNetworkManager.flush();
        Timber.d("revoke");
        endVpnService();
    }

    // Similar to revoke but do not try to stop process
    public void processDied() {
        endVpnService();
        Timber.d("process died");
    }

    /**
     * Shared teardown. It clears the process thread under the lock so updateState stops treating
     * the process as alive, shows the not-connected notification, removes the listeners and
     * receivers, and marks the connection as ended. It then tells the UI through a local
     * broadcast. Leaving the foreground and stopping the service happen only when preferences ask
     * for it, no start is in progress, and the notification is not pinned.
     */
    private void endVpnService() {
        synchronized (mProcessLock) {
            mProcessThread = null;
        }
        showPreStopNotification();
        if (isShowNotificationAfterDestroy) {
            // Replaces the ongoing notification, under the same id, with a dismissible one that
            // offers Connect.
            showOnlyNotification(getString(R.string.state_disconnected),
                    getString(R.string.connect), CONNECT_VPN);
        }
        VpnStatus.removeByteCountListener(this);
        unregisterDeviceStateReceiver();
        PrefUtils.setConnected(this, false);
        mNetworkManager.setConnectionInProgress(false);
        ProfileManager.setConnectedVpnProfileDisconnected(this);
        Intent i = new Intent(Settings.getActionVpnStatus());
        i.putExtra(ConnectionFragment.EXTRA_DISCONNECT_STATUS, true);
        i.putExtra(ConnectionFragment.EXTRA_CONNECTION_STATUS, true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

        Timber.d("endVpnService: send broadcast");

        // The smoke connection is closed here only when preferences say it is in use.
        if (PrefUtils.isUseSmoke(this)) {
            mNetworkManager.closeSmokeConnection("endVpnService");
        }
        if (PrefUtils.isNeedDestroyNotification(this)) {
            if (!mStarting) {
                // stopForeground(true) removes the notification. When the notification is pinned
                // it stays, and the service leaves the foreground but keeps running.
                stopForeground(!mNotificationAlwaysVisible);

                if (!mNotificationAlwaysVisible) {
                    stopSelf();
                    // The state listener is dropped only when the service stops itself. Otherwise
                    // it keeps receiving updates for a later connection.
                    VpnStatus.removeStateListener(this);
                }
            }
        }
    }

    private void showPreStopNotification() {
        showNotification(getString(R.string.notifcation_title_notconnect),
                getString(R.string.notifcation_title_notconnect),
                0,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED,
                getString(R.string.connect), CONNECT_VPN);
    }

    /**
     * Posts a plain, dismissible notification without entering the foreground. Once the time-over
     * notification has been shown, it only cancels the id. When disconnected with reconnect
     * pending on a paid version, the text is swapped for the wait-for-reconnect message. The
     * button appears only when both a profile and an action exist, and pressing it delivers the
     * action to onStartCommand.
     */
    private void showOnlyNotification(String status, String actionText, String action) {
        NotificationUtils notificationUtils = new NotificationUtils(App.getAppContext());
        if (!PrefUtils.isTimeOverNotificationShown(getApplicationContext())) {
            Timber.i("showOnlyNotification");
            NotificationCompat.Builder channelNotification = notificationUtils.getAndroidChannelNotification(mProfile != null ?
                            getString(R.string.notifcation_title,
                                    mProfile.mName != null ? mProfile.mName : "") :
                            getString(R.string.notifcation_title_notconnect),
                    status.trim().equals(getString(R.string.state_disconnected)) &&
                            (PrefUtils.getNeedReconnect(App.getAppContext()) && !PrefUtils.isFreeVersion(App.getAppContext())) ?
                            getString(R.string.wait_for_reconnect) : status);
            channelNotification.setOnlyAlertOnce(true);
            channelNotification.setOngoing(false);
            channelNotification.setAutoCancel(false);
            channelNotification.setContentIntent(getHomePendingIntent());
            channelNotification.setSmallIcon(Utils.getIconByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                channelNotification.setColor(ContextCompat.getColor(getApplicationContext(), Utils.getIconColorByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)));
            }
            if (mProfile != null && action != null) {
                Intent disconnectVPN = new Intent(App.getAppContext(), OpenVPNService.class);
                disconnectVPN.setAction(action);
                channelNotification.addAction(0, actionText, PendingIntent.getService(App.getAppContext(), 0, disconnectVPN, PendingIntent.FLAG_IMMUTABLE));
            }
            notificationUtils.getManager().notify(SIMPLE_ID, channelNotification.build());
        } else notificationUtils.getManager().cancel(SIMPLE_ID);
    }

    /**
     * Same content rules as showOnlyNotification, but posted through startForeground, so every
     * call also keeps the service in the foreground. whenTime 0 keeps the builder's default time,
     * and an empty or null ticker is skipped. If the time-over notification was shown, it cancels
     * instead and does not call startForeground.
     */
    private void showNotification(String message, String tickerText, long whenTime,
                                  VpnStatus.ConnectionStatus status, String actionText, String action) {
        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        if (!PrefUtils.isTimeOverNotificationShown(getApplicationContext())) {
            Timber.d("showNotification: M->%s, TT->%s, S->%s, AT->%s, A->%s", message, tickerText, status, actionText, action);
            int icon = Utils.getIconByConnectionStatus(status);
            NotificationCompat.Builder channelNotification = notificationUtils.getAndroidChannelNotification(mProfile != null ?
                            getString(R.string.notifcation_title,
                                    mProfile.mName != null ? mProfile.mName : "") :
                            getString(R.string.notifcation_title_notconnect),
                    message.trim().equals(getString(R.string.state_disconnected))
                            && (PrefUtils.getNeedReconnect(App.getAppContext()) && !PrefUtils.isFreeVersion(App.getAppContext()))
                            ? getString(R.string.wait_for_reconnect) : message);

            channelNotification.setOnlyAlertOnce(true);
            channelNotification.setOngoing(true);
            channelNotification.setContentIntent(getHomePendingIntent());
            channelNotification.setSmallIcon(icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                channelNotification.setColor(ContextCompat.getColor(getApplicationContext(), Utils.getIconColorByConnectionStatus(status)));
            }
            if (whenTime != 0) {
                channelNotification.setWhen(whenTime);
            }
            if (tickerText != null && !tickerText.equals("")) {
                channelNotification.setTicker(tickerText);
            }
            // The button's PendingIntent targets this service with the given action, which
            // onStartCommand dispatches (for example DISCONNECT_VPN or CONNECT_VPN).
            if (mProfile != null && action != null) {
                Intent disconnectVPN = new Intent(getApplicationContext(), OpenVPNService.class);
                disconnectVPN.setAction(action);
                channelNotification.addAction(0, actionText, PendingIntent.getService(getApplicationContext(), 0, disconnectVPN, PendingIntent.FLAG_IMMUTABLE));
            }
            // Clears any dismissible copy that showOnlyNotification posted under the same id
            // before reposting it as the foreground notification.
            notificationUtils.getManager().cancel(SIMPLE_ID);
            startForeground(SIMPLE_ID, channelNotification.build());
        } else notificationUtils.getManager().cancel(SIMPLE_ID);
    }

    /**
     * Opens HomeActivity with the "arg_notification" extra. The fixed request code and
     * FLAG_UPDATE_CURRENT make repeated calls reuse one PendingIntent with refreshed extras.
     * openTun also uses it as the configure intent of the VPN.
     */
    private PendingIntent getHomePendingIntent() {
        Intent clientIntent = new Intent(getBaseContext(), HomeActivity.class);
        clientIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        clientIntent.putExtra("arg_notification", true);
        PendingIntent pIntent = PendingIntent.getActivity(this, SIMPLE_ID, clientIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        clientIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return pIntent;
    }

    /**
     * Routes connectivity and screen on/off broadcasts to a new DeviceStateReceiver for the given
     * management object, which also receives byte counts. A second receiver stops the VPN on the
     * stop-service action. It is synchronized with the unregister method so the two fields change
     * together.
     */
    synchronized void registerDeviceStateReceiver(OpenVPNManagement magnagement) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        mDeviceStateReceiver = new DeviceStateReceiver(magnagement);
        registerReceiver(mDeviceStateReceiver, filter);
        VpnStatus.addByteCountListener(mDeviceStateReceiver);

        // Stops the VPN when the stop-service broadcast arrives
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Timber.d("OpenVPNService onReceive()");
                if (mManagement != null) {
                    Timber.d("invoking mManagement.stopVPN();");
                    mManagement.stopVPN();
                }
            }
        };
        // Not exported, so only broadcasts from this app reach it, such as the one disconnect
        // sends.
        ContextCompat.registerReceiver(this, mReceiver, new IntentFilter(AccountViewModel.ACTION_STOP_SERVICE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Works whether or not the receivers are registered: an IllegalArgumentException from an
     * unregistered receiver is only printed. Both fields end up null, so repeated calls do
     * nothing.
     */
    synchronized void unregisterDeviceStateReceiver() {
        if (mDeviceStateReceiver != null)
            try {
                VpnStatus.removeByteCountListener(mDeviceStateReceiver);
                this.unregisterReceiver(mDeviceStateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        mDeviceStateReceiver = null;
        if (mReceiver != null) {
            try {
                this.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mReceiver = null;
        }
    }

    /**
     * Does the work on a new thread. It stops the current management (waiting 500 ms if stopVPN
     * reports it was stopping), interrupts any old process thread and waits another 500 ms. It
     * then starts a classic or ovpn3 process, re-registers the receivers for the new management
     * and records the connected profile. The callback receives 2 if the management socket fails or
     * the profile needs password input.
     */
    private void runDelayed(final String[] argvv, final String nativelibdir, SleepCallback callback) {
        new Thread(() -> {
            if (mManagement != null) {
                if (mManagement.stopVPN()) {
                    try {
                        Timber.tag(TAG).e(" invoking sleep(500) for thread");
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            Timber.d(" test 5");
            // The lock is held through the sleep, so endVpnService and onDestroy wait until the
            // old thread has had time to stop.
            synchronized (mProcessLock) {

                if (mProcessThread != null) {
                    Timber.d(" test 6");
                    mProcessThread.interrupt();

                    Timber.d(" test 7");
                    try {
                        Timber.tag(TAG).e(" invoking sleep(500) for thread");
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            // From here on, endVpnService may leave the foreground and stop the service again.
            mStarting = false;
            // The core choice comes from the "ovpn3" default preference at each start, false when
            // unset.
            mOvpn3 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ovpn3", false);
            if (!mOvpn3) {
                Timber.d(" test 8");
                OpenVpnManagementThread socketManagerRunnable = new OpenVpnManagementThread(mProfile, this);
                Timber.d(" test 9");
                // If the management interface cannot be opened, no process thread starts and the
                // callback receives 2.
                if (!socketManagerRunnable.openManagementInterface(getApplicationContext())) {
                    callback.onEnd(2);
                    return;
                }
                Timber.d(" test 10");
                Thread socketManagerThread = new Thread(socketManagerRunnable, "OpenVPNManagementThread");
                socketManagerThread.start();
                // mManagement is replaced only after the socket thread is running. From then on,
                // the stop receiver, onRevoke and onDestroy act on this instance.
                mManagement = socketManagerRunnable;
                VpnStatus.logInfo("started Socket Thread");
                Timber.d(" test 11");
            }

            Runnable processThread;
            if (mOvpn3) {
                Timber.d(" test 12");
                // The ovpn3 core is loaded by reflection and serves as both the runnable and the
                // management object.
                OpenVPNManagement mOpenVPN3 = instantiateOpenVPN3Core();
                processThread = (Runnable) mOpenVPN3;
                mManagement = mOpenVPN3;
            } else {
                Timber.d(" test 13");
                // The classic process thread gets an empty environment map.
                HashMap<String, String> env = new HashMap<>();
                Timber.d(" starting initialization of Runnable for OpenVPNThread(); ");
                processThread = new OpenVPNThread(this, argvv, env, nativelibdir);
                Timber.d(" finished initialization of Runnable for OpenVPNThread(); ");
            }
            Timber.d(" test 14");


            synchronized (mProcessLock) {
                Timber.d(" finished initialization of thread for OpenVPNThread(); ");
                mProcessThread = new Thread(processThread, "OpenVPNProcessThread");
                mProcessThread.start();
                Timber.d(" finished initialization of thread for OpenVPNThread(); ");
            }

            if (mDeviceStateReceiver != null) {
                // Re-registration is needed because the old DeviceStateReceiver holds the previous
                // management object.
                unregisterDeviceStateReceiver();
            }

            registerDeviceStateReceiver(mManagement);
            ProfileManager.setConnectedVpnProfile(getApplicationContext(), mProfile);
            // The process thread has already started at this point. This check only reports
            // through the callback that user password input is needed.
            if (mProfile.needUserPWInput(true) != 0) {
                callback.onEnd(2);
            }
        }).start();

    }

    /**
     * On Android O and later it uses startForegroundService, which the platform allows from the
     * background as long as the service then calls startForeground; onCreate and onStartCommand do
     * that. Any exception is swallowed, so a failed start is silent.
     */
    public static void postIntent(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Order matters: pin the notification if asked, register the VpnStatus listeners, enter the
     * foreground, then dispatch. The dispatch checks a false connect-action extra, then
     * STOP_SERVICE, DISCONNECT_VPN, STOP_VPN, CONNECT_VPN, START_SERVICE and START_SERVICE_STICKY.
     * Anything else starts a profile, taken from the intent or, for a null intent, from the last
     * connected profile.
     */
    @Override
    public int onStartCommand(Intent receivedIntent, int flags, int startId) {
        Timber.d(" onStartCommand(); %s", receivedIntent);
        if (receivedIntent != null && receivedIntent.getBooleanExtra(ALWAYS_SHOW_NOTIFICATION, false)) {
            mNotificationAlwaysVisible = true;
        }
        Intent intent;

        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        showNotification(getString(R.string.start_vpn_title, ""),
                getString(R.string.start_vpn_ticker, ""),
                System.currentTimeMillis(),
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, "", null);

        // Any intent with extras resets the static flag. A missing key reads as true, so only an
        // explicit false takes the stop path.
        if (receivedIntent != null && receivedIntent.getExtras() != null) {
            isShowNotificationAfterDestroy = receivedIntent.getBooleanExtra(VPN_SERVICE_CONNECT_ACTION, true);
            if (!isShowNotificationAfterDestroy) {
                if (PrefUtils.isFreeVersion(App.getAppContext())) {
                    TimeCountService.stopCount(getApplicationContext());
                }
                try {
                    showPreStopNotification();
                    stopForeground(true);
                    stopSelf();
                } catch (Exception ignore) {
                }
                return START_NOT_STICKY;
            }
        }

        if (receivedIntent != null && STOP_SERVICE.equals(receivedIntent.getAction())) {
            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                TimeCountService.stopCount(getApplicationContext());
            }
            try {
                showPreStopNotification();
                stopForeground(true);
                stopSelf();
            } catch (Exception ignore) {
            }
            return START_NOT_STICKY;
        }

        // Unlike the stop actions, this leaves the service running. The process ends through the
        // stop-service broadcast that disconnect sends.
        if (receivedIntent != null && DISCONNECT_VPN.equals(receivedIntent.getAction())) {
            disconnect(true);
            return START_NOT_STICKY;
        }

        // Leaves the foreground but neither stops the service nor disconnects.
        if (receivedIntent != null && STOP_VPN.equals(receivedIntent.getAction())) {
            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                TimeCountService.stopCount(getApplicationContext());
            }
            showPreStopNotification();
            stopForeground(true);
            return START_NOT_STICKY;
        }

        if (receivedIntent != null && CONNECT_VPN.equals(receivedIntent.getAction())) {
            connect();
            return START_NOT_STICKY;
        }

        // Only makes sure the service is running, for example before binding, without starting a
        // connection.
        if (receivedIntent != null && START_SERVICE.equals(receivedIntent.getAction()))
            return START_NOT_STICKY;


        // If the service is killed, the system restarts it and redelivers this same intent, which
        // ends up here again.
        if (receivedIntent != null && START_SERVICE_STICKY.equals(receivedIntent.getAction())) {
            return START_REDELIVER_INTENT;
        }
        Timber.i(" test 1");
        // A null intent comes from the system restarting a START_STICKY service, as returned at
        // the end of this method.
        if (receivedIntent == null) {
            mProfile = ProfileManager.getLastConnectedProfile(this, false);
            Timber.i(" test 2");
            if (mProfile == null) {
                Timber.d("Got no last connected profile on null intent. Stopping");
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            mProfile.checkForRestart(this);
            // The profile rebuilds the start intent, including the ARGV and native-library extras
            // read below.
            intent = mProfile.getStartServiceIntent(this);
        } else {
            intent = receivedIntent;
            // The profile is looked up by the UUID extra whose key is prefixed with the package
            // name.
            mProfile = ProfileManager.get(OpenVPNService.this, intent.getStringExtra(getPackageName() + ".profileUUID"));
        }

        if (mProfile == null) {
            LogWriter.write("Null Profile. Exiting...");

            showPreStopNotification();
            stopSelf(startId);
            stopForeground(true);
            return START_NOT_STICKY;
        }
        Timber.i(" test 3");
        String prefix = getPackageName();
        String[] argv = intent.getStringArrayExtra(prefix + ".ARGV");
        String nativelibdir = intent.getStringExtra(prefix + ".nativelib");

        showNotification(getString(R.string.start_vpn_title, mProfile.mName != null ? mProfile.mName : ""),
                getString(R.string.start_vpn_ticker, mProfile.mName != null ? mProfile.mName : ""),
                0,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "", null);
        Timber.d(" test 4 -> %s", nativelibdir);
        // Set before the worker starts, so an endVpnService caused by the old process stopping
        // during runDelayed does not stop the service.
        mStarting = true;

        runDelayed(argv, nativelibdir, code -> {
        });
        // START_STICKY makes the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY;
    }

    /**
     * Strips "-UDP-TUN" and "-TCP-TUN", so "X-UDP-TUN" becomes "X", then looks the name up in
     * Realm. It returns false for a null id or an unknown server. For a private server on the free
     * version, it shows a toast on the main thread and returns false. Otherwise it returns true
     * only while free connection time is above zero.
     */
    private boolean validateFreeUserAndServer(String serverId) {
        boolean isUserAllowedOpenVPNConnection = false;
        if (serverId == null) return false;
        String serverName = serverId.replace("-UDP-TUN", "")
                .replace("-TCP-TUN", "");
        DefaultServer availableServer = Utils.executeRealm(realm -> realm.where(DefaultServer.class)
                .equalTo("name", serverName).findFirst());
        if (availableServer == null) return false;
        if (PrefUtils.isFreeVersion(App.getAppContext()) && availableServer.isOpenvpnPrivate()) {
            accessHandler.post(() -> {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string
                        .private_servers_message), Toast.LENGTH_SHORT).show();
            });
            return false;
        } else if (PrefUtils.getFreeUserConnectionTime(App.getAppContext()) > 0) {
            isUserAllowedOpenVPNConnection = true;
        }
        return isUserAllowedOpenVPNConnection;
    }

    /**
     * A DNS probe has to succeed before connecting. The guard flag is cleared in the callback
     * whatever the result, and failure shows the no-internet warning.
     */
    private void connect() {
        if (isDnsChecking) return;
        isDnsChecking = true;
        new DnsPingManager(getApplicationContext(), connected -> {
            isDnsChecking = false;
            if (connected) {
                continueConnection();
            } else
                ApplicationManager.showNoInternetConnectionWarning(getApplicationContext());
        });
    }

    /**
     * Free-version users are checked first and stopped silently on failure. The chosen server is
     * saved as selected, and NetworkManager connects with an empty callback.
     */
    private void continueConnection() {
        String serverName = PrefUtils.getLastServerName(App.getAppContext());
        boolean isFreeUError = PrefUtils.isFreeVersion(App.getAppContext());
        if (isFreeUError) {
            boolean result = validateFreeUserAndServer(serverName);
            if (!result) return;
        }
        Timber.i(" Server for connection and saving == %s", serverName);
        PrefUtils.setSelectedServer(App.getAppContext(), serverName);
        mNetworkManager.connect(new String[]{serverName}, getApplicationContext(), profile -> {
        });
        // The free-time counter starts as soon as the request is made, not when the connection
        // succeeds.
        if (PrefUtils.isFreeVersion(App.getAppContext())) {
            TimeCountService.startCount(getApplicationContext());
        }
    }

    public Handler getAccessHandler() {
        return accessHandler;
    }

    /**
     * true turns off automatic reconnect. The stop-service broadcast reaches the receiver
     * registered in registerDeviceStateReceiver, which calls mManagement.stopVPN. The service
     * itself is not stopped here; endVpnService runs later through the process-end paths.
     */
    public void disconnect(boolean isDisconnected) {
        Timber.d("OnClick fired - disconnected state %s", isDisconnected);
        if (isDisconnected) PrefUtils.setNeedReconnect(App.getAppContext(), false);
        sendBroadcast(new Intent(AccountViewModel.ACTION_STOP_SERVICE));
        mNetworkManager.closeSmokeConnection("service:disconnect");
        PrefUtils.setConnected(App.getAppContext(), false);
        if (PrefUtils.isFreeVersion(App.getAppContext()))
            TimeCountService.stopCount(getApplicationContext());
    }

    /**
     * Builds the ovpn3 core by class name through its (OpenVPNService, VpnProfile) constructor.
     * Any reflection failure is printed and null is returned.
     */
    private OpenVPNManagement instantiateOpenVPN3Core() {
        try {
            Class cl = Class.forName("com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNThreadv3");
            return (OpenVPNManagement) cl.getConstructor(OpenVPNService.class, VpnProfile.class).newInstance(OpenVPNService.this, mProfile);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets the static flags, cancels the drop timer, closes the SSH tunnel, stops a live
     * process, runs the shared teardown, and detaches from VpnStatus and the bus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
        isVpnRunning = false;
        mDropHandler.removeCallbacks(mDropRunnable);
        mLastEvent = null;
        PrefUtils.setConnected(this, false);
        mSSHManager.closeTunnel();

        Timber.i("onDestroy VPN service");

        // endVpnService takes mProcessLock again inside this block, which works because Java
        // monitors are reentrant.
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mManagement.stopVPN();
            }
            endVpnService();
        }

        try {
            // endVpnService has normally set this field to null by now. The catch covers a
            // receiver that is no longer registered.
            if (mDeviceStateReceiver != null) unregisterReceiver(mDeviceStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        VpnStatus.removeStateListener(this);

        if (mBus != null) {
            try {
                mBus.unregister(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a text form of the pending configuration: local addresses, included and excluded IPv4
     * and IPv6 routes, DNS servers, domain and MTU. Two equal strings mean an identical
     * configuration. It has to be called before openTun clears the fields.
     */
    private String getTunConfigString() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (mLocalIP != null)
            cfg += mLocalIP.toString();
        if (mLocalIPv6 != null)
            cfg += mLocalIPv6;

        cfg += "routes: " + TextUtils.join("|", mRoutes.getNetworks(true)) +
                TextUtils.join("|", mRoutesv6.getNetworks(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getNetworks(false)) +
                TextUtils.join("|", mRoutesv6.getNetworks(false));
        cfg += "dns: " + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;

        Timber.d(" * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
        Timber.d(" * Configuration string: %s", cfg);
        Timber.d(" * - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");

        return cfg;
    }

    /**
     * Adds each local IPv4 network except the tunnel's own address. Before KitKat without LAN
     * access they are split into included routes; from KitKat on with LAN access they become
     * excluded routes; in the other two cases nothing is added. Local IPv6 networks are excluded
     * whenever LAN access is allowed, whatever the version. mLocalIP must be set, which openTun
     * checks first.
     */
    private void addLocalNetworksToRoutes() {
        for (String route : NetworkSpace.getLocalNetworks(this, false)) {
            String[] netMask = route.split("/");
            String address = netMask[0];
            // Each entry must have the "address/length" form; another form throws here.
            int len = Integer.parseInt(netMask[1]);

            if (address.equals(mLocalIP.mIp))
                continue;//local ip already

            // Before KitKat local networks go through the tunnel unless LAN access is allowed;
            // from KitKat on they are excluded from the tunnel when LAN access is allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !mProfile.mAllowLocalLAN) {
                mRoutes.addIPSplit(new CIDRIP(address, len), true);
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    mProfile.mAllowLocalLAN)) {
                mRoutes.addIP(new CIDRIP(address, len), false);
            }
        }
        if (mProfile.mAllowLocalLAN) {
            for (String route6 : NetworkSpace.getLocalNetworks(this, true))
                addRoutev6(route6, false);
        }

    }

    /**
     * Builds and establishes the tunnel from the pending fields. That covers the allowed apps,
     * addresses, DNS, MTU, routes, search domain, bypass, underlying networks, metering, session
     * label and configure intent. It returns null if no local address is set, an address is
     * rejected, or establish fails.
     */
    public ParcelFileDescriptor openTun() {
        Builder builder = new Builder();

        VpnStatus.logInfo(R.string.last_openvpn_tun_config, new Object[]{});

        // Add OpenVPN proxy apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AppPreferencesSource appSource = new AppPreferencesSource(PrefUtils.getPreferences(this));
            final ProxyAppsManager appManager = new ProxyAppsManager(this, appSource);
            try {
                // Calling addAllowedApplication switches the builder to an allow-list, so only
                // this app and the proxy apps send traffic through the VPN. A failure for one
                // package is printed and the rest are still tried.
                builder.addAllowedApplication(Settings.getApplicationId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                for (AppInfo app : appManager.getProxyApps()) {
                    builder.addAllowedApplication(app.getPkgName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On this early return the pending routes and DNS are not cleared, so they carry over to
        // the next attempt.
        if (mLocalIP == null && mLocalIPv6 == null) {
            VpnStatus.logError(getString(R.string.opentun_no_ipaddr));
            return null;
        }

        if (mLocalIP != null) {
            // Local networks are added before the positive route lists are computed, so their
            // inclusion or exclusion is reflected there.
            addLocalNetworksToRoutes();
            try {
                // Before KitKat the address goes through the reflective addAddress helper instead
                // of the builder's own method.
                if (CommonUtils.isKitKatOrHigher()) {
                    builder.addAddress(mLocalIP.mIp, mLocalIP.len);
                } else {
                    addAddress(builder, InetAddress.getByName(mLocalIP.mIp), mLocalIP.len);
                }
            } catch (IllegalArgumentException | NullPointerException iae) {
                VpnStatus.logError(R.string.dns_add_error, mLocalIP, iae.getLocalizedMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mLocalIPv6 != null) {
            // mLocalIPv6 must be in "address/prefix" form.
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                if (CommonUtils.isKitKatOrHigher()) {
                    builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
                } else {
                    addAddress(builder, InetAddress.getByName(ipv6parts[0]), Integer.parseInt(ipv6parts[1]));
                }
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.ip_add_error, mLocalIPv6, iae.getLocalizedMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A rejected DNS server is logged and skipped; the others are still added.
        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
                VpnStatus.logError(R.string.dns_add_error, dns, iae.getLocalizedMessage());
            }
        }
        LogWriter.write(String.format(Locale.US, "ADD MTU -> %d", mMtu));
        String release = Build.VERSION.RELEASE;
        // Only KitKat releases other than 4.4.3 to 4.4.6 are affected. For example, 4.4.2 with an
        // MTU of 1200 gets 1280, while 4.4.4 uses mMtu unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                !release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
            // Early KitKat releases get an MTU of at least 1280

            if (mMtu < 1280) {
                VpnStatus.logInfo(String.format(Locale.US, "Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mMtu));
                builder.setMtu(1280);
            } else {
                builder.setMtu(mMtu);
            }
        } else {
            builder.setMtu(mMtu);
        }
        // The builder only takes routes to add, so only the positive lists from each NetworkSpace
        // are passed on.
        Collection<NetworkSpace.ipAddress> positiveIPv4Routes = mRoutes.getPositiveIPList();
        Collection<NetworkSpace.ipAddress> positiveIPv6Routes = mRoutesv6.getPositiveIPList();

        if (CommonUtils.isKitKatOrHigher()) {
            for (NetworkSpace.ipAddress route : positiveIPv4Routes) {
                try {
                    // A rejected route is logged and the remaining routes are still applied.
                    builder.addRoute(route.getIPv4Address(), route.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError(getString(R.string.route_rejected) + route + " " + ia.getLocalizedMessage());
                }
            }

            for (NetworkSpace.ipAddress route6 : positiveIPv6Routes) {
                try {
                    builder.addRoute(route6.getIPv6Address(), route6.networkMask);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError(getString(R.string.route_rejected) + route6 + " " + ia.getLocalizedMessage());
                }
            }
        } else {
            // Before KitKat, routes go through the reflective addRoute helper. The IPv6 text is
            // split into address and prefix for that helper.
            for (NetworkSpace.ipAddress route : positiveIPv4Routes) {
                try {
                    CIDRIP cidrip = new CIDRIP(route.getIPv4Address(), route.networkMask);
                    addRoute(builder, InetAddress.getByName(cidrip.mIp), cidrip.len);
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError(getString(R.string.route_rejected) + route + " " + ia.getLocalizedMessage());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            for (NetworkSpace.ipAddress route6 : positiveIPv6Routes) {
                try {
                    String[] parsedRoute6 = route6.getIPv6Address().split("/");
                    addRoute(builder, InetAddress.getByName(parsedRoute6[0]), Integer.parseInt(parsedRoute6[1]));
                } catch (IllegalArgumentException ia) {
                    VpnStatus.logError(getString(R.string.route_rejected) + route6 + " " + ia.getLocalizedMessage());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mDomain != null)
            builder.addSearchDomain(mDomain);

        if (mLocalIP != null) {
            VpnStatus.logInfo(R.string.local_ip_info, mLocalIP.mIp, mLocalIP.len, mLocalIPv6, mMtu);
        }
        VpnStatus.logInfo(R.string.dns_server_info, TextUtils.join(", ", mDnslist), mDomain);
        VpnStatus.logInfo(R.string.routes_info_incl, TextUtils.join(", ", mRoutes.getNetworks(true)),
                TextUtils.join(", ", mRoutesv6.getNetworks(true)));
        VpnStatus.logInfo(R.string.routes_info_excl, TextUtils.join(", ", mRoutes.getNetworks(false)),
                TextUtils.join(", ", mRoutesv6.getNetworks(false)));
        VpnStatus.logDebug(R.string.routes_debug, TextUtils.join(", ", positiveIPv4Routes),
                TextUtils.join(", ", positiveIPv6Routes));

        // The label is the profile name, or empty, combined with the local addresses when they
        // exist. The system uses it as the VPN session label.
        String session = "";

        if (mProfile.mName != null)
            session = mProfile.mName;

        if (mLocalIP != null && mLocalIPv6 != null)
            session = getString(R.string.session_ipv6string, session, mLocalIP, mLocalIPv6);
        else if (mLocalIP != null)
            session = getString(R.string.session_ipv4string, session, mLocalIP);

        // Lets apps opt out of the VPN, but only when the profile allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mProfile.mAllowAppVpnBypass) {
            builder.allowBypass();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Passing null makes the system follow the current default network as the VPN's
            // underlying network.
            builder.setUnderlyingNetworks(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // VPN network also should not be metered
            builder.setMetered(false);
        }

        builder.setSession(session);

        if (mDnslist.size() == 0) {
            VpnStatus.logInfo(R.string.warn_no_dns);
        }

        // Snapshot first, then clear, so getTunReopenStatus compares the next configuration with
        // the one actually sent, and the next configuration push starts from empty.
        mLastTunCfg = getTunConfigString();
        mDnslist.clear();
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;

        builder.setConfigureIntent(getHomePendingIntent());

        try {
            // establish can also return null, for example when the app is not prepared as a VPN;
            // that null is returned as is.
            return builder.establish();
        } catch (Exception e) {
            e.printStackTrace();
            VpnStatus.logError(R.string.tun_open_error);
            VpnStatus.logError(getString(R.string.error) +
                    e.getLocalizedMessage());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                VpnStatus.logError(R.string.tun_error_helpful);
        }
        return null;
    }

    private Builder addAddress(Builder builder, InetAddress addr, int prefixLength) {
        check(addr, prefixLength);
        if (addr.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        try {
            Field field = builder.getClass().getDeclaredField("mAddresses");
            field.setAccessible(true);
            StringBuilder mAddresses = (StringBuilder) field.get(builder);
            mAddresses.append(String.format(Locale.UK, " %s/%d", addr.getHostAddress(), prefixLength));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * Rejects loopback addresses, prefixes outside 0..32 for IPv4 or 0..128 for IPv6, and any
     * other address family, each with an IllegalArgumentException.
     */
    private void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        if (address instanceof Inet4Address) {
            if (prefixLength < 0 || prefixLength > 32) {
                throw new IllegalArgumentException("Bad prefixLength");
            }
        } else if (address instanceof Inet6Address) {
            if (prefixLength < 0 || prefixLength > 128) {
                throw new IllegalArgumentException("Bad prefixLength");
            }
        } else {
            throw new IllegalArgumentException("Unsupported family");
        }
    }

    /**
     * Duplicates are kept and order is preserved; openTun hands them to the builder in this order.
     */
    public void addDNS(String addr) {
        mDnslist.add(addr);
    }

    /**
     * The first domain wins until openTun resets mDomain.
     */
    public void setDomain(String domain) {
        if (mDomain == null) {
            mDomain = domain;
        }
    }

    /**
     * Adds the route as an included route, one that goes through the tunnel.
     */
    public void addRoute(CIDRIP route) {
        mRoutes.addIP(route, true);
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        CIDRIP route = new CIDRIP(dest, mask);
        boolean device_isTun = isAndroidTunDevice(device);

        NetworkSpace.ipAddress gatewayIP = new NetworkSpace.ipAddress(new CIDRIP(gateway, 32), false);

        if (mLocalIP == null) {
            VpnStatus.logError("Local IP address unset but adding route?! This is broken! Please contact author with log");
            return;
        }
        if (new NetworkSpace.ipAddress(mLocalIP, true).containsNet(gatewayIP)) {
            device_isTun = true;
        }
        if ((gateway != null) && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW))) {
            device_isTun = true;
        }

        if (route.len == 32 && !mask.equals("255.255.255.255")) {
            VpnStatus.logWarning(R.string.route_not_cidr, dest, mask);
        }

        // When normalise reports a change, the warning shows the original destination next to the
        // adjusted address and length.
        if (route.normalise())
            VpnStatus.logWarning(R.string.route_not_netip, dest, route.len, route.mIp);

        mRoutes.addIP(route, device_isTun);
    }

    private Builder addRoute(Builder builder, InetAddress address, int prefixLength) {
        check(address, prefixLength);
        int offset = prefixLength / 8;
        byte[] bytes = address.getAddress();
        if (offset < bytes.length) {
            for (bytes[offset] <<= prefixLength % 8; offset < bytes.length; ++offset) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        try {
            Field field = builder.getClass().getDeclaredField("mRoutes");
            field.setAccessible(true);
            StringBuilder mRoutes = (StringBuilder) field.get(builder);
            mRoutes.append(String.format(Locale.UK, " %s/%d", address.getHostAddress(), prefixLength));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * Parses "address/prefix" and adds it to the IPv6 routes, included when the device name looks
     * like a tun device. An unresolvable address is logged and skipped.
     */
    public void addRoutev6(String network, String device) {
        String[] v6parts = network.split("/");
        boolean device_isTun = isAndroidTunDevice(device);

        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int mask = Integer.parseInt(v6parts[1]);
            mRoutesv6.addIPv6(ip, mask, device_isTun);


        } catch (UnknownHostException e) {
            VpnStatus.logException(e);
        }
    }

    /**
     * Same parsing, but the caller chooses inclusion; addLocalNetworksToRoutes passes false to
     * exclude local networks.
     */
    public void addRoutev6(String network, boolean tun) {
        String[] v6parts = network.split("/");


        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(v6parts[0])[0];
            int mask = Integer.parseInt(v6parts[1]);

            mRoutesv6.addIPv6(ip, mask, tun);

        } catch (UnknownHostException e) {
            VpnStatus.logException(e);
        }

    }

    /**
     * Names starting with "tun", the literal "(null)" and "vpnservice-tun" count as tun devices;
     * null does not.
     */
    private boolean isAndroidTunDevice(String device) {
        return device != null &&
                (device.startsWith("tun")
                        || "(null)".equals(device)
                        || "vpnservice-tun".equals(device));
    }

    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        mLocalIP = new CIDRIP(local, netmask);
        mMtu = mtu;
        mRemoteGW = null;

        long netint = CIDRIP.getInt(netmask);
        if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            long blockMask;
            int blockLen;
            if ("net30".equals(mode)) {
                blockMask = -4L;
                blockLen = 30;
            } else {
                blockMask = -2L;
                blockLen = 31;
            }

            // The remote address lies in the same small block, so the link is point-to-point
            if ((netint & blockMask) == (mLocalIP.getInt() & blockMask)) {
                mLocalIP.len = blockLen;
            } else {
                mLocalIP.len = 32;
                if (!"p2p".equals(mode))
                    VpnStatus.logWarning(R.string.ip_not_cidr, local, netmask, mode);

            }
        }

        // && binds tighter than ||, so this reads as (p2p and shorter than /32) or (net30 and
        // shorter than /30).
        if ("p2p".equals(mode) && mLocalIP.len < 32 || ("net30".equals(mode) && mLocalIP.len < 30)) {
            VpnStatus.logWarning(R.string.ip_looks_like_subnet, local, netmask, mode);
        }

        /* On Lollipop and newer, add a route for the interface's own network */
        if (mLocalIP.len <= 31 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CIDRIP interfaceRoute = new CIDRIP(mLocalIP.mIp, mLocalIP.len);

            interfaceRoute.normalise();

            addRoute(interfaceRoute);
        }
        // Set only at the end, after being cleared at the start, so routes added later compare
        // their gateway against this argument.
        mRemoteGW = netmask;
    }

    /**
     * Stored as "address/prefix"; openTun splits it on "/".
     */
    public void setLocalIPv6(String ipv6addr) {
        mLocalIPv6 = ipv6addr;

    }

    /**
     * Called by VpnStatus for every state change. It writes a log row only when entering connected
     * or not-connected, broadcasts the state, and on connect marks the connection and, for paid
     * versions, enables reconnect and sets the reconnect alarm 5 seconds later. It then rebuilds
     * mLastEvent, posts the status on the bus and refreshes the notification.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            if (mLastStatus == null || mLastStatus != VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                LogsTable.getInstance().insertLog(getApplicationContext(), 1, logmessage);
            }
        } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (mLastStatus == null || mLastStatus != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                LogsTable.getInstance().insertLog(getApplicationContext(), 0, logmessage);
            }
        }
        // mLastStatus changes inside doSendBroadcast, so the comparisons above still see the
        // previous status.
        doSendBroadcast(state, level);
        Timber.d("updateState: %s, %s, %d, %s", state, logmessage, localizedResId, level);
        // localizedResId must be a valid string resource; getString throws for an unknown id.
        String msg = getString(localizedResId);
        if (localizedResId == R.string.state_connected) {
            PrefUtils.setConnected(this, true);
            if (!PrefUtils.isFreeVersion(this)) {
                PrefUtils.setNeedReconnect(this, true);
                // Posted as its own runnable, so stopDelayedDrop and onDestroy, which remove only
                // mDropRunnable, do not cancel it.
                mDropHandler.postDelayed(() -> {
                    AlarmHelper.setRepeatAmForReconnect(this);
                }, 5000);
            }
        }
        // The event carries 0 when connected and 4 otherwise, with the localized message.
        mLastEvent = new UpdateViewEvent(getApplicationContext(),
                level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED,
                level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED ? 0 : 4, msg);
        if (mBus != null) {
            mBus.post(new UpdateOpenVpnStatus(level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED));
        }
        // The notification is touched only while a process thread exists or the notification is
        // pinned. Waiting-for-input states leave it unchanged.
        if (mProcessThread != null || mNotificationAlwaysVisible) {
            if (level == VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                return;

            // Only the connected state lets updateByteCount replace the notification with traffic
            // figures.
            if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
                mDisplayBytecount = true;
            else
                mDisplayBytecount = false;

            String readableString = msg + " " + logmessage;
            // This first call posts the notification without a button. The branches below repost
            // it under the same id with a button chosen from the state text.
            showNotification(readableString, msg, 0, level, "", null);
            if (state.equalsIgnoreCase(getString(R.string.state_connected))) {
                showNotification(readableString, msg, 0, level, getString(R.string.disconnect), DISCONNECT_VPN);
            } else if (state.equalsIgnoreCase(getString(R.string.state_disconnected))) {
                showNotification(readableString, msg, 0, level, getString(R.string.connect), CONNECT_VPN);
            } else if (state.toLowerCase().contains("Connecting to VPN".toLowerCase())) {
                showNotification(readableString, msg, 0, level, "", null);
            } else if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                showNotification(readableString, msg, 0, level, getString(R.string.connect), CONNECT_VPN);
            } else {
                showNotification(readableString, msg, 0, level, getString(R.string.abort_connection), DISCONNECT_VPN);
            }
        }
    }

    /**
     * Sends the enum name and detail text as a local broadcast. Every status cancels the pending
     * drop timer, and only the connecting-with-no-reply status arms it again. The drop therefore
     * fires only if no other status arrives within 40 seconds.
     */
    private void doSendBroadcast(String message, VpnStatus.ConnectionStatus status) {
        Timber.d("doSendBroadcast(); " + message + ", " + status);
        Intent intent = new Intent();
        intent.setAction(Settings.getActionVpnStatus());
        intent.putExtra(EXTRA_STATUS, status.toString());
        intent.putExtra(EXTRA_DETAIL_STATUS, message);
        Timber.d("     sending brodcast...");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        Timber.d("     end");
        stopDelayedDrop();
        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            startDelayDrop();
        }
        mLastStatus = status;
    }

    private void stopDelayedDrop() {
        Timber.d("stopDelayedDrop: ");
        mDropHandler.removeCallbacks(mDropRunnable);
    }

    /**
     * Cancels first so at most one timer is pending. Each repeated connecting status restarts the
     * 40-second window.
     */
    private void startDelayDrop() {
        Timber.d("startDelayDrop: ");
        stopDelayedDrop();
        mDropHandler.postDelayed(mDropRunnable, 40000);

    }

    /**
     * Totals are shown in binary byte units and rates in decimal bits. For example, if the
     * interval were 2, a diffIn of 250000 bytes would give 125000 bytes per second, shown as "1.0
     * Mbit".
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (mDisplayBytecount) {
            showNotification(String.format(getString(R.string.statusline_bytecount), humanReadableByteCount(in, false),
                    humanReadableByteCount(diffIn / OpenVPNManagement.mBytecountInterval, true),
                    humanReadableByteCount(out, false),
                    humanReadableByteCount(diffOut / OpenVPNManagement.mBytecountInterval, true)), null, System.currentTimeMillis(),
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTED, getString(R.string.disconnect), DISCONNECT_VPN);
        }
    }

    /**
     * Runs the message's callback and reports it as handled. Messages without a callback are left
     * for other handlers.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Runnable r = msg.getCallback();
        if (r != null) {
            r.run();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the pending configuration with the snapshot taken in openTun. It should be called
     * after a new configuration has been pushed and before openTun clears it. An unchanged
     * configuration gives "NOACTION".
     */
    public String getTunReopenStatus() {
        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg))
            return "NOACTION";
        else {
            String release = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                    !release.startsWith("4.4.3") && !release.startsWith("4.4.4") && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
                // On early KitKat releases the old tun is closed before the new one is opened
                return "OPEN_AFTER_CLOSE";
            } else {
                return "OPEN_BEFORE_CLOSE";
            }

        }
    }

    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    /**
     * runDelayed passes 2 when the management interface cannot be opened or the profile needs
     * password input.
     */
    private interface SleepCallback {
        void onEnd(int res);
    }

    /**
     * Returned by onBind for START_SERVICE. It hands out the service object directly, so it works
     * only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            // Return this instance so clients can call public methods
            return OpenVPNService.this;
        }
    }
}
