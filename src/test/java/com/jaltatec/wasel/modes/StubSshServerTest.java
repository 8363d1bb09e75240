package com.jaltatec.wasel.modes;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltatec.stubserver.StubApiServer;
import com.jaltatec.stubserver.ssh.StubSshServer;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * SSH mode against the stand-ins: the key and user that use_vpn hands out log in to the stand-in
 * SSH server, and a local port forward (as SSHManager opens it) reaches a local echo socket.
 */
public class StubSshServerTest {

    private StubApiServer api;
    private StubSshServer ssh;
    private Session session;

    @After
    public void tearDown() throws Exception {
        if (session != null) session.disconnect();
        if (ssh != null) ssh.stop();
        if (api != null) api.stop();
    }

    @Test
    public void servedKeyLogsInAndForwardsAPort() throws Exception {
        api = StubApiServer.start("localhost", 0);
        String cookie = get("/api/mobile_login/?username=paid@example.com&password=secret1", null)
                .getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection useVpn = get("/en/api/use_vpn/version_1_7/?name=Germany-1", cookie);
        JsonObject server = JsonParser.parseReader(new InputStreamReader(useVpn.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        ssh = StubSshServer.start(server.get("ssh_server_port").getAsInt());

        Path key = Files.createTempFile("privateServerKey", "");
        Files.write(key, Base64.getDecoder().decode(server.get("ssh_user_key").getAsString()));
        JSch jsch = new JSch();
        session = jsch.getSession(server.get("ssh_user_name").getAsString(), server.get("address").getAsString(),
                server.get("ssh_server_port").getAsInt());
        jsch.addIdentity(key.toString());
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10000);

        try (ServerSocket echo = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            int local = session.setPortForwardingL(0, "127.0.0.1", echo.getLocalPort());
            try (Socket s = new Socket("127.0.0.1", local)) {
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                out.write("through the tunnel\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertEquals("through the tunnel", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        }
    }

    private HttpURLConnection get(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + path).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        assertEquals(200, c.getResponseCode());
        return c;
    }
}
