// Stand-in for the old Crashlytics SDK of the older screens (not available here): reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void start(Context context) {
    }
}
