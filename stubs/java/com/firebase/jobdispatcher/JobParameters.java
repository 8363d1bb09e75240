// Stand-in for Firebase JobDispatcher's JobParameters (the library isn't available here).
package com.firebase.jobdispatcher;

/** Describes the job being run; handed to JobService.onStartJob/onStopJob. */
public interface JobParameters {
    /** The tag the job was scheduled with. */
    String getTag();
}
