/*
 * Injects the single NetworkManager field of a ConnectionJob: create wraps a provider, and
 * injectMembers asks it for a value each time and passes it to the static setter that assigns the
 * package-private field.
 */
package com.jaltatec.wasel.receivers;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionJob_MembersInjector implements MembersInjector<ConnectionJob> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public ConnectionJob_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<ConnectionJob> create(
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new ConnectionJob_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(ConnectionJob instance) {
    // The provider is called once per injection, so each job instance gets whatever the provider
    // yields at that moment.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMNetworkManager(
      ConnectionJob instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
