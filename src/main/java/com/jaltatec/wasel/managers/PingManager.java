/*
 * Measures how long a TCP connection to port 443 takes for each server in a list, picks the
 * fastest, and stores that choice in preferences and all results in Realm.
 * pingAndSaveFastestServer starts a background thread that clears old Realm rows, resets the
 * shared fields and submits one PingThread per server to a pool of four workers. Each worker
 * records its result through addPingedServer, may update the fastest fields, and then calls
 * checkDone, which counts down and reports progress. The background thread polls every 50 ms until
 * the pool terminates, saves the chosen server, writes the results and posts onFinish through a
 * main-looper Handler. stopPing can end a run early.
 */
package com.jaltatec.wasel.managers;

import android.os.Handler;
import android.os.Looper;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.pojo.PingedServer;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.utils.PrefUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class PingManager {

    /**
     * Read once in the constructor. In the free version only servers whose private value is 0
     * compete for fastestFreeServer, and that field, not fastestServer, is the one saved.
     */
    private boolean isFreeVersion;
    private List<PingedServer> serversAfterPing = new ArrayList<>();
    private List<Server> servers;
    private volatile Server fastestFreeServer;
    private volatile Server fastestServer;
    private volatile boolean stopPing = false;
    private volatile boolean pingDone = false;
    /**
     * Both best times start at Integer.MAX_VALUE so that any measured time is smaller; failed
     * probes report MAX_VALUE themselves.
     */
    private volatile int fastestTime = Integer.MAX_VALUE;
    private volatile int fastestFreeTime = Integer.MAX_VALUE;
    private Handler mHandler;
    private PingCallback mCallback;

    private final Object                  lock     = new Object();
    /**
     * Created here so that stopPing works before the first run; each run replaces it with a fresh
     * pool.
     */
    private volatile ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * leftCount holds the number of workers not yet finished; totalCount stays fixed for the run
     * as the progress denominator.
     */
    private AtomicInteger   leftCount  = new AtomicInteger();
    private AtomicInteger totalCount = new AtomicInteger();

    /**
     * Synchronized so that each decrement and its zero check are handled by one worker at a time.
     * Example: with 4 servers, the first call leaves 3, which gives progress (4 - 3) / 4 * 100 =
     * 25. The call that reaches 0 marks the run done and shuts the pool down, so the polling loop
     * can see it terminate.
     */
    private synchronized void checkDone(Server server) {
        int leftLocal = leftCount.decrementAndGet();
        int totalCountLocal = totalCount.get();

        Timber.d("checkDone: %s, %d", server, leftLocal);
        // The float cast avoids integer division, which would give 0 until the last server
        // finished.
        int progressValue = (int) (((float) (totalCountLocal - leftLocal) / totalCountLocal) * 100);

        showProgress(progressValue);

        if (leftLocal == 0) {
            Timber.d("Notify pinging done");
            pingDone = true;
            stopPing = true;
            executor.shutdown();
        }
    }

    private void showProgress(int value) {
        Timber.d("showProgress: %d", value);

        if (mCallback != null) {
            // Listeners are always called on the main thread, whichever worker reports.
            mHandler.post(() -> mCallback.onProgressUpdate(value));
        }
    }

    public PingManager(List<Server> servers) {
        Timber.d("PingManager: %d", servers.size());

        mHandler = new Handler(Looper.getMainLooper());
        leftCount.set(0);
        totalCount.set(0);

        // The list is kept by reference, so changes made to it before a run change what gets
        // pinged.
        this.servers = servers;

        isFreeVersion = PrefUtils.isFreeVersion(App.getAppContext());
    }

    public void pingAndSaveFastestServer(PingCallback callback) {

        mCallback = callback;

        // Realm access, socket connects and polling all block, so the whole run stays off the
        // caller's thread.
        new Thread(() -> {
            // Earlier results are removed first, so Realm holds only the rows from this run.
            deletePingedServers();

            // A new pool is needed because the previous run shut its pool down, and a pool that
            // has been shut down rejects new tasks.
            executor = Executors.newFixedThreadPool(4);
            stopPing = false;
            pingDone = false;
            leftCount.set(servers.size());
            totalCount.set(servers.size());
            serversAfterPing.clear();

            fastestTime = Integer.MAX_VALUE;
            fastestFreeTime = Integer.MAX_VALUE;
            fastestServer = null;
            fastestFreeServer = null;
            // Cleared before probing, so any reader during the run does not take the previous
            // result as current.
            PrefUtils.setFastestServerFound(App.getAppContext(), false);
            Timber.d("Start pinging");
            synchronized (lock) {
                for (int i = 0; i < servers.size(); i++) {
                    if (stopPing) {
                        break;
                    }
                    try {
                        // execute throws if stopPing has already shut the pool down. The exception
                        // is swallowed, and the stopPing check breaks the loop on the next pass.
                        executor.execute(new PingThread(servers.get(i)));
                    } catch (Exception e) {

                    }
                }
            }
            // With no servers no worker ever calls checkDone. This call sets the flag and shuts
            // the pool down so the loop below can exit.
            if (servers.isEmpty()) stopPing();

            long time = System.currentTimeMillis();
            long spentTime = 0;
            // The loop exits only after the pool has terminated and either every worker counted
            // down or stopPing was set. Tasks dropped by shutdownNow never count down, so stopPing
            // is the exit in that case. spentTime is used only for the log.
            while (!executor.isTerminated() || (!pingDone && !stopPing)) {
                synchronized (lock) {
                    spentTime += System.currentTimeMillis() - time;
                    time = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                }
            }
            stopPing();

            Server server = fastestServer;
            // In the free version the free-server result is used even when it is null, in which
            // case nothing is saved and the found flag stays false.
            if (isFreeVersion)
                server = fastestFreeServer;
            Timber.d("End pinging TIME -> %s, %s", String.valueOf(spentTime), server);
            if (null != server) {
                PrefUtils.setLastServerName(App.getAppContext(), server.getName());
                PrefUtils.setSelectedServer(App.getAppContext(), server.getName());
                PrefUtils.setLastServerAddress(App.getAppContext(), server.getAddress());
                PrefUtils.setLastServerCountryCode(App.getAppContext(), server.getCountryCode());
                PrefUtils.setFastestServerFound(App.getAppContext(), true);
            }

            // When no server was saved, this logs the name left in preferences by an earlier run.
            Timber.i("SERVER SAVED TO PREFS FROM PING MANAGER - %s", PrefUtils.getLastServerName(App.getAppContext()));

            savePingedServersToRealm();

            Timber.d("ping end: ");
            mHandler.post(() -> {
                if (mCallback != null) mCallback.onFinish();
            });
        }).start();
    }

    /**
     * Synchronized because up to four workers append to this ArrayList at the same time.
     */
    private synchronized void addPingedServer(PingedServer server) {
        serversAfterPing.add(server);
    }

    private void savePingedServersToRealm() {
        List<PingedServer> copiedServers = new ArrayList<>(serversAfterPing);

        // Sorts ascending by ping. Example: 120, MAX_VALUE, 45 becomes 45, 120, MAX_VALUE.
        // Subtracting non-negative ints cannot overflow here.
        Collections.sort(copiedServers, (first, second) -> first.getPing() - second.getPing());

        Realm realm = Realm.getInstance(App.getInstance().getRealmConfiguration());

        try {
            for (PingedServer server : copiedServers) {
                // Each row is committed in its own transaction. On an exception the open
                // transaction is cancelled and the remaining rows are skipped, while rows already
                // committed stay.
                realm.beginTransaction();

                PingedServer pingedServer = realm.createObject(PingedServer.class);
                pingedServer.setName(server.getName());
                pingedServer.setPing(server.getPing());

                realm.commitTransaction();
                Timber.d("server name - %s, ping - %s", server.getName(), server.getPing());
            }
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
        realm.close();
    }

    private void deletePingedServers() {

        Realm realm = Realm.getInstance(App.getInstance().getRealmConfiguration());

        try {
            RealmResults<PingedServer> pingedServers = realm.where(PingedServer.class).findAll();

            // executeTransaction commits the delete itself; the catch only covers a transaction
            // left open by a failure.
            realm.executeTransaction(realm1 -> pingedServers.deleteAllFromRealm());
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
        realm.close();
    }

    /**
     * Setting the flag stops further submissions, and shutdownNow interrupts running workers and
     * drops the queued ones.
     */
    public void stopPing() {
        stopPing = true;
        executor.shutdownNow();
    }

    /**
     * Times a plain TCP connect with a 1000 ms timeout. On success it writes the elapsed
     * milliseconds into server. Any exception returns false and leaves the server's ping
     * untouched.
     */
    private boolean testPort(String host, int port, Server server) {

        Timber.i("testPort: %s:%s - PING", host, port);

        boolean connected = false;
        try {

            final Socket s = new Socket();

            long start = System.currentTimeMillis();

            // InetSocketAddress resolves the host name here, after start has been taken, so lookup
            // time is included in the measured value.
            s.connect(new InetSocketAddress(host, port), 1000);
            connected = s.isConnected();
            s.close();

            long pingVal = System.currentTimeMillis() - start;

            Timber.i("testPort: %s:%s - OK, time - %s", host, port, pingVal);

            if (connected) {
                server.setPing((int) pingVal);
            }
            return connected;
        } catch (ConnectException ce) {
            Timber.i("testPort: %s:%s - %s", host, port, ce.getLocalizedMessage());
            return false;
        } catch (Exception e) {
            Timber.i("testPort: %s:%s - %s", host, port, e.getLocalizedMessage());
            return false;
        }
    }

    public interface PingCallback {
        void onProgressUpdate(int value);

        void onFinish();
    }

    /**
     * Run as a Runnable by the pool. When exit is set, checkCancel still calls checkDone so that
     * the countdown can reach zero.
     */
    private class PingThread extends Thread {
        private Server pingServer;
        private boolean exit;

        PingThread(Server pingServer) {
            this.pingServer = pingServer;
        }

        void setExit() {
            this.exit = true;
        }

        @Override
        public void run() {

            String serverName = pingServer.getName();

            if (checkCancel()) return;

            if (checkCancel()) return;

            if (checkCancel()) return;

            // Servers whose name contains "tcp" or "udp" in any case are not probed. They are
            // recorded with MAX_VALUE and never become fastest.
            if (serverName.toLowerCase().contains("tcp") || serverName.toLowerCase().contains("udp")) {
                pingServer.setPing(Integer.MAX_VALUE);

                if (checkCancel()) return;

                addPingedServer(new PingedServer(pingServer.getName(), Integer.MAX_VALUE));
            } else {

                Timber.d("Do PING: %s, %s", serverName, pingServer.getAddress());

                if (checkCancel()) return;

                boolean connected = testPort(pingServer.getAddress(), 443, pingServer);

                if (connected) {
                    if (checkCancel()) return;

                    endPing(pingServer.getPing());
                } else {
                    // An unreachable server still goes through endPing with MAX_VALUE, so it
                    // appears in the results.
                    pingServer.setPing(Integer.MAX_VALUE);

                    if (checkCancel()) return;

                    endPing(Integer.MAX_VALUE);
                }
            }

            checkDone(pingServer);
        }

        /**
         * The first result in each category becomes the current fastest even when its value is
         * MAX_VALUE. Later results replace it only under the test below.
         */
        private void endPing(int pingValue) {
            addPingedServer(new PingedServer(pingServer.getName(), pingValue));

            if (checkCancel()) return;

            // This test picks which best pair the result updates. Paid servers, and every server
            // outside the free version, update fastestServer.
            if (isFreeVersion && pingServer.getPrivateValue() == 0) {
                if (fastestFreeServer == null) {
                    fastestFreeServer = pingServer;

                    if (checkCancel()) return;

                    fastestFreeTime = pingValue;
                } else {
                    if (fastestFreeServer != null) {
                        Server serverLocal = fastestFreeServer;
                        // Replaces the current best only on a strictly smaller time from a
                        // different address. Example: the current best is 80 ms; a new 50 ms
                        // result replaces it, while a new 80 ms result does not.
                        if (fastestFreeTime > pingValue && (serverLocal == null || !serverLocal.getAddress().equals(pingServer.getAddress()))) {
                            {
                                fastestFreeServer = pingServer;

                                if (checkCancel()) return;

                                fastestFreeTime = pingValue;

                                Timber.i("FASTEST SERVER FROM PING MANAGER - %s", pingServer.getName());
                                Timber.i("SERVER PING - %s", pingValue);
                            }
                        }
                    }
                }
            } else {
                if (fastestServer == null) {
                    fastestServer = pingServer;

                    if (checkCancel()) return;

                    fastestTime = pingValue;
                } else {
                    if (fastestServer != null) {
                        Server serverLocal = fastestServer;
                        if (fastestTime > pingValue && (serverLocal == null || !serverLocal.getAddress().equals(pingServer.getAddress()))) {
                            {
                                fastestServer = pingServer;

                                if (checkCancel()) return;

                                fastestTime = pingValue;

                                Timber.i("FASTEST SERVER FROM PING MANAGER - %s", pingServer.getName());
                                Timber.i("SERVER PING - %s", pingValue);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns true when this worker was told to exit. It calls checkDone first so the count
         * still reaches zero.
         */
        private boolean checkCancel() {
            if (exit) {
                checkDone(pingServer);
                return true;
            }
            return false;
        }
    }
}
