/*
 * Opens one SSH session authenticated with a private key and forwards local port 2222 to a port on
 * the SSH host. openSSHTunnel writes the key to a cache file, connects and then sets up
 * forwarding. closeTunnel disconnects and clears the session, and isEmpty reports whether a
 * session is held. As a singleton it shares that one session with every caller that injects it.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jaltatec.wasel.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class SSHManager {

    public static final int SSH_LOCAL_PORT = 2222;
    public static final String SSH_FORWARDING_HOST = "127.0.0.1";

    private Session mSession;

    @Inject
    public SSHManager() {
    }

    /**
     * On a failed connect the session is cleared before rethrowing, so isEmpty returns true
     * afterwards. If port forwarding fails, the connected session stays held.
     */
    public void openSSHTunnel(Context context, String privateKey, String sshUser, String hostSSH, int remotePort, int sshPort) throws IOException, JSchException {
        JSch jsch = new JSch();
        jsch.getHostKeyRepository();

        String privFile = createPrivateKeyFile(privateKey);
        mSession = jsch.getSession(sshUser, hostSSH, sshPort);

        jsch.addIdentity(privFile);

        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");

        mSession.setConfig(config);

        try {
            mSession.connect();
        } catch (Throwable t) {
            t.printStackTrace();
            mSession = null;
            throw t;
        }

        // Forwards local port SSH_LOCAL_PORT to hostSSH:remotePort, with the target reached from
        // the SSH server's side.
        mSession.setPortForwardingL(SSH_LOCAL_PORT, hostSSH, remotePort);
    }

    /**
     * Can be called with no session held; it then only clears the field.
     */
    public void closeTunnel() {
        if (mSession != null) {
            mSession.disconnect();
        }
        mSession = null;
    }

    public boolean isEmpty() {
        return mSession == null;
    }

    /**
     * Writes the key text to a fixed-name file in the cache directory, replacing any earlier copy.
     * It returns null if the old file cannot be deleted or the new one cannot be created. The
     * writer uses the platform default charset.
     */
    private String createPrivateKeyFile(String privateKey) throws IOException {
        File cacheDir = App.getAppContext().getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File keyFile = new File(cacheDir, "privateServerKey");

        if (keyFile.exists() && !keyFile.delete()) {
            Timber.d("Error deleting private key file: %s", keyFile.getPath());
            return null;
        }

        if (!keyFile.createNewFile()) {
            Timber.d("Private key file was not created: %s", keyFile.getPath());
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(keyFile);
             OutputStreamWriter keyWriter = new OutputStreamWriter(fos)) {
            keyWriter.write(privateKey);
            keyWriter.flush();
        }

        Timber.d("createPrivateKeyFile: %s", keyFile.getPath());
        return keyFile.getPath();
    }
}
