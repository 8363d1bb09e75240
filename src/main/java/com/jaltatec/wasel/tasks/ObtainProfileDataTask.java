/*
 * Fetches the user's profile JSON from the parent server and applies it. It stores the active flag
 * and account status in preferences and, on the login screen, shows the paid-until date.
 * doInBackground returns the raw body or null and keeps any error in mExpt. onPostExecute parses
 * the body only while parent is set and shows one alert for any error. The progress dialog is
 * registered with the injected DialogManager and detached on completion or cancellation.
 */
package com.jaltatec.wasel.tasks;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.TaskProgressDialog;

import java.io.Serializable;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Class obtains profile data (active flag and paid date) of the user account.
 */
public class ObtainProfileDataTask extends AsyncTask<Void, Void, String> implements Serializable {
    /**
     * If account is active
     */
    private static final String ACTIVE = "active";
    /**
     * Represents date when account must be paid again
     */
    public static final String FIELD_PAID_DATE = "end_paid";

    private static final long serialVersionUID = 3906855981824636153L;

    /**
     * {@link Context} to manage application actions
     */
    private Context mCtx;

    /**
     * Exception represents some error of async task execution
     */
    private Exception mExpt;

    /**
     * {@link Fragment} represents view and loads profile data for it
     */
    private Fragment parent;
    private String mAddress;
    private TaskProgressDialog mDialog;
    @Inject
    DialogManager mDialogManager;

    /**
     * Constructor
     */
    public ObtainProfileDataTask(Context ctx, Fragment parent) {
        this.parent = parent;
        mCtx = ctx;
        // A null address makes doInBackground return null, which onPostExecute reports as the
        // no-network state.
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
        App.getInstance().component().inject(this);
    }

    @Override
    protected String doInBackground(Void... params) {
        if (mAddress != null) {
            try {
                if (ApplicationManager.checkInternet(mCtx)) {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(String.format(Locale.UK,
                            Settings.getUrlTemplate(), mAddress)
                            + Settings.getUrlProfile());
                    httpGet.addHeader("Cookie",
                            PrefUtils.getSessionID(mCtx));
                    HttpResponse httpResponse = MySSLSocketFactory.sslClient(
                            httpClient).execute(httpGet);
                    // The body is decoded as UTF-8 and returned whatever the status code. A
                    // non-JSON error page therefore fails later in the JSON parser.
                    return EntityUtils.toString(httpResponse.getEntity(),
                            "utf8");
                } else {
                    throw new IllegalStateException(
                            mCtx.getString(R.string.error_no_internet_connection));
                }
            } catch (Exception e) {
                // All failures end here, including the no-internet case thrown just above.
                mExpt = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String jsonData) {
        // The dialog is detached before the parent check, so it closes even when there is no
        // fragment to update.
        mDialogManager.detach(mDialog);
        if (parent != null) {
            try {
                if (jsonData == null) {
                    // A null body replaces any worker exception in mExpt, so the alert shows the
                    // no-network text rather than the worker's message.
                    throw new IllegalStateException(
                            parent.getString(R.string.state_nonetwork));
                }
                if (mAddress == null) {
                    throw new IllegalStateException("");
                }
                JSONObject jsonObject = new JSONObject(jsonData);
                // The active field is optional. When it is missing, the stored flag keeps its
                // previous value.
                if (jsonObject.has(ACTIVE)) {
                    /* Save if user account is active */
                    PrefUtils.setUserActive(mCtx,
                            jsonObject.getBoolean(ACTIVE));
                }
                if (jsonObject.has(FIELD_PAID_DATE)) {
                    // Only the login screen, while its view exists, gets the date shown. Other
                    // fragments just have the status saved.
                    if (parent instanceof FragmentLogin && parent.getView() != null) {
                        TextView textView = (TextView) parent.getView().findViewById(
                                R.id.password_text);
                        // An unpaid account's paid date is JSON null: no date is shown.
                        textView.setText(jsonObject.isNull(FIELD_PAID_DATE) ? "" : String.format(Locale.UK,
                                mCtx.getString(R.string.pattern_paid_date),
                                jsonObject.getString(FIELD_PAID_DATE)));
                        ((FragmentLogin) parent).checkUserIsActive();
                    }
                    // The status is saved even when the field is JSON null, in which case
                    // getString yields the text "null".
                    PrefUtils.setAccountStatus(mCtx,
                            jsonObject.getString(FIELD_PAID_DATE));
                } else {
                    /* No paid date in the profile: show the auth dialog */
                    ApplicationManager.showAuthDialog(mCtx);
                }
            } catch (Exception e) {
                // JSON parse and type errors land here too and are shown by the alert below.
                mExpt = e;
            }
            // An alert needs an attached activity. If the fragment is detached, the error is
            // dropped without a message.
            if (mExpt != null && parent.getActivity() != null)
                ApplicationManager.showAlertDialog(parent.getActivity(),
                        mExpt.getClass().getSimpleName(), mExpt.getMessage());
            // Clearing the fragment and context references keeps the finished task from holding
            // the UI.
            parent = null;
        }
        mCtx = null;
    }

    @Override
    protected void onPreExecute() {
        // A dialog is shown only while the fragment is attached. Otherwise mDialog stays null for
        // the detach calls.
        if (parent != null && parent.getActivity() != null) {
            mDialog = ApplicationManager.showProgressDialog(parent.getActivity(),
                    parent.getString(R.string.progress_dialog_obtain_profile_data),
                    this, true);
            mDialogManager.attach(mDialog);
        }
    }

    @Override
    protected void onCancelled() {
        // On cancel only the dialog is detached, and no preferences are changed.
        super.onCancelled();
        mDialogManager.detach(mDialog);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        mDialogManager.detach(mDialog);
    }
}
