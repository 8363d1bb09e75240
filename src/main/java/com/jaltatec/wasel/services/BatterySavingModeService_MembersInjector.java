/*
 * Fills BatterySavingModeService's package-private NetworkManager and Bus fields from Dagger
 * Providers. Each injectMembers call takes one value from every provider, network manager first.
 * The static inject methods let a single field be set without building this object.
 */
package com.jaltatec.wasel.services;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BatterySavingModeService_MembersInjector implements MembersInjector<BatterySavingModeService> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> mBusProvider;

  public BatterySavingModeService_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider,
      Provider<Bus> mBusProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mBusProvider = mBusProvider;
  }

  /**
   * Only keeps the providers; nothing is fetched until injectMembers.
   */
  public static MembersInjector<BatterySavingModeService> create(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    return new BatterySavingModeService_MembersInjector(mNetworkManagerProvider, mBusProvider);
  }

  @Override
  public void injectMembers(BatterySavingModeService instance) {
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMNetworkManager(BatterySavingModeService instance,
      NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMBus(BatterySavingModeService instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
