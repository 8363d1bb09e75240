/*
 * Measures how fast each server accepts a TCP connection on port 443, keeps the fastest result,
 * stores every result in Realm and reports progress and completion on the main thread.
 * pingAndSaveFastestServer starts a coordinator thread. That thread clears old Realm rows, resets
 * the shared state and submits one PingThread per server to a four-thread pool, then polls every
 * 50 ms until the pool has terminated. Each task records its result through addPingedServer and
 * endPing, then calls checkDone, which counts down leftCount, posts progress and shuts the pool
 * down after the last server. stopPing can end a run early from any thread.
 */
package com.jaltatec.wasel.managers;

import android.os.Handler;
import android.os.Looper;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.pojo.PingedServer;
import com.jaltatec.wasel.pojo.SmokeServer;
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

public class SmokePingManager {

    /**
     * Supplied once at construction and reused by every run; its size sets the progress total.
     */
    private List<SmokeServer> servers;

    /**
     * Filled concurrently by pool tasks through the synchronized addPingedServer, cleared at the
     * start of each run, then copied and sorted for Realm.
     */
    private List<PingedServer> serversAfterPing = new ArrayList<>();

    /**
     * Volatile because pool tasks write these and the coordinator thread reads them after its wait
     * loop.
     */
    private volatile SmokeServer fastestServer;
    private volatile SmokeServer fastestFreeServer;

    /**
     * stopPing halts both the submission loop and the wait loop; pingDone is set only by the
     * checkDone that brings leftCount to zero.
     */
    private volatile boolean stopPing = false;
    private volatile boolean pingDone = false;

    /**
     * Starting at Integer.MAX_VALUE makes the first measured ping smaller; the same value marks
     * unreachable and tcp/udp servers.
     */
    private volatile int fastestTime = Integer.MAX_VALUE;
    private volatile int fastestFreeTime = Integer.MAX_VALUE;

    /**
     * Bound to the main looper, so both PingCallback methods run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private PingCallback mCallback;

    /**
     * Read once in the constructor; decides which fastest record is compared against and which one
     * sets the fastest-server-found flag.
     */
    private boolean isFreeVersion;

    /**
     * Guards the submission loop and the spent-time update in the wait loop.
     */
    private final Object lock = new Object();
    /**
     * Replaced by a fresh pool on every run, because checkDone or stopPing shuts down the previous
     * one and a shut-down pool rejects new tasks.
     */
    private volatile ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Servers still unfinished in the current run; totalCount keeps the run's size as the progress
     * denominator.
     */
    private AtomicInteger leftCount = new AtomicInteger();
    private AtomicInteger totalCount = new AtomicInteger();

    public interface PingCallback {
        void onProgressUpdate(int progress);

        void onFinish();
    }

    public SmokePingManager(List<SmokeServer> servers) {
        Timber.d("PingManager: %d", servers.size());
        leftCount.set(0);
        totalCount.set(0);
        this.servers = servers;
        isFreeVersion = PrefUtils.isFreeVersion(App.getAppContext());
    }

    /**
     * Synchronized so the decrement, progress calculation and shutdown happen one task at a time.
     * shutdown lets tasks that are already running finish, so the wait loop sees the pool
     * terminate soon after.
     */
    private synchronized void checkDone(SmokeServer server) {
        int left = leftCount.decrementAndGet();
        int total = totalCount.get();
        Timber.d("checkDone: %s, %d", server, left);
        // Percentage of servers finished, e.g. total 8 and left 6 gives (8-6)/8*100 = 25.
        final int progress = (int) (((float) (total - left) / (float) total) * 100);
        showProgress(progress);
        if (left == 0) {
            Timber.d("Notify pinging done");
            pingDone = true;
            stopPing = true;
            executor.shutdown();
        }
    }

    private void showProgress(int progress) {
        Timber.d("showProgress: %d", progress);
        // Tasks can finish before a callback is set, in which case their progress is dropped
        // instead of posted.
        if (mCallback != null) {
            mHandler.post(() -> mCallback.onProgressUpdate(progress));
        }
    }

