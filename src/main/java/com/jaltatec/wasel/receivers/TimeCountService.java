/*
 * Runs a foreground Android service that counts VPN connection time once a second and keeps an
 * ongoing notification in step with the connection state. For free users it also spends a stored
 * allowance of seconds and shuts the VPN down when the allowance runs out. The static helpers send
 * an intent whose action onStartCommand passes to onHandleIntent, which starts or stops the
 * counter. Connection changes arrive as bus events in updateViews, which change the notification
 * icon and may stop the counter. State is shared between the main thread and two java.util.Timer
 * threads, the per-second counter and a one-shot delay timer, and a stop queued in ActionProvider
 * under TAG is applied by checkDelayedAction.
 */
package com.jaltatec.wasel.receivers;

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
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.pojo.events.ConnectionTimeOutEvent;
import com.jaltatec.wasel.pojo.events.UpdateTimerEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.NotificationUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;

import timber.log.Timber;

public class TimeCountService extends Service {
    private static final String TAG = TimeCountService.class.getSimpleName();

    private static final int TIME_COUNT_NOTIFICATION_ID = 12421;
    private static final int TIME_COUNT_HIGH_NOTIFICATION_ID = 12422;
    /**
     * Limit in milliseconds for the timer's timeout check: once the counted time reaches 29000 ms
     * while the recorded status is still not connected, the tick posts ConnectionTimeOutEvent and
     * closes the VPN.
     */
    private static final int TIME_COUNT_RECONNECTION_TIMEOUT = 29000;

    public static final String ACTION_STOP = Settings.getActionStopCount();
    public static final String ACTION_START = Settings.getActionStartCount();
    /**
     * onHandleIntent has no branch for this action, so it only brings the service up, shows the
     * notification and checks for a queued stop.
     */
    public static final String ACTION_START_NO_COUNT = Settings.getActionStartCountService();

    /**
     * Static, so the values outlive a single service instance; stopService and onDestroy reset the
     * notification flag.
     */
    private static boolean isNotificationShown = false;
    /**
     * Set in onCreate and cleared in onDestroy, so other code can read whether an instance is
     * alive without binding.
     */
    public static boolean isServiceRunning = false;

    /**
     * Each tick computes its own delta as now minus mConnectTime minus mDuration and then adds it
     * to mDuration. mDuration therefore always equals the time elapsed since mConnectTime, and
     * dropValues resets both.
     */
    private long mConnectTime = System.currentTimeMillis();
    private long mDuration = 0;
    /**
     * Last arguments given to the two-argument showNotification. The timer tick and the
     * time-finished path reuse them to repost with the same status.
     */
    private boolean mIsInit = false;
    private VpnStatus.ConnectionStatus mConnectionStatus = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;

    @Inject
    NetworkManager mNetworkManager;
    @Inject
    Bus mBus;

    private Timer mTimer;
    private Timer mDelayTimer;

    private BroadcastReceiver mScreenModeReceiver;

    /**
     * Injection runs in the constructor, so mBus and mNetworkManager are set before onCreate uses
     * them.
     */
    public TimeCountService() {
        App.getInstance().component().inject(this);
    }

    /**
     * Does nothing on a null context; the other start and stop helpers follow the same pattern.
     */
    public static void startNoCount(Context context) {
        if (context == null) {
            return;
        }

        logEvent(context, "startNoCount: ");
        Intent intent = new Intent(context, TimeCountService.class);
        intent.setAction(ACTION_START_NO_COUNT);
        postIntent(context, intent);
    }

    public static void startCount(Context context) {
        if (context == null) {
            return;
        }

        logEvent(context, "startCount: ");
        Intent intent = new Intent(context, TimeCountService.class);
        intent.setAction(ACTION_START);
        postIntent(context, intent);
    }

    public static void stopCount(Context context) {
        if (context == null) {
            return;
        }

        logEvent(context, "stopCount: ");
        Intent intent = new Intent(context, TimeCountService.class);
        intent.setAction(ACTION_STOP);
        postIntent(context, intent);
    }

