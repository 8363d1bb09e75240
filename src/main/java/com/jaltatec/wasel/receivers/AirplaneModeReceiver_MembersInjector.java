/*
 * Fills the NetworkManager and Bus fields of an AirplaneModeReceiver from two providers. create
 * builds the injector, and injectMembers takes a value from each provider on every call. Each
 * value goes to the matching static setter, which writes the package-private field directly.
 */
package com.jaltatec.wasel.receivers;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AirplaneModeReceiver_MembersInjector implements MembersInjector<AirplaneModeReceiver> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> mBusProvider;

  public AirplaneModeReceiver_MembersInjector(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<AirplaneModeReceiver> create(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    return new AirplaneModeReceiver_MembersInjector(mNetworkManagerProvider, mBusProvider);
  }

  @Override
  public void injectMembers(AirplaneModeReceiver instance) {
    // The network manager is set before the bus; either setter can also be called alone with a
    // ready value.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMNetworkManager(
      AirplaneModeReceiver instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMBus(
      AirplaneModeReceiver instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
