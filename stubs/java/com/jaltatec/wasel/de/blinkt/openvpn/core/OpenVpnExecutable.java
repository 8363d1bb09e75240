// Stand-in for the external openvpn executable (a native binary that can't run here). It reads the
// config file named after --config, reaches the remote server for real (TCP connect, or a UDP packet
// with no refusal), and plays the client side of the management interface towards the app: states,
// password query, a fixed pushed tun setup (10.8.0.2/24, DNS 10.8.0.1, default route halves, the
// config's net_gateway routes excluded), OPENTUN, then CONNECTED until SIGINT. No tunnel traffic flows.
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class OpenVpnExecutable {

    private OpenVpnExecutable() {
    }

    /** Starts the "process" for the given command line; its output is a few log lines. */
    public static Process start(String[] argv, Map<String, String> env) throws IOException {
        File config = null;
        for (int i = 0; i < argv.length - 1; i++) {
            if ("--config".equals(argv[i])) config = new File(argv[i + 1]);
        }
        if (config == null) throw new IOException("no --config in " + String.join(" ", argv));
        return new StandIn(Files.readAllLines(config.toPath(), StandardCharsets.UTF_8));
    }

    /** Control flow out of a wait: SIGINT/closed management ends the run, SIGUSR1 restarts it. */
    private static final class Signal extends Exception {
        final boolean restart;

        Signal(boolean restart) {
            this.restart = restart;
        }
    }

    private static final class StandIn extends Process {
        private final PipedInputStream log = new PipedInputStream();
        private final PrintWriter logOut;
        private final CountDownLatch done = new CountDownLatch(1);
        private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        private final List<String> excludedRoutes = new ArrayList<>();
        private String remoteHost, managementHost;
        private int remotePort, managementPort;
        private boolean udp, held;
        private volatile Socket management;
        private PrintWriter toApp;
        private int exitValue = -1;

        StandIn(List<String> config) throws IOException {
            logOut = new PrintWriter(new PipedOutputStream(log), true);
            // Only remote, proto, management and net_gateway route lines are read; other
            // directives such as management-hold have no effect, where openvpn would wait for a
            // hold release before connecting.
            for (String line : config) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("remote")) {
                    remoteHost = w[1];
                    remotePort = Integer.parseInt(w[2]);
                } else if (w[0].equals("proto")) {
                    udp = w[1].startsWith("udp");
                } else if (w[0].equals("management") && w.length > 2) {
                    managementHost = w[1];
                    managementPort = Integer.parseInt(w[2]);
                } else if (w[0].equals("route") && w.length > 3 && w[3].equals("net_gateway")) {
                    excludedRoutes.add(w[1] + " " + w[2]);
                }
            }
            new Thread(this::run, "openvpn-stand-in").start();
        }

        private void run() {
            try (Socket socket = new Socket(managementHost, managementPort)) {
                management = socket;
                // Sends no >INFO greeting line on connecting, unlike openvpn's management
                // interface.
                toApp = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                new Thread(() -> readCommands(in), "openvpn-stand-in-commands").start();
                exitValue = session();
                // Exit only once the app has read everything (it closes its end on end of input).
                socket.shutdownOutput();
                String command;
                do {
                    command = commands.poll(2, TimeUnit.SECONDS);
                } while (command != null && !command.equals("EOF"));
            } catch (IOException | InterruptedException e) {
                logOut.println("management: " + e);
                exitValue = 1;
            } finally {
                logOut.close();
                done.countDown();
            }
        }

        private void readCommands(BufferedReader in) {
            try {
                String line;
                while ((line = in.readLine()) != null) commands.add(line);
            } catch (IOException ignored) {
                // socket closed: same as end of input
            }
            commands.add("EOF");
        }

        private int session() {
            logOut.println("stand-in openvpn, remote " + remoteHost + ":" + remotePort + (udp ? " udp" : " tcp"));
            while (true) {
                try (AutoCloseable link = reachServer()) {
                    // Ends with exit code 1 at the first unreachable server, where openvpn by
                    // default keeps retrying the connection.
                    if (link == null) return 1;
                    send(">PASSWORD:Need 'Auth' username/password");
                    next("username");
                    next("password");
                    state("GET_CONFIG", "");
                    needOk("IFCONFIG", "10.8.0.2 255.255.255.0 1500 subnet");
                    state("ASSIGN_IP", "");
                    needOk("DNSSERVER", "10.8.0.1");
                    state("ADD_ROUTES", "");
                    needOk("ROUTE", "0.0.0.0 128.0.0.0 10.8.0.1 tun0");
                    needOk("ROUTE", "128.0.0.0 128.0.0.0 10.8.0.1 tun0");
                    for (String route : excludedRoutes) needOk("ROUTE", route + " 0.0.0.0 net_gateway");
                    if (!needOk("OPENTUN", "tun")) {
                        send(">FATAL:Cannot open TUN");
                        state("EXITING", "tun-open-failed");
                        return 1;
                    }
                    state("CONNECTED", "SUCCESS,10.8.0.2," + remoteHost + "," + remotePort);
                    next("never");
                } catch (Signal signal) {
                    if (!signal.restart) {
                        state("EXITING", "SIGINT");
                        return 0;
                    }
                    state("RECONNECTING", "SIGUSR1");
                    if (!awaitHoldRelease()) return 0;
                } catch (Exception e) {
                    logOut.println("stand-in: " + e);
                    return 1;
                }
            }
        }

        /** The open link to the server, or null (failure reported) when it can't be reached. */
        private AutoCloseable reachServer() throws Signal {
            state(udp ? "WAIT" : "TCP_CONNECT", "");
            try {
                if (udp) {
                    DatagramSocket datagram = new DatagramSocket();
                    datagram.connect(new InetSocketAddress(remoteHost, remotePort));
                    datagram.send(new DatagramPacket(new byte[]{0x38}, 1));
                    datagram.setSoTimeout(1000);
                    try {
                        datagram.receive(new DatagramPacket(new byte[1500], 1500));
                    } catch (SocketTimeoutException noReplyButNoRefusal) {
                        // nothing came back, but nothing refused the packet either
                    }
                    state("AUTH", "");
                    return datagram;
                }
                Socket tcp = new Socket();
                tcp.connect(new InetSocketAddress(remoteHost, remotePort), 10000);
                state("AUTH", "");
                return tcp;
            } catch (IOException e) {
                send(">FATAL:Cannot reach " + remoteHost + ":" + remotePort + (udp ? " (udp): " : " (tcp): ") + e.getMessage());
                state("EXITING", "connection-failed");
                return null;
            }
        }

        private boolean needOk(String what, String argument) throws Signal {
            send(">NEED-OK:Need '" + what + "' confirmation MSG:" + argument);
            return next("needok '" + what + "'").endsWith(" ok");
        }

        /** The next command starting with prefix; hold and settings commands are taken on the way. */
        private String next(String prefix) throws Signal {
            while (true) {
                String command;
                try {
                    command = commands.take();
                } catch (InterruptedException e) {
                    throw new Signal(false);
                }
                // Only SIGINT and SIGUSR1 are acted on; other signal commands such as SIGTERM or
                // SIGHUP are passed over, while openvpn would exit or restart.
                if (command.equals("EOF") || command.equals("signal SIGINT")) throw new Signal(false);
                if (command.equals("signal SIGUSR1")) throw new Signal(true);
                if (command.equals("hold on")) held = true;
                // Hold release clears the hold flag here; in openvpn it only ends the current hold
                // and leaves the flag set, so a later restart would hold again.
                if (command.equals("hold release") || command.equals("hold off")) held = false;
                // Commands that match nothing are dropped without any answer, while openvpn
                // replies to every management command with a SUCCESS: or ERROR: line.
                if (command.startsWith(prefix)) return command;
            }
        }

        private boolean awaitHoldRelease() {
            if (!held) return true;
            send(">HOLD:Waiting for hold release:0");
            try {
                while (held) next("hold");
                return true;
            } catch (Signal signal) {
                return signal.restart;
            }
        }

        private void state(String name, String description) {
            send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + description + ",,");
            logOut.println("state " + name + " " + description);
        }

        private void send(String line) {
            toApp.println(line);
        }

        @Override
        public OutputStream getOutputStream() {
            return OutputStream.nullOutputStream();
        }

        @Override
        public InputStream getInputStream() {
            return log;
        }

        @Override
        public InputStream getErrorStream() {
            return InputStream.nullInputStream();
        }

        @Override
        public int waitFor() throws InterruptedException {
            done.await();
            return exitValue;
        }

        @Override
        public int exitValue() {
            if (done.getCount() > 0) throw new IllegalThreadStateException("running");
            return exitValue;
        }

        @Override
        public void destroy() {
            // Only closes the management socket, where Process.destroy ends the process; before
            // the socket is open it does nothing, and afterwards the run ends through EOF.
            try {
                if (management != null) management.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
