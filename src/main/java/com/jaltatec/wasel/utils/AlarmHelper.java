/*
 * Schedules and cancels the app's timed broadcasts through AlarmManager: a repeating reconnect
 * check aimed at ConnectionStateReceiver, repeating rate-dialog and share-dialog broadcasts sent
 * by action string, and a one-shot broadcast for the resend-email button. The reconnect path also
 * schedules a FirebaseJobDispatcher job under a fixed tag, and its cancel removes both. Each
 * cancel helper rebuilds a PendingIntent that matches the one used when setting, with the same
 * request code 0 and an equal intent, because AlarmManager identifies alarms by that
 * PendingIntent. Some paths also record in PrefUtils whether an alarm is on or canceled.
 */
package com.jaltatec.wasel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.jaltatec.wasel.receivers.ConnectionJob;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver;

import timber.log.Timber;

public class AlarmHelper {

    /**
     * The action string comes from Settings; setAlarm uses it as the action of the one-shot
     * intent.
     */
    public static final String ACTION_ALARM_ENABLE_RESEND_EMAIL = Settings.getActionAlarmEnableResendEmail();

    /**
     * Reconnect alarm period in milliseconds: 10000 ms is 10 seconds.
     */
    private static final int MILLI_SECONDS_TO_REPEAT_CHECK_RECONN = 10000;
    /**
     * Given in minutes: min2ms turns 14400 into 864,000,000 ms, which is 10 days.
     */
    private static final int MINUTES_TO_ENABLE_REPEAT_DIALOGS = 14400;
    private static final int MINUTES_TO_ENABLE_RESEND_EMAIL = 10;

    /**
     * Identifies the dispatcher job; setReplaceCurrent and cancel both depend on this exact
     * string.
     */
    private static final String JOB_TAG = "conn-job-tag";

    public static void setAlarmToEnableResendEmailButton(Context context) {
        setAlarm(context, MINUTES_TO_ENABLE_RESEND_EMAIL);
    }

    /**
     * Sets up two independent triggers. One is the 10-second repeating alarm. The other is a job
     * the dispatcher may run anywhere in a 0 to 60 second window; it is kept across reboots and
     * replaces any job with the same tag. mustSchedule throws instead of returning a result code
     * when scheduling fails.
     */
    public static void setRepeatAmForReconnect(Context context) {
        setRepeatAlarmReconnect(context, MILLI_SECONDS_TO_REPEAT_CHECK_RECONN);

        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = firebaseJobDispatcher.newJobBuilder()
                .setService(ConnectionJob.class)
                .setTag(JOB_TAG)
                .setLifetime(Lifetime.FOREVER)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(0, 60))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .build();

        firebaseJobDispatcher.mustSchedule(myJob);
    }

    public static void setRepeatAmForRateDialog(Context context) {
        setRepeatAlarmShowRateDialog(context, MINUTES_TO_ENABLE_REPEAT_DIALOGS);
    }

    public static void setRepeatAmForShareDialog(Context context) {
        setRepeatAlarmShowShareDialog(context, MINUTES_TO_ENABLE_REPEAT_DIALOGS);
    }

    /**
     * Schedules the same share-dialog broadcast as setRepeatAmForShareDialog; both go through
     * setRepeatAlarmShowShareDialog.
     */
    public static void setRepeatAmForFreeMinutes(Context context) {
        setRepeatAlarmShowShareDialog(context, MINUTES_TO_ENABLE_REPEAT_DIALOGS);
    }

    public static void cancelRepeatAmForReconnect(Context context) {
        Timber.d("cancelRepeatAmForReconnect: ");
        cancelAlarmRecconect(context);

        FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        firebaseJobDispatcher.cancel(JOB_TAG);
    }

    public static void cancelRepeatAmRateDialog(Context context) {
        Timber.d("cancel repeat rate dialog");
        cancelAlarmRateDialog(context);
    }

    public static void cancelRepeatAmShareDialog(Context context) {
        Timber.d("cancel repeat share dialog");
        cancelAlarmShareDialog(context);
    }

    /**
     * The PendingIntent has request code 0 and an explicit receiver class, so calling this again
     * replaces the earlier repeating alarm rather than adding a second one. The first firing is
     * requested one period after the current wall-clock time.
     */
    private static void setRepeatAlarmReconnect(Context context, int millis) {
        Timber.d("Repeat AlarmManager started, wait 1 min");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ConnectionStateReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, millis, sender);
    }

    /**
     * Marks the rate alarm as on in preferences before scheduling. The intent carries only an
     * action, so the broadcast reaches whichever receivers declare that action.
     */
    private static void setRepeatAlarmShowRateDialog(Context context, int minutes) {
        Timber.d("Repeat AlarmManager started, wait 1 min test");

        PrefUtils.setRateAlarmOn(context, true);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.jaltatec.wasel.ACTION_SHOW_RATE_DIALOG");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + min2ms(minutes), min2ms(minutes), sender);
    }

    /**
     * Clears the share-alarm canceled flag, and cancelAlarmShareDialog sets it, so the preference
     * tracks whether this alarm was last set or canceled.
     */
    private static void setRepeatAlarmShowShareDialog(Context context, int minutes) {
        Timber.d("Repeat AlarmManager started, wait 1 min test");

        PrefUtils.setShareAlarmCanceled(context, false);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.jaltatec.wasel.ACTION_SHOW_SHARE_DIALOG");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + min2ms(minutes), min2ms(minutes), sender);
    }

    /**
     * One-shot RTC alarm. Unlike RTC_WAKEUP it does not wake the device, so it is delivered at the
     * next wake after the time has passed. FLAG_UPDATE_CURRENT makes a repeat call reuse the
     * existing PendingIntent, and set() with the same PendingIntent replaces the earlier alarm, so
     * only the latest delay counts.
     */
    public static void setAlarm(Context context, int minutes) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(ACTION_ALARM_ENABLE_RESEND_EMAIL);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + min2ms(minutes), sender);
    }

    /**
     * Must build the intent and request code exactly as setRepeatAlarmReconnect does, or cancel
     * finds no matching alarm.
     */
    private static void cancelAlarmRecconect(Context context) {
        Timber.d("RepeatAlarmManager was canceled");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ConnectionStateReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(sender);
    }

    private static void cancelAlarmRateDialog(Context context) {
        Timber.d("RateDialogAlarmManager was canceled");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.jaltatec.wasel.ACTION_SHOW_RATE_DIALOG");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(sender);
    }

    /**
     * Sets the canceled flag before cancelling, the counterpart of the reset in
     * setRepeatAlarmShowShareDialog.
     */
    private static void cancelAlarmShareDialog(Context context) {
        Timber.d("ShareDialogAlarmManager was canceled");
        PrefUtils.setShareAlarmCanceled(context, true);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.jaltatec.wasel.ACTION_SHOW_SHARE_DIALOG");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        am.cancel(sender);
    }

    /**
     * The product is computed in int before it is widened to long, so it is exact only up to 35791
     * minutes, about 24.8 days; 14400 gives 864,000,000.
     */
    private static long min2ms(int minutes) {
        return minutes * 60 * 1000;
    }
}
