/*
 * Fills HomeActivity's injected fields from two providers, a NetworkManager and an Otto event bus.
 * injectMembers asks each provider for one value per call, network manager first, and writes it
 * straight into the activity's non-private fields. The static inject methods let each field be set
 * on its own.
 */
package com.jaltatec.wasel.ui.home;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> eventBusProvider;

  public HomeActivity_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider,
      Provider<Bus> eventBusProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<NetworkManager> mNetworkManagerProvider, Provider<Bus> eventBusProvider) {
    return new HomeActivity_MembersInjector(mNetworkManagerProvider, eventBusProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    // A new get() is made for every injection, so whether the activity shares an instance depends
    // on how each provider is scoped.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectEventBus(instance, eventBusProvider.get());
  }

  public static void injectMNetworkManager(
      HomeActivity instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectEventBus(HomeActivity instance, Bus eventBus) {
    instance.eventBus = eventBus;
  }
}
