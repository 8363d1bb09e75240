/*
 * Sets the NetworkManager field of a ConnectionStateReceiver. create wraps the provider, and
 * injectMembers takes a fresh value from it on every call. The static setter writes the
 * package-private field, so it can also be called with a ready instance.
 */
package com.jaltatec.wasel.receivers;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectionStateReceiver_MembersInjector implements MembersInjector<ConnectionStateReceiver> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public ConnectionStateReceiver_MembersInjector(
      Provider<NetworkManager> mNetworkManagerProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<ConnectionStateReceiver> create(
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new ConnectionStateReceiver_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(ConnectionStateReceiver instance) {
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMNetworkManager(
      ConnectionStateReceiver instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
