/*
 * Declares the app-wide graph built from AppModule. Two provision methods return the shared
 * NetworkManager and Bus. The inject methods fill the fields of services, receivers, view models,
 * a fragment, the older MainActivity screens and background tasks. Each inject call sets the
 * target's fields from the component's cached objects, so a target must be injected before it
 * reads them. Because the component is @Singleton, each @Singleton binding in AppModule yields one
 * instance per component object.
 */
package com.jaltatec.wasel.di;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVpnManagementThread;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.VPNManager;
import com.jaltatec.wasel.receivers.AirplaneModeReceiver;
import com.jaltatec.wasel.receivers.ConnectionJob;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver;
import com.jaltatec.wasel.receivers.LoadFreeTimeReceiver;
import com.jaltatec.wasel.receivers.ScreenModeReceiver;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.receivers.UpdateTimerReceiver;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.tasks.AuthenticationTask;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask;
import com.jaltatec.wasel.tasks.ObtainServerListTask;
import com.jaltatec.wasel.services.BvpnTileService;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionViewModel;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class})
public interface AppComponent {

    // Only these two provision methods are visible to components that depend on this one, such as
    // ActivityComponent; the inject methods are not.
    NetworkManager networkManager();

    Bus bus();

    void inject(VPNThreadCommandReceiver vpnThreadCommandReceiver);

    // Both VPN services receive NetworkManager and Bus; only OpenVPNService also takes SSHManager.
    void inject(OpenVPNService service);

    void inject(SmokeV2VpnService service);

    void inject(BatterySavingModeService service);

    void inject(ConnectionStateReceiver connectionStateReceiver);

    void inject(ScreenModeReceiver screenModeReceiver);

    void inject(OpenVpnManagementThread openVpnManagementThread);

    void inject(AirplaneModeReceiver airplaneModeReceiver);

    void inject(TimeCountService service);

    void inject(BvpnTileService service);

    void inject(LoadFreeTimeReceiver loadFreeTimeReceiver);

    void inject(ConnectionJob connectionJob);

    void inject(ServersViewModel serversViewModel);

    void inject(AccountViewModel accountViewModel);

    void inject(ConnectionViewModel connectionViewModel);

    void inject(ConnectionFragment connectionFragment);

    // The older screens (MainActivity with its fragments and tasks) and what they build.

    void inject(MainActivity activity);

    // In DaggerAppComponent this sets only the Bus field of the manager passed in.
    void inject(VPNManager manager);

    void inject(FragmentConnection fragmentConnection);

    void inject(UpdateTimerReceiver receiver);

    void inject(AuthenticationTask task);

    void inject(BackendPurchaseReportTask task);

    void inject(FlushUserFromServerTask task);

    void inject(ObtainProfileDataTask task);

    void inject(ObtainServerListTask task);
}
