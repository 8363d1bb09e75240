/*
 * Downloads the server list for the current connection mode and replaces the adapter's entries
 * with the parsed servers. doInBackground picks the SSH or plain server URL from the SSH
 * preference and returns the UTF-8 body or null. onPostExecute parses that body with
 * ServersParser. A failure in either phase is shown as one alert titled "Error". The progress
 * dialog is attached through the injected DialogManager and detached on finish or cancel.
 */
package com.jaltatec.wasel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.parsers.ServersParser;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.TaskProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Obtains the server list and fills the adapter with it.
 */
public class ObtainServerListTask extends AsyncTask<String, Void, String> {
    /**
     * Exception represents some error of async task execution
     */
    private Exception                 mException;

    private static final long         serialVersionUID = 7204856438917531146L;
    private ArrayAdapter<Server> mAdapter;
    private Context                   mContext;
    private TaskProgressDialog mDialog;
    @Inject
    DialogManager mDialogManager;
    @Inject
    Bus mBus;
    private String mAddress;

    /**
     * Constructor
     */
    public ObtainServerListTask(Context context,
            ArrayAdapter<Server> adapter) {
        mContext = context;
        mAdapter = adapter;
        App.getInstance().component().inject(this);
        mAddress = ParentServerTable.getInstance().getAddress(context);
    }

    @Override
    protected String doInBackground(String... params) {
        // The connection is checked before any request is built. Without it the task returns null
        // and keeps a no-internet error.
        if (!ApplicationManager.checkInternet(mContext)) {
            mException = new IllegalStateException(
                    mContext.getString(R.string.error_no_internet_connection));
            return null;
        }
        String url = null;
        boolean isSSH = PrefUtils.isUseSSH(mContext);
        // The SSH preference chooses which server-list endpoint is queried on the same parent
        // address.
        if (isSSH) {
            url = String.format(Locale.UK,
                    Settings.getUrlTemplate(), mAddress) + Settings.getUrlGetSSHServers();
        } else {
            url = String.format(Locale.UK,
                    Settings.getUrlTemplate(), mAddress) + Settings.getUrlGetServers();
        }
        HttpGet get = new HttpGet(url);
        // setHeader replaces any earlier Cookie header with the stored session ID.
        get.setHeader("Cookie", PrefUtils.getSessionID(mContext));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = MySSLSocketFactory.sslClient(httpClient)
                    .execute(get);
            // The body is returned whatever the HTTP status, so the parser decides whether it is
            // usable.
            return EntityUtils.toString(response.getEntity(), "utf8");
        } catch (IOException e) {
            // Only I/O errors are kept here, which makes the result null.
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        mDialogManager.detach(mDialog);
        if (result != null) {
            try {
                // Parsing into a new list before clear means a parse failure leaves the adapter's
                // old entries in place.
                ArrayList<Server> serverList = new ArrayList<Server>();
                serverList.addAll(ServersParser.parse(result));
                mAdapter.clear();
                mAdapter.addAll(serverList);
            } catch (Exception e) {
                mException = e;
            }
        }
        // Errors from both the worker and the parser come through mException to this alert.
        if (mException != null) {
            ApplicationManager.showAlertDialog(mContext, "Error",
                    mException.getMessage());
        }
        // The context is dropped once the result is shown.
        mContext = null;
    }

    @Override
    protected void onPreExecute() {
        // Unlike the other tasks, this dialog is shown without a null check, so mContext must be
        // set when the task starts.
        mDialog = ApplicationManager.showProgressDialog(
                mContext, mContext.getString(R.string.obtain_available_servers),
                this, true);
        mDialogManager.attach(mDialog);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mDialogManager.detach(mDialog);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
        mDialogManager.detach(mDialog);
    }
}
