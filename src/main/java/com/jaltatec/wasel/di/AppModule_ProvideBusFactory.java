/*
 * Wraps AppModule.provideBus. Each get() calls the module again, so without the DoubleCheck
 * wrapper the components add, every call would produce a new MainThreadBus. A null result is
 * rejected by checkNotNull.
 */
package com.jaltatec.wasel.di;

import com.squareup.otto.Bus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideBusFactory implements Factory<Bus> {
  private final AppModule module;

  public AppModule_ProvideBusFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Bus get() {
    return provideInstance(module);
  }

  public static Bus provideInstance(AppModule module) {
    return proxyProvideBus(module);
  }

  public static AppModule_ProvideBusFactory create(AppModule module) {
    return new AppModule_ProvideBusFactory(module);
  }

  public static Bus proxyProvideBus(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
