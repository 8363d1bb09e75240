/*
 * Sets BvpnTileService's Bus and NetworkManager fields from Dagger Providers. Each injectMembers
 * call takes one value from every provider, bus first. The static inject methods write the
 * package-private fields directly and can each be used alone.
 */
package com.jaltatec.wasel.services;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BvpnTileService_MembersInjector implements MembersInjector<BvpnTileService> {
  private final Provider<Bus> mBusProvider;

  private final Provider<NetworkManager> mNetworkManagerProvider;

  public BvpnTileService_MembersInjector(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider) {
    this.mBusProvider = mBusProvider;
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  /**
   * Keeps the providers without calling them.
   */
  public static MembersInjector<BvpnTileService> create(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new BvpnTileService_MembersInjector(mBusProvider, mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(BvpnTileService instance) {
    injectMBus(instance, mBusProvider.get());
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMBus(BvpnTileService instance, Bus mBus) {
    instance.mBus = mBus;
  }

  public static void injectMNetworkManager(BvpnTileService instance,
      NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
