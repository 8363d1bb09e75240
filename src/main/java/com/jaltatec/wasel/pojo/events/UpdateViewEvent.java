/*
 * Carries a snapshot of the connection state for the view: a connected flag, a level and a status
 * text. The constructor that takes a Context also logs the status and saves it to preferences. The
 * other constructor only stores the three values.
 */
package com.jaltatec.wasel.pojo.events;

import android.content.Context;

import com.jaltatec.wasel.utils.PrefUtils;

import timber.log.Timber;

public class UpdateViewEvent {
    private static final String TAG = UpdateViewEvent.class.getSimpleName();

    private boolean connected;
    private int level;
    private String status;

    public UpdateViewEvent(Context context, boolean connected, int level, String status) {
        Timber.tag(TAG).i("Saving status to preferences : %s", status);
        // A level of exactly 100 skips saving, so preferences keep the previous status; level 40
        // saves it, level 100 does not, yet the log line above is written either way.
        if (level != 100) {
            PrefUtils.setConnectionStatus(context, status);
        }
        this.connected = connected;
        this.level = level;
        this.status = status;
    }

    /** The older screens' form: the status is only shown, not saved. */
    public UpdateViewEvent(boolean connected, int level, String status) {
        this.connected = connected;
        this.level = level;
        this.status = status;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getLevel() {
        return level;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "UpdateViewEvent{" +
                "connected=" + connected +
                ", level=" + level +
                ", status='" + status + '\'' +
                '}';
    }
}
