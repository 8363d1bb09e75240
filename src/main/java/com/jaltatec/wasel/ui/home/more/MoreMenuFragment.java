/*
 * A more menu with no toolbar or bottom bar, where each row sends an Action to the hosting
 * HomeInterface. It also shows the installed app's version name. Clicks are dropped while no
 * HomeInterface is available. onResume tints the status bar with the menu background color, but
 * only when both the interface and a context exist.
 */
package com.jaltatec.wasel.ui.home.more;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.ActionProvider;

public class MoreMenuFragment extends NestedFragment {

    public static final String TAG = "MoreMenuFragment";

    public static MoreMenuFragment newInstance() {
        return new MoreMenuFragment();
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The close button uses moveBack from the parent fragment instead of sending an Action.
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> moveBack());

        view.findViewById(R.id.menuRate).setOnClickListener(v -> makeAction(Action.RATE_US));
        view.findViewById(R.id.menuAccount).setOnClickListener(v -> {
            // A DelayedAction keyed by ConnectionFragment.TAG with AFTER_BACK is pushed before
            // BACK and then ACCOUNT are sent. This way it is registered before either action
            // reaches the home interface.
            ActionProvider.getInstance().push(ConnectionFragment.TAG, new ActionProvider.DelayedAction(ActionProvider.AFTER_BACK));
            makeAction(Action.BACK);
            makeAction(Action.ACCOUNT);
        });
        view.findViewById(R.id.menuSupport).setOnClickListener(v -> makeAction(Action.SUPPORT));

        view.findViewById(R.id.menuSubscription).setOnClickListener(v -> makeAction(Action.SUBSCRIPTION));
        view.findViewById(R.id.menuSetting).setOnClickListener(v -> makeAction(Action.SETTINGS));
        view.findViewById(R.id.menuProxyApps).setOnClickListener(v -> makeAction(Action.PROXY_APPS));
        view.findViewById(R.id.menuShare).setOnClickListener(v -> makeAction(Action.SHARE));

        showVersion(view.findViewById(R.id.versionView));
    }

    /**
     * Leaves the version text unchanged when the fragment has no context or the package lookup
     * fails. Flag 0 asks for the basic PackageInfo with no extra data.
     */
    private void showVersion(TextView versionTextView) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionTextView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every menu row goes through here, and the interface is checked first, so clicks do nothing
     * while getHomeInterface returns null.
     */
    private void makeAction(Action action) {
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(action);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getHomeInterface() != null && getContext() != null) {
            int color = ContextCompat.getColor(getContext(), R.color.menuBgColor);
            getHomeInterface().setStatusBarColor(color);
        }
    }
}
