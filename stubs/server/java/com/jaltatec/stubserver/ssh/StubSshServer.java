// Stand-in of the VPN servers' SSH service, used for local runs and tests (not the real service).
package com.jaltatec.stubserver.ssh;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;

/**
 * An SSH server on localhost that lets one user in with one key pair and allows local port
 * forwarding (direct-tcpip), as the app's SSH mode needs. The user is the servers' ssh_user_name
 * ("vpnssh"); the key is the private key file the stub API server serves as ssh_user_key
 * (system property {@code stubserver.sshKey}, set by surefire to target/stub-ssh/id_rsa). The host
 * key is made in memory at start.
 */
public final class StubSshServer {
    public static final String USER = "vpnssh";

    private final SshServer sshd;

    private StubSshServer(int port, Path userKeyFile, String user) throws IOException {
        PublicKey allowed = userKey(userKeyFile);
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && KeyUtils.compareKeys(allowed, key));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    /** Starts a server for {@link #USER} and the key named by {@code stubserver.sshKey}; port 0 picks a free port. */
    public static StubSshServer start(int port) throws IOException {
        String key = System.getProperty("stubserver.sshKey");
        if (key == null) throw new IllegalStateException("system property stubserver.sshKey is not set");
        return start(port, Path.of(key), USER);
    }

    /** Starts a server that accepts {@code user} with the key pair of the PEM private key file. */
    public static StubSshServer start(int port, Path userKeyFile, String user) throws IOException {
        return new StubSshServer(port, userKeyFile, user);
    }

    private static PublicKey userKey(Path file) throws IOException {
        for (KeyPair pair : new FileKeyPairProvider(file).loadKeys(null)) return pair.getPublic();
        throw new IOException("no key in " + file);
    }

    public int getPort() { return sshd.getPort(); }

    public void stop() throws IOException { sshd.stop(true); }
}
