/*
 * Dagger members injector that fills the SSH manager, network manager and event bus fields of an
 * OpenVPNService from three providers. injectMembers fetches one value from each provider on every
 * call, in SSH, network, bus order, and hands each to a static setter. The static setters can also
 * be called on their own to assign a single field.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OpenVPNService_MembersInjector implements MembersInjector<OpenVPNService> {
  private final Provider<SSHManager> mSSHManagerProvider;

  private final Provider<NetworkManager> mNetworkManagerProvider;

  private final Provider<Bus> mBusProvider;

  public OpenVPNService_MembersInjector(
      Provider<SSHManager> mSSHManagerProvider,
      Provider<NetworkManager> mNetworkManagerProvider,
      Provider<Bus> mBusProvider) {
    this.mSSHManagerProvider = mSSHManagerProvider;
    this.mNetworkManagerProvider = mNetworkManagerProvider;
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<OpenVPNService> create(
      Provider<SSHManager> mSSHManagerProvider,
      Provider<NetworkManager> mNetworkManagerProvider,
      Provider<Bus> mBusProvider) {
    return new OpenVPNService_MembersInjector(mSSHManagerProvider, mNetworkManagerProvider, mBusProvider);
  }

  @Override
  public void injectMembers(OpenVPNService instance) {
    // The injector holds only providers, not instances, so whether repeated injections share
    // objects depends on each provider's binding.
    injectMSSHManager(instance, mSSHManagerProvider.get());
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMSSHManager(OpenVPNService instance, SSHManager mSSHManager) {
    // Direct field assignment requires OpenVPNService's fields to be non-private and in this same
    // package.
    instance.mSSHManager = mSSHManager;
  }

  public static void injectMNetworkManager(OpenVPNService instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }

  public static void injectMBus(OpenVPNService instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
