/*
 * Fills ConnectionFragment's injected field. injectMembers asks the Provider<Bus> for a Bus on
 * each call and writes it into mBus through the static injectMBus.
 */
package com.jaltatec.wasel.ui.home.connect;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("ALL")
public final class ConnectionFragment_MembersInjector implements MembersInjector<ConnectionFragment> {
  private final Provider<Bus> mBusProvider;

  public ConnectionFragment_MembersInjector(Provider<Bus> mBusProvider) {
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<ConnectionFragment> create(Provider<Bus> mBusProvider) {
    return new ConnectionFragment_MembersInjector(mBusProvider);
  }

  @Override
  public void injectMembers(ConnectionFragment instance) {
    injectMBus(instance, mBusProvider.get());
  }

  /**
   * Assigns the field directly, which works because mBus is package-visible and this class shares
   * its package.
   */
  public static void injectMBus(ConnectionFragment instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
