/*
 * Checks SplashActivity's startup under Robolectric with the stub server rule in place. When the
 * rule's server answers, the splash must open HomeActivity, finish itself, hold the rule's anchor
 * as the primary address and leave server rows in Realm. When that server is stopped first, it
 * must show a dialog and the refresh button and start nothing.
 */
package com.jaltatec.wasel.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.realm.RealmServer;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void firstRunDownloadsTheServersThenOpensHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Startup work is asynchronous, so the test polls until an activity start is queued;
        // peeking leaves the intent in the queue for getNextStartedActivity to take below.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 60_000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(StubServerRule.ANCHOR, ParentServerTable.getInstance().getPrimaryAddress(splash));
        long saved = Utils.executeRealm(realm -> realm.where(RealmServer.class).count());
        assertTrue(saved > 0);
    }

    @Test
    public void aServerErrorShowsTheDialogAndRefresh() {
        // Stopping the server before the activity is built means every request made during startup
        // finds nothing listening.
        stub.server().stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Await.until(() -> ShadowDialog.getLatestDialog() != null, 60_000);

        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.buttonRefresh).getVisibility());
        // A null peek means no start was queued, so the failed startup kept the splash on screen.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
    }
}
