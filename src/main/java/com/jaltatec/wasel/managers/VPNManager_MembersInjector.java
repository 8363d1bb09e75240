/*
 * Dagger member injector for VPNManager: injectMembers asks the Bus provider for an instance and
 * hands it to injectMBus, which writes it straight into the field.
 */
package com.jaltatec.wasel.managers;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the bus field of VPNManager from its provider.
 */
public final class VPNManager_MembersInjector implements MembersInjector<VPNManager> {
  private final Provider<Bus> mBusProvider;

  public VPNManager_MembersInjector(Provider<Bus> mBusProvider) {
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<VPNManager> create(Provider<Bus> mBusProvider) {
    return new VPNManager_MembersInjector(mBusProvider);
  }

  @Override
  public void injectMembers(VPNManager instance) {
    // The provider is asked again on each call, so what each instance gets depends on the bus
    // binding's scope.
    injectMBus(instance, mBusProvider.get());
  }

  public static void injectMBus(VPNManager instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
