// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (the library isn't available here): schedules on the platform JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.PersistableBundle;

/**
 * Schedules jobs with android.app.job.JobScheduler. A job's platform id is derived from its tag, and
 * the tag travels in the JobInfo extras so JobService can hand it back to the app's service.
 */
public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    /** Thrown by mustSchedule when the job could not be scheduled. */
    public static final class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        if (driver == null) {
            throw new IllegalArgumentException("driver must not be null");
        }
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job and returns SCHEDULE_RESULT_SUCCESS or SCHEDULE_RESULT_UNKNOWN_ERROR. */
    public int schedule(Job job) {
        JobScheduler scheduler = scheduler();
        int id = jobId(job.tag);
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) {
            return SCHEDULE_RESULT_SUCCESS;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.tag);
        // maximumBackoff is dropped here, unlike the library, so only the platform's own back-off
        // cap applies.
        JobInfo info = new JobInfo.Builder(id, new ComponentName(driver.context, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime == Lifetime.FOREVER)
                .setMinimumLatency(job.trigger.windowStart * 1000L)
                .setOverrideDeadline(job.trigger.windowEnd * 1000L)
                .setBackoffCriteria(job.retryStrategy.initialBackoff * 1000L,
                        job.retryStrategy.policy == RetryStrategy.RETRY_POLICY_LINEAR
                                ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        return scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS
                ? SCHEDULE_RESULT_SUCCESS : SCHEDULE_RESULT_UNKNOWN_ERROR;
    }

    /** Like schedule, but throws ScheduleFailedException instead of returning an error code. */
    public void mustSchedule(Job job) {
        int result;
        try {
            result = schedule(job);
        } catch (RuntimeException e) {
            throw new ScheduleFailedException("Failed to schedule job " + job.tag + ": " + e.getMessage(), e);
        }
        if (result != SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("Failed to schedule job " + job.tag + ", result " + result, null);
        }
    }

    /** Cancels the pending job with this tag, if any. */
    public int cancel(String tag) {
        scheduler().cancel(jobId(tag));
        return CANCEL_RESULT_SUCCESS;
    }

    static int jobId(String tag) {
        // Tags with equal hash codes share one platform job, so one replaces or shadows the other;
        // the library keys jobs by the tag itself.
        return tag.hashCode();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) driver.context.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
    }
}
