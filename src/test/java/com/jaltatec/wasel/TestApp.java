package com.jaltatec.wasel;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaltatec.smoke2library.SmokeV2;
import com.jaltatec.wasel.database.Database;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;
import com.jaltatec.wasel.managers.ScanManager;
import com.jaltatec.wasel.receivers.ConnectionManager;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.BasePrefUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.SSHHelper;
import com.jaltatec.wasel.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import timber.log.Timber;

/**
 * The application Robolectric runs for every test (it picks "Test" + the manifest's App): the
 * app's own App, started as in a new process on a fresh install. The app's static state lives as
 * long as the JVM, which outlasts a test, so it is set back to its initial values first (so is
 * the process's LocalBroadcastManager, which would still hold earlier tests' receivers).
 */
public class TestApp extends App {

    @Override
    protected void attachBaseContext(Context base) {
        // Only these classes are reset; static state in any other class carries over from earlier
        // tests.
        for (Class<?> type : new Class<?>[]{BasePrefUtils.class, ActionProvider.class, ConsumedPurchaseProvider.class,
                PrefUtils.class, Utils.class, Database.class, LogsTable.class, ParentServerTable.class, ProfileManager.class,
                VpnStatus.class, OpenVPNService.class, SmokeV2VpnService.class, SmokeV2.class, TimeCountService.class,
                BatterySavingModeService.class, ConnectionManager.class, ScanManager.class, ServersViewModel.class,
                SSHHelper.class, App.class, LocalBroadcastManager.class}) {
            reset(type);
        }
        // Set after the reset, which puts these booleans back to false; the tests run with them
        // true.
        setStatic(OpenVPNService.class, "isShowNotificationAfterDestroy", true);
        setStatic(SmokeV2VpnService.class, "isShowNotificationAfterDestroy", true);
        setStatic(App.class, "SMOKE_V2_SETTINGS_ENABLED", true);
        // Removes trees planted by earlier tests' applications, which would otherwise log
        // alongside this one's.
        Timber.uprootAll();
        // Called after the reset, so App's own setup starts from the initial values.
        super.attachBaseContext(base);
        // BasePrefUtils keeps the first preferences that it is asked for: a thread of an earlier
        // test may have handed it its own application's since the reset, so this one's are set.
        synchronized (BasePrefUtils.class) {
            setStatic(BasePrefUtils.class, "instance", getSharedPreferences(BasePrefUtils.USER_PREFERENCES_FILE, MODE_PRIVATE));
        }
    }

    /** Empties a class's static collections and sets its other static fields (locks aside) to their defaults. */
    private static void reset(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Instance fields are left alone.
            if (!Modifier.isStatic(modifiers)) continue;
            field.setAccessible(true);
            try {
                Object value = field.get(null);
                // Cleared in place, so code that already holds the collection sees it empty. A
                // collection that refuses clear() is replaced with a new ArrayList.
                if (value instanceof Collection) {
                    try {
                        ((Collection<?>) value).clear();
                    } catch (UnsupportedOperationException e) {
                        field.set(null, new ArrayList<>());
                    }
                } else if (value instanceof Lock) {
                    // Locks are left as they are.
                    continue;
                } else if (value instanceof AtomicBoolean) {
                    ((AtomicBoolean) value).set(false);
                } else if (value instanceof AtomicInteger) {
                    ((AtomicInteger) value).set(0);
                } else if (!Modifier.isFinal(modifiers)) {
                    Class<?> kind = field.getType();
                    Object initial = null;
                    if (kind == boolean.class) initial = false;
                    else if (kind == long.class) initial = 0L;
                    else if (kind == int.class) initial = 0;
                    field.set(null, initial);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // Throws if the field is missing, so renaming one of these fields makes every test
            // fail at start.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
