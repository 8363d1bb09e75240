/*
 * Logs the current user out of the parent server on a worker thread, then resets the app's
 * connection state on the UI thread. The constructors resolve the server address and inject the
 * dialog manager, SSH manager and event bus. onPreExecute shows a progress dialog, doInBackground
 * sends one GET to the flush URL with the session cookie, and onPostExecute marks the app
 * disconnected, closes any SSH tunnel, posts a view update, reports a stored error and can
 * broadcast a reconnect. Errors from the worker thread reach the UI thread through mExp.
 */
package com.jaltatec.wasel.tasks;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.managers.DialogManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.pojo.events.UpdateViewEvent;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.TaskProgressDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class that flushes user session from the server.
 */
public class FlushUserFromServerTask extends AsyncTask<String, Void, Void> implements
        Serializable {
    private static final long serialVersionUID = -4834268424314237923L;
    /**
     * Debug tag
     */
    private static final String tag = FlushUserFromServerTask.class
            .getSimpleName();
    /**
     * {@link Context} to manage application actions
     */
    private Context mCtx;
    private TaskProgressDialog mDialog;
    @Inject
    DialogManager mDialogManager;
    @Inject
    SSHManager mSSHManager;
    @Inject
    Bus mBus;

    /**
     * Exception represents some error in async task execution
     */
    private Exception mExp;
    private String mAddress;
    private boolean mReconnect;

    /**
     * Constructor.
     */
    public FlushUserFromServerTask(Context context) {
        mCtx = context;
        // The address is read once, here. If it is null, doInBackground sends nothing, but
        // onPostExecute still resets the connection state.
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
        // Injection must finish before onPreExecute, because that method uses mDialogManager.
        App.getInstance().component().inject(this);
    }

    /**
     * Constructor for a screen: the task works with the screen's activity.
     */
    public FlushUserFromServerTask(Fragment fragment) {
        // If the fragment is detached, getActivity returns null. mCtx is then null and each phase
        // skips its work.
        this(fragment.getActivity());
    }

    /**
     * Constructor that optionally requests a reconnect after flushing.
     */
    public FlushUserFromServerTask(Context context, boolean isDroppedConnection) {
        mCtx = context;
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
        App.getInstance().component().inject(this);
        // When true, onPostExecute broadcasts ACTION_RECONNECT after the state reset.
        mReconnect = isDroppedConnection;
    }

    @Override
    protected void onPreExecute() {
        // Without a context no dialog is shown, and mDialog stays null for the later detach calls.
        if (mCtx != null) {
            mDialog = ApplicationManager.showProgressDialog(mCtx,
                    mCtx.getString(R.string.progress_dialog_flushing),
                    this, false);
            mDialogManager.attach(mDialog);
        }
    }

    @Override
    protected Void doInBackground(String... param) {
        if (mCtx != null && mAddress != null) {
            try {
                if (ApplicationManager.checkInternet(mCtx)) {
                    HttpClient client = new DefaultHttpClient();
                    // The address goes into the URL template and the flush path is appended. The
                    // path holds the URI-encoded username, which is param[0] when given and
                    // otherwise the saved one. For example, execute() flushes the stored user and
                    // execute("bob") flushes "bob".
                    HttpGet httpGet = new HttpGet(String.format(
                            Locale.UK,
                            Settings.getUrlTemplate(), mAddress) +
                            String.format(
                                    Locale.getDefault(),
                                    Settings.getUrlFlush(),
                                    Uri.encode(param == null || param.length == 0 ? PrefUtils
                                            .getUsername(mCtx)
                                            : param[0])));
                    httpGet.addHeader("Cookie",
                            PrefUtils.getSessionID(mCtx));
                    // The flag is cleared before the request, so it is already false if execute
                    // throws.
                    PrefUtils.setConnected(mCtx, false);
                    Log.d(tag, "Start flushing user...");
                    // The response is ignored, and only an IOException from this call is kept as
                    // an error.
                    MySSLSocketFactory.sslClient(client).execute(httpGet);
                    Log.d(tag, "User was flushed!");
                } else {
                    // This is thrown and caught just below, so a missing connection is reported
                    // like a network error.
                    throw new IllegalStateException(
                            mCtx.getString(R.string.error_no_internet_connection));
                }
            } catch (IllegalStateException e) {
                mExp = e;
            } catch (IOException e) {
                mExp = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCtx != null) {
            mDialogManager.detach(mDialog);
            // Set again on the UI thread to cover the paths where doInBackground skipped the
            // request, such as a null address or no internet.
            PrefUtils.setConnected(mCtx, false);

            if (PrefUtils.isUseSSH(mCtx)) {
                // The tunnel is closed only when SSH is enabled in the preferences.
                mSSHManager.closeTunnel();
            }

            // Subscribers on the bus are told the view is now in the disconnected state.
            mBus.post(new UpdateViewEvent(false, 4, mCtx
                    .getString(R.string.state_disconnected)));

            if (mExp != null) {
                // The alert title is the exception's simple class name, for example
                // IllegalStateException, and the body is its message.
                ApplicationManager.showAlertDialog(mCtx, mExp.getClass()
                        .getSimpleName(), mExp.getMessage());
            }

            if (mReconnect) {
                // The broadcast goes out only after the disconnected state is set, so its receiver
                // starts from a reset connection.
                Intent intent = new Intent(FragmentConnection.ACTION_RECONNECT);
                mCtx.sendBroadcast(intent);
            }
            // Dropping the context stops the finished task from holding the Activity.
            mCtx = null;
        }
    }

    @Override
    protected void onCancelled() {
        // When cancelled, onPostExecute does not run, so only the dialog is detached. The tunnel
        // and the bus event are left untouched.
        super.onCancelled();
        mDialogManager.detach(mDialog);
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        mDialogManager.detach(mDialog);
    }
}
