/*
 * Component exposing only NetworkManager and Bus from AppModule, with no inject methods; each
 * implementation caches its own instances.
 */
package com.jaltatec.wasel.di;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.managers.NetworkManager;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class})
public interface JobComponent {

    NetworkManager networkManager();

    Bus bus();
}
