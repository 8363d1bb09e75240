/*
 * Standalone component exposing only NetworkManager and Bus from AppModule. It wires the same four
 * DoubleCheck providers as DaggerAppComponent, but as its own fields. Its Bus and NetworkManager
 * are therefore separate objects from any DaggerAppComponent's, even though both components are
 * @Singleton.
 */
package com.jaltatec.wasel.di;

import android.content.Context;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.SSHManager_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerJobComponent implements JobComponent {
  private Provider<Context> getApplicationContextProvider;

  private Provider<Bus> provideBusProvider;

  private Provider<SSHManager> sSHManagerProvider;

  private Provider<NetworkManager> provideNetworkManagerProvider;

  private DaggerJobComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static JobComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.getApplicationContextProvider = DoubleCheck.provider(AppModule_GetApplicationContextFactory.create(builder.appModule));
    this.provideBusProvider = DoubleCheck.provider(AppModule_ProvideBusFactory.create(builder.appModule));
    this.sSHManagerProvider = DoubleCheck.provider(SSHManager_Factory.create());
    // This must follow the three provider assignments above, which it captures.
    this.provideNetworkManagerProvider = DoubleCheck.provider(AppModule_ProvideNetworkManagerFactory.create(builder.appModule, getApplicationContextProvider, provideBusProvider, sSHManagerProvider));
  }

  @Override
  public NetworkManager networkManager() {
    return provideNetworkManagerProvider.get();
  }

  @Override
  public Bus bus() {
    return provideBusProvider.get();
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {
    }

    /**
     * A missing appModule is replaced by a default one, as in DaggerAppComponent.
     */
    public JobComponent build() {
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      return new DaggerJobComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
