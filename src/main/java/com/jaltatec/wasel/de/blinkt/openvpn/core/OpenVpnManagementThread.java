/*
 * Serves the one management connection the openvpn process opens back to the app.
 * openManagementInterface must have bound the listener before run starts, since run accepts on it.
 * run takes a single client, closes the listener, turns on state reports and byte counts, then
 * handles lines until the process disconnects. send does nothing while mOut is null, so commands
 * before the connection or after it ends are dropped. mOut is guarded by this object's lock
 * because pause, resume and stopVPN run on other threads than the reader.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.pojo.events.ShowToastEvent;
import com.squareup.otto.Bus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

/**
 * The app's end of the openvpn management interface. It listens on the loopback port named in the
 * config (the process connects as management client), turns the process's state, byte-count and
 * password lines into VpnStatus updates and answers, and carries out the tun requests (IFCONFIG,
 * ROUTE, DNSSERVER, OPENTUN...) through the VPN service.
 */
public class OpenVpnManagementThread implements Runnable, OpenVPNManagement {
    @Inject
    Bus mBus;
    private final VpnProfile mProfile;
    private final OpenVPNService mOpenVPNService;
    private ServerSocket mServerSocket;
    private PrintWriter mOut;
    private ParcelFileDescriptor mTun;
    private volatile pauseReason mPauseReason;

    public OpenVpnManagementThread(VpnProfile profile, OpenVPNService openVpnService) {
        mProfile = profile;
        mOpenVPNService = openVpnService;
        App.getInstance().component().inject(this);
    }

