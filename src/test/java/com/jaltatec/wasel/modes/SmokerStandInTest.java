package com.jaltatec.wasel.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.getkeepsafe.relinker.ReLinker;
import com.jaltatec.wasel.managers.SmokeNDKManager;
import com.jaltatec.wasel.managers.SmokeSynchronize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The smoker stand-in (stubs/native/smoker.c) loads through ReLinker under Robolectric and relays
 * SmokeNDKManager's local port to the configured server, telling its SmokeSynchronize.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokerStandInTest {

    @Test
    public void relaysTheLocalPortToTheServer() throws Exception {
        ReLinker.loadLibrary(RuntimeEnvironment.getApplication(), "smoker");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        SmokeNDKManager smoker = new SmokeNDKManager();
        assertEquals("ok", smoker.create(new SmokeSynchronize() {
            @Override public void on_connected(String user) { events.add("connected"); }
            @Override public void on_disconnected(String user) { events.add("disconnected"); }
            @Override public void show_message(String s) { events.add(s); }
        }));
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> { // echoes each connection (init's reachability check is one)
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().transferTo(s.getOutputStream());
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            assertEquals("ok", smoker.config(new String[]{"127.0.0.1", String.valueOf(server.getLocalPort())},
                    0, 0, 0, 0, 0, 5, false, false, 0, false, 0, 0, 0, 0, false, 0));
            assertEquals("ok", smoker.init());
            assertTrue(events.take().startsWith("relaying 127.0.0.1:" + SmokeNDKManager.SMOKE_LOCLA_PORT));
            try (Socket s = new Socket("127.0.0.1", SmokeNDKManager.SMOKE_LOCLA_PORT)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write("through smoker\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("through smoker", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
            }
            assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));
        } finally {
            assertEquals("ok", smoker.close());
        }
    }
}
