/*
 * Inflates dialog_web_chat as the dialog's view, turns on JavaScript in its WebView and loads the
 * URL returned by Settings.getChatSupportUrl(). The page is loaded again each time the view is
 * created.
 */
package com.jaltatec.wasel.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.Settings;

/** The support chat web page in a dialog (the about screen's "chat with support"). */
public class WebChatDialogFragment extends DialogFragment {
    public static final String tag = WebChatDialogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_web_chat, container, false);
        WebView webView = view.findViewById(R.id.webChat);
        // Enabled before loadUrl so the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Settings.getChatSupportUrl());
        return view;
    }
}
