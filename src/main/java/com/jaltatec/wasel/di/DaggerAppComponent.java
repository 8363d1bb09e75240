/*
 * Wires AppModule's bindings into one object graph and fills the fields of services, receivers,
 * view models, fragments and tasks. initialize creates every provider once, wrapping each in
 * DoubleCheck so its first get() result is cached and reused. The inject methods then copy those
 * cached objects into the target's fields. Bus, context, SSHManager and NetworkManager are wired
 * at construction but only built at first request. The VPNManager and DialogManager used by the
 * older screens come from a VpnConnectionModule that is itself created only on first demand.
 */
package com.jaltatec.wasel.di;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.MainActivity_MembersInjector;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService_MembersInjector;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVpnManagementThread;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVpnManagementThread_MembersInjector;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.fragments.FragmentConnection_MembersInjector;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.SSHManager_Factory;
import com.jaltatec.wasel.managers.VPNManager;
import com.jaltatec.wasel.managers.VPNManager_MembersInjector;
import com.jaltatec.wasel.receivers.AirplaneModeReceiver;
import com.jaltatec.wasel.receivers.AirplaneModeReceiver_MembersInjector;
import com.jaltatec.wasel.receivers.ConnectionJob;
import com.jaltatec.wasel.receivers.ConnectionJob_MembersInjector;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver_MembersInjector;
import com.jaltatec.wasel.receivers.LoadFreeTimeReceiver;
import com.jaltatec.wasel.receivers.LoadFreeTimeReceiver_MembersInjector;
import com.jaltatec.wasel.receivers.ScreenModeReceiver;
import com.jaltatec.wasel.receivers.ScreenModeReceiver_MembersInjector;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.receivers.TimeCountService_MembersInjector;
import com.jaltatec.wasel.receivers.UpdateTimerReceiver;
import com.jaltatec.wasel.receivers.UpdateTimerReceiver_MembersInjector;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver_MembersInjector;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.services.BatterySavingModeService_MembersInjector;
import com.jaltatec.wasel.services.BvpnTileService;
import com.jaltatec.wasel.services.BvpnTileService_MembersInjector;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.services.SmokeV2VpnService_MembersInjector;
import com.jaltatec.wasel.tasks.AuthenticationTask;
import com.jaltatec.wasel.tasks.AuthenticationTask_MembersInjector;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask_MembersInjector;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask_MembersInjector;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask_MembersInjector;
import com.jaltatec.wasel.tasks.ObtainServerListTask;
import com.jaltatec.wasel.tasks.ObtainServerListTask_MembersInjector;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.ui.home.account.AccountViewModel_MembersInjector;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment_MembersInjector;
import com.jaltatec.wasel.ui.home.connect.ConnectionViewModel;
import com.jaltatec.wasel.ui.home.connect.ConnectionViewModel_MembersInjector;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

