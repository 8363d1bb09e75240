/*
 * Base for home fragments that talk to their host activity through HomeInterface. On attach it
 * keeps the host. On every resume it registers itself as the host's current fragment and clears
 * the status bar color. Subclasses override the flag methods to tell the host which toolbar,
 * bottom bar, profile and back behaviour to use.
 */
package com.jaltatec.wasel.ui.home;

import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

/**
 * Base for path-level fragment
 */
public abstract class BaseFragment extends Fragment {

    private HomeInterface homeInterface;

    protected HomeInterface getHomeInterface() {
        return homeInterface;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement HomeInterface or the cast throws; the first host kept is
        // not replaced by later attaches.
        if (homeInterface == null) {
            homeInterface = (HomeInterface) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume: ");

        if (homeInterface != null) {
            homeInterface.setCurrent(this);
            homeInterface.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause: ");
    }

    protected void moveBack() {
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(Action.BACK);
        }
    }

    public boolean hasToolbar() {
        return true;
    }

    public boolean hasBottomBar() {
        return true;
    }

    public boolean isProfileActive() {
        return true;
    }

    public boolean canGoBack() {
        return true;
    }

    public boolean isTopLevel() {
        return false;
    }

    public void onMainButtonPressed() {

    }
}
