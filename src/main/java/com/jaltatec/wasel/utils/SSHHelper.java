/*
 * Opens one SSH session authenticated by a private key passed in as text, then forwards local port
 * 2222 through it to a port on the SSH server's own loopback address. The key is written to a file
 * in the app's files directory so JSch can load it. A single static session is shared by open and
 * close, and each open first closes the previous one.
 */
package com.jaltatec.wasel.utils;

import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jaltatec.wasel.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class SSHHelper {

    public static final int SSH_LOCAL_PORT = 2222;
    /**
     * As the forwarding target, this address is resolved on the SSH server's side, so traffic
     * reaches that server's loopback interface.
     */
    public static final String SSH_FORWARDING_HOST = "127.0.0.1";
    private static Session sSession;


    public static void openSSHTunnel(String key, String username, String tunnelRemoteHost, int tunnelRemotePort, int sshServerPort) throws IOException, JSchException {
        // The last connection's tunnel would still hold the local port
        closeTunnel();
        final JSch jsch = new JSch();
        jsch.getHostKeyRepository();
        String pathToPrivateKeyFile = createPrivateKeyFile(key);
        jsch.addIdentity(pathToPrivateKeyFile);
        // The key is read in by now, so its file is not kept
        new File(pathToPrivateKeyFile).delete();
        sSession = jsch.getSession(username, tunnelRemoteHost, sshServerPort);
        final Properties prop = new Properties();
        // Host keys are not checked, so connecting does not fail for a server that has no
        // known_hosts entry.
        prop.put("StrictHostKeyChecking", "no");
        sSession.setConfig(prop);
        // The session must be connected before port forwarding can be set up.
        sSession.connect();
        // Forward the local port to the remote tunnel port through the SSH session
        sSession.setPortForwardingL(SSH_LOCAL_PORT, SSH_FORWARDING_HOST, tunnelRemotePort);
    }

    public static void closeTunnel() {
        if (sSession != null) {
            sSession.disconnect();
            // Clearing the field makes a second close call do nothing.
            sSession = null;
        }
    }


    private static String createPrivateKeyFile(String key) throws IOException {
        final String fileName = "privateServerKey";
        final String path = App.getAppContext().getFilesDir().getPath()
                + File.separator + fileName;
        final File file = new File(path);
        // createNewFile returns false for a file that already exists, so any old file is removed
        // first.
        if (file.exists() && !file.delete()) {
            Log.e(SSHHelper.class.getSimpleName(), "Error deleting private key file: " + path);
            return null;
        }
        if (!file.createNewFile()) {
            Log.e(SSHHelper.class.getSimpleName(), "Private key file was not created: " + path);
            return null;
        }
        final FileOutputStream out = new FileOutputStream(file);
        try {
            final OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(key);
            writer.flush();
        } finally {
            // The writer was flushed above, so closing the underlying stream does not lose
            // buffered characters.
            out.close();
        }
        return path;
    }
}
