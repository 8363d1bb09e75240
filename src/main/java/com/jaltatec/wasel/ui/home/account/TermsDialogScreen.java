/*
 * Shows the terms layout as a full-screen dialog that closes from either its close or its OK
 * button.
 */
package com.jaltatec.wasel.ui.home.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jaltatec.wasel.R;

public class TermsDialogScreen extends DialogFragment {

    public static final String TAG = "TermsDialogScreen";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the full-screen theme
        // to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass result is discarded; the inflated terms layout is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.dialog_terms, container, false);
        v.findViewById(R.id.buttonClose).setOnClickListener(v1 -> dismiss());
        v.findViewById(R.id.buttonOk).setOnClickListener(v1 -> dismiss());
        return v;
    }
}
