/*
 * Sets up the application process: when the base context is attached it builds the
 * dependency-injection components and publishes the singleton, then onCreate sets up logging,
 * crash reporting, cache cleanup on version change, bundled certificates, the Realm database and a
 * default transport setting. Static accessors hand out the instance, application context and Realm
 * configuration, but they return null until attachBaseContext and onCreate have run.
 */
package com.jaltatec.wasel;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaltatec.wasel.di.AppComponent;
import com.jaltatec.wasel.di.AppModule;
import com.jaltatec.wasel.di.DaggerAppComponent;
import com.jaltatec.wasel.di.DaggerJobComponent;
import com.jaltatec.wasel.di.JobComponent;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.utils.FileUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

import timber.log.Timber;

public class App extends MultiDexApplication {

    public static final boolean LOG_ENABLED = true;
    /**
     * Mutable at runtime, unlike LOG_ENABLED, which is a compile-time constant.
     */
    public static boolean SMOKE_LOG_ENABLED = false;
    public static boolean SMOKE_V2_SETTINGS_ENABLED = true;

    private static App sInstance;
    private static RealmConfiguration realmConfiguration;
    public JobComponent jobComponent;
    public static UpdateViewEvent sLastEvent;
    /**
     * Stays null until onCreate stores the application context, so getAppContext must not be used
     * earlier.
     */
    private static Context context;

    public static App getInstance() {
        return sInstance;
    }

    private AppComponent mComponent;

    /**
     * The components are built and the instance published as soon as the base context is attached:
     * the host may create the manifest's receivers, whose constructors inject from the component,
     * before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        buildComponentAndInject();
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        Timber.plant(new Timber.DebugTree());

        // Crash-reporting setup below is wrapped so a failure there is logged but never stops
        // startup.
        MultiDex.install(this);
        FirebaseApp.initializeApp(this);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("os.version", System.getProperty("os.version"));
            crashlytics.setCustomKey("Build.MANUFACTURER", Build.MANUFACTURER);
            crashlytics.setCustomKey("Build.MODEL", Build.MODEL);
        } catch (Throwable e) {
            Timber.tag(App.class.getSimpleName()).i(e);
        }
        Settings.setAppContext(this);
        context = getApplicationContext();

        // Clears the cache only when the stored version differs from the current build, then saves
        // the new version so this runs once per version change.
        if (PrefUtils.getLastVersion(App.this) != Settings.getVersionCode()) {
            App.deleteCache(App.this);
            PrefUtils.setLastVersion(App.this, Settings.getVersionCode());
        }

        new FileUtils().copyFolder(App.this, "certificates");
        Realm.init(this);
        // A schema change wipes the stored database instead of migrating it, and queries and
        // writes are permitted on the main thread.
        realmConfiguration = new RealmConfiguration.Builder()
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        // Fills in "Hybrid" only when no transport type is saved, so a user's choice is kept.
        if (TextUtils.isEmpty(PrefUtils.getSettingTransportType(this))) {
            PrefUtils.setSettingTransportType(this, "Hybrid");
        }

        // Always use the light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Errors while deleting are swallowed, so a partly cleared cache is silent.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once empty; returns false for
     * null or a missing path, and stops at the first entry that fails, leaving the later entries
     * in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public RealmConfiguration getRealmConfiguration() {
        return realmConfiguration;
    }

    public static Context getAppContext() {
        return context;
    }

    public AppComponent component() {
        return mComponent;
    }

    /**
     * Each component gets its own new AppModule instance, so the two share no module object.
     */
    public void buildComponentAndInject() {
        mComponent = ComponentInitializer.init();
        jobComponent = DaggerJobComponent.builder().appModule(new AppModule()).build();
    }

    /**
     * Replaces the component built at attach time; later callers of component() receive this one.
     */
    public void setComponent(AppComponent appComponent) {
        mComponent = appComponent;
    }

    public static final class ComponentInitializer {

        /**
         * Private constructor keeps this a static-only holder.
         */
        private ComponentInitializer() {
        }

        public static AppComponent init() {
            return DaggerAppComponent
                    .builder()
                    .appModule(new AppModule())
                    .build();
        }

    }
}
