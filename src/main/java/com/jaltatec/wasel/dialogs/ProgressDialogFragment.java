/*
 * Shows a ProgressDialog whose message is passed through the fragment arguments and keeps the
 * AsyncTask given to newInstance. The message sits in the arguments Bundle, so it survives
 * recreation of the fragment. The task is a plain field, so in a fragment recreated by the system
 * it is null and cancelling the dialog then stops nothing.
 */
package com.jaltatec.wasel.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/** A progress message while a task runs; cancelling the dialog cancels the task. */
public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";

    private AsyncTask<?, ?, ?> mTask;

    public static ProgressDialogFragment newInstance(String message, AsyncTask<?, ?, ?> task) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.mTask = task;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mTask != null) {
            // true also interrupts the task's thread if it is already running.
            mTask.cancel(true);
        }
    }
}
