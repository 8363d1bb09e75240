/*
 * Builds a VpnProfile from a server record plus an optional block of custom configuration text.
 * The overload that takes the older models.Server copies seven of its fields into a pojo Server
 * and delegates with isAdvanced false and the application context. The main overload first applies
 * stored preference state, namely excluded IPs and local LAN access. It then fills in the
 * connection fields in one of two modes. Last, it switches strong security on whenever the stored
 * remote port is 443.
 */
package com.jaltatec.wasel.parsers;

import android.content.Context;
import android.text.TextUtils;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.ExcludedIpsManager;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import java.io.IOException;

public class VPNProfileFactory {

    /**
     * Stored remote-port value that turns on mUseStrongSecurity at the end of createVPNProfile,
     * whichever mode was used.
     */
    private static final String STRONG_ENCRYPTION_PORT_443 = "443";

    /**
     * No instances: the class only offers static factory methods.
     */
    private VPNProfileFactory() {
    }

    /**
     * The older screens' server (StartVPNConnectionTask): the same simple profile, from the
     * fields the connect reply filled in.
     */
    public static VpnProfile createVPNProfile(com.jaltatec.wasel.models.Server server,
                                              String configuration) throws IOException {
        // Only name, address, port, protocol, username, password and CA certificate are carried
        // over; every other pojo field keeps its default.
        Server currentServer = new Server();
        currentServer.setName(server.getName());
        currentServer.setAddress(server.getAddress());
        currentServer.setPort(server.getPort());
        currentServer.setProtocol(server.getProto());
        currentServer.setUsername(server.getUsername());
        currentServer.setVpnPassword(server.getVpnPassword());
        currentServer.setCaCertificate(server.getCaCrt());
        return createVPNProfile(currentServer, configuration, false, App.getAppContext());
    }

    public static VpnProfile createVPNProfile(Server currentServer, String configuration,
                                              boolean isAdvanced, Context context) throws IOException {
        VpnProfile vpnProfile = new VpnProfile(currentServer.getName());

        // Excluded IPs come from the app's preferences. When there are any, the default route is
        // dropped and those addresses are merged into the profile's existing excluded routes.
        ExcludedIpsManager excludedIpsManager = new ExcludedIpsManager(
                new AppPreferencesSource(PrefUtils.getPreferences(context)));
        if (!excludedIpsManager.getAllExcludedIps().isEmpty()) {
            vpnProfile.mUseDefaultRoute = false;
            vpnProfile.mExcludedRoutes = Utils
                    .addExcludedRoutes(vpnProfile.mExcludedRoutes,
                            excludedIpsManager.getAllExcludedIps());
        }

        // This only ever sets the flag; when the preference is off, the profile keeps whatever its
        // constructor gave.
        if (PrefUtils.isAllowLocalLAN(context)) {
            vpnProfile.mAllowLocalLAN = true;
        }

        // Simple mode takes the port and protocol from the server itself and writes the CA text to
        // a file, storing the file name it gets back.
        if (!isAdvanced) {
            vpnProfile.mServerName = currentServer.getAddress();
            vpnProfile.mPassword = currentServer.getVpnPassword();
            vpnProfile.mServerPort = String.valueOf(currentServer.getPort());
            vpnProfile.mUseLzo = true;

            // A null protocol leaves mUseUdp at its default. Any other value except "tcp" (in any
            // case) means UDP: "TCP" gives false and "udp" gives true.
            if (currentServer.getProtocol() != null) {
                vpnProfile.mUseUdp = !currentServer.getProtocol().equalsIgnoreCase("tcp");
            }

            vpnProfile.mUsername = currentServer.getUsername();
            // This is the call that can throw the declared IOException in simple mode.
            vpnProfile.mCaFilename = ApplicationManager.saveCaCertFile(currentServer.getCaCertificate());
            vpnProfile.mAuthenticationType = VpnProfile.TYPE_USERPASS;

            if (!TextUtils.isEmpty(configuration)) {
                vpnProfile.mCustomConfigOptions = configuration;
                vpnProfile.mUseCustomConfig = true;
            }

        } else {
            // Advanced mode stores the CA certificate string directly in mCaFilename without
            // writing a file, and takes driver, transport and port from preferences.
            vpnProfile.mServerName = currentServer.getAddress();
            vpnProfile.mPassword = currentServer.getVpnPassword();
            vpnProfile.mUseLzo = true;
            vpnProfile.mUsername = currentServer.getUsername();
            vpnProfile.mCaFilename = currentServer.getCaCertificate();
            vpnProfile.mAuthenticationType = VpnProfile.TYPE_USERPASS;

            vpnProfile.mUseCustomUserConfig = PrefUtils.isCustomSettingsUseAdvanced(context);
            vpnProfile.mDriver = PrefUtils.getSettingDriver(context).toLowerCase();
            vpnProfile.mUseStrongSecurity = false;
            // Exact, case-sensitive match: only "UDP" selects UDP.
            vpnProfile.mUseUdp = PrefUtils.getSettingConnectionType(context)
                    .equals("UDP");
            // With SSH on, the server's own port is used and TCP is forced, overriding the
            // preference just read. This must therefore come after the UDP assignment.
            if (PrefUtils.isUseSSH(context)) {
                vpnProfile.mServerPort = String.valueOf(currentServer.getPort());
                vpnProfile.mUseUdp = false;
            } else {
                vpnProfile.mServerPort = PrefUtils.getSettingRemotePort(context);
            }

            if (!TextUtils.isEmpty(configuration)) {
                vpnProfile.mCustomConfigOptions = configuration;
                vpnProfile.mUseCustomConfig = true;
            }

        }

        // This runs after both branches, so it can override the false set in advanced mode. In
        // simple mode the stored port decides strong security even though the profile uses the
        // server's port. For example, "443" gives true, while "1194" or null leaves the flag
        // unchanged.
        String port = PrefUtils.getSettingRemotePort(context);
        if (port != null && port.equals(STRONG_ENCRYPTION_PORT_443)) {
            vpnProfile.mUseStrongSecurity = true;
        }

        return vpnProfile;
    }

}
