/*
 * Drives the connect screen: it publishes protocol switches, the selected server, a combined
 * status, IP, timer, errors, one-shot actions and ping progress as LiveData, and turns button
 * clicks and Otto bus events into NetworkManager calls. A connect attempt is an RxJava chain that
 * resolves a Server from preferences and Realm, passes it through checks for network, free time,
 * account state and DNS, then a final stage starts the VPN. The chain's Subscription and
 * cachedServer are shared state: a live subscription marks an attempt in progress, and
 * cachedServer carries the resolved server from selection into the later stages. Connection
 * progress returns as UpdateViewEvent on the bus, which updateViews maps to status, actions and
 * the shown IP. Preference changes arrive through onValueChanged, because the constructor
 * registers with PrefUtils and the bus, and onCleared undoes both.
 */
package com.jaltatec.wasel.ui.home.connect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.AnchorPingManager;
import com.jaltatec.wasel.managers.DnsPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SmokePingManager;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.SmokeServer;
import com.jaltatec.wasel.pojo.events.ConnectionEvent;
import com.jaltatec.wasel.pojo.events.ShowToastEvent;
import com.jaltatec.wasel.pojo.events.StatusRequestEvent;
import com.jaltatec.wasel.pojo.events.UpdateTimerEvent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.realm.DefaultServer;
import com.jaltatec.wasel.realm.RealmServer;
import com.jaltatec.wasel.realm.RealmSmokeServer;
import com.jaltatec.wasel.realm.RealmSmokeV2Server;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.utils.Action;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.CommonUtils;
import com.jaltatec.wasel.utils.LogWriter;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Each exposed LiveData is a pair: a mutable field written inside the model and a read-only view
 * returned by a getter. Writes use postValue so they can come from RxJava io threads; only the
 * consume methods use setValue.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ConnectionViewModel extends ViewModel implements PrefUtils.ValueObserver {
    /**
     * Also the key passed to ActionProvider.poll, so delayed actions queued under this tag are
     * taken and handled by this model.
     */
    public static final String TAG = "ConnectionViewModel";
    /**
     * Threshold for the stored free connection time in checkIsShouldWatchRewardAdObservable: a
     * stored value of 180 fails that check and 181 passes.
     */
    private static final int _3_MINUTE = 181;
    /**
     * Filled by the component injection in the constructor; every connect, stop and status query
     * goes through it.
     */
    @Inject
    NetworkManager mNetworkManager;
    @Inject
    Bus mBus;
    private MutableLiveData<Boolean> _useSsh = new MutableLiveData<>();
    private LiveData<Boolean> useSsh = _useSsh;

    private MutableLiveData<Boolean> _useSmoke = new MutableLiveData<>();
    private LiveData<Boolean> useSmoke = _useSmoke;

    private MutableLiveData<Boolean> _useSmokeV2 = new MutableLiveData<>();
    private LiveData<Boolean> useSmokeV2 = _useSmokeV2;

    private MutableLiveData<Boolean> _isDefault = new MutableLiveData<>();
    private LiveData<Boolean> isDefault = _isDefault;

    private MutableLiveData<Server> _server = new MutableLiveData<>();
    private LiveData<Server> server = _server;

    /**
     * Carries a user-facing message, or at one point a permission name, and is cleared by
     * consumeError once shown.
     */
    private MutableLiveData<String> _error = new MutableLiveData<>();
    private LiveData<String> error = _error;

    /**
     * Paired with the selected server name and the remaining free time, so observers get all three
     * in one update.
     */
    private MutableLiveData<CombinedStatus> _status = new MutableLiveData<>();
    private LiveData<CombinedStatus> status = _status;

    /**
     * The server's out IP while connected, and the device's own address from CommonUtils
     * otherwise.
     */
    private MutableLiveData<String> _ipAddress = new MutableLiveData<>();
    private LiveData<String> ipAddress = _ipAddress;

    private MutableLiveData<String> _timerTime = new MutableLiveData<>();
    private LiveData<String> timerTime = _timerTime;

    /**
     * An Action to show together with a flag; consumeAction clears it so it is not shown again
     * when the view re-observes.
     */
    private MutableLiveData<Pair<Action, Boolean>> _action = new MutableLiveData<>();
    private LiveData<Pair<Action, Boolean>> action = _action;

    /**
     * Written by the SmokePingManager progress callback while servers are pinged during a network
     * load.
     */
    MutableLiveData<Integer> _pingProgress = new MutableLiveData<>();
    private LiveData<Integer> pingProgress = _pingProgress;

    /**
     * Flipped by getReloadServersEventValue each time a SmokeV2 connect finds no matching server
     * rows.
     */
    private MutableLiveData<Boolean> _reloadServersEvent = new MutableLiveData<>();
    private LiveData<Boolean> reloadServersEvent = _reloadServersEvent;

    /**
     * Guards retrieveAndSaveFreeVpnCredentials so that only one free-credential request runs at a
     * time; both Retrofit callbacks reset it.
     */
    private boolean isTimeChecking = false;
    /**
     * Non-null and not unsubscribed means a connect chain is running: mainButtonClicked then
     * aborts, and the connect methods refuse to start a second chain. It is nulled once a
     * connected or disconnected status arrives.
     */
    private Subscription subscription;
    private boolean connectAfterDrop = false;
    /**
     * Last resolved server. In fastest mode selectedServerObservable returns it without touching
     * the database, so connect, the mode switches and disconnect clear it to force a fresh lookup.
     */
    private Server cachedServer = null;
    /**
     * Previous event seen by updateViews, used to decide whether the connected flag or level
     * changed.
     */
    private UpdateViewEvent lastEvent = null;
    private AnchorPingManager anchorPingManager;
    /**
     * Kept in a field so the cancellation in checkDnsObservable can detach and stop the running
     * ping.
     */
    private DnsPingManager dnsPingManager;
    /**
     * Kept in a field so the cancellation in pingResultsObservable can stop the ping; each call
     * replaces it.
     */
    private SmokePingManager pingManager;

    /**
     * Order matters: injection comes first because the next line already uses mNetworkManager. The
     * bus is registered before StatusRequestEvent is posted, so this model can receive any event
     * posted in reply.
     */
    public ConnectionViewModel() {
        Timber.d("ConnectionViewModel: INIT");
        App.getInstance().component().inject(this);
        // A freshly built model owns no connect chain, so the in-progress flag is cleared.
        mNetworkManager.setIsConnectionInProgress(false);
        // The connected preference is cleared unless a status exists and one of the VPN services
        // (they never run together) reports running.
        if (mNetworkManager.getConnectionStatus() == null || !OpenVPNService.isVpnRunning && !SmokeV2VpnService.isVpnRunning) {
            PrefUtils.setConnected(App.getAppContext(), false);
        }

        // Credentials are refreshed only while not connected. Free users get the time-based
        // credential check; paid users are re-authorized with the stored username and password.
        if (mNetworkManager.getConnectionStatus() != VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                validateFreeVersionTime();
            } else {
                @SuppressWarnings("deprecation")
                String username = PrefUtils.getUsername(App.getAppContext());
                @SuppressWarnings("deprecation")
                String password = PrefUtils.getPassword(App.getAppContext());
                // An "error" status wipes the stored account and switches the app to the free
                // version; a network failure only prints the stack trace and keeps the account.
                mNetworkManager.authorize(response -> {
                    if (response != null && response.getStatus().equals("error")) {
                        PrefUtils.setUsername(App.getAppContext(), "");
                        PrefUtils.setPassword(App.getAppContext(), "");
                        PrefUtils.setFreeVersion(App.getAppContext(), true);
                    }
                }, username, password, Throwable::printStackTrace);

            }
        }

        // Initial switch and default states are read straight from preferences; later changes come
        // through onValueChanged after the observer is added below.
        _useSsh.postValue(PrefUtils.isUseSSH(App.getAppContext()));
        _useSmoke.postValue(PrefUtils.isUseSmoke(App.getAppContext()));
        _useSmokeV2.postValue(PrefUtils.isUseSmokeV2(App.getAppContext()));
        _isDefault.postValue(PrefUtils.isDefault(App.getAppContext()));
        PrefUtils.addObserver(this);

        // Shows disconnected with the saved server name unless the status is connected and one of
        // the two VPN services reports running.
        if (mNetworkManager.getConnectionStatus() != VpnStatus.ConnectionStatus.LEVEL_CONNECTED || !OpenVPNService.isVpnRunning && !SmokeV2VpnService.isVpnRunning) {
            showDisconnectedStatus(PrefUtils.getSelectedServer(App.getAppContext()));
        }
        showSelectedServer();

        mBus.register(this);
        mBus.post(new StatusRequestEvent());
    }

    /**
     * Resolves the selected server off the main thread and publishes it. Errors such as "Server
     * not selected" are dropped, so the previously shown server stays.
     */
    private void showSelectedServer() {
        selectedServerObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(server -> {
                    _server.postValue(server);
                    cachedServer = server;
                }, throwable -> {
                });
    }

    /**
     * Free credentials are fetched on the first run, when the stored check time is zero or less,
     * and afterwards only when not connected and a day has passed since the last successful check.
     */
    private void validateFreeVersionTime() {
        long timeMillis = PrefUtils.getLastTimeFreeVersionApiCheck(App.getAppContext());
        log(String.format("validateFreeVersionTime: %s", timeMillis));
        if (timeMillis <= 0) {
            log("validateFreeVersionTime: first");
            retrieveAndSaveFreeVpnCredentials();
        } else {
            if (!PrefUtils.isConnected(App.getAppContext()) && Utils.isDayPast(timeMillis)) {
                log("validateFreeVersionTime: day past");
                retrieveAndSaveFreeVpnCredentials();
            }
        }
    }

    /**
     * Asynchronous fetch of free credentials. On success it records the check time, saves the
     * credentials and republishes a DISCONNECTED status carrying the new remaining time.
     */
    private void retrieveAndSaveFreeVpnCredentials() {
        log("retrieveAndSaveFreeVpnCredentials: ");
        if (isTimeChecking) {
            return;
        }
        isTimeChecking = true;
        Call<FreeVpnResponse> call = mNetworkManager.getFreeVpn();
        if (call != null) {
            call.enqueue(new Callback<FreeVpnResponse>() {
                @Override
                public void onResponse(Call<FreeVpnResponse> call, Response<FreeVpnResponse> response) {
                    isTimeChecking = false;
                    // A non-successful response saves nothing and leaves the old check time, so
                    // the next validateFreeVersionTime call tries again.
                    if (response.isSuccessful()) {
                        PrefUtils.setLastTimeFreeVersionApiCheck(App.getAppContext(), Utils.getCurrentTimeMillis());
                        FreeVpnResponse freeVpnResponse = response.body();
                        saveFreeVpnCredentials(freeVpnResponse);
                        updateRemainingFreeTime();
                    }
                }

                @Override
                public void onFailure(Call<FreeVpnResponse> call, Throwable t) {
                    isTimeChecking = false;
                }
            });
        }
    }

    /**
     * Deletes the old credentials file, stores the remaining time and the username and password in
     * preferences, then writes "username\npassword" to the private VpnAuthCredentials file. A null
     * response changes nothing; an exception is printed and leaves the steps that already ran in
     * place.
     */
    @SuppressWarnings("deprecation")
    private void saveFreeVpnCredentials(FreeVpnResponse response) {
        if (response == null) {
            return;
        }
        Context context = App.getAppContext();
        try {
            File filesDirectory = context.getFilesDir();
            new File(filesDirectory, "VpnAuthCredentials").delete();

            // A failing getter counts as zero time rather than aborting the save.
            int remainingTime;
            try {
                remainingTime = response.getRemainingTime();
            } catch (Exception e) {
                remainingTime = 0;
            }
            // The response value is scaled by 60 before storing, so 30 is stored as 1800. The zero
            // and _3_MINUTE checks elsewhere read this stored value.
            remainingTime = remainingTime * 60;
            Timber.d("saveFreeVpnCredentials: " + remainingTime);
            PrefUtils.updateFreeUserConnectionTime(App.getAppContext(), remainingTime, response.getUsername());
            PrefUtils.setFreeUserUsername(App.getAppContext(), response.getUsername());
            PrefUtils.setFreeIpAddress(App.getAppContext(), response.getUsername());
            PrefUtils.setFreeUserPassword(App.getAppContext(), response.getPassword());
            String credentials = response.getUsername() + "\n" + response.getPassword();
            @SuppressWarnings("PrivateResource")
            FileOutputStream fos = context.openFileOutput("VpnAuthCredentials", Context.MODE_PRIVATE);
            fos.write(credentials.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paid users keep their current status, because only the free version shows the remaining
     * time.
     */
    private void updateRemainingFreeTime() {
        if (PrefUtils.isFreeVersion(App.getAppContext())) {
            _status.postValue(new CombinedStatus(Status.DISCONNECTED, savedServer(), leftTime()));
        }
    }

    /**
     * Emits one Server for the current preferences, or an error. In fastest mode it tries
     * cachedServer, then the saved fastest name, then a full search; otherwise it looks up the
     * saved selection. The Realm table searched depends on the protocol flags, tested in the order
     * SSH, Smoke, SmokeV2, and otherwise the OpenVPN RealmServer table. Each hit is copied into a
     * new Server and stored in cachedServer.
     */
    private Observable<Server> selectedServerObservable() {
        return Observable
                .create(emitter -> {
                    String fromPref = PrefUtils.getSelectedServer(App.getAppContext());
                    Timber.d("selectedServerObservable: from PrefUtils: %s", fromPref);
                    // With no saved selection the stream fails; showSelectedServer ignores this,
                    // while the connect chains show disconnected and publish the message.
                    if (fromPref == null) {
                        emitter.onError(new IllegalArgumentException("Server not selected"));
                        return;
                    }
                    if (PrefUtils.isFastest(App.getAppContext())) {
                        // A cached server skips every lookup; callers clear cachedServer first
                        // when they need a fresh pick.
                        if (cachedServer != null) {
                            emitter.onNext(cachedServer);
                            return;
                        }
                        String cached = PrefUtils.getFastestServer(App.getAppContext());
                            // DefaultServer rows are keyed by the bare name, so a saved name
                            // ending in -UDP-TUN or -TCP-TUN is looked up without that suffix,
                            // while the protocol tables below are searched with the full saved
                            // name.
                            String server = cached.replace("-UDP-TUN", "").replace("-TCP-TUN", "");
                            DefaultServer defaultServer = Utils.executeRealm(realm -> realm.where(DefaultServer.class).equalTo("name", server).findFirst());
                            // The saved fastest server is reused only when its DefaultServer row
                            // exists and the protocol table holds a matching row the user may use;
                            // any miss falls through to the full search below.
                            if (defaultServer != null && !TextUtils.isEmpty(cached)) {
                                Timber.d("selectedServerObservable: FASTEST %s", defaultServer.getName());
                                if (PrefUtils.isUseSSH(App.getAppContext())) {
                                    RealmSmokeServer smokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class).equalTo("name", cached).findFirst());
                                    if (smokeServer != null) {
                                        // Free users cannot reuse a private server here. For
                                        // SmokeV2 the check further down goes further and accepts
                                        // the saved server only for paid users.
                                        if (!(smokeServer.isOpenvpnPrivate() && PrefUtils.isFreeVersion(App.getAppContext()))) {
                                            cachedServer = convert(smokeServer);
                                            emitter.onNext(cachedServer);
                                            return;
                                        }
                                    }
                                } else if (PrefUtils.isUseSmoke(App.getAppContext())) {
                                    RealmSmokeServer smokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class).equalTo("name", cached).findFirst());
                                    if (smokeServer != null) {
                                        if (!(smokeServer.isOpenvpnPrivate() && PrefUtils.isFreeVersion(App.getAppContext()))) {
                                            cachedServer = convert(smokeServer);
                                            emitter.onNext(cachedServer);
                                            return;
                                        }
                                    }
                                } else if (PrefUtils.isUseSmokeV2(App.getAppContext())) {
                                    RealmSmokeV2Server smokeServerV2 = Utils.executeRealm(realm -> realm.where(RealmSmokeV2Server.class).equalTo("name", cached).findFirst());
                                    if (smokeServerV2 != null) {
                                        if (!PrefUtils.isFreeVersion(App.getAppContext())) {
                                            cachedServer = convert(smokeServerV2);
                                            emitter.onNext(cachedServer);
                                            return;
                                        }
                                    }
                                } else {
                                    // The fastest path always requires withTcpUdp true, whereas
                                    // the fixed-selection lookup below follows the advanced custom
                                    // setting.
                                    RealmServer realmServer = Utils.executeRealm(
                                                    realm -> realm
                                                            .where(RealmServer.class)
                                                            .equalTo("name", cached)
                                                            .equalTo("withTcpUdp", true)
                                                            .findFirst());
                                    if (realmServer != null) {
                                        if (!(realmServer.isOpenvpnPrivate() && PrefUtils.isFreeVersion(App.getAppContext()))) {
                                            Timber.d("selectedServerObservable: tcp/udp -> %s", realmServer.getName());
                                                    cachedServer = convert(realmServer);
                                                    emitter.onNext(cachedServer);
                                                    return;
                                        }
                                    }
                                }
                            }

                        // Full search: the server list comes from the database, or from the
                        // network when the database is empty. It is then validated and sorted, and
                        // findFastest picks one. The inner result is forwarded to the outer
                        // emitter once it arrives.
                        fromDbObservable()
                                .flatMap(servers -> {
                                    if (servers != null && !servers.isEmpty()) {
                                        Timber.d("selectedServerObservable: Servers DB is not empty");
                                        return Observable.create(emitter1 -> emitter1.onNext(servers), Emitter.BackpressureMode.BUFFER);
                                    } else {
                                        Timber.d("selectedServerObservable: Servers DB is empty");
                                        return loadFromNet();
                                    }
                                })
                                .flatMap(ServersViewModel::validateCurrentServerObservable)
                                .flatMap(servers -> ServersViewModel.sortObservable(servers, false))
                                .flatMap(pair -> findFastest(pair.first))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(emitter::onNext, emitter::onError);
                        // Return prevents the fixed-selection lookup below from also emitting.
                        return;
                    }
                    // Fixed selection: a DefaultServer row for the bare name must exist before the
                    // protocol table is searched with the full name.
                    String server = fromPref.replace("-UDP-TUN", "").replace("-TCP-TUN", "");
                    DefaultServer defaultServer = Utils.executeRealm(realm -> realm.where(DefaultServer.class).equalTo("name", server).findFirst());
                    if (defaultServer == null) {
                        emitter.onError(new IllegalArgumentException("Server not selected"));
                        return;
                    }
                    Timber.d("selectedServerObservable: %s", defaultServer.getName());
                    if (PrefUtils.isUseSSH(App.getAppContext())) {
                        RealmSmokeServer smokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class).equalTo("name", fromPref).findFirst());
                        if (smokeServer != null) {
                            cachedServer = convert(smokeServer);
                            emitter.onNext(cachedServer);
                        } else {
                            emitter.onError(new IllegalArgumentException("Server not selected"));
                        }
                    } else if (PrefUtils.isUseSmoke(App.getAppContext())) {
                        RealmSmokeServer smokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class).equalTo("name", fromPref).findFirst());
                        if (smokeServer != null) {
                            cachedServer = convert(smokeServer);
                            emitter.onNext(cachedServer);
                        } else {
                            emitter.onError(new IllegalArgumentException("Server not selected"));
                        }
                    } else if (PrefUtils.isUseSmokeV2(App.getAppContext())) {
                        RealmSmokeV2Server realmServerV2 = Utils.executeRealm(realm -> realm.where(RealmSmokeV2Server.class).equalTo("name", fromPref).findFirst());
                        if (realmServerV2 != null) {
                            cachedServer = convert(realmServerV2);
                            emitter.onNext(cachedServer);
                        } else {
                            emitter.onError(new IllegalArgumentException("Server not selected"));
                        }
                    } else {
                        RealmServer realmServer = Utils.executeRealm(
                                realm -> realm
                                        .where(RealmServer.class)
                                        .equalTo("name", fromPref)
                                        .equalTo("withTcpUdp", !PrefUtils.isCustomSettingsUseAdvanced(App.getAppContext()))
                                        .findFirst());
                        if (realmServer != null) {
                            Timber.d("selectedServerObservable: tcp/udp -> %s", realmServer.getName());
                            cachedServer = convert(realmServer);
                            emitter.onNext(cachedServer);
                        } else {
                            emitter.onError(new IllegalArgumentException("Server not selected"));
                        }
                    }
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Rebuilds the server database from the network in strict sequence: clear all rows, fetch and
     * save both OpenVPN lists (true, then false), the Smoke list and the SmokeV2 list, fetch the
     * Smoke list again to ping it, select a Smoke server, store temp vars, and finally re-read
     * from the database. Each step starts only after the previous one emits, and any error ends
     * the chain with onError on the outer emitter.
     */
    private Observable<List<Server>> loadFromNet() {
        return Observable
                .create(emitter -> {
                    ServersViewModel.justObservable()
                            .flatMap(i -> ServersViewModel.deleteAllServers().subscribeOn(Schedulers.io()))
                            .flatMap(i -> mNetworkManager.getServersObservable(true))
                            .flatMap(result -> ServersViewModel.saveServersObservable(result, true).subscribeOn(Schedulers.io()))
                            .flatMap(i -> mNetworkManager.getServersObservable(false))
                            .flatMap(result -> ServersViewModel.saveServersObservable(result, false).subscribeOn(Schedulers.io()))
                            .flatMap(i -> mNetworkManager.getSmokeServersObservable().subscribeOn(Schedulers.io()))
                            .flatMap(ServersViewModel::saveSmokeObservable)
                            .flatMap(i -> mNetworkManager.getSmokeV2ServersObservable().subscribeOn(Schedulers.io()))
                            .flatMap(ServersViewModel::saveSmokeV2Observable)
                            .flatMap(i -> mNetworkManager.getSmokeServersObservable())
                            .flatMap(this::pingResultsObservable)
                            .flatMap(i -> ServersViewModel.selectSmokeObservable(false))
                            .flatMap(i -> ServersViewModel.saveLoadedServersToTempVars())
                            .flatMap(i -> fromDbObservable())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(emitter::onNext, emitter::onError);
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * The convert overloads copy the fields the connect screen uses into a new Server. RealmServer
     * supplies its out IP directly, while DefaultServer and both Smoke types supply their main IP
     * as the out IP; SmokeV2 has no SSH fields to copy.
     */
    private Server convert(RealmServer realmServer) {
        Server server = new Server();
        server.setCountryCode(realmServer.getCountryCode());
        server.setSshUserKey(realmServer.getSshUserKey());
        server.setName(realmServer.getName());
        server.setSshUsername(realmServer.getSshUsername());
        server.setOutIP(realmServer.getOutIP());
        return server;
    }

    private Server convert(DefaultServer defaultServer) {
        Server server = new Server();
        server.setCountryCode(defaultServer.getCountryCode());
        server.setSshUserKey(defaultServer.getSshUserKey());
        server.setName(defaultServer.getName());
        server.setSshUsername(defaultServer.getSshUsername());
        server.setOutIP(defaultServer.getMainIp());
        return server;
    }

    private Server convert(RealmSmokeServer realmServer) {
        Server server = new Server();
        server.setCountryCode(realmServer.getCountryCode());
        server.setSshUserKey(realmServer.getSshUserKey());
        server.setName(realmServer.getName());
        server.setSshUsername(realmServer.getSshUsername());
        server.setOutIP(realmServer.getMainIp());
        return server;
    }

    private Server convert(RealmSmokeV2Server realmServerV2) {
        Server server = new Server();
        server.setCountryCode(realmServerV2.getCountryCode());
        server.setName(realmServerV2.getName());
        server.setOutIP(realmServerV2.getMainIp());
        return server;
    }

    /**
     * Pings the given Smoke servers, mirrors progress into pingProgress, and emits 1 when the ping
     * manager reports it has finished. Unsubscribing runs the cancellation, which stops the ping.
     */
    private Observable<Integer> pingResultsObservable(List<SmokeServer> servers) {
        Timber.d("pingResultsObservable: %s", Thread.currentThread().getName());
        return Observable
                .create(emitter -> {
                    pingManager = new SmokePingManager(servers);
                    SmokePingManager.PingCallback callback = new SmokePingManager.PingCallback() {

                        @Override
                        public void onFinish() {
                            emitter.onNext(1);
                        }

                        @Override
                        public void onProgressUpdate(int progress) {
                            _pingProgress.postValue(progress);
                        }
                    };

                    pingManager.pingAndSaveFastestServer(callback);
                    emitter.setCancellation(() -> pingManager.stopPing());
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Free users get the first server whose private value is 0, or the first server if none
     * qualifies. Paid users always get the first, which is the fastest after the preceding sort.
     * The pick is accepted only if a RealmSmokeServer with the same bare name exists, since its main IP
     * becomes the out IP.
     */
    private Observable<Server> findFastest(List<Server> servers) {
        return Observable.create(emitter -> {
            if (servers == null || servers.isEmpty()) {
                emitter.onError(new IllegalStateException("No servers"));
                return;
            }
            Server firstFree = servers.get(0);
            Server fastest;
            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                fastest = firstFree;
                for (Server server : servers) {
                    if (server.getPrivateValue() == 0) {
                        fastest = server;
                        break;
                    }
                }
            } else {
                fastest = servers.get(0);
            }
            // Smoke rows carry the bare name, without the -UDP-TUN / -TCP-TUN suffix.
            String bareName = fastest.getName().replace("-UDP-TUN", "").replace("-TCP-TUN", "");
            RealmSmokeServer realmServer = Utils.executeRealm(realm ->
                    realm.where(RealmSmokeServer.class)
                            .equalTo("name", bareName).findFirst());
            if (realmServer != null) {
                // The full name, suffix included, is saved as the fastest server;
                // selectedServerObservable reads it back on the next resolve.
                PrefUtils.setFastestServer(App.getAppContext(), fastest.getName());
                fastest.setOutIP(realmServer.getMainIp());
                cachedServer = fastest;
                emitter.onNext(fastest);
            } else {
                emitter.onError(new IllegalStateException("No server"));
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * includeAll is true only when Smoke, SSH and advanced custom settings are all off; the
     * SmokeV2 flag does not affect it.
     */
    private Observable<List<Server>> fromDbObservable() {
        return Observable
                .create(emitter -> {
                    Timber.d("fromDbObservable: %s", Thread.currentThread().getName());
                    boolean includeAll = !PrefUtils.isUseSmoke(App.getAppContext())
                            && !PrefUtils.isUseSSH(App.getAppContext())
                            && !PrefUtils.isCustomSettingsUseAdvanced(App.getAppContext());
                    emitter.onNext(Utils.executeRealm(realm ->
                            ServersViewModel.loadServerFromDatabase(realm, includeAll)));
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Turning Smoke on turns off SSH, SmokeV2 and advanced settings, so at most one of these
     * switches stays on. The last server address and country are cleared only when switching from
     * SSH or SmokeV2. Any live connection is dropped, the SmokeV2 service is closed, and the
     * server is re-resolved for the new mode. Turning it off only flips the flag and runs the
     * common steps.
     */
    public void updateSmoke(boolean checked) {
        if (checked) {
            if (PrefUtils.isUseSSH(App.getAppContext())
                    || PrefUtils.isUseSmokeV2(App.getAppContext())) {
                PrefUtils.setLastServerAddress(App.getAppContext(), null);
                PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
            }
            PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
            PrefUtils.setUseSSH(App.getAppContext(), false);
            PrefUtils.setUseSmokeV2(App.getAppContext(), false);
        }
        PrefUtils.setUseSmoke(App.getAppContext(), checked);
        Timber.d("setupSmokeSwitcher: ");
        // No automatic reconnect after the switch, and the notification is torn down with the
        // connection.
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);

        if (isConnected()) {
            disconnect(true);
        }
        mNetworkManager.closeSmokeV2VpnServiceWithNotification();
        cachedServer = null;
        showSelectedServer();
    }

    /**
     * Same flow as updateSmoke with SmokeV2 as the chosen mode, except that the OpenVPN service is
     * closed instead.
     */
    public void updateSmokeV2(boolean checked) {
        if (checked) {
            if (PrefUtils.isUseSSH(App.getAppContext())
                    || PrefUtils.isUseSmoke(App.getAppContext())) {
                PrefUtils.setLastServerAddress(App.getAppContext(), null);
                PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
            }
            PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
            PrefUtils.setUseSSH(App.getAppContext(), false);
            PrefUtils.setUseSmoke(App.getAppContext(), false);
        }
        PrefUtils.setUseSmokeV2(App.getAppContext(), checked);
        Timber.d("setupSmokeV2Switcher: ");
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);

        if (isConnected()) {
            disconnect(true);
        }
        mNetworkManager.closeOpenVpnServiceWithNotification();
        cachedServer = null;
        showSelectedServer();
    }

    /**
     * Same exclusivity rules as the Smoke switches and also sets the SSH type to "SSH". Unlike
     * them, it closes no service and does not re-resolve the server here.
     */
    public void updateSsh(boolean checked) {
        if (checked) {
            if (PrefUtils.isUseSmoke(App.getAppContext())
                    || PrefUtils.isUseSmokeV2(App.getAppContext())) {
                PrefUtils.setLastServerAddress(App.getAppContext(), null);
                PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
            }
            PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
            PrefUtils.setUseSmoke(App.getAppContext(), false);
            PrefUtils.setUseSmokeV2(App.getAppContext(), false);
            PrefUtils.setSettingSshType(App.getAppContext(), "SSH");
        }
        PrefUtils.setUseSSH(App.getAppContext(), checked);
        Timber.d("setupSshSwitcher: ");
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);

        if (isConnected()) {
            disconnect(true);
        }
    }

    /**
     * Evaluated as (status non-null and its ordinal is 0) or either VPN service flag running,
     * since && binds tighter than ||.
     */
    public boolean isConnected() {
        VpnStatus.ConnectionStatus connectionStatus = mNetworkManager.getConnectionStatus();
        return connectionStatus != null && (connectionStatus.ordinal() == 0)
                || OpenVPNService.isVpnRunning || SmokeV2VpnService.isVpnRunning;
    }

    public LiveData<Boolean> getIsDefault() {
        return isDefault;
    }

    public LiveData<Boolean> getUseSmoke() {
        return useSmoke;
    }

    public LiveData<Boolean> getUseSmokeV2() {
        return useSmokeV2;
    }

    public LiveData<Boolean> getUseSsh() {
        return useSsh;
    }

    public LiveData<Server> getServer() {
        return server;
    }

    public LiveData<String> getIpAddress() {
        return ipAddress;
    }

    public LiveData<String> getTimerTime() {
        return timerTime;
    }

    public LiveData<String> getError() {
        return error;
    }

    public LiveData<CombinedStatus> getStatus() {
        return status;
    }

    public LiveData<Pair<Action, Boolean>> getAction() {
        return action;
    }

    public LiveData<Integer> getPingProgress() {
        return pingProgress;
    }

    public LiveData<Boolean> getReloadServersEvent() {
        return reloadServersEvent;
    }

    /**
     * Returns the negation of the current value, with null treated as true, so successive calls
     * yield false, true, false.
     */
    private boolean getReloadServersEventValue() {
        Boolean value = reloadServersEvent.getValue();
        if (value == null) {
            return false;
        }
        return !value;
    }

    /**
     * Separate from onCleared: cancels NetworkManager's server-fetch subscription and must be
     * called by the owner.
     */
    public void onDestroy() {
        mNetworkManager.cancelGetServersSubscription();
    }

    /**
     * Undoes both registrations made in the constructor, so the bus stops delivering events to a
     * cleared model.
     */
    @Override
    protected void onCleared() {
        mBus.unregister(this);
        PrefUtils.removeObserver(this);
        super.onCleared();
    }

    /**
     * The keys are matched as literal strings, so they must equal the keys PrefUtils reports. The
     * protocol keys refresh their switch and the default flag. The free IP key is shown only in
     * the free version, and its value is cast to String. An empty key re-reads the default flag
     * and re-resolves the server with the cache cleared.
     */
    @Override
    public void onValueChanged(String key, Object value) {
        Timber.d("onValueChanged: k -> " + key + ", v -> " + value);
        if (key.equals("preference_use_smoke")) {
            _useSmoke.postValue(PrefUtils.isUseSmoke(App.getAppContext()));
            _isDefault.postValue(PrefUtils.isDefault(App.getAppContext()));
        } else if (key.equals("preference_use_smoke_v2")) {
            _useSmokeV2.postValue(PrefUtils.isUseSmokeV2(App.getAppContext()));
            _isDefault.postValue(PrefUtils.isDefault(App.getAppContext()));
        } else if (key.equals("preferences_us_ssh")) {
            _useSsh.postValue(PrefUtils.isUseSSH(App.getAppContext()));
            _isDefault.postValue(PrefUtils.isDefault(App.getAppContext()));
        } else if (key.equals("free_ip_address") && (PrefUtils.isFreeVersion(App.getAppContext()))) {
            _ipAddress.postValue((String) value);
        } else if (key.equals("")) {
            _isDefault.postValue(PrefUtils.isDefault(App.getAppContext()));
            cachedServer = null;
            showSelectedServer();
        }
    }

    /**
     * Bus-driven counterpart of the main button. DISCONNECT uses disconnectOnly, which posts no
     * status of its own; any other action is ignored.
     */
    @Subscribe
    public void onConnectionAction(ConnectionEvent event) {
        Timber.d("onConnectionAction: %s", event.toString());
        if (event.getConnectionAction() == ConnectionEvent.ConnectionAction.CONNECT) {
            connect(App.getAppContext());
        } else if (event.getConnectionAction() == ConnectionEvent.ConnectionAction.DISCONNECT) {
            disconnectOnly();
        }
    }

    /**
     * Formats the event time as HH:mm:ss with the default locale and time zone. On every tick
     * while connected, free users also get a remaining-time check that can force a disconnect.
     */
    @Subscribe
    public void onUpdateTimer(UpdateTimerEvent event) {
        if (PrefUtils.isConnected(App.getAppContext())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            _timerTime.postValue(dateFormat.format(new Date(event.getTime())));

            if (PrefUtils.isFreeVersion(App.getAppContext())) {
                validateFreeUserConnectionTime();
            }
        }
    }

    /**
     * Matches on message text: any toast containing that phrase stops TimeCountService.
     */
    @Subscribe
    public void showToastEvent(ShowToastEvent event) {
        if (event.message.contains("Error while trying to connect")) {
            TimeCountService.stopService(App.getAppContext());
        }
    }

    /**
     * Maps a connection event to status, actions and the shown IP. Level 100 events are ignored
     * and level 404 only publishes the no-internet error. changedConnectivity compares the event
     * with this model's previous event, or else with the app-wide App.sLastEvent left by an
     * earlier model, and is true when neither exists. For example, a second connected event with
     * the same level gives false, so no new action is offered.
     */
    @Subscribe
    public void updateViews(UpdateViewEvent event) {
        log("updateViews: " + event.toString());
        if (event.getLevel() == 100) {
            return;
        }

        if (event.getLevel() == 404) {
            _error.postValue(App.getAppContext().getString(R.string.error_no_internet_connection));
            return;
        }

        boolean changedConnectivity;
        if (lastEvent != null) {
            changedConnectivity = lastEvent.isConnected() != event.isConnected() || lastEvent.getLevel() != event.getLevel();
        } else if (App.sLastEvent != null) {
            changedConnectivity = App.sLastEvent.isConnected() != event.isConnected() || App.sLastEvent.getLevel() != event.getLevel();
        } else {
            changedConnectivity = true;
        }
        App.sLastEvent = event;
        lastEvent = event;

        // The status text is compared case-insensitively with the localized connected string.
        if (event.getStatus().equalsIgnoreCase(App.getAppContext().getString(R.string.state_connected))) {
            // Clearing the subscription ends the in-progress state, so the main button now
            // disconnects instead of aborting.
            subscription = null;
            _status.postValue(new CombinedStatus(Status.CONNECTED, savedServer(), leftTime()));
            // Free users get an ad action only when connectivity changed. Paid users see the rate
            // dialog, then the share dialog, then a rate prompt or a pro action, depending on
            // which dialogs were already shown.
            if (PrefUtils.isFree(App.getAppContext())) {
                Timber.d("updateViews: show free banners -> %s", changedConnectivity);
                if (changedConnectivity) {
                    _action.postValue(new Pair<>(Utils.decideAction(), false));
                }
            } else {
                if (PrefUtils.isNeedRepeateRateDialog(App.getAppContext()) && !PrefUtils.isRateDialogWasShown(App.getAppContext())) {
                    _action.postValue(new Pair<>(Action.RATE, true));
                } else if (PrefUtils.isNeedRepeateShareDialog(App.getAppContext()) && !PrefUtils.isRateDialogWasShown(App.getAppContext())) {
                    _action.postValue(new Pair<>(Action.SHARE, false));
                } else {
                    if (!PrefUtils.isRateAppPopupWasShown(App.getAppContext()) && !PrefUtils.isRateDialogWasShown(App.getAppContext())) {
                        if (!PrefUtils.isRateAlarmOn(App.getAppContext())) {
                            _action.postValue(new Pair<>(Action.RATE, true));
                        } else {
                            Action decided = Utils.decideProAction();
                            if (decided != null && changedConnectivity) {
                                _action.postValue(new Pair<>(decided, false));
                            }
                        }
                    } else {
                        Action decided = Utils.decideProAction();
                        if (decided != null && changedConnectivity) {
                            _action.postValue(new Pair<>(decided, false));
                        }
                    }
                }
            }
        } else {
            // A disconnected event at level 4 consumes any delayed action queued under TAG.
            // RE_CONNECT starts a new connect, and anything else settles on DISCONNECTED.
            if (event.getStatus().equals(App.getAppContext().getString(R.string.state_disconnected)) && (event.getLevel() == 4)) {
                ActionProvider.DelayedAction delayedAction = ActionProvider.getInstance().poll(ConnectionViewModel.TAG);
                if (delayedAction != null && delayedAction.description.equals(ActionProvider.RE_CONNECT)) {
                    _status.postValue(new CombinedStatus(Status.CONNECTING, savedServer(), leftTime()));
                    if (PrefUtils.isUseSmoke(App.getAppContext()) || PrefUtils.isUseSmokeV2(App.getAppContext())) {
                        // give the previous smoke tunnel time to shut down before reconnecting
                        Executors.newSingleThreadScheduledExecutor()
                                .schedule(() -> {
                                    VpnStatus.ConnectionStatus cs = mNetworkManager.getConnectionStatus();
                                    if (cs == null || cs == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
                                            || !OpenVPNService.isVpnRunning && !SmokeV2VpnService.isServiceRunning) {
                                        connect(App.getAppContext());
                                        Timber.d("ActionProvider: RE_CONNECT ......");
                                    }

                                }, 1500, TimeUnit.MILLISECONDS);
                    } else {
                        connect(App.getAppContext());
                    }
                } else {
                    _status.postValue(new CombinedStatus(Status.DISCONNECTED, savedServer(), leftTime()));
                    if (PrefUtils.isFreeVersion(App.getAppContext())) {
                        // The no-argument Handler binds to the calling thread's Looper, so this
                        // path needs a Looper thread. After one second it refreshes the free
                        // credentials and remaining time.
                        new Handler().postDelayed(() -> retrieveAndSaveFreeVpnCredentials(), 1000);
                    }
                }
                subscription = null;
            } else if (event.getStatus().equals(App.getAppContext().getString(R.string.state_disconnected)) && (event.getLevel() == -1)) {
                _status.postValue(new CombinedStatus(Status.DISCONNECTING, savedServer(), leftTime()));
            } else {
                _status.postValue(new CombinedStatus(Status.CONNECTING, savedServer(), leftTime()));
            }

        }
        // When connected, the server is resolved again, from the cache in fastest mode, to show
        // its out IP; otherwise the device address is shown.
        if (event.isConnected()) {
            selectedServerObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(server -> {
                        _ipAddress.postValue(server.getOutIP());
                        cachedServer = server;
                    }, throwable -> {
                    });
        } else {
            _ipAddress.postValue(CommonUtils.getIPAddress(true));
        }
    }

    /**
     * Drops a live connection first so that the reset preferences apply to the next connect.
     */
    public void resetToDefault() {
        if (mNetworkManager.getConnectionStatus() != null && mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            connectAfterDrop = true;
            disconnect(true);
        }
        PrefUtils.resetToDefault(App.getAppContext());
    }

    /**
     * Four cases. If a connect chain is running, it is aborted. If connected with a VPN service
     * running, it disconnects. If a connect is half started with a service running, it aborts.
     * Otherwise it connects. Free users who pressed the button themselves also get an ad action,
     * flagged true, after an abort or disconnect.
     */
    public void mainButtonClicked(Context context, @SuppressWarnings("SameParameterValue") boolean byUser) {
        VpnStatus.ConnectionStatus connectionStatus = mNetworkManager.getConnectionStatus();
        Timber.d("mainButtonClicked: MAINB %s, %s, %s", connectionStatus, OpenVPNService.isVpnRunning, subscription);
        if (subscription != null && !subscription.isUnsubscribed()) {
            Timber.d("mainButtonClicked: UNSUBSCRIBE");
            abort(context);
            if (PrefUtils.isFreeVersion(context) && byUser) {
                _action.postValue(new Pair<>(Utils.decideAction(), true));
            }
            return;
        }
        if (connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                && (OpenVPNService.isVpnRunning || SmokeV2VpnService.isVpnRunning)) {
            disconnect(true);
            if (PrefUtils.isFreeVersion(context) && byUser) {
                _action.postValue(new Pair<>(Utils.decideAction(), true));

            }
        } else if (connectionStatus != null && connectionStatus != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
                && (OpenVPNService.isVpnRunning || SmokeV2VpnService.isServiceRunning)) {
            abort(context);
        } else {
            // On API 28 and above a missing FOREGROUND_SERVICE permission stops the connect, and
            // the permission name is published as the error so the view can react. Below that
            // level the check does not block.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)  {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    _error.postValue(Manifest.permission.FOREGROUND_SERVICE);
                    return;
                }
            }
            // Discards any delayed action queued for this model so that a later disconnect event
            // is not taken as a reconnect request.
            ActionProvider.getInstance().poll(ConnectionViewModel.TAG);
            connect(context);
        }
    }

    /**
     * Unsubscribing runs the emitter cancellations, such as stopping the DNS ping or forcing the
     * VPN down in the final stage. disconnect(false) then publishes DISCONNECTED directly.
     */
    private void abort(Context context) {
        log("ABORT CLICKED");
        if (subscription != null) {
            subscription.unsubscribe();
        }
        logState();
        PrefUtils.setNeedDestroyNotification(context, true);
        PrefUtils.setNeedReconnect(context, false);
        AlarmHelper.cancelRepeatAmForReconnect(context);
        disconnect(false);
    }

    /**
     * Clears the smoke log table before each attempt when smoke logging is on, then picks the
     * SmokeV2 chain or the default chain from the SmokeV2 flag.
     */
    private void connect(Context context) {
        if (App.SMOKE_LOG_ENABLED) {
            try {
                LogsTable.getInstance().clean(App.getAppContext());
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        if (PrefUtils.isUseSmokeV2(App.getAppContext())) {
            connectSmokeV2(context);
        } else {
            connectDefault(context);
        }
    }

    /**
     * The stages run in order: resolve, validate, reward-ad and free-time check, network and
     * stored-server check, DNS, account check, connect. Each stage runs only after the previous
     * one emits. On any error the disconnected status is shown with the cached server name, or the
     * saved one, and the message is published. A free_time_is_over error also triggers a
     * credential refresh one second later. The success value is not used.
     */
    @SuppressWarnings("ConstantConditions")
    private void connectDefault(Context context) {
        log("CONNECT CLICKED");
        logState();
        if (subscription != null && !subscription.isUnsubscribed()) {
            return;
        }

        // Clearing the cache makes the fastest-mode resolve pick again instead of reusing an
        // earlier choice.
        cachedServer = null;
        subscription = selectedServerObservable()
                .flatMap(this::validateSelectedObservable)
                .flatMap(aBoolean -> checkIsShouldWatchRewardAdObservable(context))
                .flatMap(aBoolean -> secondStageObservable(context).subscribeOn(Schedulers.io()))
                .flatMap(aBoolean -> checkDnsObservable(context))
                .flatMap(aBoolean -> checkUserObservable(context).subscribeOn(Schedulers.io()))
                .flatMap(result -> thirdStageObservable(context).subscribeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bool -> {

                }, throwable -> {
                    if (cachedServer != null) {
                        showDisconnectedStatus(cachedServer.getName());
                    } else {
                        showDisconnectedStatus(PrefUtils.getSelectedServer(App.getAppContext()));
                    }
                    _error.postValue(throwable.getMessage());
                    if (throwable.getMessage().equals(context.getString(R.string.free_time_is_over))) {
                        new Handler().postDelayed(() -> retrieveAndSaveFreeVpnCredentials(), 1000);
                    }
                });

    }

    /**
     * Shorter chain for SmokeV2: there is no reward-ad or DNS check, and the account check looks
     * only at the paid date. Errors show disconnected and publish the message without refreshing
     * free credentials.
     */
    private void connectSmokeV2(Context context) {
        log("CONNECT SmokeV2 CLICKED");
        logState();
        if (subscription != null && !subscription.isUnsubscribed()) {
            return;
        }

        cachedServer = null;
        subscription = selectedServerObservable()
                .flatMap(this::validateSelectedObservable)
                .flatMap(aBoolean -> secondStageObservable(context).subscribeOn(Schedulers.io()))
                .flatMap(aBoolean -> checkUserForSmokeV2Observable(context).subscribeOn(Schedulers.io()))
                .flatMap(result -> thirdStageSmokeV2Observable(context).subscribeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bool -> {

                }, throwable -> {
                    if (cachedServer != null) {
                        showDisconnectedStatus(cachedServer.getName());
                    } else {
                        showDisconnectedStatus(PrefUtils.getSelectedServer(App.getAppContext()));
                    }
                    _error.postValue(throwable.getMessage());
                });
    }

    /**
     * Caches a resolved server and shows CONNECTING with its name. Null gives the error "Empty
     * server" and shows the saved server name instead.
     */
    private Observable<Boolean> validateSelectedObservable(Server selectedServer) {
        Timber.d("validateSelectedObservable: %s", selectedServer);
        return Observable.create(emitter -> {
            if (selectedServer != null) {
                cachedServer = selectedServer;
                _status.postValue(new CombinedStatus(Status.CONNECTING, selectedServer.getName(), leftTime()));
                emitter.onNext(true);
            } else {
                cachedServer = null;
                _status.postValue(new CombinedStatus(Status.CONNECTING, savedServer(), leftTime()));
                emitter.onError(new IllegalArgumentException("Empty server"));
            }

        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Also resets the shown IP to the device address, since no tunnel is up.
     */
    private void showDisconnectedStatus(String server) {
        if (PrefUtils.isFree(App.getAppContext())) {
            int remainingTime = PrefUtils.getFreeUserConnectionTime(App.getAppContext());
            if (remainingTime <= 0) {
                _status.postValue(new CombinedStatus(Status.DISCONNECTED, server, leftTime()));
            } else {
                _status.postValue(new CombinedStatus(Status.DISCONNECTED, server, leftTime()));
            }
        } else {
            _status.postValue(new CombinedStatus(Status.DISCONNECTED, server, leftTime()));
        }
        _ipAddress.postValue(CommonUtils.getIPAddress(true));
    }

    /**
     * True when the stored free time is above zero and the server is not a private DefaultServer
     * for a free user. A missing DefaultServer row counts as allowed. For example, a free user
     * with 600 stored on a private server gets false.
     */
    private boolean validateFreeUserAndServer(String server) {
        String server_ = server.replace("-UDP-TUN", "").replace("-TCP-TUN", "");
        DefaultServer defaultServer = Utils.executeRealm(realm ->
                realm.where(DefaultServer.class).equalTo("name", server_).findFirst());
        return (!PrefUtils.isFreeVersion(App.getAppContext()) || defaultServer == null || !defaultServer.isOpenvpnPrivate())
                && PrefUtils.getFreeUserConnectionTime(App.getAppContext()) > 0;
    }

    /**
     * Copies the field once so that the null check and the read see the same value. Returns a
     * one-element array of the cached server name, or null.
     */
    private String[] selectedServers() {
        Server cachedServer = this.cachedServer;
        Timber.d("selectedServers: %s", cachedServer);
        if (cachedServer != null) {
            return new String[]{cachedServer.getName()};
        }
        return null;
    }

    /**
     * Re-checks free access, then saves the chosen name as the selected server, closes any
     * existing smoke connection in Smoke modes, and starts the VPN. Free users also start the time
     * counter. The cancellation forces the VPN down, so aborting an attempt stops a connection
     * that has already started.
     */
    private Observable<Boolean> thirdStageObservable(Context context) {
        Timber.d("thirdStageObservable: ");
        return Observable
                .create(emitter -> {
                            String[] servers = selectedServers();
                            if (servers == null) {
                                emitter.onError(new IllegalStateException(context.getString(R.string.no_servers_available)));
                            } else if (mNetworkManager != null) {
                                Timber.d("Servers Array: %s", Arrays.asList(servers));
                                String server = servers[0];
                                if (!PrefUtils.isFreeVersion(context) || validateFreeUserAndServer(server)) {
                                    _status.postValue(new CombinedStatus(Status.CONNECTING, server, leftTime()));
                                    Timber.d(" Server for connection and saving == %s", server);
                                    PrefUtils.setSelectedServer(context, server);
                                    if (PrefUtils.isUseSmoke(context)
                                            || PrefUtils.isUseSmokeV2(context)) {
                                        mNetworkManager.closeSmokeConnection("thirdStageObservable");
                                    }
                                    mNetworkManager.connect(servers, context, null);

                                    if (PrefUtils.isFreeVersion(context)) {
                                        TimeCountService.startCount(context);
                                    }
                                    emitter.setCancellation(() -> mNetworkManager.forceStopVpnConnection(false));
                                    emitter.onNext(true);

                                } else {
                                    emitter.onError(new IllegalStateException(context.getString(R.string.this_server_is_for_premium)));
                                }
                            }
                        }
                        , Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Like thirdStageObservable but for SmokeV2: it closes no smoke connection, starts no time
     * counter and sets no cancellation, so an abort does not stop the VPN through this stage.
     */
    private Observable<Boolean> thirdStageSmokeV2Observable(Context context) {
        Timber.d("thirdStageSmokeV2Observable: ");
        return Observable
                .create(emitter -> {
                    String[] servers = selectedServers();
                    if (servers == null) {
                        emitter.onError(new IllegalStateException(context.getString(R.string.no_servers_available)));
                    } else if (mNetworkManager != null) {
                        Timber.d("thirdStageSmokeV2Observable: Servers Array: %s", Arrays.asList(servers));
                        String server = servers[0];
                        if (!PrefUtils.isFreeVersion(context) || validateFreeUserAndServer(server)) {
                            _status.postValue(new CombinedStatus(Status.CONNECTING, server, leftTime()));
                            Timber.d(" thirdStageSmokeV2Observable: Server for connection and saving == %s", server);
                            PrefUtils.setSelectedServer(context, server);
                            mNetworkManager.connect(servers, context, null);
                            emitter.onNext(true);
                        } else {
                            emitter.onError(new IllegalStateException(context.getString(R.string.this_server_is_for_premium)));
                        }
                    }
                }
                        , Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Blocks on call.execute, so it must run on a background thread, which the chain supplies with
     * Schedulers.io. A connection stuck waiting for a server reply or paused is stopped first.
     * Free users fetch fresh credentials, which also updates prefs, and pass only while time
     * remains. Paid users pass only while the stored paid date is in the future. Every failure is
     * reported as no internet, except expired time or an expired account.
     */
    @SuppressWarnings("NullableProblems")
    private Observable<Boolean> checkUserObservable(Context context) {
        Timber.d("checkUserObservable: ");
        return Observable
                .create(emitter -> {
                    if (!mNetworkManager.canPerformRequest()) {
                        Timber.d("canPerformRequest  == false");
                        emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                    } else {
                        Timber.d("canPerformRequest  == true");
                        if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                                || mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED) {
                            mNetworkManager.forceStopVpnConnection(false);
                        }
                        if (PrefUtils.isFreeVersion(context)) {
                            try {
                                Call<FreeVpnResponse> call = mNetworkManager.getFreeVpn();
                                if (call == null) {
                                    emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                                    return;
                                }
                                Response<FreeVpnResponse> response = call.execute();
                                if (response.isSuccessful()) {
                                    PrefUtils.setLastTimeFreeVersionApiCheck(App.getAppContext(), Utils.getCurrentTimeMillis());
                                    FreeVpnResponse freeVpnResponse = response.body();
                                    saveFreeVpnCredentials(freeVpnResponse);
                                    updateRemainingFreeTime();
                                    if (freeVpnResponse == null) {
                                        emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                                    } else {
                                        int remainingTime;
                                        try {
                                            remainingTime = freeVpnResponse.getRemainingTime();
                                        } catch (Exception e) {
                                            remainingTime = 0;
                                        }
                                        Timber.d("checkUserObservable: %s", remainingTime);
                                        // This reads the unscaled value from the response, and
                                        // free_time_is_over is the message connectDefault answers
                                        // with a delayed credential refresh.
                                        if (remainingTime <= 0) {
                                            emitter.onError(new IllegalStateException(context.getString(R.string.free_time_is_over)));
                                        } else {
                                            emitter.onNext(true);
                                        }
                                    }
                                } else {
                                    emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                                }
                            } catch (Exception e) {
                                emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                            }
                        } else {
                            DateTime validDate = Utils.getPaidDate(
                                    PrefUtils.getUserDate(context));
                            if (validDate != null && validDate.isAfterNow()) {
                                emitter.onNext(true);
                            } else {
                                emitter.onError(new IllegalStateException(context.getString(R.string.expired_user_account_dialog_title)));
                            }
                        }
                    }
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Has no network or free-version branch: it only stops a stalled or paused connection and
     * requires a paid date in the future.
     */
    @SuppressWarnings("NullableProblems")
    private Observable<Boolean> checkUserForSmokeV2Observable(Context context) {
        Timber.d("checkUserForSmokeV2Observable: ");
        return Observable
                .create(emitter -> {
                    if (mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                            || mNetworkManager.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED) {
                        mNetworkManager.forceStopVpnConnection(false);
                    }
                    DateTime validDate = Utils.getPaidDate(
                            PrefUtils.getUserDate(context));
                    if (validDate != null && validDate.isAfterNow()) {
                        emitter.onNext(true);
                    } else {
                        emitter.onError(new IllegalStateException(context.getString(R.string.expired_user_account_dialog_title)));
                    }
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Smoke modes skip the DNS check. Otherwise the pass or fail result arrives through the
     * DnsPingManager callback. The cancellation detaches the callback before stopping, so a late
     * result cannot reach a finished emitter.
     */
    @SuppressWarnings("NullableProblems")
    private Observable<Boolean> checkDnsObservable(Context context) {
        Timber.d("checkDnsObservable: ");
        return Observable
                .create(emitter -> {
                    if (PrefUtils.isUseSmoke(context) || PrefUtils.isUseSmokeV2(context)) {
                        emitter.onNext(true);
                        return;
                    }
                    DnsPingManager.PingCallback pingCallback = success -> {
                        Timber.d("afterDnsPing: %s", success);
                        if (success) {
                            emitter.onNext(true);
                        } else {
                            emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                        }

                    };
                    dnsPingManager = new DnsPingManager(context, pingCallback, false);
                    emitter.setCancellation(() -> {
                        if (dnsPingManager != null) {
                            dnsPingManager.setCallback(null);
                            dnsPingManager.stopPing();
                        }
                    });
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Applies to free users only: less than _3_MINUTE of stored time fails with free_time_is_over,
     * and a pending rewarded-ads requirement fails with its own message.
     */
    private Observable<Boolean> checkIsShouldWatchRewardAdObservable(Context context) {
        Timber.d("checkIsShouldWatchRewardAdObservable: ");
        return Observable
                .create(emitter -> {
                    if (PrefUtils.getFreeUserConnectionTime(context) < _3_MINUTE && PrefUtils.isFreeVersion(context)) {
                        emitter.onError(new IllegalStateException(context.getString(R.string.free_time_is_over)));
                    } else if (PrefUtils.isNeedWatchRewardedAds(context) && PrefUtils.isFreeVersion(context)) {
                        emitter.onError(new IllegalStateException(context.getString(R.string.watch_rewarded_ads_get_more_free_time)));
                    } else {
                        emitter.onNext(true);
                    }
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Requires internet access, stored free time above zero for free users, a cached server, and
     * matching database rows for it. When a SmokeV2 server has no rows, reloadServersEvent is
     * flipped so the server list can be reloaded.
     */
    @SuppressWarnings("NullableProblems")
    private Observable<Boolean> secondStageObservable(Context context) {
        Timber.d("secondStageObservable: ");
        return Observable
                .create(emitter -> {
                    if (!ApplicationManager.checkInternet(context)) {
                        Timber.d("SPACE AVAILABLE: no internet");
                        emitter.onError(new IllegalStateException(context.getString(R.string.error_no_internet_connection)));
                    } else {
                        int remainingTime = PrefUtils.getFreeUserConnectionTime(App.getAppContext());
                        if (PrefUtils.isFreeVersion(App.getAppContext()) && remainingTime <= 0) {
                            Timber.d("TIME LEFT: no Time - %d", remainingTime);
                            emitter.onError(new IllegalStateException(context.getString(R.string.free_time_is_over)));
                        } else {
                            String[] servers = selectedServers();
                            if (servers == null) {
                                emitter.onError(new IllegalStateException(context.getString(R.string.no_servers_available)));
                            } else {
                                boolean hasSelectedServer = hasSelectedServer(context, servers);
                                if (!hasSelectedServer) {
                                    Timber.d("connect: no servers found in db");
                                    if (PrefUtils.isUseSmokeV2(App.getAppContext())) {
                                        _reloadServersEvent.postValue(getReloadServersEventValue());
                                    }
                                    emitter.onError(new IllegalStateException(context.getString(R.string.no_servers_available)));
                                } else {
                                    emitter.onNext(true);
                                }
                            }
                        }
                    }
                }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Uses the same rules as the fixed-selection lookup: a DefaultServer row for the bare name,
     * then a row in the active protocol's table under the full name. For OpenVPN, withTcpUdp must
     * be the inverse of the advanced setting. An empty array returns false.
     */
    private boolean hasSelectedServer(Context context, String[] servers) {
        if (servers.length == 0) {
            return false;
        }
        String server_ = servers[0].replace("-UDP-TUN", "").replace("-TCP-TUN", "");
        DefaultServer defaultServer = Utils.executeRealm(realm ->
                realm.where(DefaultServer.class).equalTo("name", server_).findFirst());
        if (defaultServer == null) {
            return false;
        }
        if (PrefUtils.isUseSSH(context)) {
            RealmSmokeServer realmSmokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class)
                    .equalTo("name", servers[0]).findFirst());
            return realmSmokeServer != null;
        } else if (PrefUtils.isUseSmoke(context)) {
            RealmSmokeServer realmSmokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class)
                    .equalTo("name", servers[0]).findFirst());
            return realmSmokeServer != null;
        } else if (PrefUtils.isUseSmokeV2(context)) {
            RealmSmokeV2Server realmSmokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeV2Server.class)
                    .equalTo("name", servers[0]).findFirst());
            return realmSmokeServer != null;
        } else {
            RealmServer realmServer = Utils.executeRealm(
                    realm -> realm.where(RealmServer.class)
                            .equalTo("name", servers[0])
                            .equalTo("withTcpUdp", !PrefUtils.isCustomSettingsUseAdvanced(context))
                            .findFirst());
            Timber.d("hasSelectedServer: %s", realmServer);
            return realmServer != null;
        }
    }

    /**
     * The stored remaining free time as text, carried in every CombinedStatus.
     */
    private String leftTime() {
        return String.valueOf(PrefUtils.getFreeUserConnectionTime(App.getAppContext()));
    }

    private String savedServer() {
        return PrefUtils.getSelectedServer(App.getAppContext());
    }

    /**
     * Each timer tick republishes CONNECTED with the current time. At zero or below it disconnects
     * and publishes the free-time error.
     */
    private void validateFreeUserConnectionTime() {
        int remainingTime = PrefUtils.getFreeUserConnectionTime(App.getAppContext());
        _status.postValue(new CombinedStatus(Status.CONNECTED, savedServer(), leftTime()));
        if (remainingTime <= 0) {
            disconnect(true);
            _error.postValue(App.getAppContext().getString(R.string.free_time_is_over));
        }
    }

    /**
     * Clears reconnect state and the reconnect alarm, then forces the VPN down. With
     * showDisconnected it posts CONNECTING and feeds updateViews a synthetic not-connected event
     * at level -1, which becomes DISCONNECTING and resets the IP; without it, DISCONNECTED is
     * posted directly. It then marks the app disconnected, stops free-time counting and drops the
     * chain.
     */
    private void disconnect(boolean showDisconnected) {
        log("DISCONNECT CLICKED");
        logState();
        cachedServer = null;
        PrefUtils.setNeedReconnect(App.getAppContext(), false);
        PrefUtils.setNeedDestroyNotification(App.getAppContext(), true);
        AlarmHelper.cancelRepeatAmForReconnect(App.getAppContext());
        mNetworkManager.forceStopVpnConnection(false);
        if (showDisconnected) {
            _status.postValue(new CombinedStatus(Status.CONNECTING, savedServer(), leftTime()));
            updateViews(new UpdateViewEvent(App.getAppContext(), false, -1, App.getAppContext().getString(R.string.state_disconnected)));
        } else {
            _status.postValue(new CombinedStatus(Status.DISCONNECTED, savedServer(), leftTime()));
        }
        PrefUtils.setConnected(App.getAppContext(), false);
        if (PrefUtils.isFreeVersion(App.getAppContext())) {
            TimeCountService.stopCount(App.getAppContext());
        }
        subscription = null;
    }

    /**
     * Used for bus DISCONNECT requests: it stops the VPN and counting but posts no status and
     * leaves the reconnect flags and alarm unchanged.
     */
    private void disconnectOnly() {
        log("DISCONNECT2 CLICKED");
        logState();
        cachedServer = null;
        subscription = null;
        mNetworkManager.forceStopVpnConnection(false);
        PrefUtils.setConnected(App.getAppContext(), false);
        if (PrefUtils.isFreeVersion(App.getAppContext())) {
            TimeCountService.stopCount(App.getAppContext());
        }
    }

    private void logState() {
        log(String.format("CURRENT: state -> %s, useSmoke -> %b, useSSH -> %b, useSmokeV2 -> %b",
                mNetworkManager.getConnectionStatus(), PrefUtils.isUseSmoke(App.getAppContext()),
                PrefUtils.isUseSSH(App.getAppContext()), PrefUtils.isUseSmokeV2(App.getAppContext())));
    }

    private void log(String msg) {
        LogWriter.write(TAG + ": " + msg);
    }

    /**
     * setValue must run on the main thread; clearing the value stops the error being shown again
     * when the view re-observes.
     */
    public void consumeError() {
        _error.setValue(null);
    }

    public void consumeAction() {
        _action.setValue(null);
    }

    public void updateBatterySaver(Context context) {
        @SuppressWarnings("unused")
        boolean isChecked = PrefUtils.isDisconnectEnabled(context);
    }

    /**
     * The phase shown by the connect screen; updateViews, the connect stages and the disconnect
     * paths choose it.
     */
    public enum Status {
        DISCONNECTED,
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
        EXPIRED_TIME
    }

    /**
     * An inner class, so each instance keeps a reference to this model. In every construction
     * here, message holds a server name and time holds the leftTime string.
     */
    public class CombinedStatus {
        public final Status status;
        public final String message;
        public final String time;

        CombinedStatus(Status status, String message, String time) {
            this.status = status;
            this.message = message;
            this.time = time;
        }
    }
}
