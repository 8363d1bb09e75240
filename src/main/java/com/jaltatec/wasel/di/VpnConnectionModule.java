/*
 * Supplies the event bus and the VPN, SSH and dialog managers as singletons, one of each per
 * graph. The Context given to the constructor is kept for the module's lifetime and is passed only
 * to VPNManager.
 */
package com.jaltatec.wasel.di;

import android.content.Context;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.VPNManager;
import com.jaltatec.wasel.utils.MainThreadBus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class VpnConnectionModule {
    private Context mContext;

    public VpnConnectionModule(Context context) {
        mContext = context;
    }

    @Provides
    @Singleton
    public SSHManager provideSSHManager() {
        return new SSHManager();
    }

    @Provides
    @Singleton
    public Bus provideBus() {
        // A MainThreadBus is returned under the plain Bus type, so consumers depend only on the
        // Otto Bus API.
        return new MainThreadBus();
    }

    @Provides
    @Singleton
    public VPNManager provideVPNManager() {
        return new VPNManager(mContext);
    }

    @Provides
    @Singleton
    public DialogManager provideDialogManager() {
        return new DialogManager();
    }
}
