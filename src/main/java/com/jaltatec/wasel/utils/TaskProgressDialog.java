/*
 * Shows a progress message tied to an AsyncTask. The task is cancelled with interruption when the
 * dialog is cancelled, dismissed, or its Cancel button is pressed. The task reference is cleared
 * after the first cancel, so later callbacks skip it.
 */
package com.jaltatec.wasel.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;

public class TaskProgressDialog
    extends ProgressDialog
    implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

  private AsyncTask<?, ?, ?> mTask;
  private String mMessage;

  public TaskProgressDialog(Context context, AsyncTask<?, ?, ?> task, String message,
      boolean isCancelable) {
    super(context);
    mTask = task;
    mMessage = message;
    // The dialog listens to its own cancel and dismiss events, so a back-press cancel, allowed
    // only when isCancelable is true, also stops the task.
    setOnCancelListener(TaskProgressDialog.this);
    setOnDismissListener(TaskProgressDialog.this);
    setCancelable(isCancelable);

    setMessage(this.mMessage);
    setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (mTask != null) {
              mTask.cancel(true);
              mTask = null;
            }
            dialog.dismiss();
          }
        });
  }

  private void close(DialogInterface dialog) {
    if (dialog != null) {
      dialog.dismiss();
    }
    if (mTask != null) {
      mTask.cancel(true);
      mTask = null;
    }
  }

  @Override public void onCancel(DialogInterface dialog) {
    close(dialog);
  }

  @Override public void onDismiss(DialogInterface dialog) {
    close(dialog);
  }
}
