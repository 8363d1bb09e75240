/*
 * Component for HomeActivity. Builder receives the AppComponent and build() creates the component.
 * inject() fills the activity's NetworkManager and Bus fields through
 * HomeActivity_MembersInjector, taking each value from the AppComponent's networkManager() and
 * bus(). This class caches nothing, so every inject call asks the AppComponent again.
 */
package com.jaltatec.wasel.di;

import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.HomeActivity_MembersInjector;

import dagger.internal.Preconditions;

/**
 * Takes its bindings from the AppComponent it depends on, so HomeActivity gets the app's single
 * NetworkManager and Bus.
 */
public final class DaggerActivityComponent implements ActivityComponent {
  private final AppComponent appComponent;

  private DaggerActivityComponent(Builder builder) {
    this.appComponent = builder.appComponent;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(HomeActivity activity) {
    injectHomeActivity(activity);
  }

  private HomeActivity injectHomeActivity(HomeActivity instance) {
    // A null from the AppComponent throws NullPointerException with this message before the field
    // is set.
    HomeActivity_MembersInjector.injectMNetworkManager(instance,
        Preconditions.checkNotNull(appComponent.networkManager(), "Cannot return null from a non-@Nullable component method"));
    HomeActivity_MembersInjector.injectEventBus(instance,
        Preconditions.checkNotNull(appComponent.bus(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The AppComponent is required: build() throws without it.
   */
  public static final class Builder {
    private AppComponent appComponent;

    private Builder() {
    }

    public ActivityComponent build() {
      // Fails with IllegalStateException naming the AppComponent type when appComponent(...) was
      // never called.
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerActivityComponent(this);
    }

    public Builder appComponent(AppComponent appComponent) {
      // A null argument is rejected here, at the setter, rather than later in build().
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }
}
