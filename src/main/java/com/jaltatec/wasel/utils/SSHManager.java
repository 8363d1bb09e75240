package com.jaltatec.wasel.utils;

import android.os.Environment;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class SSHManager {

    /**
     * This target host is resolved on the SSH server's side, so remotePort is reached on the
     * server's own loopback interface, not on the device.
     */
    public static final String SSH_FORWARDING_HOST = "127.0.0.1";
    public static final int SSH_LOCAL_PORT = 2222;

    private Session mSession;

    public void openSSHTunnel(String privateServerKey, String sshUser, String remoteHost, int remotePort, int sshPort) throws IOException, JSchException {
        JSch jsch = new JSch();

        jsch.getHostKeyRepository();

        // The key text is passed as bytes with no public key and no passphrase, so it must be an
        // unencrypted private key. getBytes encodes it with the platform default charset.
        jsch.addIdentity("privateServerKey", privateServerKey.getBytes(), null, null);
        mSession = jsch.getSession(sshUser, remoteHost, sshPort);
        Properties prop = new Properties();
        prop.put("StrictHostKeyChecking", "no");
        mSession.setConfig(prop);
        // The connection must be open before port forwarding is requested. If connect fails, it
        // throws JSchException and no forward is added, but mSession still holds the unconnected
        // session.
        mSession.connect();
        // Forward the local port to the remote port through the SSH session
        mSession.setPortForwardingL(SSH_LOCAL_PORT, SSH_FORWARDING_HOST, remotePort);
    }

    /**
     * Method close forwarding
     */
    public void closeTunnel() {
        // Clearing the field after disconnecting makes a repeated close, or a close before any
        // open, do nothing.
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
    }

    private String createPrivateKeyFile(String privateServerKey) throws IOException {

        String fileName = "privateServerKey";
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
        File file = new File(filePath);
        // Let's check if the file already exists, if so, we delete it
        if (file.exists() && !file.delete()) {
            Log.e(SSHManager.class.getSimpleName(), "Error deleting private key file: " + filePath);
            filePath = null;
        } else {
            boolean isFileCreated = file.createNewFile();
            if (isFileCreated) {
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fOut);
                    outputWriter.write(privateServerKey);
                    outputWriter.flush();
                } finally {
                    fOut.close();
                }
            } else {
                Log.e(SSHManager.class.getSimpleName(), "Private key file was not created: " + filePath);
                filePath = null;
            }
        }
        return filePath;
    }
}
