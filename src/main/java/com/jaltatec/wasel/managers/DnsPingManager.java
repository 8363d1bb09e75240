/*
 * Checks whether any configured DNS or HTTPS server can be reached by running probes on a
 * four-thread pool and reporting one boolean to a PingCallback. pingFastestServer submits one TCP
 * probe per configured TCP server and one UDP probe for each of four randomly chosen public DNS
 * servers, counting them in pendingProbes, then polls every 50 ms for an outcome. Each probe
 * reports back through checkSuccess, checkDone or checkStop, which share lock, the counter and the
 * volatile pingDone and pingEnd flags. A success, or the failure that brings the counter to zero,
 * ends the wait, and the callback then receives pingDone, which is false if the 60-second limit
 * passes first.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;

import com.jaltatec.wasel.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class DnsPingManager {

    /**
     * Receives true once any probe reaches its server, and false when every probe fails, time runs
     * out or no context was given.
     */
    public interface PingCallback {
        void onFinish(boolean pingResult);
    }

    /**
     * Shared by the check methods and the submission loop, so counter changes and flag changes
     * happen together.
     */
    private final Object lock = new Object();

    private PingCallback callback;
    /**
     * Shut down once a result is known, so a manager runs its probes a single time; tasks
     * submitted after shutdown are rejected, and pingFastestServer catches that.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    private List<String> tcpServers;
    private List<String> udpServers;
    /**
     * Number of submitted probes that have not yet reported; when checkDone brings it to zero, the
     * run ends.
     */
    private AtomicInteger pendingProbes = new AtomicInteger();
    /**
     * The result passed to the callback; only checkSuccess sets it to true.
     */
    private volatile boolean pingDone;
    /**
     * Set by stopPing; it ends the wait loop in pingFastestServer.
     */
    private volatile boolean stopPing = false;
    /**
     * Set once an outcome is decided; it also silences most probe logging from that point on.
     */
    private volatile boolean pingEnd;

    public DnsPingManager(Context context, PingCallback callback) {
        this(context, callback, true);
    }

    public DnsPingManager(Context context, PingCallback callback, boolean startNow) {
        // Without a context no server lists can be loaded, so the callback gets false at once and
        // the fields stay unset.
        if (context == null) {
            if (callback!= null) callback.onFinish(false);
            return;
        }

        pendingProbes.set(0);

        String[] tcp = context.getResources().getStringArray(R.array.tcp_dns_servers);
        tcpServers = Arrays.asList(tcp);

        String[] udp = context.getResources().getStringArray(R.array.public_dns_servers);
        // Only four random public servers are probed, drawn afresh each time a manager is built.
        udpServers = selectRandom(Arrays.asList(udp), 4);

        this.callback = callback;
        pingDone = false;

        Timber.d("TCP->%s, UDP->%s", tcpServers, udpServers);

        // With startNow true the probes run on a new thread and the constructor returns at once;
        // otherwise the constructor blocks for the whole run, up to about 60 seconds, and the
        // callback fires before it returns.
        if (startNow) {
            new Thread(this::pingFastestServer).start();
        } else {
            pingFastestServer();
        }
    }

    /**
     * Picks count distinct elements without replacement from a copy, leaving servers untouched;
     * count larger than servers.size() throws once the copy is empty.
     */
    private List<String> selectRandom(List<String> servers, int count) {
        Random r = new Random();
        List<String> selected = new ArrayList<>();
        List<String> list = new LinkedList<>(servers);
        for (int i=0;i<count;i++) {
            // Each pick shrinks the pool by one: with 6 servers and a count of 4, the bounds
            // passed to nextInt are 6, 5, 4 and 3.
            int pos = r.nextInt(list.size());
            selected.add(list.get(pos));
            list.remove(pos);
        }
        return selected;
    }

    /**
     * Called when a probe cancels itself; it counts the probe as finished but, unlike checkDone,
     * never ends the run or shuts down the pool.
     */
    private void checkStop(PingThread pingThread) {
        synchronized (lock) {
            if (!pingEnd) {
                Timber.d("checkStop: %s", pingThread.getServerName());
            }
            pendingProbes.decrementAndGet();
        }
    }

    /**
     * Called when a probe fails; the probe that brings the count to zero ends the run as a failure
     * by setting pingEnd without pingDone, and shutdown lets running tasks finish while accepting
     * no new ones.
     */
    private void checkDone(PingThread pingThread) {
        synchronized (lock) {
            if (!pingEnd) {
                Timber.d("checkDone: %s", pingThread.getServerName());
            }
            if (pendingProbes.decrementAndGet() == 0) {
                Timber.d("Notify stop dns ping");
                pingEnd = true;
                try {
                    executor.shutdown();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Any single success ends the run, whatever the number of pending probes; stopPing's
     * shutdownNow then interrupts the probes still running.
     */
    private void checkSuccess(PingThread pingThread) {
        synchronized (lock) {
            if (!pingEnd) {
                Timber.d("checkSuccess: %s", pingThread.getServerName());
            }
            pendingProbes.decrementAndGet();
            pingEnd = true;
            pingDone = true;

            try {
                executor.shutdown();
            } catch (Exception ex) {
            }
        }
    }

    private void pingFastestServer() {
        // Reset before any probe starts, because the wait loop below exits as soon as any of these
        // flags is set.
        stopPing = false;
        pingDone = false;
        pingEnd = false;

        Timber.d("Start pinging");

        // Holding lock while submitting makes a fast probe wait in its check method until every
        // task is counted, so the counter cannot reach zero early.
        synchronized (lock) {
            for (int i = 0; i < tcpServers.size(); i++) {
                try {
                    executor.execute(new TcpPingThread(tcpServers.get(i)));
                    // Counted only after execute returns, so a task rejected by a shut-down pool
                    // is never counted.
                    pendingProbes.incrementAndGet();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            for (int i = 0; i < udpServers.size(); i++) {
                try {
                    executor.execute(new UdpPingThread(udpServers.get(i)));
                    pendingProbes.incrementAndGet();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // spentTime adds up the gaps between loop passes; with passes about 50 ms apart, the 60000
        // ms limit is reached after roughly 1200 passes.
        long millis = System.currentTimeMillis();
        long spentTime = 0L;

        // wait until a result is known or the executor has terminated, at most 60 seconds
        while (!executor.isTerminated() && (!pingDone && !stopPing && !pingEnd)) {
            synchronized (lock) {
                spentTime = spentTime + (System.currentTimeMillis() - millis);
                millis = System.currentTimeMillis();
            }

            if (spentTime > 60000) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        // Sets stopPing and interrupts any probes still running, however the loop ended.
        stopPing();

        Timber.d("End pinging %s, time spent %s", pingDone, spentTime);

        // pingDone is false after a timeout or when every probe failed.
        if (callback != null) callback.onFinish(pingDone);
    }

    /**
     * Can be called from outside while a run waits: shutdownNow interrupts running probes and
     * drops queued ones, and the stopPing flag makes the wait loop end and report the current
     * pingDone.
     */
    public void stopPing() {
        Timber.d("stopPing: ");
        stopPing = true;
        try {
            executor.shutdownNow();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the system ping with three packets and treats the address as reachable only when the
     * output reports 0% packet loss; port appears only in the log.
     */
    private boolean pingAddress(String ip, int port) {
        String cmd = "/system/bin/ping -c 3 " + ip;
        String ping = executeCmd(cmd, false);
        if (!pingEnd) {
            Timber.i("pingAddress: %s:%s -> %s", ip, port, ping);
        }

        try {
            // executeCmd joins the output lines without separators, so these patterns search one
            // long string.
            Pattern timePattern = Pattern.compile("time (\\d+)ms");
            Pattern lossPattern = Pattern.compile("(\\d+)% packet loss");

            Matcher matcher = timePattern.matcher(ping);
            String t = matcher.find() ? matcher.group(1) : "";
            matcher = lossPattern.matcher(ping);
            // If the output holds no loss figure, l stays empty and parseInt throws, which the
            // catch turns into false; t is only logged.
            String l = matcher.find() ? matcher.group(1) : "";

            if (!pingEnd) {
                Timber.i("pingAddress: t -> %s, l -> %s", t, l);
            }

            // For example, "0% packet loss" gives true and "33% packet loss" gives false.
            return  Integer.parseInt(l) <= 0;

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Returns the command's standard output with line breaks removed, or an empty string if
     * starting or reading the process throws; readLine blocks until the process closes its output.
     */
    private String executeCmd(final String commands, final boolean asRoot) {
        try {
            Process process;
            if (!asRoot) {
                process = Runtime.getRuntime().exec(commands);
            } else {
                // asRoot runs the command through su -c; pingAddress always passes false.
                process = Runtime.getRuntime().exec(new String[]{"su", "-c", commands});
            }

            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            process.destroy();
            return output.toString();
        }catch (Exception ex){
        }

        return "";
    }

    /**
     * Reports whether a TCP connection to the address and port completes within 3000 ms; refused,
     * timed-out and unresolvable connections all return false.
     */
    private boolean testPort(String ipAddress, int port) {

        if (!pingEnd) {
            Timber.i("testPort: %s:%s - PING", ipAddress, port);
        }

        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);

            sock.connect(sockaddr, 3000);

            boolean stat = sock.isConnected();
            sock.close();
            if (!pingEnd) {
                Timber.i("testPort: %s:%s - OK", ipAddress, port);
            }
            return stat;

        } catch (ConnectException e) {
            if (!pingEnd) {
                Timber.i("testPort: %s:%s - %s", ipAddress, port, e.getLocalizedMessage());
            }
            return false;

        } catch (Exception e) {
            if (!pingEnd) {
                Timber.i("testPort: %s:%s - %s", ipAddress, port, e.getLocalizedMessage());
            }
            return false;
        }

    }

    public void setCallback(PingCallback callback) {
        this.callback = callback;
    }

    /**
     * Base class for the probe tasks: it holds the server address and an exit flag that
     * checkCancel turns into an early return after reporting through checkStop.
     */
    private abstract class PingThread implements Runnable {
        private boolean exit;
        String serverAddress;

        PingThread(String serverAddress) {
            this.serverAddress = serverAddress;
        }

        /**
         * In the shown code this is called only when the address is null.
         */
        void setExit() {
            exit = true;
        }

        /**
         * Each true return also decrements pendingProbes through checkStop, so a caller must
         * return right after it.
         */
        boolean checkCancel() {
            if (exit) {
                checkStop(PingThread.this);
                return true;
            }
            return false;
        }

        public String getServerName() {
            return serverAddress;
        }
    }

    /**
     * Probes a DNS server in three steps and stops at the first that works: a TCP connect on port
     * 53, then the system ping, then a real DNS query over UDP whose answer must carry a four-byte
     * address.
     */
    private class UdpPingThread extends PingThread {
        /**
         * Time bookkeeping for the 5000 ms wait for the UDP reply.
         */
        private volatile long millis = System.currentTimeMillis();
        private volatile long spentTime = 0L;
        /**
         * Reply buffer of 1024 bytes; the parser below reads from it directly rather than through
         * the packet.
         */
        private byte[] buf = new byte[1024];
        /**
         * Reception writes into buf through this packet; the receive thread ending is what marks an
         * answer as received.
         */
        private DatagramPacket packet = new DatagramPacket(buf, buf.length);

        UdpPingThread(String serverAddress) {
            super(serverAddress);
        }

        @Override
        public void run() {
            // A null address is counted as finished through checkStop, with no network attempt.
            if (serverAddress == null) {
                setExit();
                checkCancel();
                return;
            }

            if (checkCancel()) return;

            // A TCP connection on port 53 counts as success without sending any query.
            boolean connected = testPort(serverAddress, 53);
            if (connected) {
                checkSuccess(UdpPingThread.this);
                return;
            }

            if (checkCancel()) return;
            if (pingAddress(serverAddress, 53)) {
                checkSuccess(UdpPingThread.this);
                return;
            }

            if (checkCancel()) return;

            try {
                if (!pingEnd) {
                    Timber.d("UDP: Connecting...");
                }
                // A failed lookup throws UnknownHostException, an IOException, which leads to
                // checkDone at the end.
                InetAddress address = InetAddress.getByName(serverAddress);

                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);

                // Transaction ID
                dataOut.writeShort(0x1234);
                if (checkCancel()) return;

                // generate DNS flags
                dataOut.writeShort(0x100);
                if (checkCancel()) return;

                // generate questions length
                dataOut.writeShort(1);
                if (checkCancel()) return;

                // generate Answers length
                dataOut.writeShort(0);
                if (checkCancel()) return;

                // generate Authority length
                dataOut.writeShort(0);
                if (checkCancel()) return;

                // generate Additional Records length
                dataOut.writeShort(0);
                if (checkCancel()) return;

                // Each dot-separated label is written as a length byte followed by its bytes, the
                // DNS name format: "google" becomes 6 and then six bytes, and "com" becomes 3 and
                // then three bytes.
                String[] parts = "google.com".split("\\.");

                if (!pingEnd) {
                    Timber.d("google.com has " + parts.length + " parts");
                }
                if (checkCancel()) return;

                if (!pingEnd) {
                    Timber.d("Writing: ");
                }
                for (int i = 0; i < parts.length; i++) {
                    System.out.print(" " + parts[i]);
                    byte[] bytes = parts[i].getBytes("UTF-8");
                    dataOut.writeByte(bytes.length);
                    dataOut.write(bytes);
                }
                if (checkCancel()) return;

                // terminating NULL byte
                dataOut.writeByte(0x0);
                if (checkCancel()) return;

                // Record type
                dataOut.writeShort(0x1);
                if (checkCancel()) return;

                // Class
                dataOut.writeShort(0x1);
                if (checkCancel()) return;

                // get query DNS data
                byte[] data = bytesOut.toByteArray();
                if (checkCancel()) return;

                if (!pingEnd) {
                    Timber.d("Sending: " + data.length + " bytes ");
                }

                for (int i = 0; i < data.length; i++) {
                    System.out.print("0x" + String.format("%x", data[i]) + " ");
                }
                if (checkCancel()) return;

                // create DatagramSocket
                DatagramSocket socket = new DatagramSocket();
                DatagramPacket out = new DatagramPacket(data, data.length, address, 53);
                socket.send(out);

                if (checkCancel()) return;

                // Receiving on its own thread lets the loop below poll for a timeout, since
                // receive has no timeout set here; closing the socket ends a receive still waiting.
                Thread receiveThread = new Thread(() -> {
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                    }
                });
                receiveThread.start();

                // The loop spins without sleeping until 5000 ms pass, the receive thread ends, or
                // checkCancel reports exit.
                millis = System.currentTimeMillis();
                while ((spentTime < 5000 && !checkCancel()) && receiveThread.isAlive()) {
                    synchronized (UdpPingThread.this) {
                        spentTime = spentTime + (System.currentTimeMillis() - millis);
                        millis = System.currentTimeMillis();
                    }
                }
                socket.close();

                // A server that times out is reported through checkDone, and its reply is not
                // parsed.
                if (spentTime >= 5000) {
                    receiveThread.interrupt();
                    if (!pingEnd) {
                        Timber.d("UDP: Timeout %s", serverAddress);
                    }
                    checkDone(UdpPingThread.this);
                    return;
                }

                if (!pingEnd) {
                    Timber.d("Received: " + packet.getLength() + " bytes ");
                }
                if (checkCancel()) return;

                for(int i = 0; i < packet.getLength(); ++i) {
                    System.out.print(" 0x" + String.format("%x", buf[i]) + " ");
                }
                if (checkCancel()) return;

                // start reading response data
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(buf));

                short id = dataIn.readShort();
                System.out.println(String.format(" Transaction ID: 0x%x", id));
                short flags = dataIn.readShort();
                System.out.println(String.format(" Flags: 0x%x", flags));
                short questionRRs = dataIn.readShort();
                System.out.println(String.format(" Questions: 0x%x", questionRRs));
                short answerRRs = dataIn.readShort();
                System.out.println(String.format(" Answers RRs: 0x%x", answerRRs));
                short authorityRRs = dataIn.readShort();
                System.out.println(String.format(" Authority RRs: 0x%x", authorityRRs));
                short additionalRRs = dataIn.readShort();
                System.out.println(String.format(" Additional RRs: 0x%x", additionalRRs));

                if (checkCancel()) return;

                byte c;

                // read Record Data
                while((c = dataIn.readByte()) > 0) {
                    byte[] name = new byte[c];
                    for(int i = 0; i < c; ++i)
                        name[i] = dataIn.readByte();
                    if (!pingEnd) {
                        System.out.println("Record: " + new String(name, "UTF-8"));
                    }
                }

                if (checkCancel()) return;

                short type = dataIn.readShort();
                System.out.println(String.format(" Record Type: 0x%x", type));
                short dclass = dataIn.readShort();
                System.out.println(String.format(" Class: 0x%x", dclass));

                // The answer's name is read as one 2-byte field, which matches only a compressed
                // name pointer.
                short field = dataIn.readShort();
                System.out.println(String.format(" Field: 0x%x", field));

                short type2 = dataIn.readShort();
                System.out.println(String.format(" Type: 0x%x", type2));
                short class2 = dataIn.readShort();
                System.out.println(String.format(" Class: 0x%x", class2));

                int ttl = dataIn.readInt();
                System.out.println(String.format(" TTL: 0x%x", ttl));

                if (checkCancel()) return;

                // Length of the answer's data; an IPv4 address record carries 4 bytes.
                short len = dataIn.readShort();
                if (!pingEnd) {
                    System.out.println(String.format("Len: 0x%x", len));
                }

                if (checkCancel()) return;

                if (!pingEnd) {
                    Timber.d("Address: ");
                }
                String str = "";
                for (int i = 0; i < len; i++) {
                    c = dataIn.readByte();
                    // Masking with 0xFF turns each signed byte into a value from 0 to 255 (for
                    // example, byte -64 becomes 192), and a dot follows each value.
                    str += String.format("%d", (0xFF & ((int) c)));
                    str += ".";
                }

                if (!pingEnd) {
                    Timber.d("ping: %s", str);
                }

                // For example, bytes 10, 0, 0 and 1 give "10.0.0.1.", which splits into 4 parts
                // and counts as success; a length of 0 leaves an empty string, which splits into
                // one part and fails.
                String[] ipAdr = str.split("\\.");
                boolean status = ipAdr != null && ipAdr.length >= 4;

                if (!pingEnd) {
                    Timber.d("UDP: Status for %s -> %s", serverAddress, status);
                }

                if (status) {
                    checkSuccess(UdpPingThread.this);
                }

            } catch (IOException e) {
            }

            // Reached whenever the query path does not return early, including after a successful
            // status above.
            checkDone(UdpPingThread.this);
        }

        @Override
        public String getServerName() {
            // Adds the probed port to the name shown in log lines.
            return super.getServerName() + ":53";
        }
    }

    /**
     * Probes a server on port 443 in up to three steps: a connect with a 3000 ms timeout, a second
     * connect after resolving the name, then the system ping; the first that works reports
     * success, and otherwise checkDone is called.
     */
    private class TcpPingThread extends PingThread {

        TcpPingThread(String serverAddress) {
            super(serverAddress);
        }

        @Override
        public void run() {
            if (serverAddress == null) {
                setExit();
                checkCancel();
                return;
            }

            if (checkCancel()) return;

            boolean connected = testPort(serverAddress, 443);
            if (connected) {
                checkSuccess(TcpPingThread.this);
                return;
            }

            if (checkCancel()) return;

            try {
                InetAddress address = InetAddress.getByName(serverAddress);

                if (!pingEnd) {
                    Timber.d("TCP: Connecting...");
                }
                // This constructor connects at once and throws if it cannot, so reaching the next
                // line means the socket is connected; unlike testPort, it sets no explicit
                // timeout.
                Socket socket = new Socket(address, 443);

                if (!pingEnd) {
                    Timber.d("TCP: Status for %s -> %s", serverAddress, socket.isConnected());
                }

                if (socket.isConnected()) {
                    socket.close();
                    checkSuccess(TcpPingThread.this);
                    return;
                }
            } catch (IOException e) {
            }
            // An IOException from resolving or connecting falls through to the ping step.
            if (checkCancel()) return;

            if (pingAddress(serverAddress, 443)) {
                checkSuccess(TcpPingThread.this);
                return;
            }
            checkDone(TcpPingThread.this);
        }

        @Override
        public String getServerName() {
            return super.getServerName() + ":443";
        }
    }
}