    /**
     * Returns at once; all work happens on a new thread. Each call replaces the callback, so only
     * the latest caller receives onProgressUpdate and onFinish.
     */
    public void pingAndSaveFastestServer(PingCallback callback) {
        mCallback = callback;
        new Thread(() -> {
            // Old rows are deleted first so that Realm holds only this run's results once the run
            // ends.
            deletePingedServers();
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
            // Cleared before pinging so the flag ends up true only if this run finds a server.
            PrefUtils.setFastestServerFound(App.getAppContext(),
                    false);
            Timber.d("Start pinging");
            long spentTime = 0;
            synchronized (lock) {
                for(int i = 0; i < servers.size() && !stopPing; i++) {
                    try {
                        // A rejected submission, such as one after stopPing has shut the pool
                        // down, is swallowed and the loop moves on.
                        executor.execute(new PingThread(servers.get(i)));
                    } catch (Exception e) {
                    }
                }
            }
            // With no servers, no task ever calls checkDone, so the pool is shut down here to let
            // the wait loop end.
            if (servers.isEmpty()) stopPing();
            long startTime = System.currentTimeMillis();
            // Parsed as !isTerminated || (!pingDone && !stopPing): the loop keeps waiting until
            // the pool has terminated, which requires shutdown from checkDone or stopPing plus all
            // running tasks ending.
            while (!executor.isTerminated() || !pingDone && !stopPing) {
                synchronized (lock) {
                    long curTime = System.currentTimeMillis();
                    // Accumulates wall time across sleeps; it is only logged.
                    spentTime += curTime - startTime;
                    startTime = curTime;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) { }
            }
            stopPing();
            // In the free version, the fastest non-private server decides the flag, and the
            // overall fastest is ignored.
            SmokeServer toPrefs = fastestServer;
            if (isFreeVersion)
                toPrefs = fastestFreeServer;
            Timber.d("End pinging TIME -> %s, %s", spentTime, toPrefs);
            if (toPrefs != null) {
                PrefUtils.setFastestServerFound(App.getAppContext(), true);
            }
            Timber.i("SERVER SAVED TO PREFS FROM PING MANAGER - %s", PrefUtils.getLastServerName(App.getAppContext()));
            // Results are written on this background thread before onFinish is posted, so the
            // listener runs after the rows are saved.
            savePingedServersToRealm();
            Timber.d("ping end: ");
            mHandler.post(() -> {
                if (mCallback != null) {
                    mCallback.onFinish();
                }
            });
        }).start();
    }

    /**
     * Synchronized because the pool tasks append to a plain ArrayList concurrently.
     */
    private synchronized void addPingedServer(PingedServer pingedServer) {
        serversAfterPing.add(pingedServer);
    }

