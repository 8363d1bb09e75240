/*
 * Shows a registration form and sends a valid email, password and country code to the server
 * address held by ParentServerTable. A click on the register button runs validateForm and then
 * RegistrationTask, which posts a form-encoded request on a background thread while a progress
 * dialog is shown. In onPostExecute, an HTTP 201 leads to onRegistrationSuccess and any other
 * outcome leads to onRegistrationFailed. On success the resend-email button is turned off and an
 * alarm is set to turn it back on. Confirming the success dialog replaces this fragment with
 * FragmentLogin, whose arguments carry the new credentials. A click on the hint label opens the
 * registration URL in a browser.
 */
package com.jaltatec.wasel.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.DialogHelper;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegister extends Fragment implements View.OnClickListener {

    /**
     * Log tag for the request URL, the status code and the response body.
     */
    public static final String tag = FragmentRegister.class.getSimpleName();

    private static final String EMAIL_REGEX = "[\\w\\.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[a-zA-Z]{2,}";
    /**
     * Six or more letters, digits or underscores: "abc123" passes, but "abc 12" (space) and
     * "pass!" (symbol) fail.
     */
    private static final String PASSWORD_REGEX = "[a-zA-Z0-9_]{6,}";
    /**
     * These keys name the form fields that are posted, and "email" is also the key read from the
     * JSON body of a failed response.
     */
    private static final String HTTP_KEY_EMAIL = "email";
    private static final String HTTP_KEY_PASSWORD = "password";
    private static final String HTTP_KEY_COUNTRY = "country";
    /**
     * Value of the error body's email field that selects the invalid-email message; any other
     * value selects the duplicate-email message.
     */
    private static final String ERROR_INVALID_EMAIL = "invalid";

    /**
     * Assigned in onCreateView and read again by validateForm and collectParamsAndSendRegRequest.
     */
    private EditText txtLogin;
    private EditText txtPassword;
    private EditText txtConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        txtLogin          = view.findViewById(R.id.txt_register_email);
        txtPassword        = view.findViewById(R.id.txt_register_password);
        txtConfirmPassword = view.findViewById(R.id.txt_confirm_password);
        view.findViewById(R.id.btn_register).setOnClickListener(this);

        // The string resource holds HTML markup, which Html.fromHtml turns into styled text for
        // the label.
        String registrationHintText = getString(R.string.lbl_alternate_registering);

        TextView registrationHintView = view.findViewById(R.id.lbl_registration_hint);
        registrationHintView.setOnClickListener(this);
        registrationHintView.setText(Html.fromHtml(registrationHintText));

        return view;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both clickable views and dispatches by view id.
        int clickedViewId = v.getId();

        if (clickedViewId == R.id.btn_register) {
            onRegisterRequest();
        }
        else if (clickedViewId == R.id.lbl_registration_hint) {
            showRegistrationWebPage();
        }
    }

    private void showRegistrationWebPage() {
        try {
            // ACTION_VIEW with the URL from Settings lets the system pick the app that opens it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Settings.getUrlRegistration()));
            startActivity(intent);

        }
        catch (Throwable throwable) {
            // Any Throwable, such as no activity being able to handle the intent, ends in this
            // toast instead of a crash.
            Toast.makeText(getActivity(), R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
        }
    }

    private void onRegisterRequest() {
        if (validateForm()) {
            collectParamsAndSendRegRequest();
        }
    }

    private boolean validateForm() {
        boolean valid = false;

        String email   = txtLogin.getText().toString();
        String pass        = txtPassword.getText().toString();
        String passConfirm  = txtConfirmPassword.getText().toString();

        // The checks run in order, and only the first one that fails shows its toast, so the user
        // sees one message at a time.
        if (!email.matches(EMAIL_REGEX)) {
            Toast.makeText(getActivity(), R.string.message_invalid_email, Toast.LENGTH_SHORT).show();
        }
        else if (!pass.matches(PASSWORD_REGEX)) {
           Toast.makeText(getActivity(), R.string.message_invalid_password, Toast.LENGTH_SHORT).show();
        }
        else if (!pass.equals(passConfirm)) {
            Toast.makeText(getActivity(), R.string.message_passwords_should_match, Toast.LENGTH_SHORT).show();
        }
        else {
            valid = true;
        }

        return valid;
    }

    private void collectParamsAndSendRegRequest() {
        String email = txtLogin.getText().toString();
        String pass = txtPassword.getText().toString();
        // ISO country code of the resources' locale; it can be empty when the locale has no
        // country.
        String country = getResources().getConfiguration().locale.getCountry();

        // The activity is passed as the context so that the task's constructor can look up the
        // server address on the calling thread.
        new RegistrationTask(email, pass, country, getActivity()).execute();
    }

    private void onRegistrationSuccess(final String email, final String password) {
        Activity activity = getActivity();

        // getActivity() is null when the fragment was detached before the task finished; nothing
        // is shown then.
        if (activity != null) {
            PrefUtils.setResendEmailButtonActive(activity, false);
            AlarmHelper.setAlarmToEnableResendEmailButton(activity);

            Dialog dialog = DialogHelper.createMessageDialog(activity,
                  R.string.dialog_title_message,
                  R.string.message_user_registered_successfully,
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // The login fragment is swapped in only after the user confirms the
                          // dialog.
                          removeSelfAndStartAuth(email, password);
                      }
                  });

            dialog.show();
        }
    }

    private void onRegistrationFailed(String response) {
        // The value is null when the request threw before the body was read. The empty string then
        // makes JSONObject throw, so errorCause stays empty and only the general failure text is
        // shown.
        if (response == null) {
            response = "";
        }

        Activity activity = getActivity();

        if (activity != null) {
            String errorCause = "";

            try {
                JSONObject json = new JSONObject(response);

                // For example, {"email":"invalid"} gives the invalid-email message,
                // {"email":"taken"} gives the duplicate message, and a body without this key
                // leaves the cause empty.
                if (json.has(HTTP_KEY_EMAIL)) {
                    errorCause = getString(json.getString(HTTP_KEY_EMAIL).equals(ERROR_INVALID_EMAIL) ?
                                           R.string.message_invalid_email : R.string.message_duplicate_email);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // errorCause is put into the format argument of the failure string.
            String fullErrorMessage = activity.getString(R.string.message_user_registration_failed, errorCause);
            Toast.makeText(activity, fullErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces this fragment with a FragmentLogin that has no arguments. The cast requires the
     * host activity to be MainActivity.
     */
    public void removeSelf() {
        ((MainActivity)getActivity()).addFragment(new FragmentLogin(), R.layout.fragment_login);
    }

    private void removeSelfAndStartAuth(String username, String pass) {
        // The arguments hand FragmentLogin the just-registered credentials and set its
        // immediate-login flag.
        Bundle args = new Bundle();
        args.putBoolean(FragmentLogin.ARG_LOGIN_IMMEDIATE, true);
        args.putString(FragmentLogin.ARG_USER_LOGIN, username);
        args.putString(FragmentLogin.ARG_USER_PASS,  pass);

        FragmentLogin fragment = new FragmentLogin();
        fragment.setArguments(args);

        if (getActivity() != null) {
            ((MainActivity)getActivity()).addFragment(fragment, R.layout.fragment_login);
        }
    }

    /**
     * The class is an inner, non-static one so that its callbacks can call the fragment's
     * getActivity() and result handlers. Results go into fields, not into the AsyncTask result
     * type.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Void> {

        private String responseString;
        /**
         * Stays 0 when the request throws, so onPostExecute takes the failure branch.
         */
        private int responseCode;

        private String mAddress;
        private String login;
        private String password;
        private String country;

        /**
         * Held weakly so the task does not keep the dialog alive on its own.
         */
        private WeakReference<ProgressDialog> pDialog;

        public RegistrationTask(String login, String password, String country, Context context) {
            this.login = login;
            this.password = password;
            this.country = country;
            // The server address is resolved once, here, on the thread that builds the task.
            mAddress = ParentServerTable.getInstance().getAddress(context);
        }

        @Override
        protected void onPreExecute() {
            Context ctx = getActivity();

            // The dialog is built on the activity context before the background work starts.
            ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.lbl_registration));
            dialog.show();

            pDialog = new WeakReference<ProgressDialog>(dialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<NameValuePair> registerParams = new ArrayList<NameValuePair>();
            registerParams.add(new BasicNameValuePair(HTTP_KEY_EMAIL, login));
            registerParams.add(new BasicNameValuePair(HTTP_KEY_PASSWORD, password));
            registerParams.add(new BasicNameValuePair(HTTP_KEY_COUNTRY, country));

            try {
                // The URL template is formatted with the server address, and the register path is
                // appended to the result.
                String url = String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress) + Settings.getUrlRegisterNewProfile();
                Log.i(tag, url);
                HttpPost request = new HttpPost(url);
                // The three pairs are form-url-encoded into the body. An encoding failure is an
                // IOException and is caught below.
                request.setEntity(new UrlEncodedFormEntity(registerParams));
                DefaultHttpClient httpClient = new DefaultHttpClient();

                // A blocking call, which is allowed here because doInBackground runs off the UI
                // thread.
                HttpResponse response = httpClient.execute(request);
                responseCode = response.getStatusLine().getStatusCode();
                Log.i(tag, "Response code - " + responseCode);

                // The body is decoded with the "utf8" charset name whatever the status code, so
                // the failure path can parse error JSON.
                responseString = EntityUtils.toString(response.getEntity(), "utf8");
                Log.i(tag, "Response string - " + responseString);
            }
            catch (IOException e) {
                // After an exception, responseCode stays 0 and responseString stays null, which
                // leads to onRegistrationFailed(null).
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog may already be collected or never created, so both the reference and its
            // target are checked; once the fragment left its activity, the dialog's window is gone.
            if (null != pDialog && null != pDialog.get() && getActivity() != null) {
                pDialog.get().dismiss();
            }

            // 201 Created: the profile was registered
            if (responseCode == 201) {
                onRegistrationSuccess(login, password);
            }
            else {
                onRegistrationFailed(responseString);
            }
        }
    }
}
