/*
 * Gives ServersViewModel its NetworkManager for Dagger. Each injectMembers call asks the provider
 * for an instance and assigns it directly to the mNetworkManager field, so that field cannot be
 * private for this class in the same package to reach it.
 */
package com.jaltatec.wasel.ui.home.server_list;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServersViewModel_MembersInjector implements MembersInjector<ServersViewModel> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public ServersViewModel_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<ServersViewModel> create(
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new ServersViewModel_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(ServersViewModel instance) {
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMNetworkManager(
      ServersViewModel instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
