/*
 * Sets the three injected fields of VPNThreadCommandReceiver from Dagger Providers. Each
 * injectMembers call asks every provider for one value, in the order bus, network manager, SSH
 * manager. The static inject methods write the receiver's package-private fields directly, so each
 * field can also be set on its own.
 */
package com.jaltatec.wasel.receivers;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VPNThreadCommandReceiver_MembersInjector implements MembersInjector<VPNThreadCommandReceiver> {
  private final Provider<Bus> mBusProvider;

  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<SSHManager> mSSHManagerProvider;

  public VPNThreadCommandReceiver_MembersInjector(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider,
      Provider<SSHManager> mSSHManagerProvider) {
    this.mBusProvider = mBusProvider;
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mSSHManagerProvider = mSSHManagerProvider;
  }

  /**
   * Only stores the providers; no value is fetched until injectMembers runs.
   */
  public static MembersInjector<VPNThreadCommandReceiver> create(Provider<Bus> mBusProvider,
      Provider<NetworkManager> mNetworkManagerProvider,
      Provider<SSHManager> mSSHManagerProvider) {
    return new VPNThreadCommandReceiver_MembersInjector(mBusProvider, mNetworkManagerProvider, mSSHManagerProvider);
  }

  @Override
  public void injectMembers(VPNThreadCommandReceiver instance) {
    injectMBus(instance, mBusProvider.get());
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMSSHManager(instance, mSSHManagerProvider.get());
  }

  public static void injectMBus(VPNThreadCommandReceiver instance, Bus mBus) {
    instance.mBus = mBus;
  }

  public static void injectMNetworkManager(VPNThreadCommandReceiver instance,
      NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMSSHManager(VPNThreadCommandReceiver instance, SSHManager mSSHManager) {
    instance.mSSHManager = mSSHManager;
  }
}
