/*
 * Reports a purchase to the backend and applies the answer. The first form-field list given to
 * execute is POSTed to the verify-purchase URL. The reply becomes a Long record id, an error
 * String, a caught Exception, or null. onPostExecute turns each into a toast, and for a Long it
 * takes the cached purchase out of PurchaseTable, names the bought plan and marks the user active.
 * Afterwards it closes a visible pricing fragment and drops its context, while a progress dialog
 * attached to DialogManager at construction covers the request.
 */
package com.jaltatec.wasel.tasks;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.database.PurchaseTable;
import com.jaltatec.wasel.fragments.FragmentPricing;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Task to report to Backend about the purchase. And activating user's subscription
 */
public class BackendPurchaseReportTask extends AsyncTask<List<NameValuePair>, Void, Object> {
    public static final String KEY_ITEM_ID = "id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_EMAIL = "email";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_ERROR = "error";
    public static final String KEY_PURCHASE_ID = "subscription_id";
    public static final String tag = BackendPurchaseReportTask.class.getSimpleName();
    @Inject DialogManager mDialogManager;
    private Context context;
    private ProgressDialog mDialog;
    /**
     * Only an exact 200 is read. Any other code, for example 201 or 500, leaves the result null,
     * which is then shown as an unknown server error.
     */
    private final int STATUS_SUCCESS = 200; // http response status

    private String mAddress;

    public BackendPurchaseReportTask(Context context) {
        this.context = context;
        App.getInstance().component().inject(this);
        // The dialog is created and attached in the constructor, so it is attached even if the
        // task is never executed. onPostExecute or a cancel callback detaches it.
        mDialog = new ProgressDialog(context);
        mDialogManager.attach(mDialog);
        mAddress = ParentServerTable.getInstance().getAddress(context);
    }

    @Override
    protected void onPreExecute() {
        mDialog.setMessage(context.getString(R.string.progress_requesting));
        mDialog.show();
    }

    @Override
    protected Object doInBackground(List<NameValuePair>... params) {
        Object purchaseVerificationResult = null;

        try {
            String url = String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress) +
                    Settings.getUrlVerifyPurchase();
            HttpPost tokenSendRequest = new HttpPost(url);
            // Only the first list passed to execute is sent.
            tokenSendRequest.setEntity(new UrlEncodedFormEntity(params[0]));
            HttpClient client = new DefaultHttpClient();
            HttpResponse tokenSendResponse = MySSLSocketFactory.sslClient(client).execute(tokenSendRequest);
            int responseCode = tokenSendResponse.getStatusLine().getStatusCode();
            String responseString = EntityUtils.toString(
                    tokenSendResponse.getEntity(), "utf8");

            if (responseCode == STATUS_SUCCESS) {
                // successful
                JSONObject json = new JSONObject(responseString);
                Log.i(tag, json.toString());

                // getting result
                if (json.has(JSON_KEY_ID)) {
                    purchaseVerificationResult = json.getLong(JSON_KEY_ID);
                } else if (json.has(JSON_KEY_ERROR)) {
                    purchaseVerificationResult = json.getString(JSON_KEY_ERROR);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception becomes the result, so onPostExecute picks the message by the result's
            // type.
            purchaseVerificationResult = e;
        }
        return purchaseVerificationResult;
    }

    @Override
    protected void onPostExecute(Object verifyPurchaseResponse) {
        mDialogManager.detach(mDialog);
        if (context != null) {
            if (verifyPurchaseResponse == null) {
                verifyPurchaseResponse = context.getString(
                        R.string.message_unknown_server_error);
            }

            if (verifyPurchaseResponse instanceof Long) {
                //Purchase is verified on BackEnd
                Long localStorageItemId = (Long) verifyPurchaseResponse;

                // pollPurchase is given the backend's id. When it returns null, nothing is shown
                // and the user is not marked active, though the pricing screen is still closed.
                String[] purchaseCache = PurchaseTable.pollPurchase(context, localStorageItemId);
                if (purchaseCache != null) {
                    String purchaseSku = purchaseCache[0]; // 0 for Sku

                    // notifying about finished process
                    Pricing pricingBought = Pricing.getPlanBySku(purchaseSku);
                    // The plan's title resource is lower-cased in the default locale and put into
                    // the success message.
                    String planName = context.getString(
                            pricingBought.getPlanTitle()).toLowerCase(Locale.getDefault());
                    String successMessage = context.getString(
                            R.string.message_purchase_succeed, planName);
                    Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
                    PrefUtils.setUserActive(context, true);
                }
            } else if (verifyPurchaseResponse instanceof String) {
                String err = (String) verifyPurchaseResponse;
                Toast.makeText(context, err, Toast.LENGTH_LONG).show();
            } else if (verifyPurchaseResponse instanceof Exception) {
                Exception e = (Exception) verifyPurchaseResponse;
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Runs before context is cleared, since it reads context.
            checkIfNeedClosePricing();
            // Clearing context makes any later call skip all handling.
            context = null;
        }
    }

    private void checkIfNeedClosePricing() {
        if (context instanceof MainActivity) {
            FragmentManager fm = ((MainActivity) context).getFragmentManager();
            // The fragment is found by its class's simple name as the tag, and it is removed only
            // when visible.
            FragmentPricing pricingFragment = (FragmentPricing) fm.findFragmentByTag(FragmentPricing.class.getSimpleName());
            if (pricingFragment != null && pricingFragment.isVisible()) {
                pricingFragment.removeSelf();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mDialogManager.detach(mDialog);
    }

    @Override
    protected void onCancelled(Object o) {
        super.onCancelled(o);
        mDialogManager.detach(mDialog);
    }
}