import org.apache.http.NameValuePair;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Shared by every inject method and by NetworkManager's own factory, so the Bus a target
   * receives directly is the same one its NetworkManager was built with.
   */
  private Provider<Bus> provideBusProvider;

  private Provider<Context> getApplicationContextProvider;

  private Provider<SSHManager> sSHManagerProvider;

  private Provider<NetworkManager> provideNetworkManagerProvider;

  /**
   * Null until vpnConnectionModule() first runs; read and written only through that synchronized
   * method.
   */
  private VpnConnectionModule vpnConnectionModule;

  /**
   * Both wrap lambdas rather than factories, so their objects come from VpnConnectionModule and
   * are cached once per component.
   */
  private Provider<VPNManager> provideVPNManagerProvider;

  private Provider<DialogManager> provideDialogManagerProvider;

  /**
   * Injectors for the older screens and tasks, built once in initialize and reused for every
   * inject call of that type.
   */
  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<FragmentConnection> fragmentConnectionMembersInjector;

  private MembersInjector<AuthenticationTask> authenticationTaskMembersInjector;

  private MembersInjector<BackendPurchaseReportTask> backendPurchaseReportTaskMembersInjector;

  private MembersInjector<FlushUserFromServerTask> flushUserFromServerTaskMembersInjector;

  private MembersInjector<ObtainProfileDataTask> obtainProfileDataTaskMembersInjector;

  private MembersInjector<ObtainServerListTask> obtainServerListTaskMembersInjector;

  /**
   * Reachable only through Builder, which ensures a non-null AppModule before initialize reads it.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Use builder() to pass a custom AppModule; create() covers the default case.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same as builder().build() with a fresh default AppModule.
   */
  public static AppComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck caches the first value each factory returns, so every later get() hands back
    // that same Bus; the factories themselves build a new object on each call.
    this.provideBusProvider = DoubleCheck.provider(AppModule_ProvideBusFactory.create(builder.appModule));
    this.getApplicationContextProvider = DoubleCheck.provider(AppModule_GetApplicationContextFactory.create(builder.appModule));
    // SSHManager is built by its own factory rather than by AppModule, yet it is cached the same
    // way and shared with NetworkManager.
    this.sSHManagerProvider = DoubleCheck.provider(SSHManager_Factory.create());
    // This must come after the three providers above, because create() captures the provider
    // objects as they are now. A field still null here would be captured as null and throw on the
    // first get().
    this.provideNetworkManagerProvider = DoubleCheck.provider(AppModule_ProvideNetworkManagerFactory.create(builder.appModule, getApplicationContextProvider, provideBusProvider, sSHManagerProvider));
    // The older screens get their VPNManager and DialogManager from VpnConnectionModule; their Bus
    // and SSHManager are the ones above, shared with the rest of the app.
    this.provideVPNManagerProvider = DoubleCheck.provider(() -> vpnConnectionModule().provideVPNManager());
    // The lambdas call vpnConnectionModule() only when a VPNManager or DialogManager is first
    // requested, not during initialize, so the module and its context lookup are deferred past
    // construction.
    this.provideDialogManagerProvider = DoubleCheck.provider(() -> vpnConnectionModule().provideDialogManager());
    // Each injector takes a do-nothing injector for the supertype, so only the fields listed after
    // it are set; MainActivity gets just the DialogManager.
    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(MembersInjectors.<Activity>noOp(), provideDialogManagerProvider);
    // Of the older targets, only FragmentConnection receives the VPNManager; it shares the Bus
    // with the newer classes.
    this.fragmentConnectionMembersInjector = FragmentConnection_MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideBusProvider, provideVPNManagerProvider, provideDialogManagerProvider);
    this.authenticationTaskMembersInjector = AuthenticationTask_MembersInjector.create(MembersInjectors.<AsyncTask<String, Void, String[]>>noOp(), provideDialogManagerProvider);
    this.backendPurchaseReportTaskMembersInjector = BackendPurchaseReportTask_MembersInjector.create(MembersInjectors.<AsyncTask<List<NameValuePair>, Void, Object>>noOp(), provideDialogManagerProvider);
    // FlushUserFromServerTask gets the same cached SSHManager instance that OpenVPNService,
    // VPNThreadCommandReceiver and NetworkManager receive.
    this.flushUserFromServerTaskMembersInjector = FlushUserFromServerTask_MembersInjector.create(MembersInjectors.<AsyncTask<String, Void, Void>>noOp(), sSHManagerProvider, provideDialogManagerProvider, provideBusProvider);
    this.obtainProfileDataTaskMembersInjector = ObtainProfileDataTask_MembersInjector.create(MembersInjectors.<AsyncTask<Void, Void, String>>noOp(), provideDialogManagerProvider);
    // ObtainServerListTask receives the DialogManager and the shared Bus but no NetworkManager.
    this.obtainServerListTaskMembersInjector = ObtainServerListTask_MembersInjector.create(MembersInjectors.<AsyncTask<String, Void, String>>noOp(), provideDialogManagerProvider, provideBusProvider);
  }

  /**
   * Made on first use: the app builds this component while it is being attached, before it can
   * hand out the application context the module keeps for VPNManager.
   */
  private synchronized VpnConnectionModule vpnConnectionModule() {
    // The synchronized method plus this null check mean two threads asking at once still share one
    // module. DoubleCheck then keeps the VPNManager and DialogManager that module produces.
    if (vpnConnectionModule == null) {
      // getApplicationContextProvider.get() throws NullPointerException if AppModule returns a
      // null context, since its factory checks for null.
      vpnConnectionModule = new VpnConnectionModule(getApplicationContextProvider.get());
    }
    return vpnConnectionModule;
  }

  @Override
  public NetworkManager networkManager() {
    // The first call builds NetworkManager, and through it the Bus, context and SSHManager if they
    // are not built yet; later calls return the cached instance.
    return provideNetworkManagerProvider.get();
  }

  @Override
  public Bus bus() {
    // Returns the same Bus that every inject method in this class hands out.
    return provideBusProvider.get();
  }

  @Override
  public void inject(VPNThreadCommandReceiver vpnThreadCommandReceiver) {
    injectVPNThreadCommandReceiver(vpnThreadCommandReceiver);
  }

  @Override
  public void inject(OpenVPNService service) {
    injectOpenVPNService(service);
  }

  @Override
  public void inject(SmokeV2VpnService service) {
    injectSmokeV2VpnService(service);
  }

  @Override
  public void inject(BatterySavingModeService service) {
    injectBatterySavingModeService(service);
  }

  @Override
  public void inject(ConnectionStateReceiver connectionStateReceiver) {
    injectConnectionStateReceiver(connectionStateReceiver);
  }

  @Override
  public void inject(ScreenModeReceiver screenModeReceiver) {
    injectScreenModeReceiver(screenModeReceiver);
  }

  @Override
  public void inject(OpenVpnManagementThread openVpnManagementThread) {
    injectOpenVpnManagementThread(openVpnManagementThread);
  }

  @Override
  public void inject(AirplaneModeReceiver airplaneModeReceiver) {
    injectAirplaneModeReceiver(airplaneModeReceiver);
  }

  @Override
  public void inject(TimeCountService service) {
    injectTimeCountService(service);
  }

  @Override
  public void inject(BvpnTileService service) {
    injectBvpnTileService(service);
  }

  @Override
  public void inject(LoadFreeTimeReceiver loadFreeTimeReceiver) {
    injectLoadFreeTimeReceiver(loadFreeTimeReceiver);
  }

  @Override
  public void inject(ConnectionJob connectionJob) {
    injectConnectionJob(connectionJob);
  }

  @Override
  public void inject(ServersViewModel serversViewModel) {
    injectServersViewModel(serversViewModel);
  }

  @Override
  public void inject(AccountViewModel accountViewModel) {
    injectAccountViewModel(accountViewModel);
  }

  @Override
  public void inject(ConnectionViewModel connectionViewModel) {
    injectConnectionViewModel(connectionViewModel);
  }

  @Override
  public void inject(ConnectionFragment connectionFragment) {
    injectConnectionFragment(connectionFragment);
  }

  @Override
  public void inject(MainActivity activity) {
    // The inject methods above call static field setters through private helpers; the older
    // targets instead go through MembersInjector objects prepared in initialize.
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(VPNManager manager) {
    // Sets only the Bus; this VPNManager is whatever object the caller passes, not necessarily the
    // one VpnConnectionModule provides.
    VPNManager_MembersInjector.injectMBus(manager, provideBusProvider.get());
  }

  @Override
  public void inject(FragmentConnection fragmentConnection) {
    fragmentConnectionMembersInjector.injectMembers(fragmentConnection);
  }

  @Override
  public void inject(UpdateTimerReceiver receiver) {
    // As with VPNManager, only the Bus is set.
    UpdateTimerReceiver_MembersInjector.injectMBus(receiver, provideBusProvider.get());
  }

  @Override
  public void inject(AuthenticationTask task) {
    authenticationTaskMembersInjector.injectMembers(task);
  }

  @Override
  public void inject(BackendPurchaseReportTask task) {
    backendPurchaseReportTaskMembersInjector.injectMembers(task);
  }

  @Override
  public void inject(FlushUserFromServerTask task) {
    flushUserFromServerTaskMembersInjector.injectMembers(task);
  }

  @Override
  public void inject(ObtainProfileDataTask task) {
    obtainProfileDataTaskMembersInjector.injectMembers(task);
  }

  @Override
  public void inject(ObtainServerListTask task) {
    obtainServerListTaskMembersInjector.injectMembers(task);
  }

  private VPNThreadCommandReceiver injectVPNThreadCommandReceiver(
      VPNThreadCommandReceiver instance) {
    // Each get() returns the component-wide cached object, so any call order gives the same three
    // instances; whichever runs first may trigger construction.
    VPNThreadCommandReceiver_MembersInjector.injectMBus(instance, provideBusProvider.get());
    VPNThreadCommandReceiver_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    VPNThreadCommandReceiver_MembersInjector.injectMSSHManager(instance, sSHManagerProvider.get());
    return instance;
  }

  private OpenVPNService injectOpenVPNService(OpenVPNService instance) {
    // This SSHManager and the one NetworkManager was built with are the same object, because both
    // come from sSHManagerProvider.
    OpenVPNService_MembersInjector.injectMSSHManager(instance, sSHManagerProvider.get());
    OpenVPNService_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    OpenVPNService_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * Unlike OpenVPNService, this service gets no SSHManager field, only NetworkManager and Bus.
   */
  private SmokeV2VpnService injectSmokeV2VpnService(SmokeV2VpnService instance) {
    SmokeV2VpnService_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    SmokeV2VpnService_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  private BatterySavingModeService injectBatterySavingModeService(
      BatterySavingModeService instance) {
    BatterySavingModeService_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    BatterySavingModeService_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  private ConnectionStateReceiver injectConnectionStateReceiver(
      ConnectionStateReceiver instance) {
    // Receivers, jobs and view models that take only a NetworkManager get the same instance every
    // other target receives.
    ConnectionStateReceiver_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private ScreenModeReceiver injectScreenModeReceiver(ScreenModeReceiver instance) {
    ScreenModeReceiver_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private OpenVpnManagementThread injectOpenVpnManagementThread(
      OpenVpnManagementThread instance) {
    OpenVpnManagementThread_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  private AirplaneModeReceiver injectAirplaneModeReceiver(AirplaneModeReceiver instance) {
    AirplaneModeReceiver_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    AirplaneModeReceiver_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  private TimeCountService injectTimeCountService(TimeCountService instance) {
    TimeCountService_MembersInjector.injectMBus(instance, provideBusProvider.get());
    TimeCountService_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private BvpnTileService injectBvpnTileService(BvpnTileService instance) {
    BvpnTileService_MembersInjector.injectMBus(instance, provideBusProvider.get());
    BvpnTileService_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private LoadFreeTimeReceiver injectLoadFreeTimeReceiver(LoadFreeTimeReceiver instance) {
    LoadFreeTimeReceiver_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private ConnectionJob injectConnectionJob(ConnectionJob instance) {
    ConnectionJob_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private ServersViewModel injectServersViewModel(ServersViewModel instance) {
    ServersViewModel_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private AccountViewModel injectAccountViewModel(AccountViewModel instance) {
    AccountViewModel_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    return instance;
  }

  private ConnectionViewModel injectConnectionViewModel(ConnectionViewModel instance) {
    ConnectionViewModel_MembersInjector.injectMNetworkManager(instance, provideNetworkManagerProvider.get());
    ConnectionViewModel_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * ConnectionFragment receives only the Bus; ConnectionViewModel is the one given NetworkManager.
   */
  private ConnectionFragment injectConnectionFragment(ConnectionFragment instance) {
    ConnectionFragment_MembersInjector.injectMBus(instance, provideBusProvider.get());
    return instance;
  }

  /**
   * Lets callers supply their own AppModule; otherwise build() makes a default one.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    /**
     * Calling build() twice on one Builder yields two components that share the AppModule but not
     * its cached objects, since each component makes its own DoubleCheck providers.
     */
    public AppComponent build() {
      // appModule is null only when appModule(...) was never called.
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // Preconditions.checkNotNull rejects a null module with NullPointerException, so build()
      // never silently replaces a null the caller passed.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
