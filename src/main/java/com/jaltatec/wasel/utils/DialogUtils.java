package com.jaltatec.wasel.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.jaltatec.wasel.R;

/**
 * Builds the app's progress and message dialogs; callers show and dismiss them.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A spinner with a message and a Cancel button that calls onCancel; Back and outside touches
     * don't close it.
     */
    public static ProgressDialog createDefaultProgressDialog(Context context, @StringRes int message,
                                                             DialogInterface.OnClickListener onCancel) {
        ProgressDialog dialog = createSimpleProgressDialog(context, message);
        // Pressing Cancel calls onCancel and closes the dialog. Back still does nothing, because
        // the dialog is not cancelable.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), onCancel);
        return dialog;
    }

    /**
     * A spinner with a message and no button; it closes only when dismissed.
     */
    public static ProgressDialog createSimpleProgressDialog(Context context, @StringRes int message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(message));
        // Not cancelable, so Back fires no cancel listener. The caller must dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * A titled message with an OK button that calls onOk.
     */
    public static Dialog createMessageDialog(Context context, @StringRes int title, @StringRes int message,
                                             DialogInterface.OnClickListener onOk) {
        // Left cancelable, so Back closes the dialog without calling onOk.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .create();
    }
}
