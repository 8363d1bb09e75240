package com.jaltatec.wasel.de.blinkt.openvpn.core;

public final class PRNGFixes {

    /**
     * Holds only the static apply(); not to be instantiated.
     */
    private PRNGFixes() {
    }

    /**
     * Nothing to do: the weak SecureRandom seeding this guarded against affected only Android 4.1
     * to 4.3 (API 16-18), below every SDK this app runs on.
     */
    public static void apply() {
    }
}
