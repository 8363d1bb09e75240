/*
 * Drives HomeActivity under Robolectric to check which fragment each screen change leaves attached
 * and which bottom-bar item ends up selected. The shown helper drains the main looper before
 * looking a fragment up by tag. It does this so that transactions posted by a tab switch, an
 * onAction call or an ActionProvider entry have run before anything is asserted. The tests cover
 * the start-up tab, switching tabs through the bar's listener, opening a screen and going back, a
 * delayed action queued for the activity, and drawing the bar after its tabs are replaced.
 */
package com.jaltatec.wasel.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.views.BottomBarView;
import com.jaltatec.wasel.utils.ActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test starts from its
     * own freshly created, started and resumed activity.
     */
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    /**
     * Committed fragment transactions run later on the main looper, so idling it first makes the
     * lookup see their result; the lookup returns null when no fragment with that tag is attached.
     */
    private Fragment shown(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void opensOnTheConnectionTabAndTheBottomBarSwitchesTabs() {
        BottomBarView bottomBar = home.findViewById(R.id.bottomBar);
        assertTrue(shown(ConnectionFragment.TAG) instanceof ConnectionFragment);
        // Index 1 is the connection tab on start-up; the switch below shows that index 0 is the
        // server list.
        assertEquals(1, bottomBar.getSelectedItem());

        // The listener is called directly rather than through a tap, so only the bar's selection
        // handling is exercised.
        bottomBar.getOnTabSelectedListener().onTabSelected(0);

        assertTrue(shown(ServerListFragment.TAG) instanceof ServerListFragment);
        // Switching tabs replaces the connection screen rather than stacking on it, so its tag no
        // longer resolves.
        assertEquals(null, shown(ConnectionFragment.TAG));
        assertEquals(0, bottomBar.getSelectedItem());
    }

    @Test
    public void anActionOpensItsScreenAndBackReturns() {
        home.onAction(Action.SUBSCRIPTION);
        assertNotNull(shown(SubscriptionFragment.TAG));

        // BACK removes the subscription screen again, so its tag must stop resolving once the
        // looper is idle.
        home.onAction(Action.BACK);
        assertEquals(null, shown(SubscriptionFragment.TAG));
    }

    @Test
    public void aDelayedActionQueuedForHomeRuns() {
        // Only the push is done here; shown then idles the looper, and by then the activity has
        // opened the account flow and taken the entry off the queue, as the null poll confirms.
        ActionProvider.getInstance().push(HomeActivity.TAG, new ActionProvider.DelayedAction(ActionProvider.OPEN_LOGIN));

        assertTrue(shown(AccountFlowFragment.TAG) instanceof AccountFlowFragment);
        assertEquals(null, ActionProvider.getInstance().poll(HomeActivity.TAG));
    }

    @Test
    public void moreTabsSetAfterLayoutAreLaidOutAndDrawn() {
        BottomBarView bottomBar = home.findViewById(R.id.bottomBar);
        // A tab's screen, which shows the bar (an offer opened on top of the connection screen hides it).
        bottomBar.getOnTabSelectedListener().onTabSelected(0);
        assertTrue(shown(ServerListFragment.TAG) instanceof ServerListFragment);
        Home.layout(home);
        // A single tab with no icons is reused four times; only the count of tabs matters here.
        BottomBarView.Tab tab = new BottomBarView.Tab(null, null, Color.BLUE, Color.GRAY, "Tab");

        bottomBar.setTabs(new BottomBarView.Tab[]{tab, tab, tab, tab});
        Home.layout(home);

        // Bitmap.createBitmap throws on a zero width or height, so the relayout after setTabs is
        // what lets the bar be drawn at all.
        bottomBar.draw(new Canvas(Bitmap.createBitmap(bottomBar.getWidth(), bottomBar.getHeight(), Bitmap.Config.ARGB_8888)));
        // Selection was 0 before setTabs; with four tabs the bar is expected to report index 2
        // instead.
        assertEquals(2, bottomBar.getSelectedItem());
    }
}
