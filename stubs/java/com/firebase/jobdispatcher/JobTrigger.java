// Stand-in for Firebase JobDispatcher's JobTrigger (the library isn't available here): an execution window in seconds.
package com.firebase.jobdispatcher;

/** When a job may run: not before windowStart and at the latest at windowEnd, in seconds from scheduling. */
public final class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
