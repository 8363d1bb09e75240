/*
 * Robolectric tests that drive the home activity's "more" screens by real clicks and then check
 * what reaches storage, the network or the views: adding, deleting and making an anchor primary,
 * the limit dialogs and screens that home actions open, the contrast of the daily-limit title, the
 * Smoke v2 price line, and a refused subscription purchase. startHome seeds one anchor before
 * building the activity and keeps it in the home field. open lets the main looper run before it
 * looks a fragment up by tag, so a test must start the activity before its first open call. Tests
 * that start through Home.start set the same field but seed no anchor.
 */
package com.jaltatec.wasel.ui.home.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.network.DynamicEndpoint;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.more.anchors.AnchorsFragment;
import com.jaltatec.wasel.ui.home.more.anchors.add.AddAnchorFragment;
import com.jaltatec.wasel.ui.home.more.limit.merged.MergedLimitFragment;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.utils.Pricing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Set by startHome or by Home.start().get() in each test; open reads it, so calling open first
     * throws NullPointerException.
     */
    private HomeActivity home;

    /**
     * Runs 200 ms of the main looper's virtual clock so that posted work and pending fragment
     * transactions from the last click finish, then looks the fragment up by tag; with no fragment
     * under that tag it returns null and a chained getView() throws.
     */
    private Fragment open(String tag) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private HomeActivity startHome() {
        // Stores StubServerRule.ANCHOR in the anchor table before the activity exists, which is
        // why the anchor lists in these tests open with one row.
        ParentServerTable.getInstance().insert(RuntimeEnvironment.getApplication(), StubServerRule.ANCHOR, true);
        // setup() takes the activity through create, start, resume and visible, so its first
        // fragment is attached before the first open.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home;
    }

    @Test
    public void anAddedAnchorMadePrimaryReceivesTheApiCalls() throws Exception {
        startHome();
        // Each step opens the next screen (connection, then anchors, then add anchor); each open
        // call lets the previous click's navigation finish before the lookup.
        open(ConnectionFragment.TAG).getView().findViewById(R.id.buttonAnchors).performClick();
        open(AnchorsFragment.TAG).getView().findViewById(R.id.buttonAdd).performClick();
        View add = open(AddAnchorFragment.TAG).getView();
        ((EditText) add.findViewById(R.id.addressField)).setText("127.0.0.1:18443");
        add.findViewById(R.id.buttonAdd).performClick();

        // Back on the list, which shows the added host.
        RecyclerView anchors = open(AnchorsFragment.TAG).getView().findViewById(R.id.anchorsList);
        // Polls for up to 10,000 ms until there are two rows: the seeded anchor at index 0 and the
        // typed host at index 1, which is the row made primary next.
        Await.until(() -> anchors.getChildCount() == 2, 10_000);
        anchors.getChildAt(1).findViewById(R.id.buttonDefault).performClick();

        assertEquals("https://127.0.0.1:18443/", new DynamicEndpoint(home).getUrl());
        // execute() runs the request synchronously on the test thread, so a non-null username
        // means a full reply came back from the new primary.
        assertNotNull(App.getInstance().component().networkManager().getFreeVpn().execute().body().getUsername());
    }

    @Test
    public void theLimitScreensOpenFromTheirActionsAndTheirButtonsAct() {
        startHome();
        // The TIME_END dialog's upgrade button must both dismiss that dialog and open
        // SubscriptionFragment.
        home.onAction(Action.TIME_END);
        Dialog timeEnd = ShadowDialog.getLatestDialog();
        timeEnd.findViewById(R.id.buttonUpgrade).performClick();
        assertFalse(timeEnd.isShowing());
        assertNotNull(open(SubscriptionFragment.TAG));

        home.onAction(Action.PREMIUM_SERVER);
        // getLatestDialog now returns the PREMIUM_SERVER dialog, because it was shown after the
        // TIME_END one.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLogin).performClick();
        assertTrue(open(AccountFlowFragment.TAG) instanceof AccountFlowFragment);

        home.onAction(Action.ACCOUNT_IS_EXPIRED);
        // ACCOUNT_IS_EXPIRED opens a MergedLimitFragment screen rather than a dialog; in this case
        // the update button shows and the login row is gone.
        View expired = open(MergedLimitFragment.TAG).getView();
        assertEquals(View.VISIBLE, expired.findViewById(R.id.buttonUpdateExpiration).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.ll_login_here).getVisibility());
    }

    @Test
    public void theDailyLimitTitleStandsOutFromItsBackground() {
        home = Home.start().get();
        home.onAction(Action.REWARDED_ADS);
        Home.await(home, MergedLimitFragment.class);
        TextView title = home.findViewById(R.id.tv_title_error);

        assertEquals(home.getString(R.string.your_daily_time_is_over), title.getText().toString());
        View behind = title;
        // Climbs from the title to the first view whose background is a ColorDrawable with
        // non-zero alpha, which is the colour drawn behind the text; if no view up the chain has
        // one, the cast of a non-View parent throws.
        while (!(behind.getBackground() instanceof ColorDrawable) || behind.getBackground().getAlpha() == 0) {
            behind = (View) behind.getParent();
        }
        // Exact ARGB ints are compared, so any difference in colour passes.
        assertNotEquals(((ColorDrawable) behind.getBackground()).getColor(), title.getCurrentTextColor());
    }

    @Test
    public void theSmokeV2OfferNamesTheMonthlyPriceAfterTheFreeMonth() {
        home = Home.start().get();
        // The toggle switches to Smoke v2 mode, which brings up SubsSmokeV2 awaited next.
        home.findViewById(R.id.smokeV2Toggle).performClick();
        Home.await(home, SubsSmokeV2.class);

        TextView price = home.findViewById(R.id.tv_bottom_price_info);
        // The expected text is trial_payment_message filled with currency "USD" and "0" for the
        // trial, then "USD" and "9.99" for each month after it.
        assertEquals(home.getString(R.string.trial_payment_message, "USD", "0", "USD", "9.99"), price.getText().toString());
    }

    @Test
    public void aSubscriptionPurchaseIsRefusedAsUnpaid() {
        startHome();
        home.onAction(Action.SUBSCRIPTION);
        open(SubscriptionFragment.TAG).getView().findViewById(R.id.buttonBuyGreen).performClick();

        // A refused purchase shows the not-supported toast and leaves no consumed subscription for
        // the SKU of Pricing.ACCESS_MONTH_1.
        assertEquals(home.getString(R.string.message_error_billing_isnt_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(ConsumedPurchaseProvider.getInstance().hasSubscription(Pricing.ACCESS_MONTH_1.getSku()));
    }

    @Test
    public void aDeleteTappedTwiceRemovesOneAnchorAndTheLastOneCanGoToo() {
        startHome();
        // Adds a second anchor straight into the table, so the list opens with two rows without
        // using the add screen.
        ParentServerTable.getInstance().insert(RuntimeEnvironment.getApplication(), "127.0.0.1:18443", false);
        open(ConnectionFragment.TAG).getView().findViewById(R.id.buttonAnchors).performClick();
        RecyclerView anchors = open(AnchorsFragment.TAG).getView().findViewById(R.id.anchorsList);
        Await.until(() -> anchors.getChildCount() == 2, 10_000);

        // One View reference is kept, so the second tap below lands on the row that the first tap
        // already removed.
        View delete = anchors.getChildAt(1).findViewById(R.id.buttonDelete);
        delete.performClick();
        // Waits on the adapter's count, which drops before the RecyclerView lays its children out
        // again.
        Await.until(() -> anchors.getAdapter().getItemCount() == 1, 10_000);
        // Tapping the removed row's button again must not delete the other anchor: both the shown
        // rows and the stored table stay at one.
        delete.performClick();
        Await.until(() -> anchors.getChildCount() == 1, 10_000);
        assertEquals(1, ParentServerTable.getInstance().getServers(home).size());

        // The remaining anchor at index 0, the seeded one, can be deleted as well, leaving no
        // rows.
        anchors.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        Await.until(() -> anchors.getChildCount() == 0, 10_000);
    }
}
