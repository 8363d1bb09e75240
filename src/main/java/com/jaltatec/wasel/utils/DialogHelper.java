package com.jaltatec.wasel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Forwards to DialogUtils for callers holding an Activity. The returned dialog is not yet shown.
 */
public class DialogHelper {
    private DialogHelper() {
    }

    /** A message with one OK button, which runs the listener. */
    public static Dialog createMessageDialog(Activity activity, int title, int message,
                                             DialogInterface.OnClickListener listener) {
        return DialogUtils.createMessageDialog(activity, title, message, listener);
    }
}
