/*
 * Base for account flow children: it finds its parent as a FlowCallback, reports itself on view
 * creation and forwards page requests, and does nothing when no callback is set.
 */
package com.jaltatec.wasel.ui.home.account;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FlowFragment extends Fragment {

    protected FlowCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the parent does not implement FlowCallback the cast fails, the exception is swallowed
        // and callback stays null.
        try {
            callback = (FlowCallback) getParentFragment();
        } catch (Exception ignored) {}
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (callback != null) {
            callback.refreshUi(this);
        }
    }

    protected void openPage(int id) {
        if (callback != null) {
            callback.openPage(id);
        }
    }

    protected boolean isScreenLocked() {
        return callback != null && !callback.isScreenClosable();
    }
}
