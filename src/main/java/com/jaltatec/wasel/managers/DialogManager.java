package com.jaltatec.wasel.managers;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for managing dialogs.
 * when activity is paused all dialogs, which were attached to "mDialogs" are dismissed, after that
 * if were closed again - them are shown. When activity was closed - proper dialogs should be
 * removed from list.
 * */
public class DialogManager {
    /**
     * Dialogs stay listed after a pause dismisses them, so onGotContext can show them again; only
     * detach removes one.
     */
    private List<Dialog> mDialogs = new ArrayList<>();

    public void attach(Dialog dialog) {
        mDialogs.add(dialog);
    }

    /**
     * Dismisses before removing, so a dialog leaving the manager is never left on screen.
     */
    public void detach(Dialog dialog) {
        dialog.dismiss();
        mDialogs.remove(dialog);
    }

    /** Dismiss all dialogs */
    public void onLostContext() {
        for (Dialog dialog : mDialogs) {
            dialog.dismiss();
        }
    }

    /** Show all dialogs */
    public void onGotContext() {
        for (Dialog dialog : mDialogs) {
            dialog.show();
        }
    }
}
