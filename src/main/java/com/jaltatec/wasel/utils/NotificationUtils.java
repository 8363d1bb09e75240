/*
 * Wraps a context, creates the app's two notification channels when constructed on Android 8 and
 * later, and hands out builders preset with a title, text and one of those channels. Callers add
 * the rest and post through getManager.
 */
package com.jaltatec.wasel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jaltatec.wasel.R;

/**
 * Builds the app's notifications on its two channels (made on first use on Android 8 and later):
 * the quiet status channel and the high-importance alert channel.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_CHANNEL_ID = "com.jaltatec.wasel.STATUS";
    public static final String ANDROID_HIGH_CHANNEL_ID = "com.jaltatec.wasel.ALERTS";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        // This runs on each construction; for an id that already exists, the system keeps that
        // channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(ANDROID_CHANNEL_ID,
                    getString(R.string.notification_channel_default), NotificationManager.IMPORTANCE_LOW));
            getManager().createNotificationChannel(new NotificationChannel(ANDROID_HIGH_CHANNEL_ID,
                    getString(R.string.notification_channel_high), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * The manager is fetched once and cached for this wrapper.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public NotificationCompat.Builder getAndroidChannelNotification(String title, String text) {
        return new NotificationCompat.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text);
    }

    public NotificationCompat.Builder getAndroidHighChannelNotification(String title, String text) {
        // Before Android 8 the channel id is ignored, so the high priority set below is what ranks
        // these alerts there.
        return new NotificationCompat.Builder(getApplicationContext(), ANDROID_HIGH_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }
}
