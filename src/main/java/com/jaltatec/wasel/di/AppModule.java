/*
 * Supplies the application context, an event Bus, and the NetworkManager built from them plus an
 * SSHManager. With @Singleton, each is made once per component that uses this module.
 */
package com.jaltatec.wasel.di;

import android.content.Context;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.utils.MainThreadBus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AppModule {

    @Provides
    @Singleton
    public Context getApplicationContext() {
        return App.getInstance().getApplicationContext();
    }

    @Provides
    @Singleton
    public Bus provideBus() {
        return new MainThreadBus();
    }

    @Provides
    @Singleton
    public NetworkManager provideNetworkManager(Context context, Bus bus, SSHManager sshManager) {
        return new NetworkManager(context, bus, sshManager);
    }
}
