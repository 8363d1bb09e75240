/*
 * Fills the network manager and event bus fields of an already built ConnectionViewModel from two
 * providers, as a Dagger MembersInjector. injectMembers takes one value from each provider per
 * call and passes it to a static setter. Each setter can also be called on its own to set just
 * that field.
 */
package com.jaltatec.wasel.ui.home.connect;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionViewModel_MembersInjector
    implements MembersInjector<ConnectionViewModel> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> mBusProvider;

  public ConnectionViewModel_MembersInjector(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<ConnectionViewModel> create(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    return new ConnectionViewModel_MembersInjector(mNetworkManagerProvider, mBusProvider);
  }

  @Override
  public void injectMembers(ConnectionViewModel instance) {
    // Both providers are asked again on every injection, and the network manager is set before the
    // bus.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMNetworkManager(
      ConnectionViewModel instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMBus(ConnectionViewModel instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
