package com.jaltatec.wasel.de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.UUID;

/**
 * One OpenVPN connection: server, transport, credentials and routing options. It writes the
 * openvpn config file and the intent that starts the VPN service with it.
 */
public class VpnProfile implements Serializable {
    /**
     * The only authentication type that adds auth-user-pass to the config and can require a
     * password.
     */
    public static final int TYPE_USERPASS = 3;
    /** Loopback port where the app's management thread waits for the openvpn process. */
    public static final int MANAGEMENT_PORT = 7505;
    /**
     * Named by string and resolved at runtime, so renaming or moving the service class requires
     * updating this string as well.
     */
    private static final String SERVICE_CLASS = "com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService";
    /**
     * Resolved inside the app's native library directory.
     */
    private static final String OPENVPN_EXECUTABLE = "libopenvpn.so";
    /**
     * Kept in the cache directory; checkForRestart writes it again when it is missing.
     */
    private static final String CONFIG_FILE = "android.conf";

    public String mName;
    public String mServerName = "";
    /**
     * Kept as text; checkProfile requires it to parse to a number from 1 to 65535.
     */
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mUsername = "";
    public String mPassword = "";
    public String mCaFilename;
    public int mAuthenticationType = TYPE_USERPASS;
    public String mCustomConfigOptions = "";
    public boolean mUseCustomConfig = false;
    public boolean mUseCustomUserConfig = false;
    public String mDriver = "tun";
    public boolean mUseLzo = true;
    public boolean mUseStrongSecurity = false;
    public boolean mUseDefaultRoute = true;
    /** Networks kept out of the tunnel: "address/length" or plain addresses, blank- or comma-separated. */
    public String mExcludedRoutes = "";
    public boolean mAllowLocalLAN = false;
    public boolean mAllowAppVpnBypass = false;
    /**
     * Transient fields are never serialised, so a session password does not travel with a
     * serialised profile.
     */
    public transient String mTransientPW = null;
    public transient String mTransientPCKS12PW = null;
    /**
     * A new id for each constructed profile; a deserialised profile keeps its stored id.
     */
    private final String mUuid = UUID.randomUUID().toString();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid;
    }

    public boolean isUseUdp() {
        return mUseUdp;
    }

    /**
     * R.string.password when the password is still to be asked (with useTransient, one typed in
     * for this session counts), else 0.
     */
    public int needUserPWInput(boolean useTransient) {
        // An empty stored password counts as missing, but a transient one counts once set, even if
        // empty.
        boolean havePassword = !TextUtils.isEmpty(mPassword) || (useTransient && mTransientPW != null);
        if (mAuthenticationType == TYPE_USERPASS && !havePassword) return R.string.password;
        return 0;
    }

    /** R.string.no_error_found, or the id of the first problem found. */
    public int checkProfile(Context context) {
        // Checks run in order and the first failure is returned.
        if (TextUtils.isEmpty(mServerName)) return R.string.no_remote_defined;
        try {
            // Text that is not a number and a number out of range give the same error.
            int port = Integer.parseInt(mServerPort);
            if (port < 1 || port > 65535) return R.string.invalid_port;
        } catch (NumberFormatException e) {
            return R.string.invalid_port;
        }
        // An inline PEM block is accepted as is; a file path must exist on this device.
        if (TextUtils.isEmpty(mCaFilename) || (!isInlineCa() && !new File(mCaFilename).exists()))
            return R.string.missing_ca_certificate;
        return R.string.no_error_found;
    }

    private boolean isInlineCa() {
        // Callers must check mCaFilename for null first.
        return mCaFilename.startsWith("-----BEGIN");
    }

    /** A restart by the system may find the cache emptied: the config file is written again. */
    public void checkForRestart(Context context) {
        if (!getConfigFile(context).exists()) {
            try {
                writeConfigFile(context);
            } catch (IOException e) {
                VpnStatus.logException(e);
            }
        }
    }

    public File getConfigFile(Context context) {
        return new File(context.getCacheDir(), CONFIG_FILE);
    }

    public void writeConfigFile(Context context) throws IOException {
        // Replaces any earlier file.
        try (Writer writer = new FileWriter(getConfigFile(context))) {
            writer.write(getConfigText());
        }
    }

    public String getConfigText() {
        StringBuilder cfg = new StringBuilder();
        cfg.append("client\n");
        // The driver setting applies only with custom user config; otherwise the device is always
        // tun.
        cfg.append("dev ").append(mUseCustomUserConfig && !TextUtils.isEmpty(mDriver) ? mDriver : "tun").append('\n');
        // TCP is written as tcp-client because this side always opens the connection.
        cfg.append("proto ").append(mUseUdp ? "udp" : "tcp-client").append('\n');
        cfg.append("remote ").append(mServerName).append(' ').append(mServerPort).append('\n');
        cfg.append("nobind\n");
        // The process connects out to this port (management-client), so the app's listener must be
        // bound before the process starts. Passwords are then requested over this link
        // (management-query-passwords).
        cfg.append("management 127.0.0.1 ").append(MANAGEMENT_PORT).append('\n');
        cfg.append("management-client\n");
        cfg.append("management-query-passwords\n");
        if (mAuthenticationType == TYPE_USERPASS) cfg.append("auth-user-pass\n");
        if (!TextUtils.isEmpty(mCaFilename)) {
            // An inline CA is written trimmed inside a <ca> block instead of as a file reference.
            if (isInlineCa()) cfg.append("<ca>\n").append(mCaFilename.trim()).append("\n</ca>\n");
            else cfg.append("ca ").append(mCaFilename).append('\n');
        }
        if (mUseLzo) cfg.append("comp-lzo\n");
        if (mUseStrongSecurity) cfg.append("cipher AES-256-CBC\nauth SHA256\n");
        if (mUseDefaultRoute) cfg.append("redirect-gateway def1\n");
        if (mExcludedRoutes != null) {
            for (String route : mExcludedRoutes.trim().split("[\\s,]+")) {
                // After trim an empty entry occurs only when the whole string is blank.
                if (route.isEmpty()) continue;
                String[] parts = route.split("/");
                // An entry with no length is one host, /32; a length that is not a number throws
                // NumberFormatException out of this method.
                int len = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
                // Example: length 8 gives 0xff000000, which is 255.0.0.0. Length 0 shifts a long
                // by 32, and masking leaves 0, which is 0.0.0.0.
                long mask = (0xffffffffL << (32 - len)) & 0xffffffffL;
                // net_gateway sends the route through the gateway in use before the VPN, which
                // keeps it out of the tunnel.
                cfg.append("route ").append(parts[0]).append(' ').append(mask >> 24 & 0xff).append('.')
                        .append(mask >> 16 & 0xff).append('.').append(mask >> 8 & 0xff).append('.')
                        .append(mask & 0xff).append(" net_gateway\n");
            }
        }
        // Custom options are appended after every generated line.
        if (mUseCustomConfig && !TextUtils.isEmpty(mCustomConfigOptions))
            cfg.append(mCustomConfigOptions).append('\n');
        return cfg.toString();
    }

    /**
     * Starts the VPN service for this profile: the openvpn command line and the native library
     * directory ride along as extras. The service is named by class name so that the profile does
     * not pull the service class in with it.
     */
    public Intent getStartServiceIntent(Context context) {
        // Extras are keyed by the package name, so the service must read them with the same
        // prefix.
        String prefix = context.getPackageName();
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        Intent intent = new Intent().setClassName(context, SERVICE_CLASS);
        intent.putExtra(prefix + ".profileUUID", mUuid);
        // ARGV holds the executable's full path, then --config and the file, so the config must be
        // written before the service runs it.
        intent.putExtra(prefix + ".ARGV", new String[]{
                new File(nativeLibDir, OPENVPN_EXECUTABLE).getPath(), "--config", getConfigFile(context).getPath()});
        intent.putExtra(prefix + ".nativelib", nativeLibDir);
        return intent;
    }

    /** A readable summary under the given title, for logs (the password is left out). */
    public String toRichString(String title) {
        // An inline CA is shown as "(inline)" instead of its PEM text.
        return title + "\n"
                + "  name: " + mName + "\n"
                + "  remote: " + mServerName + ":" + mServerPort + (mUseUdp ? " udp" : " tcp") + "\n"
                + "  user: " + mUsername + "\n"
                + "  ca: " + (mCaFilename != null && isInlineCa() ? "(inline)" : mCaFilename) + "\n"
                + "  lzo: " + mUseLzo + ", strong security: " + mUseStrongSecurity + "\n"
                + "  default route: " + mUseDefaultRoute + ", excluded: " + mExcludedRoutes + "\n"
                + "  custom options: " + (mUseCustomConfig ? mCustomConfigOptions : "none");
    }
}
