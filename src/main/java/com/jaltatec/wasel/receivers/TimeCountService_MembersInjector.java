/*
 * Sets TimeCountService's injected fields: it holds providers for the bus and the network manager
 * and copies one value from each into the service's package-visible fields.
 */
package com.jaltatec.wasel.receivers;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TimeCountService_MembersInjector implements MembersInjector<TimeCountService> {
  private final Provider<Bus> mBusProvider;

  private final Provider<NetworkManager> mNetworkManagerProvider;

  public TimeCountService_MembersInjector(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider) {
    this.mBusProvider = mBusProvider;
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<TimeCountService> create(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new TimeCountService_MembersInjector(mBusProvider, mNetworkManagerProvider);
  }

  /**
   * Fetches from each provider on every call; the bus is assigned first, then the network manager.
   */
  @Override
  public void injectMembers(TimeCountService instance) {
    injectMBus(instance, mBusProvider.get());
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMBus(TimeCountService instance, Bus mBus) {
    instance.mBus = mBus;
  }

  public static void injectMNetworkManager(TimeCountService instance,
      NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
