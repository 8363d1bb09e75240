/*
 * Wraps AppModule.provideNetworkManager. It holds providers for the three inputs rather than the
 * objects themselves, and resolves them only when get() runs, so a caller can hand in cached
 * providers. Each get() builds a new NetworkManager; sharing comes only from the DoubleCheck
 * wrapper a component puts around this factory.
 */
package com.jaltatec.wasel.di;

import android.content.Context;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideNetworkManagerFactory implements Factory<NetworkManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Bus> busProvider;

  private final Provider<SSHManager> sshManagerProvider;

  public AppModule_ProvideNetworkManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<Bus> busProvider,
      Provider<SSHManager> sshManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.busProvider = busProvider;
    this.sshManagerProvider = sshManagerProvider;
  }

  @Override
  public NetworkManager get() {
    return provideInstance(module, contextProvider, busProvider, sshManagerProvider);
  }

  public static NetworkManager provideInstance(AppModule module, Provider<Context> contextProvider,
      Provider<Bus> busProvider, Provider<SSHManager> sshManagerProvider) {
    // Dependencies are fetched in the order context, bus, SSH manager before the module is called;
    // any of these get() calls may build its object first.
    return proxyProvideNetworkManager(module, contextProvider.get(), busProvider.get(), sshManagerProvider.get());
  }

  public static AppModule_ProvideNetworkManagerFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<Bus> busProvider,
      Provider<SSHManager> sshManagerProvider) {
    return new AppModule_ProvideNetworkManagerFactory(module, contextProvider, busProvider, sshManagerProvider);
  }

  public static NetworkManager proxyProvideNetworkManager(AppModule instance, Context context,
      Bus bus, SSHManager sshManager) {
    return Preconditions.checkNotNull(instance.provideNetworkManager(context, bus, sshManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
