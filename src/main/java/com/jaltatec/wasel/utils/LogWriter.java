package com.jaltatec.wasel.utils;

import com.jaltatec.wasel.App;

import timber.log.Timber;

/**
 * The app's diagnostic log, written through Timber. General messages are written while
 * App.LOG_ENABLED is on, messages of the Smoke native library while App.SMOKE_LOG_ENABLED is on.
 */
public final class LogWriter {

    private static final String TAG = "LogWriter";

    private LogWriter() {
    }

    public static void write(String message) {
        write(message, false);
    }

    public static void write(String message, boolean isSmokeLog) {
        // A Smoke message is governed only by SMOKE_LOG_ENABLED, even when LOG_ENABLED is off.
        if (isSmokeLog ? App.SMOKE_LOG_ENABLED : App.LOG_ENABLED) {
            // All messages share one tag, for filtering.
            Timber.tag(TAG).i(message);
        }
    }
}
