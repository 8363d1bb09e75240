package com.jaltatec.wasel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootWithRunAtStartupOpensHomeWhichTakesTheAutoConnectFlag() {
        PrefUtils.setRunSturtup(app, true);
        PrefUtils.setAutomaticallyConnect(app, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(PrefUtils.isRunAutomaticallyNow(app));

        Robolectric.buildActivity(HomeActivity.class, started).setup();
        assertFalse(PrefUtils.isRunAutomaticallyNow(app));
    }

    @Test
    public void bootWithoutRunAtStartupOpensNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
