/*
 * Checks whether the device can reach an anchor server and, if needed, searches the stored anchor
 * list for one that answers. launchScan runs on its own thread: it checks connectivity, pings the
 * primary anchor over HTTPS, optionally checks DNS, pings public DNS servers with the shell ping
 * command, and then hands every stored anchor to a four-thread pool of ScannerThread tasks. The
 * static mScanning flag stops overlapping scans and is cleared on the paths that end a scan.
 * Progress goes to subscribed observers as ScanLog entries, and a found anchor is saved, posted on
 * the Otto bus and optionally followed by a reconnect.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.pojo.ScanLog;
import com.jaltatec.wasel.pojo.events.ScannerFoundAnchorEvent;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

import timber.log.Timber;

public class ScanManager {

    /**
     * Drawable and color resource ids attached to ScanLog entries to mark the unavailable,
     * available and in-progress states.
     */
    private static final int UNAVAILABLE = R.drawable.ic_status_unavailable;
    private static final int AVAILABLE = R.drawable.ic_status_available;
    private static final int PING = R.drawable.ic_status_ping;
    private static final int RED = R.color.red;
    private static final int GREEN = R.color.green;
    private static final int ORANGE = R.color.orange;

    /**
     * Return code of ParentServerTable.insert that scannerFoundServer logs as an existing anchor
     * made primary; any other positive code is logged as a newly added anchor.
     */
    public static final long SERVER_WAS_SET_AS_PRIMARY = -993;

    /**
     * Shell ping arguments: -c 3 sends three packets and -w 3 stops the command after three
     * seconds.
     */
    private static final int PING_ATTEMPTS_COUNT = 3;
    private static final int PING_CONNECTION_TIMEOUT = 3;
    /**
     * Static and volatile, so it is shared by all instances and seen by worker threads; log passes
     * its negation to observers as scanningFinished.
     */
    private static volatile boolean mScanning;

    /**
     * Observers are kept in subscription order, and log and onFoundAvailableServer call them in
     * that order.
     */
    private List<IConnectionObserver> mObservers;

    private NetworkManager mNetworkManager;

    private Context mApplicationContext;
    private Bus mBus;

    /**
     * Written by isValidDns(); it only affects the result when Settings.isNeedCheckDNS() is true.
     */
    private boolean isValidDns = false;
    /**
     * Volatile because pool workers set it while scanAvailableAnchors polls it from the scan
     * thread.
     */
    private volatile boolean availableAnchorFound = false;
    /**
     * Four worker threads ping anchors in parallel; each scanAnchors call starts a fresh pool, since
     * a pool that has been shut down rejects new tasks.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Number of submitted ScannerThread tasks that have not yet counted down; checkEnd reports
     * failure when it reaches zero.
     */
    private AtomicInteger pendingAnchorTasks = new AtomicInteger();
    public static boolean isScanning() {
        return mScanning;
    }

    /**
     * If setupSSL throws, the error is only logged and the default HTTPS socket factory is left as
     * it was.
     */
    ScanManager(Context applicationContext, NetworkManager networkManager, Bus bus) {
        mBus = bus;
        mObservers = new ArrayList<>();
        mApplicationContext = applicationContext;
        mNetworkManager = networkManager;
        pendingAnchorTasks.set(0);
        try {
            setupSSL();
        } catch (Exception e) {
            Timber.d("Exception: %s", e.getLocalizedMessage());
        }
    }

    /**
     * A null observer is ignored; an observer whose class matches a different instance already in
     * the list takes that slot, otherwise it is appended.
     */
    void subscribe(IConnectionObserver observer) {
        Timber.i("subscribe()");
        if (observer != null) {
            if (!checkAndUpdateObserverIfSubscribed(mObservers, observer)) {
                mObservers.add(observer);
            }
        }
    }

    void unsubscribe(IConnectionObserver observer) {
        if (observer != null) {
            mObservers.remove(observer);
        }
    }

    /**
     * Scan and report only; scanAndReconnect below runs the same scan but asks NetworkManager to
     * reconnect on success.
     */
    void scan() {
        launchScan(false);
    }

    void scanAndReconnect() {
        launchScan(true);
    }

    /**
     * Scan all the servers
     */
    private void launchScan(final boolean autoConnect) {
        // A scan already in progress makes this call a no-op, so the flag must be cleared on every
        // finishing path or later scans are ignored.
        if (mScanning) {
            return;
        }
        Timber.e("Scan starter");
        setScanning(true);

        // The primary address is read on the calling thread before the worker thread starts.
        final String primaryAnchor = ParentServerTable.getInstance().getPrimaryAddress(mApplicationContext);

        Timber.d("primary - %s", primaryAnchor);
        // Pings, DNS lookups and HTTP calls block, so the whole decision chain runs off the
        // caller's thread.
        new Thread(() -> {
            if (!isConnectedToNetwork()) {
                log(new ScanLog.Builder().status("There is no available DNS Server. Your are not connected to network")
                        .withIcon(UNAVAILABLE)
                        .build(), true, false);
                setScanning(false);
            } else if (isLastAnchorIsAvailable(primaryAnchor, autoConnect)) {
                // Reached when the primary answered; pingPrimaryServer has already cleared
                // mScanning, and every stored anchor is still submitted to the pool.
                scanLastAvailableAnchor(autoConnect);
            }  else {
                // The primary is pinged a second time below, now subject to the DNS check when
                // that setting is on.
                isValidDns = isValidDns(primaryAnchor);
                if (isPrimaryServerAvailable(primaryAnchor, autoConnect)) {
                    setScanning(false);
                    Timber.i("primaryServerNotAvailable");
                    if (autoConnect) {
                        // With autoConnect the reconnect replaces the observer notification.
                        mNetworkManager.reconnect();
                    } else {
                        onFoundAvailableServer();
                        Timber.i("onFoundAvailableServer");
                    }
                } else if (isAvailableDNSServerPresents()) {
                    // Public DNS answered, so internet access exists and the stored anchors are
                    // tried one by one.
                    scanAvailableAnchors(autoConnect);
                    Timber.i("scanAnchors");
                } else {
                    setScanning(false);
                    log(new ScanLog.Builder().status("Couldn't establish internet connection")
                            .withIcon(UNAVAILABLE)
                            .build(), true, false);
                }
            }
        }).start();
    }

    private boolean isPrimaryServerAvailable(String anchorAddress, boolean autoConnect) {
        // The && short-circuits, so with the DNS check on and an invalid DNS result the primary is
        // not pinged at all.
        return Settings.isNeedCheckDNS() ? isValidDns && pingPrimaryServer(anchorAddress, autoConnect)
                : pingPrimaryServer(anchorAddress, autoConnect);
    }

    private boolean isLastAnchorIsAvailable(String anchor, boolean autoConnection) {
        return pingPrimaryServer(anchor, autoConnection);
    }

    private boolean pingPrimaryServer(String anchor, boolean autoConnect) {
        // Success clears mScanning. Logs are written only when autoConnect is false; success is
        // marked as shown, failure as important.
        if (pingAnchorByRequest(anchor)) {
            setScanning(false);
            if (!autoConnect) {
                log(new ScanLog.Builder().with(mApplicationContext).status("Primary server: " + anchor + " is available")
                        .colorWord(anchor)
                        .withColor(GREEN)
                        .withIcon(AVAILABLE)
                        .build(), false, true);
            }
            return true;
        } else {
            if (!autoConnect) {
                log(new ScanLog.Builder().with(mApplicationContext).status("Primary server: " + anchor + " is unavailable")
                        .colorWord(anchor)
                        .withColor(RED)
                        .withIcon(UNAVAILABLE)
                        .build(), true, false);
            }
            return false;
        }
    }

    private boolean isValidDns(String anchorDomainName) {
        // The anchor name is resolved through the Wi-Fi DHCP DNS server; any returned record
        // counts as valid.
        String adr = resolveDomain(anchorDomainName, getWifiDns());
        isValidDns = adr != null;
        return isValidDns;
    }

    private String getWifiDns() {
        WifiManager manager = (WifiManager) App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the lookup is sent to 0.0.0.0.
        if (manager == null) {
            return "0.0.0.0";
        }
        DhcpInfo d = manager.getDhcpInfo();
        // Only the first DHCP DNS server is used.
        return intToIp(d.dns1);
    }


    private String intToIp(int i) {
        // DhcpInfo keeps the first octet in the low byte; for example 0x0101A8C0 gives
        // 192.168.1.1.
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }

    private String resolveDomain(String anchorDomainName, String dnsForLookup) {
        // Returns null on no answer or on any caught error; the record text itself is only tested
        // for null by the caller.
        String adr = null;
        try {
            Lookup lookup = new Lookup(anchorDomainName);
            // A SimpleResolver pins the query to the given server instead of the system resolvers.
            lookup.setResolver(new SimpleResolver(dnsForLookup));
            Record[] result = lookup.run();
            if (result == null) {
                return null;
            }
            adr = result[0].toString();
            // Clearing the dnsjava default cache makes the next check query the server again
            // rather than reuse this answer.
            Lookup.getDefaultCache(DClass.IN).clearCache();
        } catch (TextParseException e) {
            e.printStackTrace();
            Timber.i(" Closing pop up for checking DNS...");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Timber.i(" Closing pop up for checking DNS...");
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            Timber.i(" Closing pop up for checking DNS...");
        }
        return adr;
    }

    private boolean isAvailableDNSServerPresents() {
        // Server addresses come from the public_dns_servers string array resource.
        if (isAnyPublicDNSServerAvailable(mApplicationContext.getResources().getStringArray(R.array.public_dns_servers))) {
            log(new ScanLog.Builder().status("Internet connection established")
                            .build(),
                    false, false);
            log(new ScanLog.Builder().status("Start ping primary anchor address")
                            .build(),
                    false, false);
            return true;
        }
        return false;
    }

    private void scanAvailableAnchors(boolean autoConnect) {
        log(new ScanLog.Builder().status("Start scan for available anchors")
                        .withIcon(PING)
                        .build(),
                true, false);

        // Submission returns at once; the workers run on the pool.
        scanAnchors(autoConnect);

        // Spins until a worker sets availableAnchorFound or checkEnd clears mScanning after the
        // last failed anchor; both fields are volatile, so the loop sees the change.
        while (mScanning && !availableAnchorFound) {}

        if (availableAnchorFound) {
            setScanning(false);
        } else {
            // mScanning was already cleared by scannerDidntFindServer on this path.
            log(new ScanLog.Builder().status("No available Anchors\n\nClick help button to contact support")
                            .withIcon(UNAVAILABLE)
                            .build(),
                    true, false);
        }
    }

    private void scanLastAvailableAnchor(boolean autoConnect) {
        log(new ScanLog.Builder().status("Start scan last active anchor")
                        .withIcon(PING)
                        .build(),
                true, false);

        // Unlike scanAvailableAnchors, this does not wait for the workers.
        scanAnchors(autoConnect);
    }

    private synchronized void scanAnchors (boolean autoConnect) {
        // The counter is incremented only after execute succeeds, so tasks that were rejected are
        // never counted; checkEnd shares this monitor, so it runs only once all are counted.
        pendingAnchorTasks.set(0);
        // Reset before any worker starts, so a result from an earlier scan cannot suppress this
        // one.
        availableAnchorFound = false;
        executor = Executors.newFixedThreadPool(4);
        Timber.d("scanAnchors - %b", autoConnect);
        // With no stored anchors nothing is submitted, the counter stays at zero and no task calls
        // checkEnd.
        String[] anchors = getFormattedAnchors();
        for (String anchor : anchors) {
            try {
                executor.execute(new ScannerThread(anchor, autoConnect));
                pendingAnchorTasks.incrementAndGet();
            } catch (Exception e){

            }
        }
        // This lets the queued workers finish; the next scan starts a fresh pool.
        executor.shutdown();
    }

    private synchronized void checkEnd(){
        // Each anchor that fails or is cancelled counts down once. With three anchors all failing
        // the counter goes 3, 2, 1, 0, and only the last call logs anchors[2] as unavailable,
        // after re-reading the list.
        int left = pendingAnchorTasks.decrementAndGet();
        if (left ==0){
            String[] anchors = getFormattedAnchors();
            scannerDidntFindServer(anchors[anchors.length -1]);
        }
    }

    private synchronized void scannerFoundServer(String anchor, boolean autoConnect) {
        // Set first so workers still running skip their own scannerFoundServer call; the method is
        // synchronized, so two workers that both passed that check are handled one at a time.
        availableAnchorFound = true;
        cancelAnchorThreads();
        // The anchor is saved before the bus event and log, so listeners reacting to them can read
        // it from the table.
        long code = ParentServerTable.getInstance().insert(mApplicationContext, anchor, false);
        Timber.d(" Anchor: " + anchor + " - has been saved ");
        mBus.post(new ScannerFoundAnchorEvent(anchor));
        if (code == SERVER_WAS_SET_AS_PRIMARY) {
            log(new ScanLog.Builder().with(mApplicationContext).status("Anchor " + anchor + " was set as primary")
                            .colorWord(anchor)
                            .withColor(GREEN)
                            .withIcon(AVAILABLE)
                            .build(),
                    true, true);
        } else if (code > 0) {
            log(new ScanLog.Builder().with(mApplicationContext).status("Anchor " + anchor + " was added and set as primary")
                            .colorWord(anchor)
                            .withColor(GREEN)
                            .withIcon(AVAILABLE)
                            .build(),
                    true, true);
        }
        onFoundAvailableServer();
        // Observers are notified before the reconnect is requested.
        if (autoConnect) {
            mNetworkManager.reconnect();
        }
    }

    private void cancelAnchorThreads(){
        setScanning(false);
        // shutdownNow interrupts running workers and drops queued tasks without running them, so
        // dropped tasks never reach checkEnd.
        executor.shutdownNow();
    }

    private void scannerDidntFindServer(String anchor) {
        setScanning(false);
        log(new ScanLog.Builder().with(mApplicationContext).status("Anchor " + anchor + " is unavailable")
                        .colorWord(anchor)
                        .withColor(RED)
                        .withIcon(UNAVAILABLE)
                        .build(),
                true, false);
    }

    private String[] getFormattedAnchors() {
        // Addresses are taken in the order ParentServerTable returns them.
        List<RootServer> servers = ParentServerTable.getInstance().getServers(mApplicationContext);
        String [] anchors = new String[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            RootServer server = servers.get(i);
            anchors[i] = server.getAddress();
        }
        Timber.i("getFormattedAnchors: %s", Arrays.toString(anchors));
        return anchors;
    }

    private boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here, unlike pingAnchorByRequest,
        // which needs isConnected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * @return true if any DNS server in the @addresses list answers to ping, false otherwise
     */
    private boolean isAnyPublicDNSServerAvailable(String[] addresses) {
        log(new ScanLog.Builder().status("Start Ping DNS server")
                        .withIcon(UNAVAILABLE)
                        .build(),
                true, false);
        // Servers are tried in array order and the loop stops at the first that answers.
        for (String dns : addresses) {
            log(new ScanLog.Builder().with(mApplicationContext).status("Ping DNS server " + dns)
                            .colorWord(dns)
                            .withColor(ORANGE)
                            .withIcon(PING)
                            .build(),
                    true, false);
            if (pingAddress(dns)) {
                log(new ScanLog.Builder().with(mApplicationContext).status("DNS server " + dns + " is available")
                        .colorWord(dns)
                        .withColor(GREEN)
                        .withIcon(AVAILABLE)
                        .build(), true, false);
                return true;
            } else {
                log(new ScanLog.Builder().with(mApplicationContext).status("DNS server " + dns + " is unavailable")
                        .colorWord(dns)
                        .withColor(RED)
                        .withIcon(UNAVAILABLE)
                        .build(), true, false);
            }
        }
        return false;
    }


    private boolean pingAddress(String address) {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("ping -c " + PING_ATTEMPTS_COUNT + " -w " + PING_CONNECTION_TIMEOUT + " " + address);
            // ping exits with 0 only when a reply arrived; an interrupt or a failure to start the
            // process yields false.
            int exitValue = ipProcess.waitFor();
            return exitValue == 0;
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean pingAnchorByRequest(String anchorAddress) {
        ConnectivityManager manager = (ConnectivityManager) mApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null){
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Without an active, fully connected network no request is made and the result is false.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                String anchor = "https://" + anchorAddress + "/api/ip_echo/";
                URL url = new URL(anchor);
                Timber.d("Anchor " + url.toString() + " is pinging...");

                OkHttpClient client = new OkHttpClient();
                // Uses the default factory that setupSSL installed for HttpsURLConnection.
                client.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                com.squareup.okhttp.Call call = client.newCall(new Request.Builder().url(url.toString()).build());
                Response response = call.execute();
                int responseCode = response.code();
                Timber.d("Code - %s", responseCode);
                if (Utils.isResponseCodeValid(responseCode)) {
                    // Only 302, 301 and 303 count as redirects.
                    boolean isRedirectResponse = responseCode != HttpURLConnection.HTTP_OK
                            && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER);
                    if (isRedirectResponse) {
                        String location = response.header("Location");
                        Timber.d("Redirect to - %s", location);
                        // repeat the request to the same url
                        call = client.newCall(new Request.Builder().url(url.toString()).build());
                        response = call.execute();
                    }

                    // The body is read line by line and joined with newlines before parsing as
                    // JSON.
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                    String inputLine;
                    StringBuilder str = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                        str.append(inputLine).append("\n");
                    in.close();
                    JSONObject serverResponse = new JSONObject(str.toString());
                    Timber.d("pingAnchorByRequest: SOURCE -> %s, RESPONSE ->  %s", url.toString(), serverResponse.toString());
                    // The anchor counts as available only if the JSON has a sender_ip key; parse
                    // errors, I/O errors and timeouts all end in the catch and return false.
                    if (serverResponse.has("sender_ip")) {
                        Timber.d("response Json is valid - %s", url);
                        return true;
                    } else {
                        Timber.d("response Json is not valid - %s", url);
                        return false;
                    }
                } else {
                    return false;
                }
            }
            catch (Exception e) {
                Timber.d("response Json is not valid - %s", e.getMessage());
                return false;
            }

        }
        return false;
    }

    private void setScanning(boolean scanning) {
        mScanning = scanning;
        Timber.d("setScanning - %b", scanning);
    }

    private void setupSSL() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null arguments make the TLS context use the platform's default key managers, trust
        // managers and random source.
        sc.init(null, null, null);
        // This sets the process-wide default for every HttpsURLConnection, not just this class.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public void log(ScanLog log, boolean isImportant, boolean isShown) {
        for (IConnectionObserver o : mObservers) {
            // scanningFinished is read at call time, so the same ScanLog can arrive as finished or
            // not depending on when mScanning was last set.
            o.log(log, isImportant, !mScanning, isShown);
        }
    }

    private void onFoundAvailableServer() {
        for (IConnectionObserver o : mObservers) {
            o.onFoundAvailableServer();
        }
    }

    /**
     * Replaces only the first entry with exactly the same runtime class but a different instance
     * and returns true; subclasses count as different classes.
     */
    private static <T> boolean checkAndUpdateObserverIfSubscribed(List<T> observers, T newObserver) {
        boolean superclassFound = false;
        for (int i = 0; i < observers.size(); i++) {
            T obs = observers.get(i);
            if (obs.getClass() == newObserver.getClass() && obs != newObserver) {
                observers.set(i, newObserver);
                superclassFound = true;
                break;
            }
        }
        return superclassFound;
    }

    public interface IConnectionObserver {

        /**
         * redraw receives the isImportant argument of ScanManager.log.
         */
        void log(ScanLog scanLog, boolean redraw, boolean scanningFinished,  boolean isShown);

        void onFoundAvailableServer();
    }

    /**
     * Pings one anchor on a pool thread; success hands the anchor to scannerFoundServer unless
     * another worker already found one, and failure counts down through checkEnd.
     */
    private class ScannerThread implements Runnable{
        private String anchor;
        private boolean autoConnection;
        private boolean isCanceled = false;

        ScannerThread(String anchor, boolean autoConnection){
            this.anchor = anchor;
            this.autoConnection = autoConnection;
        }

        @Override
        public void run() {
            if (checkCancel()) return;
            log(new ScanLog.Builder().with(mApplicationContext).status("Ping anchor " + anchor)
                            .colorWord(anchor)
                            .withColor(ORANGE)
                            .withIcon(PING)
                            .build(),
                    true, false);
            if (checkCancel()) return;
            if (pingAnchorByRequest(anchor)) {

                if (checkCancel()) return;
                Timber.d("Anchor - " + anchor + " responded");
                if (checkCancel()) return;
                // Another worker may already have reported an anchor; then this one neither
                // reports nor counts down.
                if (!availableAnchorFound) {
                    scannerFoundServer(anchor, autoConnection);
                }
            }
            else {
                if (checkCancel()) return;
                Timber.d("Anchor - " + anchor + " isn't responded, go to next anchor");
                if (checkCancel()) return;
                // The failed anchor counts down, and the last one to do so reports the scan as
                // unsuccessful.
                checkEnd();
            }
        }

        /**
         * A cancelled task still counts down through checkEnd, so the counter can reach zero.
         */
        private boolean checkCancel(){
            if (isCanceled) {
                checkEnd();
                return true;
            }
            return false;
        }
    }
}
