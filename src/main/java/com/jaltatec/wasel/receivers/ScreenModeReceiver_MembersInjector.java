/*
 * Dagger members injector that fills ScreenModeReceiver's NetworkManager field from a provider;
 * ScreenModeReceiver calls the component's inject in its constructor to trigger it.
 */
package com.jaltatec.wasel.receivers;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScreenModeReceiver_MembersInjector implements MembersInjector<ScreenModeReceiver> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public ScreenModeReceiver_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider) {  
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<ScreenModeReceiver> create(Provider<NetworkManager> mNetworkManagerProvider) {  
      return new ScreenModeReceiver_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(ScreenModeReceiver instance) {  
    // Takes a value from the provider on each call; whether it is shared depends on the binding's
    // scope.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  /**
   * Assigns the field directly, so the field must stay non-private.
   */
  public static void injectMNetworkManager(ScreenModeReceiver instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
