/*
 * Shows the about screen: the installed version name, an email support link, a chat support link
 * and a button that opens the app's store page. onCreateView only inflates the layout and finds
 * the views; onStart fills the version and sets every click listener, so this runs again each time
 * the fragment starts. Email opens a chooser for apps that send mail, chat shows a
 * WebChatDialogFragment, and update tries a market link, then a web link, then a toast.
 */
package com.jaltatec.wasel.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.dialogs.WebChatDialogFragment;
import com.jaltatec.wasel.utils.Settings;

import java.util.Locale;

public class FragmentAbout extends Fragment {
    private TextView mTextEmailSupport;
    private TextView mTextChatSupport;
    private TextView mTextVersion;
    private Button mUpdateBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params from XML are not applied here.
        View view = inflater.inflate(R.layout.fragment_about, null, false);
        mTextEmailSupport = view.findViewById(R.id.btnEmailSupport);
        mTextChatSupport = view.findViewById(R.id.btnChatSupport);
        mTextVersion = view.findViewById(R.id.product_version_value);
        mUpdateBtn = view.findViewById(R.id.get_update);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // When the fragment is detached, the version text is left as it was.
        if (activity != null) {
            try {
                String packageName = activity.getPackageName();
                String productVersion = activity.getPackageManager().
                        getPackageInfo(packageName, 0).versionName;
                mTextVersion.setText(productVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        String emailSupport = getString(R.string.email_wasel_support);
        // The string resource is parsed as HTML, so any markup in it is rendered, not shown as
        // text.
        mTextEmailSupport.setText(Html.fromHtml(emailSupport));
        mTextEmailSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                Email.setType("message/rfc822");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{Settings.getSupportEmail()});
                // The chooser is given an empty title.
                startActivity(Intent.createChooser(Email, ""));
            }
        });

        String chatSupport = getString(R.string.chat_wasel_support);
        mTextChatSupport.setText(Html.fromHtml(chatSupport));
        mTextChatSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebChatDialogFragment fragment = new WebChatDialogFragment();
                // The tag lets the fragment manager find this dialog again.
                fragment.show(getFragmentManager(), WebChatDialogFragment.tag);
            }
        });

        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getActivity().getPackageName();
                try {
                    // Locale.UK fixes the formatting, so the device locale cannot change the built
                    // URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            String.format(Locale.UK, "market://details?id=%s", packageName))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // With no store app, the same page opens in a browser, or the user is told.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.UK,
                                "https://play.google.com/store/apps/details?id=%s", packageName))));
                    } catch (ActivityNotFoundException noBrowser) {
                        // Reached only when neither a store app nor a browser can open the page.
                        Toast.makeText(getActivity(), R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
