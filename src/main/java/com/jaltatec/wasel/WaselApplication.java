/*
 * Application entry point that builds the Dagger AppComponent with a VpnConnectionModule made from
 * the application context, then exposes itself through a static accessor. onCreate builds the
 * component, stores the instance, passes this context to Settings and plants a Timber debug tree,
 * so the component and static instance are ready before activities start.
 */
package com.jaltatec.wasel;

import android.app.Application;

import com.jaltatec.wasel.di.AppComponent;
import com.jaltatec.wasel.di.DaggerAppComponent;
import com.jaltatec.wasel.di.VpnConnectionModule;
import com.jaltatec.wasel.utils.Settings;

import timber.log.Timber;

public class WaselApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static WaselApplication sInstance;

    private AppComponent mComponent;

    public static WaselApplication getInstance() {
        return sInstance;
    }

    @Override public void onCreate() {
        super.onCreate();
        buildComponentAndInject();
        sInstance = this;
        Settings.setAppContext(this);

        Timber.plant(new Timber.DebugTree());
    }

    public AppComponent component() {
        return mComponent;
    }

    public void buildComponentAndInject() {
        mComponent = ComponentInitializer.init(this);
    }

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    public static final class ComponentInitializer {
        private ComponentInitializer(){}

        public static AppComponent init(Application app)
        {
            VpnConnectionModule vpnConnectionModule = new VpnConnectionModule(app.getApplicationContext());
            return DaggerAppComponent
                    .builder()
                    .vpnConnectionModule(vpnConnectionModule)
                    .build();
        }
    }
}
