/*
 * Builds NetworkManager instances for the Dagger dependency graph. get passes the context, bus and
 * SSH manager from their providers to the constructor, then sets the mSSHManager field through
 * NetworkManager_MembersInjector. create wraps the three providers, and newNetworkManager builds
 * an instance from plain values without that field injection.
 */
package com.jaltatec.wasel.managers;

import android.content.Context;

import com.squareup.otto.Bus;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkManager_Factory implements Factory<NetworkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<Bus> busProvider;

  private final Provider<SSHManager> sshManagerProvider;

  public NetworkManager_Factory(
      Provider<Context> contextProvider,
      Provider<Bus> busProvider,
      Provider<SSHManager> sshManagerProvider) {
    this.contextProvider = contextProvider;
    this.busProvider = busProvider;
    this.sshManagerProvider = sshManagerProvider;
  }

  @Override
  public NetworkManager get() {
    return provideInstance(contextProvider, busProvider, sshManagerProvider);
  }

  public static NetworkManager provideInstance(
      Provider<Context> contextProvider,
      Provider<Bus> busProvider,
      Provider<SSHManager> sshManagerProvider) {
    NetworkManager instance =
        new NetworkManager(contextProvider.get(), busProvider.get(), sshManagerProvider.get());
    // sshManagerProvider is asked a second time here, so the field and the constructor argument
    // are the same object only if that provider returns the same instance on each call.
    NetworkManager_MembersInjector.injectMSSHManager(instance, sshManagerProvider.get());
    return instance;
  }

  public static NetworkManager_Factory create(
      Provider<Context> contextProvider,
      Provider<Bus> busProvider,
      Provider<SSHManager> sshManagerProvider) {
    return new NetworkManager_Factory(contextProvider, busProvider, sshManagerProvider);
  }

  public static NetworkManager newNetworkManager(Context context, Bus bus, SSHManager sshManager) {
    return new NetworkManager(context, bus, sshManager);
  }
}
