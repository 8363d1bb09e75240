/*
 * Hosts the account screens (profile, login, register, forgot password) as one child fragment at a
 * time and tells the home host which chrome to show for it. The start page comes from arguments,
 * and on first view creation openPage resolves it: it either swaps in a child or forwards close,
 * terms, subscription and support to the host as actions. Children built on FlowFragment call
 * refreshUi when their view is created, which resets the toolbar, bottom bar and profile flags for
 * that child and re-registers this fragment with the host. When canClose is false the chrome is
 * hidden and back is allowed only outside the free version.
 */
package com.jaltatec.wasel.ui.home.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

public class AccountFlowFragment extends NestedFragment implements FlowCallback {

    public static final String TAG = "AccountFlowFragment";
    public static final int PAGE_AUTO = 0;
    public static final int PAGE_PROFILE = 1;
    public static final int PAGE_LOGIN = 2;
    public static final int PAGE_REGISTER = 3;
    public static final int PAGE_FORGOT = 4;

    /**
     * Ids from 10 up are not child pages: openPage turns them into host actions instead of
     * replacing the child.
     */
    public static final int PAGE_CLOSE = 10;
    public static final int PAGE_TERMS = 11;
    public static final int PAGE_SUBS = 12;
    public static final int PAGE_SUPPORT = 13;

    private static final String ARG_PAGE = "arg_page";
    private static final String ARG_DISMISS = "arg_dismiss";

    private boolean hasToolbar = true;
    private boolean hasBottomBar = true;
    private boolean hasProfile = true;

    private boolean isPageOpened = false;
    private int page = PAGE_AUTO;
    private boolean canClose = true;


    public static AccountFlowFragment newInstance(int page, boolean canClose) {
        AccountFlowFragment fragment = new AccountFlowFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putBoolean(ARG_DISMISS, canClose);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean hasBottomBar() {
        // A screen that cannot be closed hides the bottom bar whatever the current child asked
        // for; hasToolbar applies the same rule.
        if (!canClose) {
            return false;
        }
        return hasBottomBar;
    }

    @Override
    public boolean hasToolbar() {
        if (!canClose) {
            return false;
        }
        return hasToolbar;
    }

    @Override
    public boolean isProfileActive() {
        return hasProfile;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing page falls back to PAGE_AUTO, and a missing dismiss flag keeps the default
            // true.
            page = getArguments().getInt(ARG_PAGE, PAGE_AUTO);
            canClose = getArguments().getBoolean(ARG_DISMISS, canClose);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_flow, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag stays set for this instance, so a recreated view keeps the child already shown
        // instead of opening the start page again.
        if (!isPageOpened) {
            openPage(page);
            isPageOpened = true;
        }
    }

    private void replaceFragment(FlowFragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentHolder, fragment)
                .commit();
    }

    @Override
    public void refreshUi(FlowFragment source) {
        // Flags are reset first so values left by the previous child don't carry over; e.g. going
        // from login to profile turns toolbar and bottom bar back on and only turns profile off.
        hasProfile = true;
        hasToolbar = true;
        hasBottomBar = true;

        if (source instanceof ProfileFragment) {
            hasProfile = false;
        } else if (source instanceof RegisterFragment
                || source instanceof LoginFragment
                || source instanceof ForgotFragment) {
            hasBottomBar = false;
            hasToolbar = false;
        }

        if (getHomeInterface() != null) {
            // Re-registers this fragment with the host after the flags change, as onResume does.
            getHomeInterface().setCurrent(this);
        }
    }

    /**
     * Ids not listed here match no branch and do nothing.
     */
    @Override
    public void openPage(int id) {
        if (id == PAGE_CLOSE) {
            moveBack();

        } else if (id == PAGE_TERMS) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.TERMS);
            }

        } else if (id == PAGE_SUBS) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.SUBSCRIPTION);
            }

        } else if (id == PAGE_SUPPORT) {
            if (getHomeInterface() != null) {
                getHomeInterface().onAction(Action.SUPPORT);
            }

        } else if (id == PAGE_AUTO) {
            // A free version or no saved username sends the user to login, otherwise to profile;
            // the call recurses once with a concrete page.
            if (PrefUtils.isFreeVersion(getContext()) || TextUtils.isEmpty(PrefUtils.getUsername(getContext()))) {
                openPage(PAGE_LOGIN);
            } else {
                openPage(PAGE_PROFILE);
            }

        } else if (id == PAGE_PROFILE) {
            replaceFragment(ProfileFragment.newInstance());

        } else if (id == PAGE_LOGIN) {
            replaceFragment(LoginFragment.newInstance());

        } else if (id == PAGE_REGISTER) {
            replaceFragment(RegisterFragment.newInstance());

        } else if (id == PAGE_FORGOT) {
            replaceFragment(ForgotFragment.newInstance());
        }
    }

    @Override
    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    @Override
    public boolean isScreenClosable() {
        return this.canClose;
    }

    @Override
    public boolean canGoBack() {
        // For a locked screen, back depends only on the version: free users can't leave, others
        // can.
        if (!canClose) {
            return !PrefUtils.isFreeVersion(getContext());
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public void restorePurchases() {
        if (getHomeInterface() != null) {
            getHomeInterface().restorePurchases();
        }
    }

    @Override
    public void onDestroy() {
        Utils.hideKeyboard(getActivity());
        super.onDestroy();
    }
}
