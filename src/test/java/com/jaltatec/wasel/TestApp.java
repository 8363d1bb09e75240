package com.jaltatec.wasel;

import android.content.Context;

import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.BasePrefUtils;

import java.lang.reflect.Field;

/**
 * The application Robolectric runs for every test (it picks "Test" + the manifest's App): the
 * app's own App, started as on a fresh install. The app's singletons live as long as the JVM,
 * which outlasts a test, so they are dropped first.
 */
public class TestApp extends App {

    @Override
    protected void attachBaseContext(Context base) {
        clear(BasePrefUtils.class, "instance");
        clear(ActionProvider.class, "INSTANCE");
        clear(ConsumedPurchaseProvider.class, "instance");
        super.attachBaseContext(base);
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
