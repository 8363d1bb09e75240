/*
 * Hosts the home screens in one fragment container under a toolbar and a three-tab bottom bar, and
 * routes the app's navigation actions to them. onAction maps each Action to openScreen, openDialog
 * or a helper, and openScreen runs the fragment transactions and trims the back stack. setCurrent,
 * which the back-stack listener also calls, sets the toolbar, back and account buttons and the
 * selected tab from that screen's flags. Actions queued in ActionProvider under TAG run on resume,
 * and a startup flag makes the first connection screen press its main button. Its billing client
 * loads subscription prices and purchases into ConsumedPurchaseProvider, which the price getters
 * read.
 */
package com.jaltatec.wasel.ui.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.di.DaggerActivityComponent;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.receivers.VPNThreadCommandReceiver;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.account.TermsDialogScreen;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.more.MoreMenuFragment;
import com.jaltatec.wasel.ui.home.more.chat.WebChatScreen;
import com.jaltatec.wasel.ui.home.more.limit.PremiumServerScreen;
import com.jaltatec.wasel.ui.home.more.limit.TimeLimitScreen;
import com.jaltatec.wasel.ui.home.more.limit.merged.MergedLimitFragment;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.ui.home.more.share.ShareScreen;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.ui.home.more.subscription.free30days.Free30DaysFragment;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.ui.views.BottomBarView;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;
import com.squareup.otto.Bus;
import com.stubs.ads.AdLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * The host of every ui/home screen: a toolbar, the screen container and a bottom bar with the
 * three top-level tabs (server list, connection, settings).
 */
