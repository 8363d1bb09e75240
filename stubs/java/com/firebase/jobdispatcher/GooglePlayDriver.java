// Stand-in for Firebase JobDispatcher's GooglePlayDriver (the library isn't available here): jobs go to the platform JobScheduler.
package com.firebase.jobdispatcher;

import android.content.Context;

/** The scheduling back end; this stand-in hands jobs to android.app.job.JobScheduler. */
public final class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }
}
