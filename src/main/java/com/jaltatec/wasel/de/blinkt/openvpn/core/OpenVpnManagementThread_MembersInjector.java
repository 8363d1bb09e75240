/*
 * Dagger members injector that sets the event bus field of an OpenVpnManagementThread.
 * injectMembers asks the provider for a bus on every call and passes it to the static injectMBus,
 * which assigns the non-private field directly from within this package.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OpenVpnManagementThread_MembersInjector implements MembersInjector<OpenVpnManagementThread> {
  private final Provider<Bus> mBusProvider;

  public OpenVpnManagementThread_MembersInjector(Provider<Bus> mBusProvider) {
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<OpenVpnManagementThread> create(Provider<Bus> mBusProvider) {
    return new OpenVpnManagementThread_MembersInjector(mBusProvider);
  }

  @Override
  public void injectMembers(OpenVpnManagementThread instance) {
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMBus(OpenVpnManagementThread instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
