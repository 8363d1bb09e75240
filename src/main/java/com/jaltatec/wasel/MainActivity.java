/*
 * Hosts the main screen: an action bar radio menu swaps the login, settings, about and connection
 * fragments into one container, and Google Play in-app billing sells access plans. On launch it
 * checks connectivity, seeds first-run settings, picks the start fragment from stored credentials
 * and resends purchases saved locally but not yet reported. Billing runs as a callback chain:
 * setup queries the inventory, owned purchases are queued and consumed one at a time, and each
 * consumed purchase is stored, reported to the backend and counted as an ad conversion.
 */
package com.jaltatec.wasel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.jaltatec.wasel.billing.IabHelper;
import com.jaltatec.wasel.billing.IabResult;
import com.jaltatec.wasel.billing.Inventory;
import com.jaltatec.wasel.billing.Purchase;
import com.jaltatec.wasel.database.Database;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.database.PurchaseTable;
import com.jaltatec.wasel.fragments.FragmentAbout;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.fragments.FragmentPricing;
import com.jaltatec.wasel.fragments.FragmentRegister;
import com.jaltatec.wasel.fragments.FragmentSettings;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.tasks.BackendPurchaseReportTask;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
        IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    public static final String tag = MainActivity.class.getSimpleName();

    private RadioGroup mMenu;
    private ActionBar mActionBar;
    private IabHelper billingHelper;
    private boolean isBillingSupported;

    /**
     * License key passed to IabHelper when the billing helper is built.
     */
    private static final String key = Settings.getPurchasesKey();
    private static final int BUY_REQUEST_CODE = 9000;
    /**
     * Set just before mMenu.clearCheck() so that the next checked-change callback only resets the
     * flag instead of opening a fragment.
     */
    private boolean clearCheck = false;
    private String mUsername;
    
    private String mPassword;

    /**
     * Purchases found in the inventory and still waiting to be consumed; drained one per consume
     * callback.
     */
    private Queue<Purchase> activePurchasesUnconsumed;

    /**
     * Package-private so MainActivity_MembersInjector can assign it during inject(this).
     */
    @Inject
    DialogManager mDialogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting and injection come before any layout work, so mDialogManager is set
        // before onStart uses it.
        Crashlytics.start(this);
        App.getInstance().component().inject(this);
        // Without a connection no layout is set; the dialog's only button closes the activity.
        if (ApplicationManager.checkInternet(this)) {
            setContentView(R.layout.activity_main);
            mActionBar = getActionBar();
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.background_action_bar));
            mActionBar.setLogo(R.drawable.logo_offline);
            mActionBar.setCustomView(R.layout.actionbar_layout);
            mMenu = mActionBar.getCustomView().findViewById(R.id.menu);
            mMenu.setOnCheckedChangeListener(this);
            if (PrefUtils.isConnected(this))
                mActionBar.setLogo(R.drawable.logo_online);
            else
                mActionBar.setLogo(R.drawable.logo_offline);
            mUsername = PrefUtils.getUsername(this);
            mPassword = PrefUtils.getPassword(this);
            // First run only: stores the default server and turns off the "netchangereconnect"
            // preference, then clears the flag so this runs once.
            if (PrefUtils.isFirstRun(this)) {
                ParentServerTable.getInstance().insert(this, Settings.getUrlDefault());
                PrefUtils.setIsFirstRun(this, false);
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("netchangereconnect", false).commit();     
            }
            // Reset on every launch, not just the first.
            PrefUtils.setShouldReconnect(this, false);
            boolean isAuth = isAuth(mUsername, mPassword);            
            // Checking signIn fires onCheckedChanged with clearCheck still false, which opens
            // FragmentLogin.
            if (isAuth && PrefUtils.isUserActive(this))
                addFragment(new FragmentConnection(), R.layout.fragment_connect);
            else
                mMenu.check(R.id.signIn);

            // Retries backend reports for purchases recorded locally on an earlier run.
            checkUnreportedPurchases();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            new AlertDialog.Builder(this)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener)
                    .setTitle(R.string.error_no_internet_connection_title)
                    .setMessage(R.string.error_no_internet_connection)
                    .show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onLostContext in onStop so the dialog manager only has a context while the
        // activity is visible.
        mDialogManager.onGotContext();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDialogManager.onLostContext();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private void initBillingHelper() {
        billingHelper = new IabHelper(this, key);
        billingHelper.startSetup(this);
    }

    /**
     * Credentials count as present only when both strings are non-null and non-empty.
     */
    private boolean isAuth(String username, String pass) {      
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(pass);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (isAuth(PrefUtils.getUsername(this), PrefUtils.getPassword(this))
                    && PrefUtils.isUserActive(this)) {
                clearCheck = true;
                mMenu.clearCheck();
                addFragment(new FragmentConnection(), R.layout.fragment_connect);
                return true;
            } else if (isAuth(PrefUtils.getUsername(this), PrefUtils.getPassword(this))
                    && !PrefUtils.isUserActive(this)) {
                ApplicationManager.showAlertDialog(this, getString(R.string.error),
                        getString(R.string.msg_no_connection_for_inactive_users));
                return false;
            } else {
                ApplicationManager.showAlertDialog(this, getString(R.string.error),
                        getString(R.string.bad_auth_message));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears the menu selection without letting the resulting callback open another fragment, then
     * shows the connection screen.
     */
    public void refreshView() {
        clearCheck = true;
        mMenu.clearCheck();
        addFragment(new FragmentConnection(), R.layout.fragment_connect);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!clearCheck) {
            if (checkedId == R.id.signIn) {
                addFragment(new FragmentLogin(), R.layout.fragment_login);
            } else if (checkedId == R.id.settings) {
                addFragment(new FragmentSettings(), R.layout.fragment_settings);
            } else if (checkedId == R.id.getHelp) {
                addFragment(new FragmentAbout(), R.layout.fragment_about);
            }
        } else {
            clearCheck = false;
        }
    }

    /**
     * Empties the back stack, then replaces the container content, tagging the fragment with its
     * simple class name; onBackPressed finds the pricing and register fragments by that tag.
     * commitAllowingStateLoss lets the switch happen even after state was saved, at the cost of
     * that change not being restored.
     */
    public <T extends Fragment> T addFragment(T fragment, int layoutId) {
        clearBackStack();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        return fragment;
    }

    private void clearBackStack() {
        // Pops one entry per pass until the reported count reaches zero.
        while (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    public RadioGroup getMenu() {
        return mMenu;
    }

    @Override
    protected void onDestroy() {
        // The shared database is closed here, and the billing helper is disposed only if one was
        // created.
        Database.getInstance(this).close();

        if (billingHelper != null) {
            billingHelper.dispose();
        }

        super.onDestroy();
    }

    public IabHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Recorded so buyAccess can refuse purchases when setup failed.
        isBillingSupported = result.isSuccess();
        if (isBillingSupported) { // if we can perform in-app operations
            billingHelper.queryInventoryAsync(this);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (result.isSuccess()) {
            activePurchasesUnconsumed = Pricing.getPurchasedItems(inv);
            checkDelayedPurchaseAndConsume();
        } else {
            Toast.makeText(this, R.string.message_error_load_purchases_failed, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Consumes at most one queued purchase; onConsumeFinished calls back here, so the queue drains
     * one purchase per round trip.
     */
    private void checkDelayedPurchaseAndConsume() {
        if (activePurchasesUnconsumed != null && !activePurchasesUnconsumed.isEmpty()) {
            Purchase purchase = activePurchasesUnconsumed.poll();
            if (purchase != null) {
                billingHelper.consumeAsync(purchase, this);
            }
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // The next queued consume is started before this purchase is stored and reported.
        checkDelayedPurchaseAndConsume();

        // The local row id returned here becomes the "id" the backend report sends back, tying the
        // report to the stored purchase.
        long purchaseTempId = PurchaseTable.insertPurchase(this, purchase.getSku(), purchase.getToken(),
                purchase.getOrderId());
        Pricing pricing = Pricing.getPlanBySku(purchase.getSku());
        List<NameValuePair> params = createBackendReportParams(pricing, purchaseTempId,
                purchase.getToken(), purchase.getOrderId());
        new BackendPurchaseReportTask(this).execute(params);

        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", String.valueOf(pricing.getPrice()), true);
    }

    /**
     * Builds the backend report body: local row id as a decimal string (row 42 gives "42"), the
     * stored username as email, the purchase token, the plan SKU as subscription_id and the order
     * id.
     */
    private List<NameValuePair> createBackendReportParams(Pricing pricing, long localStorageId,
            String token, String orderId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", Long.valueOf(localStorageId).toString()));
        params.add(new BasicNameValuePair("email", PrefUtils.getUsername(this)));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("subscription_id", pricing.getSku()));
        params.add(new BasicNameValuePair("order_id", orderId));
        return params;
    }

    /**
     * Starts an "inapp" purchase with an empty payload; BUY_REQUEST_CODE lets onActivityResult
     * route the result to the billing helper.
     */
    public void buyAccess(Pricing pricing) {
        if (isBillingSupported) {
            billingHelper.launchPurchaseFlow(this, pricing.getSku(), "inapp", BUY_REQUEST_CODE,
                    this, "");
        } else {
            Toast.makeText(this, R.string.message_error_billing_isnt_supported, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A successful purchase is consumed at once, which leads to storing and reporting it;
        // failures show their message, except response -1005, which is dropped silently.
        if (result.isSuccess()) {
            billingHelper.consumeAsync(info, this);
        } else if (result.getResponse() != -1005)
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing helper claims stay with it; all others, or all when no helper
        // exists, go to the default handling.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkUnreportedPurchases() {
        // Each value holds SKU, token and order id at indexes 0, 1 and 2, keyed by the local
        // purchase id.
        Map<Long, String[]> unreportedPurchases = PurchaseTable.getUnreportedPurchases(this);
        if (!unreportedPurchases.isEmpty()) {
            for (Iterator<Map.Entry<Long, String[]>> iterator = unreportedPurchases.entrySet().iterator(); iterator
                    .hasNext();) {
                Map.Entry<Long, String[]> entry = iterator.next();
                String[] purchaseDetails = entry.getValue();
                String productSku = purchaseDetails[0];
                String productToken = purchaseDetails[1];
                String productOrder = purchaseDetails[2];
                Pricing pricing = Pricing.getPlanBySku(productSku);
                List<NameValuePair> params = createBackendReportParams(pricing, entry.getKey(),
                        productToken, productOrder);
                new BackendPurchaseReportTask(this).execute(params);
                // Removes the entry from the returned map after its report task starts.
                iterator.remove();
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean handleBySuper = true;
        FragmentManager fm = getFragmentManager();
        FragmentPricing pricingFragment = 
                (FragmentPricing) fm.findFragmentByTag(FragmentPricing.class.getSimpleName());
        if(pricingFragment != null && pricingFragment.isVisible()) {
            pricingFragment.removeSelf();
            handleBySuper = false;
        }
        FragmentRegister registrationFragment = 
                (FragmentRegister) fm.findFragmentByTag(FragmentRegister.class.getSimpleName());
        if(registrationFragment != null && registrationFragment.isVisible()) {
            registrationFragment.removeSelf();
            handleBySuper = false;
        }
        
        if (handleBySuper) {
            super.onBackPressed();
        }
    }
}
