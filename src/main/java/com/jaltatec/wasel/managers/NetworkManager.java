/*
 * Builds one Retrofit NetworkService whose OkHttp client attaches and captures the session cookie.
 * API calls are exposed either as Rx subscriptions held in fields, where a new request cancels the
 * previous one of its kind, or as Calls and Observables that the caller runs. connect() chooses
 * the transport from PrefUtils. Smoke v2 looks up the server and starts SmokeV2VpnService;
 * otherwise use_vpn profiles are requested, an SSH tunnel or native smoker is opened if needed,
 * and the profile goes to VPNLaunchHelper. Connection state is kept in fields and PrefUtils and
 * reported to views as UpdateViewEvent on the Otto bus.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.getkeepsafe.relinker.ReLinker;
import com.jaltatec.smoke2library.SmokeOptions;
import com.jaltatec.smoke2library.SmokeV2;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VPNLaunchHelper;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.network.DynamicEndpoint;
import com.jaltatec.wasel.network.NetworkService;
import com.jaltatec.wasel.parsers.VPNProfileFactory;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.SmokeServer;
import com.jaltatec.wasel.pojo.SmokeV2Server;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.pojo.responses.CheckDeviceIdResponse;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.pojo.responses.GetFreeTimeResponse;
import com.jaltatec.wasel.pojo.responses.LoginResponse;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.pojo.responses.RegistrationResponse;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.PrefUtils;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The app's API client (NetworkService against the primary anchor, with the session cookie of the
 * last login) and the dispatcher of VPN connections: OpenVPN (also over SSH or Smoke) and Smoke v2.
 */
public class NetworkManager {

    /**
     * Also assigned by the constructor; profileOf and forceStopVpnConnection use it for the SSH
     * tunnel.
     */
    @Inject
    SSHManager mSSHManager;

    private final Context mContext;
    private final Bus mBus;
    private final DynamicEndpoint mEndpoint;
    private final NetworkService mService;
    private final ScanManager mScanManager;

    /**
     * volatile because it is written on Rx io threads (onConnectError, connect's subscriber) and
     * read elsewhere; it is null until first set.
     */
    private volatile VpnStatus.ConnectionStatus mConnectionStatus;
    private volatile boolean mConnectionInProgress;

    /**
     * Each field holds the latest request of its kind; starting a new one unsubscribes the old
     * one, so only the latest callbacks fire.
     */
    private Subscription mAuthorizationSubscription;
    private Subscription mUserProfileSubscription;
    private Subscription mResendEmailSubscription;
    private Subscription mGetServersSubscription;

    private static final int SMOKER_CONNECT_TIMEOUT = 5;
    /**
     * The current native smoker: non-null only between a successful openSmoker and closeSmoker,
     * both synchronized on this manager.
     */
    private SmokeNDKManager mSmokeNDKManager;
    /**
     * Smoker callbacks only write to LogWriter; they leave the connection status and the bus
     * untouched.
     */
    private final SmokeSynchronize mSmokeSynchronize = new SmokeSynchronize() {
        @Override
        public void on_connected(String user) {
            LogWriter.write("Smoker connected: " + user, true);
        }

        @Override
        public void on_disconnected(String user) {
            LogWriter.write("Smoker disconnected: " + user, true);
        }

        @Override
        public void show_message(String s) {
            LogWriter.write(s, true);
        }
    };

    /**
     * The client is built once; its interceptor reads the session on every request, so a new login
     * takes effect without rebuilding.
     */
    public NetworkManager(Context context, Bus bus, SSHManager sshManager) {
        mContext = context;
        mBus = bus;
        mSSHManager = sshManager;
        mEndpoint = new DynamicEndpoint(context);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(this::withSessionCookie)
                .build();
        // Every call names its full URL (@Url), so the base URL only has to be valid.
        mService = new Retrofit.Builder()
                .baseUrl(mEndpoint.getUrl())
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(NetworkService.class);
        mScanManager = new ScanManager(context, this, bus);
    }

