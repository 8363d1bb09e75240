/*
 * Dagger members injector for SmokeV2VpnService: it takes a NetworkManager provider and a Bus
 * provider and writes their values into the service's package-private fields.
 */
package com.jaltatec.wasel.services;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SmokeV2VpnService_MembersInjector implements MembersInjector<SmokeV2VpnService> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> mBusProvider;

  public SmokeV2VpnService_MembersInjector(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<SmokeV2VpnService> create(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> mBusProvider) {
    return new SmokeV2VpnService_MembersInjector(mNetworkManagerProvider, mBusProvider);
  }

  /**
   * Calls get() once on each provider per call, so whether the instances are shared depends on how
   * the providers are scoped.
   */
  @Override
  public void injectMembers(SmokeV2VpnService instance) {
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMNetworkManager(
      SmokeV2VpnService instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMBus(SmokeV2VpnService instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
