package com.jaltatec.wasel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class DialogHelper {
    private DialogHelper() {
    }

    /** A message with one OK button, which runs the listener. */
    public static Dialog createMessageDialog(Activity activity, int title, int message,
                                             DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
    }
}
