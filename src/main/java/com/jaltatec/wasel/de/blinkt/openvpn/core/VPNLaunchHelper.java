package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.content.Context;

import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;

import java.io.IOException;

public class VPNLaunchHelper {

    private VPNLaunchHelper() {
    }

    /**
     * Registers the profile, writes its openvpn config file and starts the VPN service on it; a
     * config that cannot be written is logged and nothing is started.
     */
    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        // Registered before the config is written, so the profile is found by UUID even if writing
        // fails.
        ProfileManager.getInstance(context).addProfile(startprofile);
        try {
            startprofile.writeConfigFile(context);
        } catch (IOException e) {
            VpnStatus.logException(e);
            return;
        }
        // Reached only after the config file has been written.
        OpenVPNService.postIntent(context, startprofile.getStartServiceIntent(context));
    }
}
