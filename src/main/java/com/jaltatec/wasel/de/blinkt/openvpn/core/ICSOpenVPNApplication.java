/*
 * Android application class that calls PRNGFixes.apply() once, during process startup.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.app.Application;

public class ICSOpenVPNApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PRNGFixes.apply();
    }
}