    /**
     * On Android O and later a service started with startForegroundService must call
     * startForeground promptly. onCreate and onStartCommand both reach showNotification for that
     * reason. Any exception from the start call is swallowed here.
     */
    private static void postIntent(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike stopCount, this first queues ACTION_STOP in ActionProvider under TAG. A service
     * created by this intent then stops itself from checkDelayedAction in onCreate. Exceptions
     * from the start call are not caught here.
     */
    public static void stopService(Context context) {
        if (context == null) {
            return;
        }

        logEvent(context, "stopService: ");
        Intent intent = new Intent(context, TimeCountService.class);
        ActionProvider.getInstance().push(TAG, new ActionProvider.DelayedAction(ACTION_STOP));
        intent.setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Clearing the flag makes the next showNotification pass showOver as true, so the first
        // call below always reaches startForeground.
        PrefUtils.setIsTimeOverNotificationShown(getApplicationContext(), false);

        // Goes foreground straight away with the not-connected icon, before any status is known.
        showNotification(true, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        logEvent("onCreate: ");
        isServiceRunning = true;
        if (mBus != null) {
            mBus.register(this);
        }

        registerScreenModeReceiver();
        // Runs after the bus and receiver are set up, so a queued stop still lets onDestroy undo
        // them.
        checkDelayedAction();
    }

    /**
     * A registration failure is only printed, and mScreenModeReceiver still holds the instance, so
     * unregister will try it later.
     */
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

    /**
     * The field is cleared only when unregistering succeeds.
     */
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
     * Only a queued ACTION_STOP has an effect; any other action taken from the queue is ignored
     * here.
     */
    private void checkDelayedAction() {
        final ActionProvider.DelayedAction action = ActionProvider.getInstance().poll(TAG);
        logEvent("checkDelayedAction: %s", action);
        if (action != null && action.description.equals(ACTION_STOP)) {
            stopService();
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Falls back to not connected when the manager throws or returns null.
        VpnStatus.ConnectionStatus status = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
        try {
            status = mNetworkManager.getConnectionStatus();
        } catch (Exception ignored) {
        }

        if (status == null) {
            status = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
        }

        logEvent("onStartCommand: %s", status);
        showNotification(false, status);
        onHandleIntent(intent);
        // START_STICKY lets the system recreate the service after it is killed. The redelivered
        // null intent is then ignored by onHandleIntent.
        return START_STICKY;
    }

    /**
     * Drops the foreground state with its notification and then stops itself; the rest of the
     * cleanup happens in onDestroy.
     */
    private void stopService() {
        clearNotification();
        isNotificationShown = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reposts the not-connected notification first, then cancels all three notification ids.
     */
    private void clearNotification() {
        showNotification(false, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

        NotificationUtils notificationUtils = new NotificationUtils(getApplication());
        notificationUtils.getManager().cancel(TIME_COUNT_HIGH_NOTIFICATION_ID);
        notificationUtils.getManager().cancel(OpenVPNService.SIMPLE_ID);
        notificationUtils.getManager().cancel(TIME_COUNT_NOTIFICATION_ID);
    }

    /**
     * Records isInit and the status in fields, so later ticks can repost with the same state.
     */
    private void showNotification(boolean isInit, VpnStatus.ConnectionStatus connectionStatus) {
        mIsInit = isInit;
        mConnectionStatus = connectionStatus;

        showNotification(mIsInit, connectionStatus, getString(R.string.app_name), getString(R.string.time_service_name), !PrefUtils.isTimeOverNotificationShown(getApplicationContext()));
    }

    /**
     * Posts only while connected. The title is a plural resource with freeMinutes as both quantity
     * and argument.
     */
    private void showNotification(boolean isInit, VpnStatus.ConnectionStatus connectionStatus, int freeMinutes) {
        if (connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            showNotification(isInit, connectionStatus, getApplicationContext().getResources().getQuantityString(R.plurals.plurals_free_time_left, freeMinutes, freeMinutes), getString(R.string.time_service_name), !PrefUtils.isTimeOverNotificationShown(getApplicationContext()));
        }
    }

    private void showNotification(boolean isInit, VpnStatus.ConnectionStatus connectionStatus, String title, String text, boolean showOver) {
        // Paid users always get the update. Free users get it only while the time-over notice has
        // not been shown, so this cannot replace that notice.
        if (showOver || !PrefUtils.isFreeVersion(getApplicationContext())) {
            NotificationUtils notificationUtils = new NotificationUtils(getApplication());
            NotificationCompat.Builder builder = notificationUtils.getAndroidChannelNotification(title, text);
            builder.setSmallIcon(Utils.getIconByConnectionStatus(connectionStatus));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(getApplicationContext(), Utils.getIconColorByConnectionStatus(connectionStatus)));
            }

            Intent openIntent = new Intent(getApplicationContext(), HomeActivity.class);
            openIntent.putExtra("arg_notification", true);
            // The request code gives this PendingIntent its own identity apart from the one built
            // for the time-finished notice. FLAG_UPDATE_CURRENT replaces the extras of an earlier
            // one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), TIME_COUNT_NOTIFICATION_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // Cancels the old entry, then reposts the same id as the foreground notification. Any
            // time-finished notice is removed afterwards.
            notificationUtils.getManager().cancel(TIME_COUNT_NOTIFICATION_ID);

            startForeground(TIME_COUNT_NOTIFICATION_ID, builder.build());
            notificationUtils.getManager().cancel(TIME_COUNT_HIGH_NOTIFICATION_ID);

            isNotificationShown = true;
        }
    }

    /**
     * Free version only. The time-over flag is set first, so later reposts that pass showOver as
     * false are skipped until onCreate or a timer tick clears the flag.
     */
    private void showTimeFinishedNotification(boolean isRewardedTime) {
        if (PrefUtils.isFreeVersion(getApplicationContext())) {
            PrefUtils.setIsTimeOverNotificationShown(getApplicationContext(), true);
            NotificationUtils notificationUtils = new NotificationUtils(getApplication());
            String text = isRewardedTime ? getString(R.string.rewarded_time_is_finished) : getString(R.string.time_is_finished_today);
            NotificationCompat.Builder builder = notificationUtils.getAndroidHighChannelNotification(getString(R.string.time_service_name), text);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);

            builder.setSmallIcon(Utils.getIconByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(getApplicationContext(), Utils.getIconColorByConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)));
            }

            Intent openIntent = new Intent(getApplicationContext(), HomeActivity.class);
            openIntent.putExtra("arg_notification", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), TIME_COUNT_HIGH_NOTIFICATION_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            Intent subscriptionIntent = new Intent(getApplicationContext(), HomeActivity.class);
            subscriptionIntent.putExtra("arg_notification_subscription", true);
            subscriptionIntent.putExtra("arg_notification_id", TIME_COUNT_HIGH_NOTIFICATION_ID);
            // A request code of its own, so this PendingIntent does not replace the extras of the
            // content intent.
            PendingIntent subscriptionPendingIntent = PendingIntent.getActivity(getApplicationContext(), TIME_COUNT_HIGH_NOTIFICATION_ID + 1, subscriptionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, getString(R.string.subscribe_now), subscriptionPendingIntent);

            // Passes showOver as true to bypass the flag just set, posting a zero time-left label
            // once. The high-priority notice then takes over as the foreground notification, and
            // the ordinary ones are cancelled.
            showNotification(mIsInit, mConnectionStatus, getString(R.string.free_time_left) + " " + Utils.secondsToLabel(0), getString(R.string.time_service_name), true);
            notificationUtils.getManager().cancel(TIME_COUNT_HIGH_NOTIFICATION_ID);
            startForeground(TIME_COUNT_HIGH_NOTIFICATION_ID, builder.build());
            notificationUtils.getManager().cancel(OpenVPNService.SIMPLE_ID);
            notificationUtils.getManager().cancel(TIME_COUNT_NOTIFICATION_ID);

            isNotificationShown = true;
        }
    }