    /** Sends the stored session cookie, and stores the one the login answer sets. */
    private okhttp3.Response withSessionCookie(okhttp3.Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String session = PrefUtils.getSessionID(mContext);
        // A missing or empty session sends the request without a Cookie header.
        if (!TextUtils.isEmpty(session)) {
            request = request.newBuilder().header("Cookie", session).build();
        }
        okhttp3.Response response = chain.proceed(request);
        String setCookie = response.header("Set-Cookie");
        // Only the LOGIN path stores a cookie; the whole Set-Cookie value is kept and later sent
        // back unchanged as the Cookie header.
        if (setCookie != null && NetworkService.LOGIN.equals(request.url().encodedPath())) {
            PrefUtils.setSessionID(mContext, setCookie);
        }
        return response;
    }

    private String url(String path) {
        // The endpoint's address is read at each call, not cached here.
        return mEndpoint.getUrl(false) + path;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean canPerformRequest() {
        // Also false while ScanManager reports a scan in progress.
        return isOnline(mContext) && !ScanManager.isScanning();
    }

    public VpnStatus.ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(VpnStatus.ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public void setIsConnectionInProgress(boolean inProgress) {
        mConnectionInProgress = inProgress;
    }

    public void setConnectionInProgress(boolean inProgress) {
        mConnectionInProgress = inProgress;
    }

    // ---- API calls

    public void authorize(Action1<LoginResponse> onResponse, String username, String password,
                          Action1<Throwable> onError) {
        // Cancelling the old login and clearing the session makes the login go without a cookie,
        // so the interceptor stores the fresh one.
        cancelAuthorizationRequest();
        PrefUtils.removeSessionID(mContext);
        // The call runs on an io thread and, with no observeOn, onResponse and onError are called
        // on that thread too.
        mAuthorizationSubscription = mService.authenticate(url(NetworkService.LOGIN), username, password)
                .subscribeOn(Schedulers.io())
                .subscribe(onResponse, onError);
    }

    public void cancelAuthorizationRequest() {
        unsubscribe(mAuthorizationSubscription);
    }

    public void getUserProfile(Action1<ProfileResponse> onResponse, Action1<Throwable> onError) {
        cancelGetUserProfileSubscription();
        mUserProfileSubscription = mService.getUserProfile(url(NetworkService.USER_PROFILE))
                .subscribeOn(Schedulers.io())
                .subscribe(onResponse, onError);
    }

    public void cancelGetUserProfileSubscription() {
        unsubscribe(mUserProfileSubscription);
    }

    public void resendEmailActivation(Observer<Object> observer) {
        cancelResendEmailActivationRequest();
        // The username is read from the preferences at the time of the call.
        mResendEmailSubscription = mService
                .resendEmailActivation(url(NetworkService.RESEND_EMAIL), PrefUtils.getUsername(mContext))
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    public void cancelResendEmailActivationRequest() {
        unsubscribe(mResendEmailSubscription);
    }

    /** Held as the login's request, so the account pages' Cancel (cancelAuthorizationRequest) stops it too. */
    public void forgotPassword(String email, Observer<Object> observer) {
        cancelAuthorizationRequest();
        // Because it shares the login's field, starting this cancels a pending login, and a new
        // login cancels this.
        mAuthorizationSubscription = mService.forgotPassword(url(NetworkService.FORGOT_PASSWORD), email)
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    public Call<FreeVpnResponse> getFreeVpn() {
        // Returned unexecuted; the caller chooses execute() or enqueue().
        return mService.getFreeVpn(url(NetworkService.FREE_VPN));
    }

    public Call<RegistrationResponse> registrationRequest(String email, String password, String country) {
        return mService.registrationRequest(url(NetworkService.REGISTER), email, password, country);
    }

    public Call<GetFreeTimeResponse> getFreeTime(String deviceId, String os, String site) {
        return mService.getFreeTime(url(NetworkService.FREE_TIME), deviceId, os, site);
    }

    public Call<CheckDeviceIdResponse> checkDeviceId(String deviceId, String os) {
        return mService.checkDeviceId(url(NetworkService.CHECK_DEVICE), deviceId, os);
    }

    /** Server list; with tcpUdp the -TCP-TUN / -UDP-TUN entries are included. */
    public Observable<List<Server>> getServersObservable(boolean tcpUdp) {
        // Sent as the query value withTcpUdp=1 or withTcpUdp=0.
        return mService.getServers(url(NetworkService.SERVERS_INFO),
                        Collections.<String, Object>singletonMap("withTcpUdp", tcpUdp ? 1 : 0))
                .subscribeOn(Schedulers.io());
    }

    public Observable<List<SmokeServer>> getSmokeServersObservable() {
        return mService.getSmokeObservable(url(NetworkService.SMOKE_OBSERVABLE)).subscribeOn(Schedulers.io());
    }

    public Observable<List<SmokeV2Server>> getSmokeV2ServersObservable() {
        return mService.getSmokeV2Observable(url(NetworkService.SMOKE_V2_LIST_SERVERS)).subscribeOn(Schedulers.io());
    }

    /** Tells the server to drop this user's VPN session; the answer is not needed. */
    public void flush() {
        // Asynchronous: the result is ignored and failures are only logged.
        mService.flush(url(NetworkService.FLUSH_ME), PrefUtils.getUsername(mContext)).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Timber.d(t, "flush failed");
            }
        });
    }

    public void flushScanAndReconnect() {
        // flush is only enqueued, so the scan starts without waiting for the server's answer.
        flush();
        mScanManager.scanAndReconnect();
    }

    // ---- connections

    /** Connects to the first of the named servers that gives a profile, in the mode chosen in the settings. */
    public void connect(String[] names, Context context, Action1<VpnProfile> onProfile) {
        cancelGetServersSubscription();
        setIsConnectionInProgress(true);
        // Smoke v2 uses only names[0]: if no listed server has that name, first() fails with
        // NoSuchElementException and onConnectError runs; onProfile is never called on this path.
        if (PrefUtils.isUseSmokeV2(context)) {
            mGetServersSubscription = getSmokeV2ServersObservable()
                    .flatMap(Observable::from)
                    .first(server -> server.getName().equals(names[0]))
                    .subscribe(server -> startSmokeV2(server, context), this::onConnectError);
            return;
        }
        // concatMap asks for the next name only after the previous request completes without a
        // value. An error from a request or from profileOf ends the whole chain in onConnectError.
        // An empty names array also ends there, through first().
        mGetServersSubscription = Observable.from(names)
                .concatMap(name -> mService.getVPNProfile(url(NetworkService.VPN_PROFILE), name)
                        .map(server -> profileOf(name, server, context)))
                .first()
                .subscribeOn(Schedulers.io())
                .subscribe(profile -> {
                    // Runs on the io thread; onProfile sees the profile before it is registered
                    // and started.
                    if (onProfile != null) onProfile.call(profile);
                    ProfileManager.getInstance(context).addProfile(profile);
                    VPNLaunchHelper.startOpenVpn(profile, context);
                }, this::onConnectError);
    }

    /**
     * The use_vpn answer as a profile. In SSH mode OpenVPN goes through the tunnel on 127.0.0.1:2222,
     * in Smoke mode through the smoker on 127.0.0.1:4987; both carry TCP only.
     */
    private VpnProfile profileOf(String name, Server server, Context context) {
        // A case-insensitive "error" status becomes an exception carrying the server's error text,
        // which reaches onConnectError.
        if (Server.ERROR.equalsIgnoreCase(server.getStatus())) {
            throw new IllegalStateException(server.getError());
        }
        try {
            String address = server.getAddress();
            String configuration = null;
            server.setName(name);
            // The CA certificate arrives Base64-encoded and is decoded to text with the platform
            // default charset.
            server.setCaCertificate(new String(Base64.decode(server.getCaCertificate(), Base64.DEFAULT)));
            int localPort = 0;
            // SSH is checked first, so if both SSH and Smoke are enabled, SSH is used.
            if (PrefUtils.isUseSSH(context)) {
                String key = new String(Base64.decode(server.getSshUserKey(), Base64.DEFAULT));
                mSSHManager.openSSHTunnel(context, key, server.getSshUsername(), address, server.getPort(), server.getSshPort());
                localPort = SSHManager.SSH_LOCAL_PORT;
            } else if (PrefUtils.isUseSmoke(context)) {
                openSmoker(address, server.getPort());
                localPort = SmokeNDKManager.SMOKE_LOCLA_PORT;
            }
            if (localPort != 0) {
                server.setAddress(SSHManager.SSH_FORWARDING_HOST);
                server.setPort(localPort);
                server.setProtocol("tcp");
                configuration = "route " + address + " 255.255.255.255 net_gateway";
            }
            PrefUtils.setLastServerName(context, name);
            PrefUtils.setLastServerAddress(context, address);
            VpnProfile profile = VPNProfileFactory.createVPNProfile(server, configuration,
                    PrefUtils.isCustomSettingsUseAdvanced(context), context);
            PrefUtils.saveVPNProfile(context, profile);
            return profile;
        } catch (Exception e) {
            // Every failure, including the tunnel or smoker setup, is wrapped so it takes the Rx
            // error path.
            throw new IllegalStateException(e);
        }
    }

    /** Smoke: the native smoker relays its local port to the server, for OpenVPN over TCP. */
    private synchronized void openSmoker(String address, int port) {
        // Any earlier smoker is closed first, so at most one is held.
        closeSmoker();
        // SmokeNDKManager loads the library on ReLinker's thread; loaded here first, it links at once.
        ReLinker.loadLibrary(mContext, "smoker");
        SmokeNDKManager smoker = new SmokeNDKManager();
        smoker.create(mSmokeSynchronize);
        smoker.config(new String[]{address, String.valueOf(port)}, 0, 0, 0, 0, 0, SMOKER_CONNECT_TIMEOUT,
                false, false, 0, false, 0, 0, 0, 0, false, 0);
        String result = smoker.init();
        // Any result other than "ok" is taken as the error text; the smoker is closed before the
        // exception propagates.
        if (!"ok".equals(result)) {
            smoker.close();
            throw new IllegalStateException(result);
        }
        // Stored only after a successful init, so closeSmoker never closes a half-initialised
        // smoker.
        mSmokeNDKManager = smoker;
    }

    private synchronized void closeSmoker() {
        if (mSmokeNDKManager != null) {
            mSmokeNDKManager.close();
            mSmokeNDKManager = null;
        }
    }

    /**
     * Smoke v2 to the server's first address, with this device's key and the settings tab's
     * values; a value never saved keeps SmokeOptions' default. The ports config (R.array.ports_config)
     * picks the server's main ports, its port range, or both (main ports first).
     */
    private void startSmokeV2(SmokeV2Server server, Context context) {
        // The key is generated once and persisted, so later connections reuse the same key.
        String key = PrefUtils.getGeneratedKeySmokeV2(context);
        if (TextUtils.isEmpty(key)) {
            key = SmokeV2.GenerateKey();
            PrefUtils.setGeneratedKeySmokeV2(context, key);
        }
        SmokeOptions options = new SmokeOptions();
        options.key = key;
        options.remote_key = server.getPublicKey();
        String transport = PrefUtils.getSettingTransportTypeV2(context);
        if (transport != null) {
            // The stored text is upper-cased to match a constant name; text matching no constant
            // makes valueOf throw IllegalArgumentException.
            options.transport_mode = SmokeOptions.SmokeTransportMode.valueOf(transport.toUpperCase(Locale.ROOT));
        }
        String connectionLostTimeout = PrefUtils.getConnectionLostTimeout(context);
        if (connectionLostTimeout != null) {
            options.connection_lost_timeout = Integer.parseInt(connectionLostTimeout);
        }
        options.use_tcp_trick = PrefUtils.isTcpTrick(context);
        // These values are parsed without a null check, so a null or non-numeric setting throws
        // NumberFormatException.
        options.establish_connection_attempts = Integer.parseInt(PrefUtils.getSmokeV2ConnectionAttempts(context));
        options.establish_connection_timeout = Integer.parseInt(PrefUtils.getSmokeV2ConnectionTimeout(context));
        options.establish_connection_simultaneous_requests = Integer.parseInt(PrefUtils.getSmokeV2ConnectionSimultaneousRequests(context));
        options.hop_interval = Integer.parseInt(PrefUtils.getSmokeV2HopInterval(context));
        options.hop_enabled = PrefUtils.isSmokeV2HopEnabled(context);
        options.mssfix = Integer.parseInt(PrefUtils.getSmokeV2Mssfix(context));
        options.tun_mtu = Integer.parseInt(PrefUtils.getSmokeV2TunMtu(context));
        options.txqueuelen = Integer.parseInt(PrefUtils.getSmokeV2Txqueuelen(context));
        options.verbose = PrefUtils.isSmokeV2Verbose(context);
        options.auto_restart = PrefUtils.isSmokeV2AutoRestart(context);
        // Index 0 "Main port only", 1 "Port range only", 2 (or an unknown value) both.
        int portsConfig = Arrays.asList(context.getResources().getStringArray(R.array.ports_config))
                .indexOf(PrefUtils.getSmokeV2PortsConfig(context));
        // Example: ports ["443", "8443"], range 2000–2100 and config 2 give hosts 443–443,
        // 8443–8443 and 2000–2100; each main port is a RemoteHost whose first and last ports are
        // equal.
        List<SmokeOptions.RemoteHost> hosts = new ArrayList<>();
        if (portsConfig != 1) {
            for (String port : server.getPorts()) {
                hosts.add(new SmokeOptions.RemoteHost(server.getAddress(), Integer.parseInt(port), Integer.parseInt(port)));
            }
        }
        if (portsConfig != 0) {
            hosts.add(new SmokeOptions.RemoteHost(server.getAddress(),
                    Integer.parseInt(server.getPortsRangeFirst()), Integer.parseInt(server.getPortsRangeLast())));
        }
        options.udp_remote_hosts = hosts.toArray(new SmokeOptions.RemoteHost[0]);
        // UDP and TCP share one array of hosts.
        options.tcp_remote_hosts = options.udp_remote_hosts;
        // SmokeV2.options is static state, set before the service is asked to connect.
        SmokeV2.options = options;
        PrefUtils.setSmokeV2LastOptions(context, options);
        PrefUtils.setSmokeV2LastSelectedServer(context, server.getName());
        Intent intent = new Intent(context, SmokeV2VpnService.class);
        intent.putExtra(SmokeV2VpnService.SMOKE_V2_VPN_SERVICE_CONNECT_ACTION, true);
        SmokeV2VpnService.postIntent(context, intent);
    }

    /** A failed connect ends as the final disconnect (level 4), and a free user's count stops. */
    private void onConnectError(Throwable throwable) {
        Timber.e(throwable, "connect failed");
        setIsConnectionInProgress(false);
        setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // Sent from the thread that delivered the error, before a free user's time count is
        // stopped.
        mBus.post(new UpdateViewEvent(mContext, false, 4, mContext.getString(R.string.state_disconnected)));
        if (PrefUtils.isFreeVersion(mContext)) {
            TimeCountService.stopCount(mContext);
        }
    }

    public void cancelGetServersSubscription() {
        unsubscribe(mGetServersSubscription);
    }

    public void reconnect() {
        // Reconnects only to the last saved server name, with no profile callback.
        connect(new String[]{PrefUtils.getLastServerName(mContext)}, mContext, null);
    }

    /**
     * Stops whatever connection runs or is being set up. Unless the drop is to be reconnected
     * later (waitForReconnect), the reconnect flag is cleared.
     */
    public void forceStopVpnConnection(boolean waitForReconnect) {
        // Cancels a pending server or profile request first, so a late answer cannot start a
        // connection after the stop.
        cancelGetServersSubscription();
        if (!waitForReconnect) {
            PrefUtils.setNeedReconnect(mContext, false);
        }
        // Stops are issued for every transport whatever is running: the broadcast, the SSH tunnel,
        // the smoker and Smoke v2.
        mContext.sendBroadcast(new Intent(AccountViewModel.ACTION_STOP_SERVICE));
        mSSHManager.closeTunnel();
        closeSmokeConnection("forceStopVpnConnection");
        setIsConnectionInProgress(false);
        PrefUtils.setConnected(mContext, false);
    }

    /** Ends a Smoke session, and a Smoke v2 one without leaving its notification. */
    public void closeSmokeConnection(String from) {
        Timber.d("closeSmokeConnection: %s", from);
        closeSmoker();
        // The intent is sent only if the service is running, so nothing is started just to be
        // stopped.
        if (SmokeV2VpnService.isServiceRunning) {
            Intent intent = new Intent(mContext, SmokeV2VpnService.class);
            intent.putExtra(SmokeV2VpnService.SMOKE_V2_VPN_SERVICE_CONNECT_ACTION, false);
            intent.putExtra(SmokeV2VpnService.SMOKE_V2_VPN_SERVICE_DESTROY_NOTIF_LEFT, false);
            SmokeV2VpnService.postIntent(mContext, intent);
        }
    }

    public void closeSmokeV2VpnServiceWithNotification() {
        if (SmokeV2VpnService.isServiceRunning) {
            Intent intent = new Intent(mContext, SmokeV2VpnService.class);
            intent.putExtra(SmokeV2VpnService.SMOKE_V2_VPN_SERVICE_CONNECT_ACTION, false);
            intent.putExtra(SmokeV2VpnService.SMOKE_V2_VPN_SERVICE_DESTROY_NOTIF_LEFT, true);
            SmokeV2VpnService.postIntent(mContext, intent);
        }
    }

    public void closeOpenVpnServiceWithNotification() {
        if (OpenVPNService.isServiceRunning) {
            // Delivered to the running service as a STOP_SERVICE action through startService.
            mContext.startService(new Intent(mContext, OpenVPNService.class).setAction(OpenVPNService.STOP_SERVICE));
        }
    }

    public void smokeV2Connected() {
        setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        setIsConnectionInProgress(false);
        PrefUtils.setConnected(mContext, true);
        // Level 0 goes with the connected state, matching LEVEL_CONNECTED's ordinal.
        mBus.post(new UpdateViewEvent(mContext, true, 0, mContext.getString(R.string.state_connected)));
    }

    public void smokeV2Connecting() {
        setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        // Level -1 with the title formatted using the last selected Smoke v2 server's name.
        mBus.post(new UpdateViewEvent(mContext, false, -1, mContext.getString(R.string.start_vpn_title,
                PrefUtils.getSmokeV2LastSelectedServer(mContext))));
    }

    /** The session ended: level 4 is the final disconnect, as for a stopped OpenVPN service. */
    public void smokeV2Disconnected() {
        setConnectionStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        setIsConnectionInProgress(false);
        PrefUtils.setConnected(mContext, false);
        mBus.post(new UpdateViewEvent(mContext, false, 4, mContext.getString(R.string.state_disconnected)));
    }

    private static void unsubscribe(Subscription subscription) {
        // Null or already cancelled subscriptions are skipped, so the cancel methods are fine to
        // call at any time.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
