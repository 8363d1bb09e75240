/*
 * Shows one web page inside the home screen's nested navigation. newInstance stores the address in
 * the fragment arguments, and onCreateView reads it back and loads it into a WebView with
 * JavaScript enabled. onCreateView also registers a keyboard-visibility listener that switches the
 * bottom navigation and the window's soft-input mode as the keyboard opens and closes.
 * onDestroyView releases that listener through the stored Unregistrar.
 */
package com.jaltatec.wasel.ui.home.more.webpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.NestedFragment;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class WebPageFragment extends NestedFragment {
    public static final String TAG = "WebPageFragment";

    private static final String WEB_PAGE_URL_KEY = "WEB_PAGE_URL_KEY";
    private final String defaultURL ="https://service.example/accounts/quickregister/";
    private Unregistrar unregistrar;

    /**
     * The address travels in the arguments Bundle because the framework restores arguments when it
     * recreates the fragment through its no-argument constructor.
     */
    public static WebPageFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(WEB_PAGE_URL_KEY, url);
        WebPageFragment fragment = new WebPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_web_page, container, false);

        WebView webView = view.findViewById(R.id.web_page);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Returning false from shouldOverrideUrlLoading makes the WebView load each link the page
        // follows itself, so links don't go to another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return false;
            }

        });
        // defaultURL survives only when reading the arguments throws, for example when
        // getArguments() returns null and getString is called on it.
        String url = defaultURL;
        try {
            Bundle data = getArguments();
            url = data.getString(WEB_PAGE_URL_KEY);
        }catch (Exception e){}
        webView.loadUrl(url);
        // This listener is tied to the activity and is unregistered in onDestroyView. An open keyboard
        // hides the navigation and resizes the window; a closed keyboard goes back to panning.
        unregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                isOpen -> {
                    // The home interface is looked up on every keyboard event and skipped when
                    // null. The navigation is shown exactly when the keyboard is closed.
                    if(getHomeInterface() != null) {
                        getHomeInterface().updateNavigationVisibility(!isOpen);
                    }

                    try {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            if (isOpen) {
                                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            } else {
                                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                        }
                    }catch (Exception e){}

                });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregistrar stays null if onCreateView never reached the registration, so there is
        // nothing to release.
        if (unregistrar != null) {
            unregistrar.unregister();
        }
    }

    /**
     * Both bars stay enabled for this page; while the keyboard is open, only the listener above
     * hides the navigation.
     */
    @Override
    public boolean hasBottomBar() {
        return true;
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }
}