public class HomeActivity extends AppCompatActivity implements HomeInterface, ActionProvider.ActionObserver,
        PurchasesUpdatedListener {

    /**
     * Also the key under which ActionProvider queues actions for this activity; onNewAction polls
     * with it.
     */
    public static final String TAG = "HomeActivity";
    /**
     * Intent extra: when true, a notification tap brings the connection tab forward unless that
     * screen is already current.
     */
    public static final String ARG_NOTIFICATION = "arg_notification";
    /**
     * Intent extra: when true, opens the subscriptions and cancels the notification whose id is
     * under ARG_NOTIFICATION_ID.
     */
    public static final String ARG_NOTIFICATION_SUBSCRIPTION = "arg_notification_subscription";
    public static final String ARG_NOTIFICATION_ID = "arg_notification_id";

    /**
     * Bottom bar positions, in the order setTabs receives the tabs in onCreate; openTab and tabOf
     * map them to and from fragments, treating any other value as the connection tab.
     */
    private static final int TAB_SERVERS = 0;
    private static final int TAB_CONNECTION = 1;
    private static final int TAB_SETTINGS = 2;

    @Inject
    NetworkManager mNetworkManager;
    @Inject
    Bus eventBus;

    private View toolbar;
    private View buttonBack;
    private View buttonAccount;
    private TextView toolbarTitle;
    private BottomBarView bottomBar;
    /**
     * Screen last passed to setCurrent; null until the first one arrives, and read by back
     * handling, intent handling and the bottom bar visibility.
     */
    private BaseFragment current;
    /**
     * True while updateNavigationVisibility(false) holds the bar hidden, so setCurrent keeps it
     * hidden for the next screen.
     */
    private boolean navigationHidden;
    /**
     * Set in onCreate from the run-at-startup flag; setCurrent clears it when the first
     * ConnectionFragment arrives.
     */
    private boolean connectOnStart;

    private BillingClient billingClient;
    /**
     * ADS and REWARDED_ADS load through it; ADS_CANCEL and onDestroy cancel it.
     */
    private final AdLoader adLoader = new AdLoader();
    /**
     * Registered in onCreate and unregistered in onDestroy on the local broadcast manager.
     */
    private final VPNThreadCommandReceiver vpnStatusReceiver = new VPNThreadCommandReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the activity component on top of the app component and fills mNetworkManager and
        // eventBus.
        DaggerActivityComponent.builder().appComponent(App.getInstance().component()).build().inject(this);
        setContentView(R.layout.activity_home);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(v -> onBackPressed());
        buttonAccount = findViewById(R.id.buttonAccount);
        buttonAccount.setOnClickListener(v -> onAction(Action.ACCOUNT));
        findViewById(R.id.buttonMore).setOnClickListener(v ->
                openScreen(MoreMenuFragment.newInstance(), MoreMenuFragment.TAG, Options.ofReplace(false)));

        bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setTabs(new BottomBarView.Tab[]{
                tab(R.drawable.ic_tab_servers, R.string.tab_servers),
                tab(R.drawable.ic_tab_connection, R.string.tab_connection),
                tab(R.drawable.ic_tab_settings, R.string.tab_settings)});
        // Tab taps go through openTab, so picking a tab builds a new instance of its fragment each
        // time.
        bottomBar.setOnTabSelectedListener(this::openTab);
        // A screen added on top (an offer) does not pause the one below, so when it is popped the
        // one below is not resumed: the host applies its toolbar and bottom bar here.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.container);
            if (top instanceof BaseFragment) setCurrent((BaseFragment) top);
        });

        // SystemStartupReceiver sets this flag when the device boots with run-at-startup on.
        if (PrefUtils.isRunAutomaticallyNow(this)) {
            // Cleared right away so only this start acts on it; connectOnStart carries it until
            // the connection screen reaches setCurrent.
            PrefUtils.setNowRunAutomatically(this, false);
            connectOnStart = true;
        }

        // On recreation the fragment manager restores the screens, so the first tab is opened only
        // on a fresh start.
        if (savedInstanceState == null) {
            openTab(TAB_CONNECTION);
        }
        handleIntent(getIntent());

        // Registers this activity to hear of newly queued actions; onDestroy removes it only if no
        // newer activity has taken its place.
        ActionProvider.getInstance().setActionObserver(this);
        initBilling();
        // The VPN services send their status as a local broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStatusReceiver,
                new IntentFilter(Settings.getActionVpnStatus()));
    }

    /**
     * The same bitmap is passed for both tab states; only the two colours differ.
     */
    private BottomBarView.Tab tab(int icon, int label) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
        return new BottomBarView.Tab(bitmap, bitmap, ContextCompat.getColor(this, R.color.tabOnColor),
                ContextCompat.getColor(this, R.color.tabOffColor), getString(label));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the activity's intent so a later getIntent sees the notification that brought it
        // back.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification's content brings the connection screen to the front; its "subscribe" button
     * opens the subscriptions and removes that notification.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra(ARG_NOTIFICATION_SUBSCRIPTION, false)) {
            // Cancels the notification before opening the subscriptions; with no id extra, id 0 is
            // cancelled.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra(ARG_NOTIFICATION_ID, 0));
            onAction(Action.SUBSCRIPTION);
        } else if (intent.getBooleanExtra(ARG_NOTIFICATION, false) && !(current instanceof ConnectionFragment)) {
            openTab(TAB_CONNECTION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Actions queued while the activity was away wait until it is in front; each resume
        // handles at most one.
        onNewAction();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStatusReceiver);
        // Another HomeActivity may have set itself as observer since; only this activity's own
        // registration is cleared.
        if (ActionProvider.getInstance().getActionObserver() == this) {
            ActionProvider.getInstance().setActionObserver(null);
        }
        adLoader.cancel();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Runs the action that the limit dialogs queued under this screen's name.
     */
    @Override
    public void onNewAction() {
        // Handles a single action per call; null means nothing is queued under TAG.
        ActionProvider.DelayedAction action = ActionProvider.getInstance().poll(TAG);
        if (action == null) {
            return;
        }
        switch (action.description) {
            case ActionProvider.OPEN_LOGIN:
                onAction(Action.ACCOUNT_FROM_DIALOG);
                break;
            case ActionProvider.OPEN_SUBS:
                onAction(Action.SUBSCRIPTION);
                break;
            case ActionProvider.OPEN_REWARDED_ADS:
                onAction(Action.REWARDED_ADS);
                break;
            default:
                // Unknown descriptions are only logged.
                Timber.d("onNewAction: unknown %s", action);
        }
    }

    /**
     * Builds a new fragment for the tab; any position other than servers or settings opens the
     * connection screen.
     */
    private void openTab(int position) {
        BaseFragment fragment;
        String tag;
        if (position == TAB_SERVERS) {
            fragment = ServerListFragment.newInstance();
            tag = ServerListFragment.TAG;
        } else if (position == TAB_SETTINGS) {
            fragment = SettingsFragment.newInstance();
            tag = SettingsFragment.TAG;
        } else {
            fragment = ConnectionFragment.newInstance(true);
            tag = ConnectionFragment.TAG;
        }
        openScreen(fragment, tag, Options.of(true, true, false));
    }

    /**
     * Inverse of openTab: any fragment that is neither the server list nor settings counts as the
     * connection tab, so other top-level screens select that tab.
     */
    private int tabOf(BaseFragment fragment) {
        if (fragment instanceof ServerListFragment) {
            return TAB_SERVERS;
        } else if (fragment instanceof SettingsFragment) {
            return TAB_SETTINGS;
        }
        return TAB_CONNECTION;
    }

    @Override
    public void onAction(Action action) {
        Timber.d("onAction: %s", action);
        switch (action) {
            case BACK:
                // Synchronous, so an action sent right after BACK acts on the screen below.
                if (!getSupportFragmentManager().popBackStackImmediate()
                        && (current == null || !current.isTopLevel())) {
                    // Nothing was popped and the current screen is unknown or not top-level, so
                    // BACK lands on the connection tab instead.
                    openTab(TAB_CONNECTION);
                }
                break;
            case SETTINGS:
                openTab(TAB_SETTINGS);
                break;
            case ACCOUNT:
                // PAGE_AUTO from the toolbar button; the dialog route below opens on PAGE_LOGIN.
                openScreen(AccountFlowFragment.newInstance(AccountFlowFragment.PAGE_AUTO, true),
                        AccountFlowFragment.TAG, Options.ofReplace(false));
                break;
            case ACCOUNT_FROM_DIALOG:
                openScreen(AccountFlowFragment.newInstance(AccountFlowFragment.PAGE_LOGIN, true),
                        AccountFlowFragment.TAG, Options.ofReplace(false));
                break;
            case SUPPORT:
                openScreen(WebChatScreen.newInstance(), WebChatScreen.TAG, Options.ofReplace(false));
                break;
            case SUBSCRIPTION:
                openScreen(SubscriptionFragment.newInstance(), SubscriptionFragment.TAG, Options.ofReplace(false));
                break;
            case FREE_30_DAYS:
                openScreen(Free30DaysFragment.newInstance(), Free30DaysFragment.TAG, Options.ofReplace(false));
                break;
            case SUBS_SMOKE_V2:
                openScreen(SubsSmokeV2.newInstance(false), SubsSmokeV2.TAG, Options.ofReplace(false));
                break;
            case ACCOUNT_IS_EXPIRED:
                openScreen(MergedLimitFragment.newInstance(MergedLimitFragment.LimitType.ACCOUNT_IS_EXPIRED), MergedLimitFragment.TAG,
                        Options.ofReplace(false));
                break;
            case PROXY_APPS:
                openScreen(new ProxyAppsFragment(), ProxyAppsFragment.Companion.getTAG(), Options.ofReplace(false));
                break;
            case TERMS:
                openDialog(new TermsDialogScreen(), TermsDialogScreen.TAG);
                break;
            case TIME_END:
                // These screens are only constructed with this activity; the instance is not
                // stored here.
                new TimeLimitScreen(this);
                break;
            case PREMIUM_SERVER:
                new PremiumServerScreen(this);
                break;
            case SHARE:
                new ShareScreen(this);
                break;
            case RATE_US:
                openStorePage();
                break;
            case ADS:
                // The second argument is what to do with no ad to show; for plain ads it is only
                // logged.
                adLoader.load(false, () -> Timber.d("onAction: no ad to show"));
                break;
            case REWARDED_ADS:
                // With no rewarded ad to watch, the daily limit screen offers the other ways on.
                adLoader.load(true, () -> openScreen(MergedLimitFragment.newInstance(MergedLimitFragment.LimitType.DAILY_TIME_IS_OVER),
                        MergedLimitFragment.TAG, Options.ofReplace(false)));
                break;
            case ADS_CANCEL:
                adLoader.cancel();
                break;
        }
    }

    private void openStorePage() {
        // Tries the store app first; the https page is the fallback when no app handles the market
        // link.
        Uri uri = Uri.parse("market://details?id=" + Settings.getApplicationId());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + Settings.getApplicationId())));
        }
    }

    /**
     * Screens that the back stack already holds under the same name are dropped first, so
     * switching back and forth does not pile them up.
     */
    @Override
    public void openScreen(BaseFragment fragment, String backStack, Options options) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Queued like the transaction below: a screen may open another while one is starting.
        if (options.swapCurrent) {
            // swapCurrent pops the top entry so the new screen takes its place rather than
            // stacking over it.
            fragmentManager.popBackStack();
        } else if (fragment.isTopLevel() && options.replace && !options.addToBackStack) {
            // A top-level screen that replaces without a back stack entry clears the whole back
            // stack, so tabs always sit at its root.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (backStack != null) {
            // Otherwise only an earlier entry with the same name, and everything above it, is
            // dropped.
            fragmentManager.popBackStack(backStack, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (options.replace) {
            // The back-stack name doubles as the fragment tag.
            transaction.replace(R.id.container, fragment, backStack);
        } else {
            // add leaves the screen below in the container under the new one.
            transaction.add(R.id.container, fragment, backStack);
        }
        if (options.addToBackStack) {
            // Without an entry, BACK cannot pop this screen; onAction BACK then opens the
            // connection tab if the screen is not top-level.
            transaction.addToBackStack(backStack);
        }
        // commit is asynchronous, so current and the toolbar still reflect the old screen when
        // this method returns.
        transaction.commit();
        // Selects the tab now rather than waiting for the transaction to run.
        if (options.updateTab && fragment.isTopLevel()) {
            bottomBar.setSelectedItem(tabOf(fragment));
        }
    }

    @Override
    public void setCurrent(BaseFragment fragment) {
        current = fragment;
        toolbar.setVisibility(fragment.hasToolbar() ? View.VISIBLE : View.GONE);
        buttonBack.setVisibility(!fragment.isTopLevel() && fragment.canGoBack() ? View.VISIBLE : View.GONE);
        buttonAccount.setVisibility(fragment.isProfileActive() ? View.VISIBLE : View.GONE);
        toolbarTitle.setText(fragment.isTopLevel() ? getString(R.string.app_name) : "");
        // Reapplies the bar visibility for the new screen, keeping a bar hidden by the keyboard
        // hidden.
        updateNavigationVisibility(!navigationHidden);
        if (fragment.isTopLevel()) {
            bottomBar.setSelectedItem(tabOf(fragment));
        }
        // Fires once: the first connection screen seen after an automatic start gets its main
        // button pressed.
        if (connectOnStart && fragment instanceof ConnectionFragment) {
            connectOnStart = false;
            fragment.onMainButtonPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // A screen that refuses back swallows both the system back key and the toolbar back
        // button, which calls this.
        if (current != null && !current.canGoBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Hides the bottom bar while the keyboard is open (false), and shows it again (true) where
     * the current screen has one.
     */
    @Override
    public void updateNavigationVisibility(boolean needUpdate) {
        // Remembers the request so setCurrent can reapply it; with no current screen yet, the bar
        // follows the request alone.
        navigationHidden = !needUpdate;
        boolean show = needUpdate && (current == null || current.hasBottomBar());
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openDialog(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void updateNoAdsTime() {
        PrefUtils.setRewardAdLastUpdate(this, Utils.getCurrentTimeMillis());
    }

    // Billing: prices and purchases come from the store; with none (as here) nothing is paid.

    private void initBilling() {
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Prices and purchases load only after a successful setup; nothing here retries
                // after a failure or disconnect, so restorePurchases and buyAccess then show the
                // unsupported message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    restorePurchases();
                } else {
                    Timber.d("onBillingSetupFinished: %s", billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected");
            }
        });
    }

    private void querySkuDetails() {
        List<String> skus = new ArrayList<>();
        // Asks for every Pricing SKU as a subscription, the free month included.
        for (Pricing pricing : Pricing.values()) {
            skus.add(pricing.getSku());
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                // Posted to the UI thread before the shared provider is updated.
                runOnUiThread(() -> ConsumedPurchaseProvider.getInstance().setSkuDetailsList(list));
            }
        });
    }

    @Override
    public void restorePurchases() {
        // Before setup has finished, this only shows the error toast.
        if (billingClient == null || !billingClient.isReady()) {
            Toast.makeText(this, R.string.message_error_billing_isnt_supported, Toast.LENGTH_LONG).show();
            return;
        }
        // A non-OK reply is dropped without a message.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                runOnUiThread(() -> onPurchases(list));
            }
        });
    }

    @Override
    public void buyAccess(Pricing pricing) {
        // Needs the SKU details from querySkuDetails; until they arrive the purchase is refused
        // with the same toast.
        SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
        if (billingClient == null || !billingClient.isReady() || skuDetails == null) {
            Toast.makeText(this, R.string.message_error_billing_isnt_supported, Toast.LENGTH_LONG).show();
            return;
        }
        // The outcome arrives in onPurchasesUpdated, not here.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Non-OK results, such as a cancelled flow, and null lists are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            onPurchases(purchases);
        }
    }

    /**
     * Hands the store's purchases to the screens: the subscriptions they show, the free month kept
     * in prefs, and a profile reload.
     */
    private void onPurchases(List<Purchase> purchases) {
        ConsumedPurchaseProvider provider = ConsumedPurchaseProvider.getInstance();
        provider.setPurchaseList(purchases);
        for (Purchase purchase : purchases) {
            // Only purchases whose SKUs include the free month are pushed as data.
            if (purchase.getSkus().contains(Pricing.ACCESS_30_DAYS_FREE.getSku())) {
                provider.pushData(purchase);
            }
        }
        // Both notifications come after the whole list is stored, so listeners see every purchase.
        provider.notifyCheck();
        provider.notifyFinish();
    }

    @Override
    public String getCurrencyCode(Pricing pricing) {
        SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
        // USD when the store gave no details for this SKU.
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : "USD";
    }

    @Override
    public float getLocalCurrencyPrice(Pricing pricing) {
        SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
        // Without the store's details, the free month renews at the monthly plan's price.
        return skuDetails != null ? skuDetails.getPriceAmountMicros() / 1_000_000f
                : (float) (pricing == Pricing.ACCESS_30_DAYS_FREE ? Pricing.ACCESS_MONTH_1 : pricing).getPrice();
    }

    @Override
    public float getIntroductoryLocalCurrencyPrice(Pricing pricing) {
        SkuDetails skuDetails = ConsumedPurchaseProvider.getInstance().findSkuDetails(pricing.getSku());
        // Without store details the plan's own price is used, with no free-month substitution as
        // in getLocalCurrencyPrice.
        if (skuDetails == null) {
            return (float) pricing.getPrice();
        }
        // Zero introductory micros means no introductory offer, so the regular local price
        // applies.
        if (skuDetails.getIntroductoryPriceAmountMicros() == 0) {
            return getLocalCurrencyPrice(pricing);
        }
        return skuDetails.getIntroductoryPriceAmountMicros() / 1_000_000f;
    }
}
