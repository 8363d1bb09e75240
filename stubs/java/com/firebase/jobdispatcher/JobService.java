// Stand-in for Firebase JobDispatcher's JobService (the library isn't available here): adapts the platform android.app.job.JobService.
package com.firebase.jobdispatcher;

/**
 * Base class of the app's job services. The platform calls the android.app.job.JobParameters
 * overloads; this class forwards them to the app's onStartJob/onStopJob(JobParameters).
 */
public abstract class JobService extends android.app.job.JobService {

    /** Returns true if work is still going on (the platform then keeps the job running). */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true if the job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(wrap(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(wrap(params));
    }

    /**
     * Only the tag survives here; the library's JobParameters also carry extras, trigger and
     * service.
     */
    private static JobParameters wrap(android.app.job.JobParameters params) {
        String tag = params.getExtras() != null
                ? params.getExtras().getString(FirebaseJobDispatcher.EXTRA_TAG) : null;
        String resolved = tag != null ? tag : String.valueOf(params.getJobId());
        return () -> resolved;
    }
}