    /**
     * Also called from the timer's own thread, where cancelling the Timer from inside its task is
     * allowed. Free users have their stored seconds trimmed. The notification falls back to not
     * connected, and the counters are reset.
     */
    private void stopCounter() {
        logEvent("stopCounter: ");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (PrefUtils.isFreeVersion(getApplicationContext())) {
            PrefUtils.trimSeconds(getApplicationContext());
        }
        showNotification(false, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        dropValues();
    }

    private void dropValues() {
        mConnectTime = System.currentTimeMillis();
        mDuration = 0;
    }

    /**
     * Does nothing while a timer exists, so a repeated ACTION_START neither restarts nor resets
     * the count. The task runs at once and then with a fixed delay of 1000 ms.
     */
    private void startCounter() {
        logEvent("startCounter: %s", mTimer);
        if (mTimer == null) {
            dropValues();
            mTimer = new Timer("ConnectionTime");
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Example: mConnectTime is T, and the first tick at T+5 gives a duration of 5,
                    // so mDuration becomes 5. A tick at T+1006 gives 1006 - 0 - 5 = 1001, so
                    // mDuration becomes 1006.
                    long duration = System.currentTimeMillis() - mConnectTime - mDuration;
                    mDuration += duration;
                    // Clears the time-over flag on every tick, so the notification keeps updating
                    // while counting.
                    PrefUtils.setIsTimeOverNotificationShown(getApplicationContext(), false);

                    if (PrefUtils.isFreeVersion(getApplicationContext())) {
                        // duration / 1000 is integer division. With an allowance of 600 and a 1001
                        // ms tick this stores 599, and the leftover milliseconds of each tick are
                        // dropped.
                        final int timeValueInSeconds = (int) (PrefUtils.getFreeUserConnectionTime(getApplicationContext()) - (duration / 1000));
                        PrefUtils.updateFreeConnectionTime(getApplicationContext(), timeValueInSeconds);

                        final int seconds = Utils.getTrimSecondsOfFreeTime(timeValueInSeconds);
                        // Stops only while the VPN is connected or the server has replied. Once
                        // the allowance is used up with no connection, the tick just keeps
                        // posting.
                        if (seconds <= 0 && isVpnConnected()) {
                            closeVpn();
                            PrefUtils.setIsDisconnected(getApplicationContext(), true);
                            PrefUtils.setNeedReconnect(getApplicationContext(), false);
                            AlarmHelper.cancelRepeatAmForReconnect(getApplicationContext());

                            stopCounter();
                            if (!PrefUtils.isTimeOverNotificationShown(getApplicationContext())) {
                                PrefUtils.setIsNeedWatchRewardedAds(getApplicationContext(), true);
                                // After 800 ms this reads the allowance again and passes whether
                                // it is above 3540 as the rewarded flag. It then stores the value
                                // minus one. postWithDelay also resets the counter values.
                                postWithDelay(new DelayInterface() {
                                    @Override
                                    public void delayMethod() {
                                        final int freeTimeLeftSeconds = PrefUtils.getFreeUserConnectionTime(App.getAppContext());
                                        showTimeFinishedNotification(freeTimeLeftSeconds > 3540);
                                        PrefUtils.updateFreeConnectionTime(getApplicationContext(), freeTimeLeftSeconds - 1);
                                    }
                                }, 800);
                            }
                        }
                        // Minutes shown are seconds / 60 + 1: 125 gives 3 and 0 gives 1. This only
                        // posts while the recorded status is connected.
                        showNotification(mIsInit, mConnectionStatus, (seconds / 60) + 1);
                    }

                    // Splits the elapsed milliseconds into parts. For example, 3723500 ms gives 1
                    // hour, 2 minutes and 3 seconds.
                    long time = mDuration;
                    int hours = (int) (time / (1000 * 3600));
                    int minutes = (int) ((time - hours * (1000L * 3600)) / (1000 * 60));
                    int seconds = (int) ((time - hours * (1000L * 3600) - minutes * (1000 * 60)) / (1000));

                    // The parts become today's date at that time of day. Hours of 24 or more post
                    // nothing, and a rejected field value is skipped silently.
                    if (hours >= 0 && hours < 24) {
                        try {
                            DateTime result = DateTime.now().withHourOfDay(hours).withMinuteOfHour(minutes).withSecondOfMinute(seconds);
                            mBus.post(new UpdateTimerEvent(result.getMillis()));
                        } catch (IllegalFieldValueException ignored) {
                        }
                    }

                    // mConnectionStatus is updated through showNotification by updateViews. This
                    // fires once 29 seconds have been counted with no connection reported.
                    if (time >= TIME_COUNT_RECONNECTION_TIMEOUT && mConnectionStatus == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                        mBus.post(new ConnectionTimeOutEvent());
                        closeVpn();
                        PrefUtils.setIsDisconnected(getApplicationContext(), true);
                        PrefUtils.setNeedReconnect(getApplicationContext(), false);
                        AlarmHelper.cancelRepeatAmForReconnect(getApplicationContext());
                        stopCounter();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * Counts the server-replied stage as connected, not just the fully connected level.
     */
    private boolean isVpnConnected() {
        return mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED ||
                mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    private void closeVpn() {
        LogWriter.write("closeVpn: ");
        mNetworkManager.forceStopVpnConnection(false);
    }

    /**
     * Events at level 100 are ignored. The status text is matched against resources: the connected
     * text case-insensitively, the disconnected text exactly, and connecting by the substring
     * "Connecting to".
     */
    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        if (event.getLevel() == 100) {
            return;
        }

        if (event.getStatus().equalsIgnoreCase(getString(R.string.state_connected))) {
            showNotification(false, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        } else if (event.getStatus().equals(getString(R.string.state_disconnected))) {
            showNotification(false, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopCounter();
        } else if (event.getStatus().contains("Connecting to")) {
            showNotification(false, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        } else {
            // Any other text is treated as connecting unless the manager reports not connected.
            if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                showNotification(false, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

                // After 700 ms, if no time-over notice was shown and the trimmed allowance is
                // exactly 0, this marks rewarded ads as needed, shows the time-finished notice and
                // decrements the stored value. The counter is always stopped.
                postWithDelay(new DelayInterface() {
                    @Override
                    public void delayMethod() {
                        if (!PrefUtils.isTimeOverNotificationShown(getApplicationContext())) {
                            final int freeTimeLeftSeconds = PrefUtils.getFreeUserConnectionTime(App.getAppContext());
                            final int timeLeft = Utils.getTrimSecondsOfFreeTime(freeTimeLeftSeconds);
                            if (timeLeft == 0) {
                                PrefUtils.setIsNeedWatchRewardedAds(getApplicationContext(), true);
                                showTimeFinishedNotification(freeTimeLeftSeconds > 3540);
                                PrefUtils.updateFreeConnectionTime(getApplicationContext(), freeTimeLeftSeconds - 1);
                            }
                        }
                        stopCounter();
                    }
                }, 700);
            } else {
                showNotification(false, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
        }
    }

    /**
     * Undoes onCreate: the receiver, then the bus registration (an IllegalArgumentException from
     * unregister is printed and ignored). It then stops the counter, cancels any pending delay and
     * removes the ordinary notification.
     */
    @Override
    public void onDestroy() {
        unregisterScreenModeReceiver();
        super.onDestroy();
        logEvent("onDestroy: ");
        isServiceRunning = false;
        isNotificationShown = false;
        if (mBus != null) {
            try {
                mBus.unregister(this);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        stopCounter();
        cancelDelay();
        hideNotification();
    }

    private void hideNotification() {
        NotificationUtils notificationUtils = new NotificationUtils(getApplication());
        notificationUtils.getManager().cancel(TIME_COUNT_NOTIFICATION_ID);
    }

    /**
     * A null intent is ignored. A null action only checks the queue. ACTION_START and ACTION_STOP
     * drive the counter, and every non-null action then checks for a queued stop.
     */
    private void onHandleIntent(Intent intent) {
        logEvent("onHandleIntent: %s", intent);
        if (intent != null) {
            final String action = intent.getAction();
            if (action == null) {
                checkDelayedAction();
                return;
            }

            if (action.equals(ACTION_START)) {
                startCounter();
            } else if (action.equals(ACTION_STOP)) {
                stopCounter();
            }
            checkDelayedAction();
        }
    }

    /**
     * Cancelling first means only the latest delayed task survives, so the null check below always
     * passes. It also resets mConnectTime and mDuration, and runs the task once on a new thread
     * after delayTime ms.
     */
    private void postWithDelay(final DelayInterface delayInterface, final int delayTime) {
        cancelDelay();
        if (mDelayTimer == null) {
            dropValues();
            mDelayTimer = new Timer("DelayTime");
            mDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayInterface.delayMethod();
                }
            }, delayTime);
        }
    }

    private void cancelDelay() {
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
    }

    /**
     * Logs through Timber only for the free version. Any exception from the check or the log call
     * is swallowed.
     */
    private void logEvent(String message, Object... args) {
        try {
            if (PrefUtils.isFreeVersion(getApplicationContext())) {
                Timber.d(message, args);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Static form for the helpers that run before an instance exists, reading the version from the
     * given context.
     */
    private static void logEvent(Context context, String message, Object... args) {
        try {
            if (PrefUtils.isFreeVersion(context)) {
                Timber.d(message, args);
            }
        } catch (Exception ignored) {
        }
    }

    private interface DelayInterface {
        void delayMethod();
    }
}
