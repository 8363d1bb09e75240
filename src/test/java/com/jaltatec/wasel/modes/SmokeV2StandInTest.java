package com.jaltatec.wasel.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.jaltatec.smoke2library.SmokeOptions;
import com.jaltatec.smoke2library.SmokeV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The smokeV2 stand-in (stubs/native/smokev2.c) loads from SmokeV2 under Robolectric: StartSmoke
 * reaches the first remote host, protects its socket, asks for the tunnel and reports connecting
 * and connected; StopSmoke reports disconnected, as does a host where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokeV2StandInTest {

    static class Client extends SmokeV2 {
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        final List<String> calls = new CopyOnWriteArrayList<>();
        /** Never closed nor collected: the stand-in owns and closes the fd, Java must not close it again. */
        static final List<FileInputStream> TUNS = new CopyOnWriteArrayList<>();
        File tun;
        int tunFd = -1;

        /** A file stands in for the tun device; its fd is found in /proc/self/fd (detachFd needs java.io opened). */
        @Override
        public int establishTunnel(String ip, String excludedRoute, int mtu) {
            calls.add("tunnel " + ip + " " + excludedRoute + " " + mtu);
            try {
                tun = File.createTempFile("tun", "");
                TUNS.add(new FileInputStream(tun));
                try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                    for (Path fd : fds) {
                        if (tun.toPath().equals(readLink(fd))) return tunFd = Integer.parseInt(fd.getFileName().toString());
                    }
                }
            } catch (IOException e) {
                calls.add("error " + e);
            }
            return -1;
        }

        static Path readLink(Path link) {
            try {
                return Files.readSymbolicLink(link);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void protectSocket(int socket) {
            calls.add("protect " + (socket > 2));
        }

        @Override
        public void smokeV2Log(String msg) {
            calls.add("log " + msg);
        }

        SmokeOptions options(int port) {
            SmokeOptions options = new SmokeOptions();
            options.key = SmokeV2.GenerateKey();
            options.excluded_route = "127.0.0.1/32";
            SmokeOptions.RemoteHost host = new SmokeOptions.RemoteHost("127.0.0.1", port, port + 9);
            options.udp_remote_hosts = new SmokeOptions.RemoteHost[]{host};
            options.tcp_remote_hosts = new SmokeOptions.RemoteHost[]{host};
            options.status_callback = statuses::add;
            return options;
        }

        int next() throws InterruptedException {
            Integer status = statuses.poll(10, TimeUnit.SECONDS);
            return status == null ? -1 : status;
        }
    }

    private final Client client = new Client();

    @After
    public void tearDown() {
        client.StopSmoke();
    }

    @Test
    public void generateKeyGives32Bytes() {
        assertEquals(32, Base64.getDecoder().decode(SmokeV2.GenerateKey()).length);
    }

    @Test
    public void connectsToTheFirstHostAndStops() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            client.StartSmoke(client.options(server.getLocalPort()));
            assertEquals(1, client.next());
            assertEquals(2, client.next());
            try (Socket accepted = server.accept()) {
                assertTrue(client.calls.contains("protect true"));
                assertTrue(client.calls.contains("tunnel 10.66.0.2 127.0.0.1/32 1420"));
                assertTrue(client.calls.contains("log connected to 127.0.0.1:" + server.getLocalPort()
                        + " over tcp, tunnel 10.66.0.2 mtu 1420"));
                client.StopSmoke();
                assertEquals(0, client.next());
                assertEquals(-1, accepted.getInputStream().read());
                assertNotEquals(client.tun.toPath(), Client.readLink(Paths.get("/proc/self/fd/" + client.tunFd)));
            }
        }
    }

    @Test
    public void nothingListeningReportsDisconnected() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        client.StartSmoke(client.options(port));
        assertEquals(1, client.next());
        assertEquals(0, client.next());
        client.StopSmoke();
        assertNull(client.statuses.poll(500, TimeUnit.MILLISECONDS));
    }
}
