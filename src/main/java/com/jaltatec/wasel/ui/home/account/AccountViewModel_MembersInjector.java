/*
 * Injects AccountViewModel's network manager. injectMembers takes one value from the provider and
 * assigns it to the view model's non-private mNetworkManager field, which injectMNetworkManager
 * also lets callers set directly.
 */
package com.jaltatec.wasel.ui.home.account;

import com.jaltatec.wasel.managers.NetworkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccountViewModel_MembersInjector implements MembersInjector<AccountViewModel> {
  private final Provider<NetworkManager> mNetworkManagerProvider;

  public AccountViewModel_MembersInjector(Provider<NetworkManager> mNetworkManagerProvider) {
    this.mNetworkManagerProvider = mNetworkManagerProvider;
  }

  public static MembersInjector<AccountViewModel> create(
      Provider<NetworkManager> mNetworkManagerProvider) {
    return new AccountViewModel_MembersInjector(mNetworkManagerProvider);
  }

  @Override
  public void injectMembers(AccountViewModel instance) {
    // A new provider call is made on every injection.
    injectMNetworkManager(instance, mNetworkManagerProvider.get());
  }

  public static void injectMNetworkManager(
      AccountViewModel instance, NetworkManager mNetworkManager) {
    instance.mNetworkManager = mNetworkManager;
  }
}