    public boolean openManagementInterface(Context context) {
        try {
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            // Reuse-address lets the bind succeed right after a previous session freed the same
            // port; backlog 1 matches the single expected client.
            mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), VpnProfile.MANAGEMENT_PORT), 1);
            return true;
        } catch (IOException e) {
            VpnStatus.logException(e);
            return false;
        }
    }

    @Override
    public void run() {
        // Closing the listener right after accept turns away any second client; try-with-resources
        // still closes the socket on every exit.
        try (ServerSocket server = mServerSocket; Socket socket = server.accept()) {
            server.close();
            synchronized (this) {
                // mOut is set under the lock because send and stopVPN read it from other threads.
                mOut = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            }
            send("state on");
            send("bytecount " + mBytecountInterval);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the process closes the connection, which ends the
            // session.
            while ((line = in.readLine()) != null) {
                processLine(line);
            }
        } catch (IOException e) {
            // Closing the listening socket in stopVPN before the process came ends up here too.
            VpnStatus.logInfo("Management interface closed: " + e.getMessage());
        } finally {
            // mOut is cleared first, so later send and stopVPN calls see no process, and then the
            // tun is closed.
            synchronized (this) {
                mOut = null;
            }
            closeTun();
        }
    }

    private synchronized void send(String command) {
        if (mOut != null) mOut.println(command);
    }

    /**
     * Real-time messages look like ">COMMAND:argument"; any other line is only logged.
     */
    private void processLine(String line) {
        if (!line.startsWith(">")) {
            VpnStatus.logInfo("MGMT: " + line);
            return;
        }
        int colon = line.indexOf(':');
        String command = line.substring(1, colon);
        String argument = line.substring(colon + 1);
        switch (command) {
            case "STATE":
                // time,STATE,description,...
                String[] state = argument.split(",", 4);
                VpnStatus.updateStateString(state[1], state.length > 2 ? state[2] : "");
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                // The two numbers are bytes in and bytes out, in that order.
                VpnStatus.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                break;
            case "NEED-OK":
                processNeedCommand(argument);
                break;
            case "PASSWORD":
                processPassword(argument);
                break;
            case "HOLD":
                // Held after a pause: released by resume() only; the restart showed RECONNECTING.
                if (mPauseReason == null) send("hold release");
                else reportPause();
                break;
            case "FATAL":
                VpnStatus.logError(argument);
                // mBus is filled by the injection in the constructor; the null check covers an
                // injection that left it empty.
                if (mBus != null) mBus.post(new ShowToastEvent(argument));
                break;
            default:
                VpnStatus.logInfo(command + ": " + argument);
        }
    }

    // Need 'WHAT' confirmation MSG:arguments
    private void processNeedCommand(String argument) {
        int start = argument.indexOf('\'');
        String need = argument.substring(start + 1, argument.indexOf('\'', start + 1));
        String extra = argument.substring(argument.indexOf("MSG:") + 4);
        String[] args = extra.split(" ");
        String status = "ok";
        switch (need) {
            case "IFCONFIG":
                mOpenVPNService.setLocalIP(args[0], args[1], Integer.parseInt(args[2]), args[3]);
                break;
            case "IFCONFIG6":
                mOpenVPNService.setLocalIPv6(extra);
                break;
            case "ROUTE":
                mOpenVPNService.addRoute(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
                break;
            case "ROUTE6":
                mOpenVPNService.addRoutev6(args[0], args.length > 1 ? args[1] : null);
                break;
            case "DNSSERVER":
                mOpenVPNService.addDNS(extra);
                break;
            case "DNSDOMAIN":
                mOpenVPNService.setDomain(extra);
                break;
            case "OPENTUN":
                // "cancel" tells the process the tun could not be opened.
                if (!openTun()) status = "cancel";
                break;
            // An unknown need gets no needok reply at all.
            default:
                VpnStatus.logError("Unknown need command " + argument);
                return;
        }
        // Each handled need, a cancelled OPENTUN included, gets one reply naming the same need.
        send("needok '" + need + "' " + status);
    }

    /** Keeps the current tun when the new settings equal its own, else opens a new one first. */
    private boolean openTun() {
        if (mTun != null && "NOACTION".equals(mOpenVPNService.getTunReopenStatus())) return true;
        ParcelFileDescriptor tun = mOpenVPNService.openTun();
        if (tun == null) return false;
        // The new tun is opened before the old one is closed, so a failed open leaves the old tun
        // in place.
        closeTun();
        mTun = tun;
        return true;
    }

    private void closeTun() {
        if (mTun == null) return;
        try {
            mTun.close();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        // mTun is cleared even when close failed, so the same descriptor is never closed twice.
        mTun = null;
    }

    private void processPassword(String argument) {
        if (argument.startsWith("Verification Failed")) {
            String message = mOpenVPNService.getString(R.string.auth_failed);
            VpnStatus.logError(message);
            if (mBus != null) mBus.post(new ShowToastEvent(message));
            return;
        }
        // Need 'Auth' username/password
        String password = mProfile.mTransientPW != null ? mProfile.mTransientPW : mProfile.mPassword;
        // A password typed in for this session takes precedence over the stored one.
        send("username 'Auth' " + quote(mProfile.mUsername));
        send("password 'Auth' " + quote(password));
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, otherwise the backslashes added for quotes would
        // be doubled: a"b\ becomes "a\"b\\"; null is sent as "".
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    @Override
    public void reconnect() {
        send("signal SIGUSR1");
    }

    @Override
    public void pause(pauseReason reason) {
        // "hold on" makes the process wait after the SIGUSR1 restart; the HOLD it then sends is
        // answered with reportPause until resume clears the reason.
        mPauseReason = reason;
        send("hold on");
        send("signal SIGUSR1");
        reportPause();
    }

    private void reportPause() {
        // The state string names the pause reason; any reason other than no network or screen off
        // shows as a user pause.
        switch (mPauseReason) {
            case noNetwork:
                VpnStatus.updateStateString("NONETWORK", "");
                break;
            case screenOff:
                VpnStatus.updateStateString("SCREENOFF", "");
                break;
            default:
                VpnStatus.updateStateString("USERPAUSE", "");
        }
    }

    @Override
    public void resume() {
        // The reason is cleared before the release, so a HOLD that arrives after this is released
        // as well.
        mPauseReason = null;
        send("hold release");
    }

    @Override
    public void networkChange() {
        // A network change is handled like a reconnect: SIGUSR1 restarts the connection inside the
        // running process.
        reconnect();
    }

    /** Asks the process to exit; true when there was a process (or a wait for one) to stop. */
    @Override
    public boolean stopVPN() {
        // With a live connection, SIGINT asks the process to exit, and the reading loop then ends
        // when the process closes the socket.
        synchronized (this) {
            if (mOut != null) {
                mOut.println("signal SIGINT");
                return true;
            }
        }
        // Before the process has connected, closing the listener makes the blocked accept in run
        // throw, which ends run and closes the tun.
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                VpnStatus.logException(e);
            }
            return true;
        }
        return false;
    }
}
