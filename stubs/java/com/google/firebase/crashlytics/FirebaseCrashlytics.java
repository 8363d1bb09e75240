// Stand-in for Firebase Crashlytics (the Firebase SDK isn't available here): reports go to android.util.Log only.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Crash reporting that sends nothing anywhere; every call is written to the debug log. */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null");
            return;
        }
        Log.w(TAG, "non-fatal exception recorded", throwable);
    }
}
