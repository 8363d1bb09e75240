/*
 * Downloads several kinds of server list through NetworkManager, stores them in Realm, pings the
 * Smoke servers and publishes one filtered, sorted list of Server objects to observers through
 * LiveData. A full reload is a single RxJava chain: an anchor connectivity check, a snapshot and
 * wipe of the stored servers, a parallel download of four lists, a ping of the Smoke servers, an
 * optional reset of connection preferences, a fresh snapshot, a read-back of the list for the
 * current mode, a check of the selected server and a sort. Chains run on the io scheduler, deliver
 * on the main thread and report stage progress from 0 to 100 through pingProgress. The static temp
 * lists hold the last snapshot so fullRevertingServers can write it back. PrefUtils settings
 * decide which list is read, how it is filtered and ordered, and which server stays selected.
 */
package com.jaltatec.wasel.ui.home.server_list;

import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.managers.AnchorPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SmokePingManager;
import com.jaltatec.wasel.pojo.PingedServer;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.SmokeServer;
import com.jaltatec.wasel.pojo.SmokeV2Server;
import com.jaltatec.wasel.pojo.SmokeV2ServerPortsRange;
import com.jaltatec.wasel.realm.DefaultServer;
import com.jaltatec.wasel.realm.ListenIp;
import com.jaltatec.wasel.realm.RealmPort;
import com.jaltatec.wasel.realm.RealmPortsRange;
import com.jaltatec.wasel.realm.RealmServer;
import com.jaltatec.wasel.realm.RealmSmokeServer;
import com.jaltatec.wasel.realm.RealmSmokeV2Server;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmFileException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Acts both as the screen's ViewModel and as a lifecycle observer, so onDestroy runs on ON_DESTROY
 * of whichever lifecycle it is added to.
 */
public class ServersViewModel extends ViewModel implements LifecycleObserver {

    /**
     * Any server whose name contains this text is moved to the end of the list returned by
     * sortObservable, after every other ordering step.
     */
    private static final String SAUDI_ARABIA_SERVER = "Saudiarabia";

    @Inject
    NetworkManager mNetworkManager;

    /**
     * Holds the pipeline started most recently. Each load, reload, revert or re-sort replaces it,
     * and onDestroy unsubscribes whatever is held at that moment.
     */
    private Subscription subscription;
    /**
     * Kept in a field so the cancellation hook set in pingResultsObservable can stop the ping run
     * when the reload chain is unsubscribed.
     */
    private SmokePingManager pingManager;

    /**
     * Static snapshots of the four Realm tables, shared by every instance. deleteAllServers and
     * saveLoadedServersToTempVars fill them from Realm, and fullRevertingServers writes them back
     * and then empties them.
     */
    private static List<Server> tempSimpleServersTCP = new ArrayList<>();
    private static List<Server> tempSimpleServersNoneTCP = new ArrayList<>();
    private static List<SmokeServer> tempSmokeServers = new ArrayList<>();
    private static List<SmokeV2Server> tempSmokeV2Servers = new ArrayList<>();


    /**
     * Each private MutableLiveData is exposed only through its read-only LiveData twin. Values are
     * set with postValue, so the background steps of the chains can update them, and observers
     * receive them on the main thread.
     */
    private MutableLiveData<List<Server>> _servers = new MutableLiveData<>();
    private LiveData<List<Server>> servers = _servers;

    private MutableLiveData<Boolean> _isReady = new MutableLiveData<>();
    private LiveData<Boolean> isReady = _isReady;

    private MutableLiveData<Boolean> _isLoading = new MutableLiveData<>();
    private LiveData<Boolean> isLoading = _isLoading;

    private MutableLiveData<String> _error = new MutableLiveData<>();
    private LiveData<String> error = _error;

    /**
     * Progress of the current chain in percent. Full reloads post 0, 5 (only with the anchor
     * check), 10, 20 and 30, then 30 to 85 while pinging, then 90, 95, 97 and 100. Reverts post
     * 10, 20, 30, 40 and 60 before the same final steps.
     */
    MutableLiveData<Integer> _pingProgress = new MutableLiveData<>();
    private LiveData<Integer> pingProgress = _pingProgress;
    /**
     * Set by loadSmokeV2Servers: true after a Smoke V2 download is saved, false on failure or in
     * the free version.
     */
    private MutableLiveData<Boolean> _isSmokeV2ServersLoaded = new MutableLiveData<>();
    private LiveData<Boolean> isSmokeV2ServersLoaded = _isSmokeV2ServersLoaded;

    public LiveData<Integer> getPingProgress() {
        return pingProgress;
    }

    public LiveData<String> getError() {
        return error;
    }

    public LiveData<List<Server>> getServers() {
        return servers;
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<Boolean> getIsReady() {
        return isReady;
    }

    public LiveData<Boolean> getIsSmokeV2ServersLoaded() {
        return isSmokeV2ServersLoaded;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Null until one of the load methods has started a chain.
        if (subscription != null) subscription.unsubscribe();
    }

    /**
     * isSortByName is passed to sortObservable by every chain that sorts. Once waitUntilLoaded is
     * set, an empty final list counts as an error, and nothing in this class clears it again.
     */
    private boolean isSortByName = false;
    private boolean waitUntilLoaded = false;

    public void setSortByName(boolean sortByName) {
        // Changing the flag re-sorts at once. If no list has been published yet, this falls back
        // to loading from the database.
        isSortByName = sortByName;
        reSort();
    }

    public void setWaitUntilLoad() {
        this.waitUntilLoaded = true;
    }

    /**
     * Injection fills mNetworkManager, which every download method uses, so it must run before any
     * load is started.
     */
    public ServersViewModel() {
        App.getInstance().component().inject(this);
    }

    /**
     * First reads the list for the current mode from Realm to choose between stored data and a
     * full reload. The fromDb flag decides what happens to a non-empty list and, inverted, becomes
     * the forced flag of any reload.
     */
    public void checkAndDownloadServers(boolean fromDb) {
        _isLoading.postValue(true);
        subscription = fromDbObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pojoServers -> {
                    // With stored servers and fromDb true, justLoadAsIs reads the list again and
                    // sorts it. With fromDb false only the status flags are set, and _servers
                    // keeps its value.
                    if (pojoServers != null && !pojoServers.isEmpty()) {
                        if (fromDb) {
                            loadFromDb();
                        } else {
                            _pingProgress.postValue(100);
                            _isLoading.postValue(false);
                            _isReady.postValue(true);
                        }
                    } else {
                        // An empty or null list, or a failed read, triggers a full reload. With
                        // fromDb false, that reload passes true on to selectSmokeObservable and so
                        // resets the connection preferences to Smoke defaults.
                        fullReloadServers(!fromDb);
                    }
                }, throwable -> fullReloadServers(!fromDb));
    }

