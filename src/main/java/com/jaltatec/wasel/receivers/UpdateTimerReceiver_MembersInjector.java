/*
 * Dagger member injector for UpdateTimerReceiver: create wraps the Bus provider, and injectMembers
 * takes one Bus from it and passes it to the static injectMBus, which assigns the receiver's
 * field.
 */
package com.jaltatec.wasel.receivers;

import com.squareup.otto.Bus;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the bus field of UpdateTimerReceiver from its provider.
 */
public final class UpdateTimerReceiver_MembersInjector implements MembersInjector<UpdateTimerReceiver> {
  private final Provider<Bus> mBusProvider;

  public UpdateTimerReceiver_MembersInjector(Provider<Bus> mBusProvider) {
    this.mBusProvider = mBusProvider;
  }

  public static MembersInjector<UpdateTimerReceiver> create(Provider<Bus> mBusProvider) {
    return new UpdateTimerReceiver_MembersInjector(mBusProvider);
  }

  @Override
  public void injectMembers(UpdateTimerReceiver instance) {
    injectMBus(instance, mBusProvider.get());
  }

  /**
   * Static, so a component holding a Bus can set the field without going through a provider.
   */
  public static void injectMBus(UpdateTimerReceiver instance, Bus mBus) {
    instance.mBus = mBus;
  }
}
