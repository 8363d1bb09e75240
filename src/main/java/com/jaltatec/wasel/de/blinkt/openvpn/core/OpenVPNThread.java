/*
 * Starts the openvpn executable and blocks the calling thread until the process ends. Each output
 * line goes to VpnStatus with a "P: " prefix, and a non-zero exit code is logged as an error.
 * Because the finally block runs after a normal exit, a failed start or an interrupt, the service
 * always gets processDied and the state always ends as not connected.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import com.jaltatec.wasel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Runs the openvpn process: logs its output, waits for it to end, then reports that no process
 * runs and tells the service. An interrupt while waiting for the exit ends the process.
 */
public class OpenVPNThread implements Runnable {
    private final OpenVPNService mService;
    private final String[] mArgv;
    private final HashMap<String, String> mEnv;
    private final String mNativeDir;

    public OpenVPNThread(OpenVPNService service, String[] argv, HashMap<String, String> env, String nativelibdir) {
        mService = service;
        mArgv = argv;
        mEnv = env;
        mNativeDir = nativelibdir;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            // Pointing LD_LIBRARY_PATH at the native library directory lets the executable load
            // the libraries beside it; this writes into the caller's map.
            mEnv.put("LD_LIBRARY_PATH", mNativeDir);
            process = OpenVpnExecutable.start(mArgv, mEnv);
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Reading output until end of stream keeps the pipe drained; readLine returns null
            // once the process closes its output, and only then is waitFor reached.
            while ((line = out.readLine()) != null) {
                VpnStatus.logInfo("P: " + line);
            }
            int exitValue = process.waitFor();
            if (exitValue != 0) VpnStatus.logError("openvpn process exited with " + exitValue);
        } catch (IOException e) {
            VpnStatus.logException(e);
        } catch (InterruptedException e) {
            process.destroy();
        } finally {
            // This runs on every path, including an IOException when the executable can't start.
            VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            mService.processDied();
        }
    }
}