    private void savePingedServersToRealm() {
        List<PingedServer> serversList = new ArrayList<>(serversAfterPing);
        // Sorted by ascending ping, so unreachable and tcp/udp servers, stored with
        // Integer.MAX_VALUE, come last.
        Collections.sort(serversList, (o1, o2) -> o1.getPing() - o2.getPing());

        Realm realm = Realm.getInstance(App.getInstance().getRealmConfiguration());
        try {
            for(PingedServer pingedServer : serversList) {
                // One transaction per server: rows committed before a failure stay, and the catch
                // cancels only the open transaction and ends the loop.
                realm.beginTransaction();
                PingedServer realmServer = realm.createObject(PingedServer.class);
                realmServer.setName(pingedServer.getName());
                realmServer.setPing(pingedServer.getPing());
                realm.commitTransaction();
                Timber.d("server name - %s, ping - %s", pingedServer.getName(), pingedServer.getPing());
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
            RealmResults<PingedServer> pingedServers =
                    realm.where(PingedServer.class).findAll();
            // The results are queried and deleted through the same Realm instance, which is closed
            // after both the success and the failure path.
            realm.executeTransaction(realm1 -> pingedServers.deleteAllFromRealm());
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
        realm.close();
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, so leftCount may stay above
     * zero. The wait loop still ends once the pool terminates, because stopPing is now true.
     */
    public void stopPing() {
        stopPing = true;
        executor.shutdownNow();
    }

    /**
     * The measured time spans connect plus close. A ping is stored only on a successful connect;
     * any exception, including the 1000 ms connect timeout, returns false and leaves the ping
     * untouched. For example, a connect that takes 120 ms sets the ping to 120.
     */
    private boolean testPort(String ip, int port, SmokeServer smokeServer) {
        Timber.i("testPort: %s:%s - PING", ip, port);
        Socket s = null;
        try {
            long pingStart = System.currentTimeMillis();
            s = new Socket();
            s.connect(new InetSocketAddress(ip, port), 1000);
            boolean connected = s.isConnected();
            s.close();
            long time = System.currentTimeMillis() - pingStart;
            Timber.i("testPort: %s:%s - OK, time - %s", ip, port, time);
            if (connected) {
                smokeServer.setPing((int) time);
            }
            return connected;
        } catch (ConnectException e) {
            Timber.i("testPort: %s:%s - %s", ip, port, e.getLocalizedMessage());
            return false;
        }
        catch (Exception e) {
            Timber.i("testPort: %s:%s - %s", ip, port, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Run as a Runnable on the executor's threads, not started as a thread of its own.
     */
    private class PingThread extends Thread {
        private SmokeServer pingServer;
        /**
         * When true, checkCancel reports this server as done and the task stops at its next check.
         */
        private boolean exit;

        PingThread(SmokeServer server) {
            pingServer = server;
        }

        void setExit() { exit = true; }

        @Override
        public void run() {
            String serverName = pingServer.getName();
            if (checkCancel()) {
                return;
            }
            if (checkCancel()) {
                return;
            }
            if (checkCancel()) {
                return;
            }
            // servers named as tcp/udp are not pinged and get the worst ping
            if (serverName.toLowerCase().contains("tcp") ||
                    serverName.toLowerCase().contains("udp")) {
                pingServer.setPing(Integer.MAX_VALUE);
                if (checkCancel()) {
                    return;
                }
                addPingedServer(new PingedServer(pingServer.getName(),
                        Integer.MAX_VALUE));
            } else {
                Timber.d("Do PING: %s, %s", serverName, pingServer.getAddress());
                if (checkCancel()) {
                    return;
                }
                // Reachability and speed are judged only by a TCP connect to port 443 on the
                // server address.
                boolean connected = testPort(pingServer.getAddress(), 443, pingServer);
                if (connected) {
                    if (checkCancel()) {
                        return;
                    }
                    endPing(pingServer.getPing());
                } else {
                    pingServer.setPing(Integer.MAX_VALUE);
                    if (checkCancel()) {
                        return;
                    }
                    // Unreachable servers still go through endPing, so they are recorded with
                    // Integer.MAX_VALUE and take part in the fastest comparison.
                    endPing(Integer.MAX_VALUE);
                }
            }
            // Normal completion; every early return goes through checkCancel, which calls
            // checkDone itself.
            checkDone(pingServer);
        }

        /**
         * Records the result, then updates one of two fastest records. In the free version,
         * servers not flagged openvpn_private compete for fastestFreeServer and the rest compete
         * for fastestServer; outside the free version, every server competes for fastestServer.
         * The first result fills an empty record. After that, a replacement needs a strictly
         * smaller ping and a different address: with 80 ms held, a 60 ms result from another
         * address replaces it, while an 80 ms result does not.
         */
        private void endPing(int ping) {
            addPingedServer(new PingedServer(pingServer.getName(), ping));
            if (checkCancel()) {
                return;
            }
            if (isFreeVersion && !pingServer.isOpenvpn_private()) {
                if (fastestFreeServer == null) {
                    fastestFreeServer = pingServer;
                    if (checkCancel()) {
                        return;
                    }
                    fastestFreeTime = ping;
                } else if (fastestFreeServer != null){
                    SmokeServer fastestTmp = fastestFreeServer;
                    if (fastestFreeTime > ping &&
                            (fastestTmp == null ||
                            !fastestTmp.getAddress().equals(pingServer.getAddress()))) {
                        fastestFreeServer = pingServer;
                        if (checkCancel()) {
                            return;
                        }
                        fastestFreeTime = ping;
                        Timber.i("FASTEST SERVER FROM PING MANAGER - %s", pingServer.getName());
                        Timber.i("SERVER PING - %s", ping);
                    }
                }
            } else {
                if (fastestServer == null) {
                    fastestServer = pingServer;
                    if (checkCancel()) {
                        return;
                    }
                    fastestTime = ping;
                } else if (fastestServer != null){
                    SmokeServer fastestTmp = fastestServer;
                    if (fastestTime > ping &&
                            (fastestTmp == null ||
                                    !fastestTmp.getAddress().equals(pingServer.getAddress()))) {
                        fastestServer = pingServer;
                        if (checkCancel()) {
                            return;
                        }
                        fastestTime = ping;
                        Timber.i("FASTEST SERVER FROM PING MANAGER - %s", pingServer.getName());
                        Timber.i("SERVER PING - %s", ping);
                    }
                }
            }
        }

        /**
         * Returns true after counting the server as done, so callers must return at once.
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
