// Stand-in for Firebase JobDispatcher's Trigger (the library isn't available here).
package com.firebase.jobdispatcher;

/** Factory for job triggers. */
public final class Trigger {

    private Trigger() {
    }

    /** Run between windowStart and windowEnd seconds from now. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        }
        if (windowEnd < windowStart) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
