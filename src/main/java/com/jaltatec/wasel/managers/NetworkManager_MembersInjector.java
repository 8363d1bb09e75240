/*
 * Sets NetworkManager's mSSHManager field from a provider after construction;
 * NetworkManager_Factory also calls the static injectMSSHManager directly with a value.
 */
package com.jaltatec.wasel.managers;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NetworkManager_MembersInjector implements MembersInjector<NetworkManager> {
  private final Provider<SSHManager> mSSHManagerProvider;

  public NetworkManager_MembersInjector(Provider<SSHManager> mSSHManagerProvider) {
    this.mSSHManagerProvider = mSSHManagerProvider;
  }

  public static MembersInjector<NetworkManager> create(Provider<SSHManager> mSSHManagerProvider) {
    return new NetworkManager_MembersInjector(mSSHManagerProvider);
  }

  @Override
  public void injectMembers(NetworkManager instance) {
    injectMSSHManager(instance, mSSHManagerProvider.get());
  }

  public static void injectMSSHManager(NetworkManager instance, SSHManager mSSHManager) {
    // Assigns the field directly, so the field must be visible within this package.
    instance.mSSHManager = mSSHManager;
  }
}
