/*
 * Shows the support chat page in a WebView on a nested screen that keeps the toolbar and bottom
 * bar. While the soft keyboard is open, the navigation is hidden and the window resizes around the
 * keyboard. When the keyboard closes, the navigation returns and the window pans instead. The
 * keyboard listener is registered in onCreateView and removed in onDestroy.
 */
package com.jaltatec.wasel.ui.home.more.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.utils.Settings;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class WebChatScreen extends NestedFragment {

    public static final String TAG = "WebChatScreen";
    /**
     * Read once when the class is first loaded, so every screen instance uses that same value.
     */
    private static final String URL = Settings.getChatSupportUrl();
    private Unregistrar unregistrar;

    public static WebChatScreen newInstance() {
        return new WebChatScreen();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_web_chat, container, false);
        WebView webView = view.findViewById(R.id.webChat);
        // Scripts are enabled, and scripts may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(URL);
        // Registered against the activity rather than this view, so it keeps firing until
        // unregistered.
        unregistrar = KeyboardVisibilityEvent.registerEventListener(getActivity(), isOpen -> {
            if (getHomeInterface() != null) {
                getHomeInterface().updateNavigationVisibility(!isOpen);
            }
            // Any exception thrown while changing the soft input mode is swallowed, and that event
            // ends without a mode change.
            try {

                Activity activity = getActivity();
                if (activity != null) {
                    if (isOpen) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            } catch (Exception ignored) {

            }
        });
        return view;
    }

    @Override
    public boolean hasBottomBar() {
        return true;
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView never ran, for example if the fragment was destroyed before its
        // view was made.
        if (unregistrar != null) {
            unregistrar.unregister();
        }
    }
}
