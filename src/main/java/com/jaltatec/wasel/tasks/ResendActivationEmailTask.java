/*
 * Asks the parent server to resend the account activation email and tells a listener whether the
 * server answered with HTTP 200. The caller passes the email in args[0] and the Cookie header
 * value in args[1]. doInBackground posts the email as a form field and returns the status code, or
 * -1 when an IOException occurs. A progress dialog is shown while the request runs.
 */
package com.jaltatec.wasel.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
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

import retrofit.RestAdapter;
import retrofit.client.ApacheClient;

public class ResendActivationEmailTask extends AsyncTask<String, Void, Integer> {
    /**
     * Only exactly 200 counts as sent. For example, a 201 or 302 status reports false.
     */
    private static final int CODE_SUCCESS = 200;

    private static final String REQUEST_PARAM_EMAIL = "email";

    private RequestListener requestListener;

    /**
     * The dialog is held weakly, so show and dismiss are skipped if it is no longer reachable.
     */
    private WeakReference<ProgressDialog> progressDialog;
    private String mAddress;

    public ResendActivationEmailTask(RequestListener requestListener, Context context) {
        this.requestListener = requestListener;
        progressDialog = new WeakReference<>(new ProgressDialog(context));
        progressDialog.get().setMessage(context.getString(R.string.progress_requesting));
        // The address is resolved once, at construction, and used in the request URL.
        mAddress = ParentServerTable.getInstance().getAddress(context);
    }

    @Override
    protected void onPreExecute() {
        ProgressDialog dialog = progressDialog.get();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected Integer doInBackground(String... args) {
        // -1 stands for "no response" and can never equal CODE_SUCCESS.
        int status = -1;
        new RestAdapter.Builder()
                .setEndpoint(String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress))
                .setClient(new ApacheClient(MySSLSocketFactory.sslClient(new DefaultHttpClient())))
                .build();
        try {
            List<NameValuePair> params = new ArrayList<>();
            // At least two arguments are required. A missing email or cookie throws
            // ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
            params.add(new BasicNameValuePair(REQUEST_PARAM_EMAIL, args[0]));
            String url = String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress)
                    + Settings.getUrlResendActivationEmail();
            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(params));
            request.addHeader("Cookie", args[1]);
            HttpResponse response = MySSLSocketFactory.sslClient(new DefaultHttpClient()).execute(request);
            // Only the status code is kept, and the response body is never read.
            status = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer response) {
        ProgressDialog dialog = progressDialog.get();
        if (dialog != null) {
            dialog.dismiss();
        }
        // The Integer is unboxed and compared by value. For example, 200 gives true and -1 gives
        // false.
        requestListener.requestCompleted(response == ResendActivationEmailTask.CODE_SUCCESS);
    }

    /**
     * The callback runs from onPostExecute on the UI thread, with true only for status 200.
     */
    public interface RequestListener {
        void requestCompleted(boolean emailSent);
    }
}
