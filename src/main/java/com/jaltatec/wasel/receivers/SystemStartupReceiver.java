/*
 * Opens the home screen when a broadcast arrives, but only if the run-at-startup preference is
 * set, first recording an automatic run when auto-connect is enabled.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.PrefUtils;

import timber.log.Timber;

public class SystemStartupReceiver extends BroadcastReceiver {

    public SystemStartupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("Start receiver");
        if (PrefUtils.isRunStartup(context)) {
            if (PrefUtils.isAutomaticallyConnect(context)) {
                PrefUtils.setNowRunAutomatically(context, true);
            }

            Intent startActivityIntent = new Intent(context, HomeActivity.class);
            // Android requires NEW_TASK to start an activity from a receiver's non-activity
            // context.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startActivityIntent);
        }
    }
}
