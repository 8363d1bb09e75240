/*
 * Writes the NetworkManager field of a LoadFreeTimeReceiver. create wraps a provider,
 * injectMembers asks it for a value on each call, and the static setter assigns the
 * package-private field directly.
 */
package com.jaltatec.wasel.receivers;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoadFreeTimeReceiver_MembersInjector implements MembersInjector<LoadFreeTimeReceiver> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public LoadFreeTimeReceiver_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<LoadFreeTimeReceiver> create(
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new LoadFreeTimeReceiver_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(LoadFreeTimeReceiver instance) {
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMNetworkManager(
      LoadFreeTimeReceiver instance, NetworkManager mNetworkManager) {
    // The value is stored without any check.
    instance.mNetworkManager = mNetworkManager;
  }
}
