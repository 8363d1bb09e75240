/*
 * Static helpers shared across screens. They cover alert dialogs shown only from a live Activity
 * on its UI thread, writing and deleting the CA certificate file in the app cache, two
 * connectivity checks, a timer that runs a callback only if the internet still looks unreachable,
 * progress dialogs, and thin pass-throughs to PrefUtils. The alert helpers return silently when
 * the context is not an Activity or the Activity is finishing, and they discard exceptions from
 * show(), so the caller gets no dialog and no crash. Both certificate helpers use one path built
 * from the cache dir, Settings' temp directory name and CACERT_FILENAME.
 */
package com.jaltatec.wasel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.tasks.StartVPNConnectionTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class ApplicationManager {
    public static Context injectedContext;

    /**
     * Variant that reports back. onDialogShowed receives the dialog after the show attempt, even
     * when show() threw, because the catch falls through. onDialogClosed fires from the single
     * button, labelled R.string.cancel, or from cancelling by back press or outside touch.
     * Dismissing from the button does not trigger the cancel listener, so onDialogClosed fires
     * once per close.
     */
    public static void showAlertDialog(final Context context, final String title, final String message,
                                       final DialogResult result) {
        if (!(context instanceof Activity)) {
            return;
        }
        // runOnUiThread lets callers on background threads use this helper, because the dialog is
        // built and shown on the Activity's UI thread.
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setOnCancelListener(canceledDialog -> {
                            if (result != null) {
                                result.onDialogClosed();
                            }
                        })
                        .setPositiveButton(R.string.cancel, (clickedDialog, which) -> {
                            clickedDialog.dismiss();
                            if (result != null) {
                                result.onDialogClosed();
                            }
                        }).create();
                try {
                    dialog.show();
                } catch (Exception ex) {
                }

                if (result != null)
                    result.onDialogShowed(dialog);
            });

        }
    }

    /**
     * Variant with no callbacks; the single button only dismisses the dialog.
     */
    public static void showAlertDialog(final Context context, final String title,
                                       final String message) {
        if (!(context instanceof Activity)) {
            return;
        }
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                try {
                    builder.create().show();
                } catch (Exception ex) {
                }
            });
        }
    }

    /**
     * action must be non-null because it is called without a check. It runs after dismiss and only
     * from the button, so cancelling by back press does not call it.
     */
    public static void showAlertDialog(final Context context, final String title,
                                       final String message, final OnClickAction action) {
        if (!(context instanceof Activity)) {
            return;
        }
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                        .setMessage(message).setPositiveButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                            action.onClickAction();
                        });
                try {
                    builder.create().show();
                } catch (Exception ex) {
                }
            });
        }
    }

    /**
     * Deletes the file at the same path that saveCaCertFile writes. A missing folder or file does
     * nothing, and the result of delete is ignored.
     */
    public static void deleteCertFile() {
        File folder = new File(App.getAppContext().getCacheDir(),
                Settings.getTempSaveDirName());
        if(folder.exists()){
            File fileCert = new File(folder,ApplicationConstants.CACERT_FILENAME);
            if(fileCert.exists()){
                fileCert.delete();
            }
        }
    }

    /**
     * Writes caCert to the cache certificate file and returns the file's path. The steps are: make
     * the folder, delete any old file, create an empty file, then write. Write errors propagate as
     * IOException.
     */
    public static String saveCaCertFile(String caCert) throws IOException {
        File folder = new File(App.getAppContext().getCacheDir(),
                Settings.getTempSaveDirName());
        try {
            // mkdirs returns false rather than throwing when the folder already exists, so an
            // existing folder is fine here.
            folder.mkdirs();
        } catch (Exception ex) {
        }
        File fileCert = new File(folder,ApplicationConstants.CACERT_FILENAME);
        if (fileCert != null && fileCert.exists()) {
            fileCert.delete();
        }
        Timber.d("saveCaCertFile: path %s",fileCert.toString());
        // If creation throws, the same folder and path are rebuilt and any existing file is
        // deleted again. The write below still runs, since FileOutputStream creates the file when
        // it is absent.
        try {
            fileCert.createNewFile();
        } catch (Exception ex) {
            folder = new File(App.getAppContext().getCacheDir(),
                    Settings.getTempSaveDirName());
            try {
                folder.mkdirs();
            } catch (Exception ex1) {
            }
            fileCert = new File(folder, ApplicationConstants.CACERT_FILENAME);
            if (fileCert != null && fileCert.exists()) {
                fileCert.delete();
            }
            Timber.d("saveCaCertFile: path %s",fileCert.toString());

        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileCert);
            // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
            fos.write(caCert.getBytes(), 0, caCert.getBytes().length);
            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return fileCert.toString();
    }

    /**
     * Reports only whether the active network is connected or connecting, without making any
     * request. No active network, as in airplane mode, gives false.
     */
    public static boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * Stricter check: it needs a connected active network, then opens an HTTPS connection to a
     * public site and requires status 200. The 250 ms timeout bounds only the connect phase. Any
     * exception, such as a timeout, a lookup failure or a call made on the main thread, yields
     * false, so this must run off the main thread.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null
                && activeNetworkInfo.isConnected()) {
            try {
                URL url = new URL("https://www.bing.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                try {
                    urlc.setConnectTimeout(250);
                    urlc.connect();
                    if (urlc.getResponseCode() == 200) {
                        return true;
                    }
                } finally {
                    urlc.disconnect();
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Runs once on a new java.util.Timer background thread after millis ms, where the network
     * check is allowed, and calls doAction only if the internet is still unreachable then. For
     * example, delayedAction(a, 5000) checks once at about 5 s. doAction runs on that timer
     * thread, so UI work inside it has to be posted to the main thread.
     */
    public static void delayedAction(DelayedAction action, int millis) {
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (!isInternetAvailable(App.getAppContext())) {
                            action.doAction();
                        }
                    }
                },
                millis
        );

    }

    /**
     * Shows the no-callback alert variant, which makes the same Activity check again.
     */
    public static void showNoInternetConnectionWarning(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        showAlertDialog(context,
                context.getString(R.string.error_no_internet_connection_title),
                context.getString(R.string.error_no_internet_connection));
    }

    // The older screens (MainActivity's fragments and tasks): their dialogs, and their session
    // values, which live in PrefUtils.

    public static TaskProgressDialog showProgressDialog(Context context, String message,
                                                        AsyncTask<?, ?, ?> task, boolean isCancelable) {
        // The dialog is given the task and shown at once; the caller keeps the returned dialog to
        // dismiss it.
        TaskProgressDialog dialog = new TaskProgressDialog(context, task, message, isCancelable);
        dialog.show();
        return dialog;
    }

    public static ProgressDialogFragment showProgressDialog(Activity activity, String message,
                                                            StartVPNConnectionTask task) {
        // Shown through the Activity's framework fragment manager under
        // ProgressDialogFragment.TAG, so it can be looked up later by that tag.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, task);
        dialog.show(activity.getFragmentManager(), ProgressDialogFragment.TAG);
        return dialog;
    }

    /** The stored session is no longer valid: the user is asked to sign in again. */
    public static void showAuthDialog(Context context) {
        showAlertDialog(context, context.getString(R.string.error),
                context.getString(R.string.bad_auth_message));
    }

    /**
     * Same error title as the auth dialog, with the already-running-session message.
     */
    public static void showAlertSessionDialog(Activity activity) {
        showAlertDialog(activity, activity.getString(R.string.error),
                activity.getString(R.string.message_session_already_running));
    }

    /**
     * The session getters and setters below go straight to PrefUtils and add no caching or
     * validation.
     */
    public static String getUsername(Context context) {
        return PrefUtils.getUsername(context);
    }

    public static String getPassword(Context context) {
        return PrefUtils.getPassword(context);
    }

    public static String getSessionID(Context context) {
        return PrefUtils.getSessionID(context);
    }

    public static void setSessionID(Context context, String sessionID) {
        PrefUtils.setSessionID(context, sessionID);
    }

    public static void setLastServerName(Context context, String name) {
        PrefUtils.setLastServerName(context, name);
    }

    public static void setLastServerAddress(Context context, String address) {
        PrefUtils.setLastServerAddress(context, address);
    }

    public static void setConnected(Context context, boolean isConnected) {
        PrefUtils.setConnected(context, isConnected);
    }

    public static void setNowRunAuthomatically(Context context, boolean runAutomatically) {
        PrefUtils.setNowRunAutomatically(context, runAutomatically);
    }

    /**
     * onDialogShowed runs once per show attempt; onDialogClosed runs when the button is pressed or
     * the dialog is cancelled.
     */
    public interface DialogResult {

        void onDialogShowed(Dialog dialog);

        void onDialogClosed();
    }

    public interface OnClickAction {
        void onClickAction();
    }

    /**
     * Callback for delayedAction, invoked on the timer's background thread.
     */
    public interface DelayedAction {
        void doAction();
    }
}
