/*
 * Declares the object graph's contract. Each inject overload fills the injected fields of one
 * concrete type: the main activity, the VPN service and manager, the connection fragment, three
 * receivers and six background tasks. The four getters hand out the same four types that
 * VpnConnectionModule provides as singletons, so code that is not injected can still reach the
 * shared bus and managers. Only the types listed here can be injected through this graph; a new
 * injected class needs its own overload added here.
 */
package com.jaltatec.wasel.di;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.VPNManager;
import com.jaltatec.wasel.receivers.ConnectionStateReceiver;
import com.jaltatec.wasel.receivers.UpdateTimerReceiver;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.tasks.AuthenticationTask;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask;
import com.jaltatec.wasel.tasks.ObtainServerListTask;
import com.jaltatec.wasel.tasks.StartVPNConnectionTask;

public interface MainGraph {
    void inject(MainActivity activity);
    void inject(VPNManager manager);
    void inject(FragmentConnection fragmentConnection);
    void inject(OpenVPNService openVPNService);
    void inject(ObtainProfileDataTask obtainProfileDataTask);
    void inject(VPNThreadCommandReceiver vpnThreadCommandReceiver);
    void inject(ConnectionStateReceiver connectionStateReceiver);
    void inject(ObtainServerListTask task);
    void inject(StartVPNConnectionTask task);
    void inject(UpdateTimerReceiver receiver);
    void inject(BackendPurchaseReportTask task);
    void inject(AuthenticationTask task);
    void inject(FlushUserFromServerTask task);

    /**
     * For callers that fetch services directly rather than through an inject call.
     */
    Bus getBus();
    VPNManager getVPNManager();
    SSHManager getSSHManager();
    DialogManager getDialogManager();
}
