// Stand-in for Firebase JobDispatcher's Lifetime (the library isn't available here).
package com.firebase.jobdispatcher;

/** How long a scheduled job survives: FOREVER jobs are persisted across reboots. */
public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