    /**
     * Wraps the download and save of the TCP/UDP list in an observable. It emits 1 once and
     * completes after the save, or forwards the download or save error.
     */
    private Observable<Integer> loadTcpUdpServers() {
        return Observable.create(emitter -> {
            Timber.d("loadTcpUdpServers: %s", Thread.currentThread().getName());
            mNetworkManager.getServersObservable(true)
                    .flatMap(servers -> saveServersObservable(servers, true))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        emitter.onNext(1);
                        emitter.onCompleted();
                        Timber.d("loadTcpUdpServers: DONE");
                    }, emitter::onError);

        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Same as loadTcpUdpServers for the list requested with false, saved with withTcpUdp false. It
     * emits 2 instead of 1, which only changes the sum produced in loadAllServers.
     */
    private Observable<Integer> loadNonTcpUdpServers() {
        return Observable.create(emitter -> {
            Timber.d("loadNonTcpUdpServers: %s", Thread.currentThread().getName());
            mNetworkManager.getServersObservable(false)
                    .flatMap(servers -> saveServersObservable(servers, false))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        emitter.onNext(2);
                        emitter.onCompleted();
                        Timber.d("loadNonTcpUdpServers: DONE");
                    }, emitter::onError);

        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Downloads the Smoke list and saves it through saveSmokeObservable, which replaces both the
     * DefaultServer and RealmSmokeServer tables. Emits 1 and completes once saved.
     */
    private Observable<Integer> loadSmokeServers() {
        return Observable.create(emitter -> {
            Timber.d("loadSmokeServers: %s", Thread.currentThread().getName());
            mNetworkManager.getSmokeServersObservable()
                    .flatMap(ServersViewModel::saveSmokeObservable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        emitter.onNext(1);
                        emitter.onCompleted();
                        Timber.d("loadSmokeServers: DONE");

                    }, emitter::onError);

        }, Emitter.BackpressureMode.BUFFER);
    }
    private Observable<Integer> loadSmokeV2ServersOrSkip() {
        return Observable.create(emitter -> {
            // In the free version nothing is downloaded and 1 is emitted at once, so this source
            // does not hold back the zip in loadAllServers.
            if (!PrefUtils.isFreeVersion(App.getAppContext())) {
                Timber.d("loadSmokeV2ServersOrSkip: %s", Thread.currentThread().getName());
                mNetworkManager.getSmokeV2ServersObservable()
                        .flatMap(ServersViewModel::saveSmokeV2Observable)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aBoolean -> {
                            emitter.onNext(1);
                            emitter.onCompleted();
                            Timber.d("loadSmokeV2ServersOrSkip: DONE");
                        }, emitter::onError);
            } else {
                emitter.onNext(1);
                emitter.onCompleted();
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Stand-alone Smoke V2 download that reports its outcome through isSmokeV2ServersLoaded
     * instead of returning an observable. The free version posts false without any network call.
     */
    public void loadSmokeV2Servers() {
        if (!PrefUtils.isFreeVersion(App.getAppContext())) {
            Timber.d("loadSmokeV2ServersOrSkip: %s", Thread.currentThread().getName());
            mNetworkManager.getSmokeV2ServersObservable()
                    .flatMap(ServersViewModel::saveSmokeV2Observable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        Timber.d("loadSmokeV2Servers: DONE");
                        _isSmokeV2ServersLoaded.postValue(true);
                    }, throwable -> {
                        _isSmokeV2ServersLoaded.postValue(false);
                    });
        } else {
            _isSmokeV2ServersLoaded.postValue(false);
        }
    }

    /**
     * Runs the four downloads together and emits one value only after each source has emitted. The
     * value is 1 + 2 + 1 + 1 = 5 in both the free and paid versions, and an error in any source
     * fails the whole zip.
     */
    private Observable<Integer> loadAllServers(){
        return Observable.zip(
                loadTcpUdpServers(),
                loadNonTcpUdpServers(),
                loadSmokeServers(),
                loadSmokeV2ServersOrSkip(),
                (integer, integer2, integer3, integer4) -> integer + integer2 + integer3 + integer4
        );
    }

    /**
     * Full reload from the network. Each flatMap stage subscribes to the next only after the
     * previous one emits, and any error, including a failed anchor check, ends in errorLoad with
     * the error message. showError is passed on as the forced flag of selectSmokeObservable.
     */
    public void fullReloadServers(boolean showError) {
        _isLoading.postValue(true);
        _pingProgress.postValue(0);

        // The anchor check runs first, so without a working connection the chain fails before
        // deleteAllServers has wiped the stored servers.
        subscription = anchorObservable()
                .flatMap(m -> {
                    _pingProgress.postValue(5);
                    // Snapshots the stored servers into the temp lists and deletes them, except on
                    // the first run of the home screen.
                    return deleteAllServers();
                })
                .flatMap(m -> {
                    _pingProgress.postValue(10);
                    return loadAllServers();
                })
                .flatMap(m -> {
                    _pingProgress.postValue(20);
                    Timber.d("fullReloadServers: after merge %s", m);
                    // The Smoke list is fetched from the network a second time here, only to hand
                    // it to the ping step; the copy saved during loadAllServers is not read back.
                    return mNetworkManager.getSmokeServersObservable().subscribeOn(Schedulers.io());
                })
                .flatMap(smokeServers -> {
                    _pingProgress.postValue(30);
                    // The ping stage may advance progress by 55 points, from 30 up to 85, which is
                    // the value the next stage posts.
                    return pingResultsObservable(smokeServers, 55f);
                })
                .flatMap(m -> {
                    _pingProgress.postValue(85);
                    // With true, dropToDefaultSmoke switches Smoke mode on before the list is
                    // read, so fromDbObservable below picks the list it uses when Smoke is on.
                    return selectSmokeObservable(showError);
                })
                .flatMap(a -> saveLoadedServersToTempVars())
                .flatMap(m -> {
                    // saveLoadedServersToTempVars has already replaced the snapshot with the newly
                    // saved data, so a later revert restores this reload, not the state before it.
                    _pingProgress.postValue(90);
                    return fromDbObservable();
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(95);
                    // May change the stored selected server for free users; the list itself passes
                    // through unchanged.
                    return validateCurrentServerObservable(servers);
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(97);
                    // isSortByName is read when this stage runs, not when the reload started.
                    return sortObservable(servers, isSortByName);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pairPair -> {
                    _pingProgress.postValue(100);
                    // Publishes the list, or reports "Empty list" when waitUntilLoaded is set and
                    // nothing is left after filtering.
                    showServersList(pairPair);
                }, e -> errorLoad(e.getMessage()));
    }

    /**
     * Same chain as fullReloadServers without the anchor check and its 5% step, and with the
     * forced flag fixed to false, so connection preferences are not reset.
     */
    public void fullReloadServersWithLastAnchor() {
        _isLoading.postValue(true);
        _pingProgress.postValue(0);

        // Starts straight with the snapshot and wipe, so it relies on the connection already being
        // usable.
        subscription = deleteAllServers()
                .flatMap(m -> {
                    _pingProgress.postValue(10);
                    return loadAllServers();
                })
                .flatMap(m -> {
                    _pingProgress.postValue(20);
                    Timber.d("fullReloadServers: after merge %s", m);
                    return mNetworkManager.getSmokeServersObservable().subscribeOn(Schedulers.io());
                })
                .flatMap(smokeServers -> {
                    _pingProgress.postValue(30);
                    return pingResultsObservable(smokeServers, 55f);
                })
                .flatMap(m -> {
                    _pingProgress.postValue(85);
                    return selectSmokeObservable(false);
                })
                .flatMap(a -> saveLoadedServersToTempVars())
                .flatMap(m -> {
                    _pingProgress.postValue(90);
                    return fromDbObservable();
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(95);
                    return validateCurrentServerObservable(servers);
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(97);
                    return sortObservable(servers, isSortByName);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pairPair -> {
                    _pingProgress.postValue(100);
                    showServersList(pairPair);
                }, e -> errorLoad(e.getMessage()));
    }

    /**
     * Writes the temp snapshot back into Realm and republishes the list through the same read,
     * validate and sort stages as a reload, without any network call.
     */
    public void fullRevertingServers() {
        subscription = justObservable()
                .flatMap(a -> {
                    _pingProgress.postValue(10);
                    // saveServersObservable only inserts or updates rows by primary key, so
                    // RealmServer rows missing from the snapshot stay in the table.
                    return saveServersObservable(tempSimpleServersTCP, true);
                })
                .flatMap(b -> {
                    _pingProgress.postValue(20);
                    return saveServersObservable(tempSimpleServersNoneTCP, false);
                })
                .flatMap(m -> {
                    _pingProgress.postValue(30);
                    // Unlike the plain server saves, the Smoke save deletes the DefaultServer and
                    // RealmSmokeServer tables first, so they end up holding exactly the snapshot.
                    // The Smoke V2 save below does the same for its table.
                    return saveSmokeObservable(tempSmokeServers);
                })

                .flatMap(m -> {
                    _pingProgress.postValue(40);
                    return saveSmokeV2Observable(tempSmokeV2Servers);
                })

                .flatMap(a -> {
                    _pingProgress.postValue(60);
                    return fromDbObservable();
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(95);
                    return validateCurrentServerObservable(servers);
                })
                .flatMap(servers -> {
                    _pingProgress.postValue(97);
                    return sortObservable(servers, isSortByName);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pairPair -> {
                    // The snapshot is emptied only after a successful revert. On error it is kept,
                    // and a second revert writes the same data again.
                    tempSimpleServersTCP.clear();
                    tempSimpleServersNoneTCP.clear();
                    tempSmokeServers.clear();
                    tempSmokeV2Servers.clear();
                    _pingProgress.postValue(100);
                    showServersList(pairPair);
                }, e -> errorLoad(e.getMessage()));

    }

    /**
     * Re-sorts the list already published by passing that same list object, which sortObservable
     * filters and reorders in place.
     */
    private void reSort() {
        List<Server> list = servers.getValue();
        if (list == null || list.isEmpty()) {
            // Nothing has been published yet, so the stored list is loaded instead, which also
            // sorts it.
            checkAndDownloadServers(true);
        } else {
            _isLoading.postValue(true);
            // If sorting fails, a full reload follows with the forced flag false.
            subscription = sortObservable(list, isSortByName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showServersList, e -> fullReloadServers(false));
        }

    }

    /**
     * Sets loading before the database read, so the UI shows progress until showServersList or
     * errorLoad clears it.
     */
    private void loadFromDb() {
        _isLoading.postValue(true);
        justLoadAsIs();
    }

    /**
     * Clears loading and readiness and hands the message to the error LiveData. The server list
     * keeps its last value.
     */
    private void errorLoad(String localizedMessage) {
        _isLoading.postValue(false);
        _isReady.postValue(false);
        _error.postValue(localizedMessage);
    }

    /**
     * Reads the stored list for the current mode and sorts it without any network access. A
     * failure falls back to a full reload that does not reset preferences.
     */
    private void justLoadAsIs() {
        subscription = fromDbObservable()
                .flatMap(servers -> sortObservable(servers, isSortByName).subscribeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showServersList, e -> fullReloadServers(false));
    }

    /**
     * The pair holds the sorted list first and the selected index and name from sortObservable
     * second. Only the list reaches _servers.
     */
    private void showServersList(Pair<List<Server>, Pair<Integer, String>> pairPair) {
        if (pairPair.first.isEmpty() && waitUntilLoaded) {
            errorLoad("Empty list");
        } else {
            _isLoading.postValue(false);
            _isReady.postValue(true);
            _servers.postValue(pairPair.first);
        }
    }

    /**
     * Emits 1, first resetting preferences when forced is true. With false it changes nothing and
     * only lets the chain go on.
     */
    public static Observable<Integer> selectSmokeObservable(boolean forced) {
        return Observable.create(emitter -> {
            Timber.d("selectSmokeObservable: %s", forced);
            if (forced) {
                dropToDefaultSmoke();
            }
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Resets connection settings to plain Smoke mode with Hybrid transport and the full hop
     * function, switching off SSH, Smoke V2 and advanced custom settings.
     */
    public static void dropToDefaultSmoke() {
        // This check must run before setUseSSH(false) below. With the order swapped, the SSH flag
        // would already be false and the last server address and country code would stay set.
        if (PrefUtils.isUseSSH(App.getAppContext())) {
            PrefUtils.setLastServerAddress(App.getAppContext(), null);
            PrefUtils.setLastServerCountryCode(App.getAppContext(), null);
        }
        PrefUtils.setCustomSettingsUseAdvanced(App.getAppContext(), false);
        PrefUtils.setSettingHopFunction(App.getAppContext(), App.getAppContext().getString(R.string.full));
        PrefUtils.setSettingTransportType(App.getAppContext(), "Hybrid");

        PrefUtils.setUseSSH(App.getAppContext(), false);
        PrefUtils.setUseSmokeV2(App.getAppContext(), false);
        PrefUtils.setUseSmoke(App.getAppContext(), true);
    }

    /**
     * Emits one list of Server for the current mode, built inside a Realm call by
     * loadServerFromDatabase.
     */
    private Observable<List<Server>> fromDbObservable() {
        return Observable.create(emitter -> {
            Timber.d("fromDbObservable: %s", Thread.currentThread().getName());
            // The TCP/UDP server list is chosen when no Smoke, SSH or advanced custom mode is on,
            // so also in Smoke V2 mode, whose servers are named like it (as in
            // ConnectionViewModel); otherwise the other list is loaded.
            boolean defaultServer = !PrefUtils.isUseSmoke(App.getAppContext()) &&
                    !PrefUtils.isUseSSH(App.getAppContext()) &&
                    !PrefUtils.isCustomSettingsUseAdvanced(App.getAppContext());

            // true selects the rows saved with withTcpUdp true, false the others. The emitted list
            // holds newly built Server objects, so later stages can change it without writing to
            // Realm.
            emitter.onNext(Utils.executeRealm(realm -> {
                        return loadServerFromDatabase(realm, defaultServer);
                    }
            ));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Emits 1 once and completes. It starts fullRevertingServers so that its first save runs as a
     * flatMap stage.
     */
    public static Observable<Integer> justObservable() {
        return Observable.just(1);
    }

    /**
     * Keeps a free-version user from having a private server as the stored selection. The list is
     * emitted unchanged in every case.
     */
    public static Observable<List<Server>> validateCurrentServerObservable(List<Server> servers) {
        return Observable.create(emitter -> {
            Timber.d("validateCurrentServerObservable: %s", Thread.currentThread().getName());

            int indexSelected = 0;

            String selectedServer = PrefUtils.getSelectedServer(App.getAppContext());

            Timber.d("validateCurrentServerObservable: Previously selected server == %s", selectedServer);

            // With the fastest option on, the stored selection is left as it is.
            if (PrefUtils.isFastest(App.getAppContext())) {
                emitter.onNext(servers);
                return;
            }

            // A blank selection keeps index 0, the first server. Otherwise the tunnel suffix is
            // stripped and the first server whose name contains the rest is taken; for example,
            // "DE-UDP-TUN" becomes "DE" and matches the first name containing "DE".
            if (!selectedServer.trim().equals("")) {
                selectedServer = selectedServer.replace("-UDP-TUN", "").replace("-TCP-TUN", "");

                for (Server server : servers) {
                    if (server.getName().contains(selectedServer)) {
                        indexSelected = servers.indexOf(server);
                        break;
                    }
                }
            }

            // If the selected server, or by default the first one, is private (privateValue 1),
            // the first non-private server in list order becomes the stored selection. With no
            // non-private server the selection stays.
            if (!servers.isEmpty() && PrefUtils.isFreeVersion(App.getAppContext())) {
                if (servers.get(indexSelected).getPrivateValue() == 1) {
                    for (Server server : servers) {
                        if (server.getPrivateValue() == 0) {
                            PrefUtils.setSelectedServer(App.getAppContext(), server.getName());
                            break;
                        }
                    }
                }
            }
            emitter.onNext(servers);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Filters and orders the given list in place and emits it with the index and name of the
     * server to show as selected. The steps are: copy pings from PingedServer rows, filter for
     * Smoke or Smoke V2 mode, sort, move SAUDI_ARABIA_SERVER entries last, then locate the
     * selection.
     */
    public static Observable<Pair<List<Server>, Pair<Integer, String>>> sortObservable(List<Server> servers, boolean sortByName) {
        return Observable.create(emitter -> {
            Timber.d("sortObservable: %s, %s", Thread.currentThread().getName(), servers.size());

            for (Server s : servers) {
                // The lookup uses the name without its tunnel suffix, so "DE-TCP-TUN" and
                // "DE-UDP-TUN" both get the ping found for "DE". If no row exists or the Realm
                // file cannot be opened, the server keeps its current ping.
                String currentServer = s.getName().replace("-UDP-TUN", "").replace("-TCP-TUN", "");
                PingedServer server = null;
                try {
                    server = Utils.executeRealm(realm -> realm.where(PingedServer.class)
                            .equalTo("name", currentServer).findFirst());
                } catch (RealmFileException e) {

                }

                if (server != null) {
                    s.setPing(server.getPing());
                }
            }

            // In Smoke mode, when the RealmSmokeServer table has rows, only servers with a Smoke
            // entry of the same full name and a NAS version accepted by checkNasVersion are kept.
            // An empty table leaves the list unfiltered.
            if (PrefUtils.isUseSmoke(App.getAppContext())) {
                RealmResults<RealmSmokeServer> smokeServers = Utils.executeRealm(
                        realm -> realm.where(RealmSmokeServer.class).findAll()
                );

                if (smokeServers != null && !smokeServers.isEmpty()) {
                    List<Server> newServers = new ArrayList<>();
                    for (int i = 0; i < servers.size(); i++) {
                        Server server = servers.get(i);
                        RealmSmokeServer currentSmokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeServer.class)
                                .equalTo("name", server.getName())
                                .findFirst()
                        );

                        if (currentSmokeServer != null &&
                                currentSmokeServer.getNasVersion() != null &&
                                checkNasVersion(currentSmokeServer.getNasVersion())) {
                            newServers.add(server);
                        } else {
                            Timber.d("sortObservable: NOT SUPPORT %s", currentSmokeServer);
                        }
                    }
                    servers.clear();
                    servers.addAll(newServers);
                }
            } else if (PrefUtils.isUseSmokeV2(App.getAppContext())) {

                // In Smoke V2 mode the filter only needs a RealmSmokeV2Server with the same name;
                // an empty table again means no filtering. Smoke mode is checked first, so with
                // both flags set only the Smoke filter applies.
                RealmResults<RealmSmokeV2Server> smokeServers = Utils.executeRealm(
                        realm -> realm.where(RealmSmokeV2Server.class).findAll()
                );

                if (smokeServers != null && !smokeServers.isEmpty()) {
                    List<Server> newServers = new ArrayList<>();
                    for (int i = 0; i < servers.size(); i++) {
                        Server server = servers.get(i);
                        RealmSmokeV2Server currentSmokeServer = Utils.executeRealm(realm -> realm.where(RealmSmokeV2Server.class)
                                .equalTo("name", server.getName())
                                .findFirst()
                        );

                        if (currentSmokeServer != null) {
                            newServers.add(server);
                        } else {
                            Timber.d("sortObservable: NOT SUPPORT %s", currentSmokeServer);
                        }
                    }
                    servers.clear();
                    servers.addAll(newServers);
                }
            }

            // Sorting by name is a plain String compare, so upper-case names come before
            // lower-case ones.
            if (sortByName) {
                ArrayList<Server> copiedServers = new ArrayList<>(servers);
                Collections.sort(copiedServers, (server1, t1) -> server1.getName().compareTo(t1.getName()));
                servers.clear();
                servers.addAll(copiedServers);
            } else {
                // Smoke and SSH lists are ordered by ping, lowest first. Any other mode uses sort,
                // which keeps the tunnel variants of one server together.
                if (PrefUtils.isUseSmoke(App.getAppContext()) || PrefUtils.isUseSSH(App.getAppContext())) {
                    ArrayList<Server> copiedServers = new ArrayList<>(servers);
                    Collections.sort(copiedServers, (server, t1) -> server.getPing() - t1.getPing());
                    servers.clear();
                    servers.addAll(copiedServers);
                } else {
                    List<Server> sortedServers = sort(servers);
                    servers.clear();
                    servers.addAll(sortedServers);
                    sortedServers.clear();
                }
            }

            //move Saudiarabia server to the end
            List<Server> movedServers = new ArrayList<>();

            // Collects every server whose name contains SAUDI_ARABIA_SERVER, keeping their
            // relative order.
            for (int i = 0; i < servers.size(); i++) {
                Server server = servers.get(i);
                if (server.getName().contains(SAUDI_ARABIA_SERVER)) {
                    movedServers.add(server);
                }
            }

            // removeAll followed by addAll moves them to the end; for example, A, Saudiarabia1, B
            // becomes A, B, Saudiarabia1.
            servers.removeAll(movedServers);
            servers.addAll(movedServers);


            //find the previously selected server after sort
            int indexSelected = 0;

            String selectedServer = PrefUtils.getSelectedServer(App.getAppContext());

            Timber.d("sortObservable: Previously selected server == %s", selectedServer);

            // Same lookup as in validateCurrentServerObservable, repeated because the order has
            // changed. A blank selection or no match leaves index 0.
            if (!selectedServer.trim().equals("")) {
                String strippedServer = selectedServer.replace("-UDP-TUN", "").replace("-TCP-TUN", "");

                for (Server server : servers) {
                    if (server.getName().contains(strippedServer)) {
                        indexSelected = servers.indexOf(server);
                        break;
                    }
                }
            }

            // The size test stops the lookup on an empty list, where index 0 does not exist. For a
            // free user whose selection is private, the first non-private server becomes the
            // returned index and name; the stored preference is not changed here.
            if (indexSelected != -1 &&
                    indexSelected < servers.size() &&
                    PrefUtils.isFreeVersion(App.getAppContext()) &&
                    servers.get(indexSelected).getPrivateValue() == 1) {
                for (Server server : servers) {
                    if (server.getPrivateValue() == 0) {
                        selectedServer = server.getName();
                        indexSelected = servers.indexOf(server);
                        break;
                    }
                }
            }
            // The name in the result is the stored preference unless the free-version step above
            // replaced it.
            emitter.onNext(new Pair<>(servers, new Pair<>(indexSelected, selectedServer)));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * On any run except the first home run, snapshots all four tables into the temp lists, then
     * deletes the RealmServer, RealmSmokeServer and RealmSmokeV2Server rows. It emits 1 in both
     * cases.
     */
    public static Observable<Integer> deleteAllServers() {
        return Observable.create(emitter -> {
            Timber.d("deleteAllServers: %s", Thread.currentThread().getName());

            if (!PrefUtils.isHomeFirstRun(App.getAppContext())) {
                tempSimpleServersTCP = Utils.executeRealm(realm -> loadServerFromDatabase(realm, true));
                tempSimpleServersNoneTCP = Utils.executeRealm(realm -> loadServerFromDatabase(realm, false));
                tempSmokeServers = Utils.executeRealm(ServersViewModel::loadSmokeServerFromDatabase);
                tempSmokeV2Servers = Utils.executeRealm(ServersViewModel::loadSmokeV2ServerFromDatabase);

                // The snapshot must be taken before this call, since it reads the rows deleted
                // here. The three deletes run in one synchronous Realm call. The DefaultServer
                // table is left as is and replaced later by saveSmokeObservable.
                Utils.executeSyncRealm(realm -> {
                    deleteAllNonSmokeServers(realm);
                    deleteAllSmokeServers(realm);
                    deleteAllSmokeV2Servers(realm);
                    return null;
                });

            }
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Replaces the snapshot with what is now stored, after the new lists have been saved and
     * pinged.
     */
    public static Observable<Integer> saveLoadedServersToTempVars() {
        return Observable.create(emitter -> {
            Timber.d("saveLoadedServersToTempVars: %s", Thread.currentThread().getName());
            tempSimpleServersTCP = Utils.executeRealm(realm -> loadServerFromDatabase(realm, true));
            tempSimpleServersNoneTCP = Utils.executeRealm(realm -> loadServerFromDatabase(realm, false));
            tempSmokeServers = Utils.executeRealm(ServersViewModel::loadSmokeServerFromDatabase);

            tempSmokeV2Servers = Utils.executeRealm(ServersViewModel::loadSmokeV2ServerFromDatabase);
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Replaces both the DefaultServer and RealmSmokeServer tables with the given list in one
     * synchronous Realm call. Old rows are deleted first, so servers missing from the list do not
     * remain.
     */
    public static Observable<Integer> saveSmokeObservable(List<SmokeServer> smokeServers) {
        return Observable.create(emitter -> {
            Timber.d("saveSmokeServers: %s, %s", Thread.currentThread().getName(), smokeServers.size());

            Utils.executeSyncRealm(realm -> {
                deleteAllDefaultServers(realm);
                deleteAllSmokeServers(realm);
                saveDefaultServersToRealm(smokeServers, realm);
                saveSmokeServersToRealm(smokeServers, realm);

                return null;
            });
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Replaces the RealmSmokeV2Server table with the given list in one synchronous Realm call.
     */
    public static Observable<Integer> saveSmokeV2Observable(List<SmokeV2Server> smokeV2Servers) {
        return Observable.create(emitter -> {
            Timber.d("saveSmokeServers: %s, %s", Thread.currentThread().getName(), smokeV2Servers.size());

            Utils.executeSyncRealm(realm -> {
                deleteAllSmokeV2Servers(realm);
                saveSmokeV2ServersToRealm(smokeV2Servers, realm);

                return null;
            });
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Converts each Server into a RealmServer marked with isTcpUdp and upserts them all in one
     * synchronous Realm call; existing rows are not deleted first.
     */
    public static Observable<Integer> saveServersObservable(List<Server> servers, boolean isTcpUdp) {
        return Observable.create(emitter -> {
            Timber.d("saveServersObservable: %s, %s", isTcpUdp, servers);

            List<RealmServer> realmServers = new ArrayList<>();

            for (Server server : servers) {
                RealmServer realmServer = new RealmServer();
                realmServer.setStatus(server.getStatus());
                realmServer.setError(server.getError());
                realmServer.setUserName(server.getUsername());
                realmServer.setDriver(server.getDriver());
                realmServer.setSshUserKey(server.getSshUserKey());
                realmServer.setName(server.getName());
                realmServer.setCaCertificate(server.getCaCertificate());
                realmServer.setSshPort(server.getSshPort());
                realmServer.setProtocol(server.getProtocol());
                realmServer.setRemainingTime(server.getRemainingTime());
                realmServer.setSshUsername(server.getSshUsername());
                realmServer.setVpnPassword(server.getVpnPassword());
                realmServer.setOutIP(server.getOutIP());
                realmServer.setAddress(server.getAddress());
                realmServer.setPort(server.getPort());
                realmServer.setCountryCode(server.getCountryCode());
                realmServer.setWithTcpUdp(isTcpUdp);
                // The int flag becomes a boolean, where 1 means private and any other value does
                // not. loadServerFromDatabase maps it back to 1 or 0.
                realmServer.setOpenvpnPrivate(server.getPrivateValue() == 1);
                realmServers.add(realmServer);
            }

            Utils.executeSyncRealm(realm -> {
                realm.copyToRealmOrUpdate(realmServers);
                return null;
            });
            Timber.d("saveServersIntoDatabase: %s", Thread.currentThread().getName());
            emitter.onNext(1);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Pings the Smoke servers and emits 1 when the ping manager reports it has finished, or at
     * once for an empty list. Progress inside the ping is scaled into a share of remainingP points
     * starting at 30.
     */
    private Observable<Integer> pingResultsObservable(List<SmokeServer> smokeServers, float remainingP) {
        Timber.d("pingResultsObservable: %s", smokeServers.size());
        return Observable.create(emitter -> {
            if (smokeServers.isEmpty()) {
                emitter.onNext(1);
            } else {
                pingManager = new SmokePingManager(smokeServers);
                pingManager.pingAndSaveFastestServer(new SmokePingManager.PingCallback() {
                    @Override
                    public void onFinish() {
                        emitter.onNext(1);
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // Scales the manager's 0 to 100 progress into the range above 30. With
                        // remainingP 55, a progress of 40 posts 30 + 22 = 52, and 100 posts 85.
                        _pingProgress.postValue(30 + (int) (progress / 100f * remainingP));
                    }
                });
                // Unsubscribing the chain, for example in onDestroy, stops the running ping.
                emitter.setCancellation(() -> pingManager.stopPing());
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Emits 1 when the anchor ping reports success with a non-null address. Otherwise it fails
     * with the localized no-internet message, which the reload turns into errorLoad.
     */
    private Observable<Integer> anchorObservable() {
        Timber.d("anchorObservable: %s", Thread.currentThread().getName());

        return Observable.create(emitter -> {
            AnchorPingManager.PingCallback callback = (success, address, pingedServerList) -> {
                if (success && address != null) {
                    emitter.onNext(1);
                } else {
                    emitter.onError(new IllegalStateException(App.getAppContext().getString(R.string.error_no_internet_connection)));
                }
            };
            // The instance is not kept; only the callback passed here feeds the emitter.
            new AnchorPingManager(App.getAppContext(), callback);
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Builds one DefaultServer per Smoke server with the same fields, adds its listen IPs as
     * ListenIp children and upserts them all. Any exception is caught and printed, so a failure
     * here does not keep saveSmokeServersToRealm from running in the same Realm callback.
     */
    private static void saveDefaultServersToRealm(List<SmokeServer> smokeServers, Realm realm) {
        try {
            List<DefaultServer> defaultServers = new ArrayList<>();

            for (SmokeServer smokeServer : smokeServers) {
                DefaultServer defaultServer = new DefaultServer();
                defaultServer.setCountryCode(smokeServer.getCountryCode());
                defaultServer.setSshUserKey(smokeServer.getSshUserKey());
                defaultServer.setName(smokeServer.getName());
                defaultServer.setSshUsername(smokeServer.getSshUsername());
                defaultServer.setDomain(smokeServer.getDomain());
                defaultServer.setCa(smokeServer.getCa());
                defaultServer.setIpsecHidden(smokeServer.isIpsec_hidden());
                defaultServer.setOpenvpnPrivate(smokeServer.isOpenvpn_private());
                defaultServer.setMainIp(smokeServer.getMain_ip());
                defaultServer.setOpenvpnHidden(smokeServer.isOpenvpn_hidden());
                defaultServer.setNasVersion(smokeServer.getNasVersion());
                RealmList<ListenIp> listenIpPool = new RealmList<>();

                for (String ips : smokeServer.getListenIpPool()) {
                    ListenIp listenIp = new ListenIp();
                    listenIp.setListenIp(ips);
                    listenIpPool.add(listenIp);
                }

                defaultServer.setListenIpPool(listenIpPool);

                defaultServer.setIpsecSharedSecret(smokeServer.getIpsec_shared_secret());

                defaultServers.add(defaultServer);
            }

            realm.copyToRealmOrUpdate(defaultServers);

            Timber.d("saveDefaultServersToRealm: %s", smokeServers.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteAllSmokeServers(Realm realm) {
        Timber.d("deleteAllSmokeServers: ");
        realm.where(RealmSmokeServer.class).findAll().deleteAllFromRealm();
    }

    private static void deleteAllSmokeV2Servers(Realm realm) {
        Timber.d("deleteAllSmokeServers: ");
        realm.where(RealmSmokeV2Server.class).findAll().deleteAllFromRealm();
    }

    /**
     * Removes RealmServer rows of both withTcpUdp values.
     */
    private static void deleteAllNonSmokeServers(Realm realm) {
        Timber.d("deleteAllNonSmokeServers: ");
        realm.where(RealmServer.class).findAll().deleteAllFromRealm();
    }

    /**
     * Same mapping as saveDefaultServersToRealm, but into RealmSmokeServer and without catching
     * exceptions, so a failure here propagates out of the Realm callback in saveSmokeObservable.
     */
    private static void saveSmokeServersToRealm(List<SmokeServer> smokeServers, Realm realm) {
        List<RealmSmokeServer> realmServers = new ArrayList<>();

        Timber.d("saveSmokeServersToRealm: %s", smokeServers);

        for (SmokeServer smokeServer : smokeServers) {
            RealmSmokeServer realmSmokeServer = new RealmSmokeServer();

            realmSmokeServer.setCountryCode(smokeServer.getCountryCode());
            realmSmokeServer.setSshUserKey(smokeServer.getSshUserKey());
            realmSmokeServer.setName(smokeServer.getName());
            realmSmokeServer.setSshUsername(smokeServer.getSshUsername());
            realmSmokeServer.setDomain(smokeServer.getDomain());
            realmSmokeServer.setCa(smokeServer.getCa());
            realmSmokeServer.setIpsecHidden(smokeServer.isIpsec_hidden());
            realmSmokeServer.setOpenvpnPrivate(smokeServer.isOpenvpn_private());
            realmSmokeServer.setMainIp(smokeServer.getMain_ip());
            realmSmokeServer.setOpenvpnHidden(smokeServer.isOpenvpn_hidden());
            realmSmokeServer.setNasVersion(smokeServer.getNasVersion());
            RealmList<ListenIp> listenIpPool = new RealmList<>();

            for (String ips : smokeServer.getListenIpPool()) {
                ListenIp listenIp = new ListenIp();
                listenIp.setListenIp(ips);
                listenIpPool.add(listenIp);
            }

            realmSmokeServer.setListenIpPool(listenIpPool);
            realmSmokeServer.setIpsecSharedSecret(smokeServer.getIpsec_shared_secret());
            // Only servers with country code TW are logged in full. The country code must be
            // non-null at this point.
            if (smokeServer.getCountryCode().equals("TW")) {
                Timber.d("saveSmokeServersToRealm: %s", smokeServer);
            }

            realmServers.add(realmSmokeServer);
        }

        realm.copyToRealmOrUpdate(realmServers);

        Timber.d("saveSmokeServersToRealm: %s", smokeServers.size());
    }

    /**
     * Maps each Smoke V2 server into a RealmSmokeV2Server, with listen IPs and ports as child
     * lists and the port range as a separate RealmPortsRange object, then upserts them all.
     */
    private static void saveSmokeV2ServersToRealm(List<SmokeV2Server> smokeV2Servers, Realm realm) {
        List<RealmSmokeV2Server> realmServers = new ArrayList<>();

        Timber.d("saveSmokeServersToRealm: %s", smokeV2Servers);

        for (SmokeV2Server smokeServer : smokeV2Servers) {
            RealmSmokeV2Server realmSmokeV2Server = new RealmSmokeV2Server();

            realmSmokeV2Server.setPublicKey(smokeServer.getPublicKey());
            realmSmokeV2Server.setDomain(smokeServer.getDomain());
            realmSmokeV2Server.setName(smokeServer.getName());
            RealmList<ListenIp> listenIpPool = new RealmList<>();

            for (String ips : smokeServer.getListenIpPool()) {
                ListenIp listenIp = new ListenIp();
                listenIp.setListenIp(ips);
                listenIpPool.add(listenIp);
            }

            realmSmokeV2Server.setListenIpPool(listenIpPool);
            realmSmokeV2Server.setNasId(smokeServer.getNasId());
            realmSmokeV2Server.setCountryCode(smokeServer.getCountryCode());

            RealmList<RealmPort> ports = new RealmList<>();

            for (String port : smokeServer.getPorts()) {
                RealmPort realmPort = new RealmPort();
                realmPort.setPort(port);
                ports.add(realmPort);
            }

            realmSmokeV2Server.setPorts(ports);

            RealmPortsRange portsRange = new RealmPortsRange();
            portsRange.setFirst(smokeServer.getPortsRangeFirst());
            portsRange.setLast(smokeServer.getPortsRangeLast());
            realmSmokeV2Server.setPortsRange(portsRange);

            realmServers.add(realmSmokeV2Server);
        }

        realm.copyToRealmOrUpdate(realmServers);

        Timber.d("saveSmokeServersToRealm: %s", smokeV2Servers.size());
    }


    /**
     * Called before the Smoke save, so the DefaultServer table holds only the newly saved list.
     */
    private static void deleteAllDefaultServers(Realm realm) {
        realm.where(DefaultServer.class).findAll().deleteAllFromRealm();
    }

    /**
     * Expects at least three dot-separated numeric parts and reads the second and third. For
     * example, "1.7.4" and "1.8.0" pass, while "1.7.3" fails. Fewer parts or a non-numeric part
     * make it throw.
     */
    private static boolean checkNasVersion(String version) {
        // supported from minor.patch 7.4 onwards
        String[] verArr = version.split("\\.");

        int minorVer = Integer.parseInt(verArr[1]);
        int patchVer = Integer.parseInt(verArr[2]);
        return (minorVer >= 7 && patchVer >= 4) || minorVer >= 8;
    }

    /**
     * Reads the RealmServer rows with the given withTcpUdp flag and copies each into a new Server.
     * It needs an open Realm, which callers supply through Utils.executeRealm.
     */
    public static List<Server> loadServerFromDatabase(Realm realm, boolean withTCP) {
        List<Server> servers = new ArrayList<>();

        RealmResults<RealmServer> realmServers = realm.where(RealmServer.class)
                .equalTo("withTcpUdp", withTCP)
                .findAll();
        Timber.d("loadServerFromDatabase: %s, %s", withTCP, realmServers);
        for (RealmServer realmServer : realmServers) {
            Server server = new Server();
            server.setStatus(realmServer.getStatus());
            server.setError(realmServer.getError());
            server.setUsername(realmServer.getUserName());
            server.setDriver(realmServer.getDriver());
            server.setSshUserKey(realmServer.getSshUserKey());
            server.setName(realmServer.getName());
            server.setCaCertificate(realmServer.getCaCertificate());
            server.setSshPort(realmServer.getSshPort());
            server.setProtocol(realmServer.getProtocol());
            server.setRemainingTime(realmServer.getRemainingTime());
            server.setSshUsername(realmServer.getSshUsername());
            server.setVpnPassword(realmServer.getVpnPassword());
            server.setOutIP(realmServer.getOutIP());
            server.setAddress(realmServer.getAddress());
            server.setPort(realmServer.getPort());
            server.setCountryCode(realmServer.getCountryCode());
            // privateValue is 1 for a private server and 0 otherwise.
            server.setPrivateValue(realmServer.isOpenvpnPrivate() ? 1 : 0);

            // Skips a server equal to one already added, as decided by Server.equals.
            if (!servers.contains(server)) {
                servers.add(server);
            }
        }

        return servers;
    }

    /**
     * Copies every RealmSmokeServer row into a new SmokeServer, turning listen IPs back into
     * strings and dropping duplicates by equals.
     */
    public static List<SmokeServer> loadSmokeServerFromDatabase(Realm realm) {
        List<SmokeServer> smokeServers = new ArrayList<>();

        RealmResults<RealmSmokeServer> realmSmokeServers = realm.where(RealmSmokeServer.class).findAll();
        Timber.d("loadSmokeServerFromDatabase: %s", realmSmokeServers);
        for (RealmSmokeServer realmSmokeServer : realmSmokeServers) {
            SmokeServer smokeServer = new SmokeServer();
            smokeServer.setCountryCode(realmSmokeServer.getCountryCode());
            smokeServer.setSshUserKey(realmSmokeServer.getSshUserKey());
            smokeServer.setName(realmSmokeServer.getName());
            smokeServer.setSshUsername(realmSmokeServer.getSshUsername());
            smokeServer.setDomain(realmSmokeServer.getDomain());
            smokeServer.setCa(realmSmokeServer.getCa());
            smokeServer.setIpsec_hidden(realmSmokeServer.isIpsecHidden());
            smokeServer.setOpenvpn_private(realmSmokeServer.isOpenvpnPrivate());
            smokeServer.setMain_ip(realmSmokeServer.getMainIp());
            smokeServer.setOpenvpn_hidden(realmSmokeServer.isOpenvpnHidden());
            smokeServer.setNasVersion(realmSmokeServer.getNasVersion());
            List<String> listenIps = new ArrayList<>();
            for (ListenIp listenIp : realmSmokeServer.getListenIpPool()) {
                listenIps.add(listenIp.getListenIp());
            }
            smokeServer.setListenIpPool(listenIps);
            smokeServer.setIpsec_shared_secret(realmSmokeServer.getIpsecSharedSecret());

            if (!smokeServers.contains(smokeServer)) {
                smokeServers.add(smokeServer);
            }
        }

        return smokeServers;
    }

    /**
     * Copies every RealmSmokeV2Server row into a new SmokeV2Server. Each row must have a port
     * range object, as saveSmokeV2ServersToRealm writes one for every server.
     */
    public static List<SmokeV2Server> loadSmokeV2ServerFromDatabase(Realm realm) {
        List<SmokeV2Server> smokeServers = new ArrayList<>();

        RealmResults<RealmSmokeV2Server> realmSmokeServers = realm.where(RealmSmokeV2Server.class).findAll();
        Timber.d("loadSmokeV2ServerFromDatabase: %s", realmSmokeServers);
        for (RealmSmokeV2Server realmSmokeServer : realmSmokeServers) {
            SmokeV2Server smokeV2Server = new SmokeV2Server();
            smokeV2Server.setPublicKey(realmSmokeServer.getPublicKey());
            smokeV2Server.setDomain(realmSmokeServer.getDomain());
            smokeV2Server.setName(realmSmokeServer.getName());

            List<String> listenIps = new ArrayList<>();
            for (ListenIp listenIp : realmSmokeServer.getListenIpPool()) {
                listenIps.add(listenIp.getListenIp());
            }
            smokeV2Server.setListenIpPool(listenIps);
            smokeV2Server.setNasId(realmSmokeServer.getNasId());
            smokeV2Server.setCountryCode(realmSmokeServer.getCountryCode());

            List<String> ports = new ArrayList<>();
            for (RealmPort port : realmSmokeServer.getPorts()) {
                ports.add(port.getPort());
            }
            smokeV2Server.setPorts(ports);

            SmokeV2ServerPortsRange portsRange = new SmokeV2ServerPortsRange();
            portsRange.setFirst(realmSmokeServer.getPortsRange().getFirst());
            portsRange.setLast(realmSmokeServer.getPortsRange().getLast());
            smokeV2Server.setPortsRange(portsRange);

            if (!smokeServers.contains(smokeV2Server)) {
                smokeServers.add(smokeV2Server);
            }
        }

        return smokeServers;
    }

    /**
     * Groups servers by name without the tunnel suffix and orders the groups by the ping of the
     * first server seen in each, then lists each group's members by name. For example, DE-TCP-TUN
     * (ping 40), FR (ping 20) and DE-UDP-TUN give FR, DE-TCP-TUN, DE-UDP-TUN.
     */
    private static List<Server> sort(List<Server> servers) {
        Map<String, Server> uniqMap = new HashMap<>();
        Map<Server, List<Server>> uniqMapList = new HashMap<>();

        for (Server server : servers) {
            String name = server.getName();
            // A name with TUN and TCP loses "-TCP-TUN", and any other TUN name loses "-UDP-TUN". A
            // name without TUN is its own base name.
            if (name.contains("TUN")) {
                if (name.contains("TCP")) {
                    name = name.replace("-TCP-TUN", "");
                } else {
                    name = name.replace("-UDP-TUN", "");
                }
                addToMap(name, server, uniqMap, uniqMapList);
            } else {
                addToMap(name, server, uniqMap, uniqMapList);
            }
        }

        // uniqMap holds one representative per base name, so only the representatives are sorted
        // by ping.
        List<Server> pingedServers = new ArrayList<>(uniqMap.values());
        Collections.sort(pingedServers, (server, t1) -> server.getPing() - t1.getPing());

        List<Server> total = new ArrayList<>();

        // uniqMapList is keyed by the representative Server object, so this lookup depends on
        // Server's equals and hashCode matching the key stored by addToMap.
        for (Server server : pingedServers) {
            if (uniqMapList.containsKey(server)) {
                List<Server> sameList = uniqMapList.get(server);
                if (sameList != null) {
                    Collections.sort(sameList, (server1, t1) -> server1.getName().compareTo(t1.getName()));
                    total.addAll(sameList);
                }
            }
        }

        return total;
    }

    /**
     * Records server under its base name. The first server seen for a name becomes the
     * representative, and the list kept for that representative is replaced by a copy with this
     * server appended. For example, adding DE-TCP-TUN and then DE-UDP-TUN maps DE-TCP-TUN to
     * [DE-TCP-TUN, DE-UDP-TUN].
     */
    private static void addToMap(String name, Server server, Map<String, Server> uniqMap, Map<Server, List<Server>> uniqMapList) {
        Server streamLined;
        if (!uniqMap.containsKey(name)) {
            uniqMap.put(name, server);
            streamLined = server;
        } else {
            streamLined = uniqMap.get(name);
        }
        List<Server> list = new ArrayList<>();

        if (uniqMapList.containsKey(streamLined)) {
            list.clear();
            List<Server> traversingList = uniqMapList.get(streamLined);
            if (traversingList != null) {
                list.addAll(traversingList);
            }
        }

        list.add(server);

        if (streamLined != null) {
            uniqMapList.put(streamLined, list);
        }
    }
}
