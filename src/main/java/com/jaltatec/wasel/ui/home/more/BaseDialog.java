/*
 * Base for full-screen or plain dialogs whose content view comes from subclasses through getView.
 * The Activity constructor shows the dialog at once. Because of that, getView runs before any
 * subclass field initializer or constructor body has set subclass state. dismiss hides the dialog
 * only if it is showing, but always runs the close callback afterwards, even when nothing was
 * shown. delay posts work to the main thread.
 */
package com.jaltatec.wasel.ui.home.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.HomeInterface;

public abstract class BaseDialog {

    public interface CloseCallback {
        void onDialogClosed();
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    private Dialog mDialog;
    private CloseCallback closeCallback;
    private HomeInterface homeInterface;

    public BaseDialog() {
    }

    public BaseDialog(Activity activity) {
        // If the activity does not implement HomeInterface, the ClassCastException is swallowed
        // and getHomeInterface returns null.
        if (homeInterface == null) {
            try {
                homeInterface = (HomeInterface) activity;
            } catch (Exception ignored) {}
        }
        show(activity);
    }

    protected HomeInterface getHomeInterface() {
        return homeInterface;
    }

    protected abstract View getView(Context context);

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        try {
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        } catch (Exception ignored) {}
        if (closeCallback != null) {
            closeCallback.onDialogClosed();
        }
    }

    public void show(Activity activity) {
        mDialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        mDialog.setContentView(getView(activity));
        mDialog.show();
    }

    /**
     * Each show call replaces mDialog, so a dialog shown earlier can no longer be reached by
     * dismiss or isShowing.
     */
    public void show(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            mDialog = new Dialog(activity, R.style.FullScreenDialogStyle);
        } else {
            mDialog = new Dialog(activity);
        }
        mDialog.setContentView(getView(activity));
        mDialog.show();
    }

    protected void delay(long timeout, Runnable runnable) {
        handler.postDelayed(runnable, timeout);
    }

    public void setCloseCallback(CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }
}
