// Stand-in of the app's API server, used for local runs and tests (not the real service).
package com.jaltatec.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The VPN endpoints where the served servers' addresses point: on each address and port of
 * servers.json, a TCP listener that accepts and holds connections and a UDP socket that answers
 * each datagram with one byte. No VPN protocol is spoken; the openvpn stand-in only needs to reach them.
 * Also a TCP listener on loopback port 443, the host that the app's internet probe
 * (R.array.tcp_dns_servers) reaches.
 */
final class VpnEndpoints {
    private static final InetSocketAddress PROBE = new InetSocketAddress("127.0.0.1", 443);
    private final List<AutoCloseable> sockets = new ArrayList<>();

    VpnEndpoints(List<InetSocketAddress> addresses) throws IOException {
        ServerSocket probe = listen(PROBE);
        daemon(() -> accept(probe));
        for (InetSocketAddress address : addresses) {
            ServerSocket tcp = listen(address);
            DatagramSocket udp = new DatagramSocket(address);
            sockets.add(udp);
            daemon(() -> accept(tcp));
            daemon(() -> answer(udp));
        }
    }

    private ServerSocket listen(InetSocketAddress address) throws IOException {
        ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(address);
        sockets.add(tcp);
        return tcp;
    }

    private static void daemon(Runnable task) {
        Thread t = new Thread(task, "stubserver-vpn");
        t.setDaemon(true);
        t.start();
    }

    private static void accept(ServerSocket tcp) {
        try {
            while (true) {
                Socket client = tcp.accept();
                daemon(() -> hold(client));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** Keeps the connection until the client closes it. */
    private static void hold(Socket client) {
        try (Socket c = client; InputStream in = c.getInputStream()) {
            while (in.read() >= 0) {
                // discard
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    private static void answer(DatagramSocket udp) {
        byte[] buffer = new byte[1500];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(new byte[]{0x40}, 1, packet.getSocketAddress()));
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    void close() {
        for (AutoCloseable socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }
}
