/*
 * Activity-scoped component that fills HomeActivity's fields, drawing on the NetworkManager and
 * Bus that AppComponent exposes.
 */
package com.jaltatec.wasel.di;

import com.jaltatec.wasel.ui.home.HomeActivity;

import dagger.Component;

@PerActivity
@Component(dependencies = AppComponent.class)
public interface ActivityComponent {
    void inject(HomeActivity activity);
}
