/*
 * Contract the host activity fulfils for home fragments: it routes actions and screen changes,
 * tracks the visible fragment, sets the status bar, reports local prices, runs purchases and
 * restores, and shows dialogs.
 */
package com.jaltatec.wasel.ui.home;

import androidx.fragment.app.DialogFragment;

import com.jaltatec.wasel.utils.Pricing;

public interface HomeInterface {

    void onAction(Action action);

    void openScreen(BaseFragment current, String backStack, Options options);

    void setCurrent(BaseFragment baseHomeFragment);

    void setStatusBarColor(int color);

    String getCurrencyCode(Pricing pricing);

    float getLocalCurrencyPrice(Pricing pricing);

    float getIntroductoryLocalCurrencyPrice(Pricing pricing);

    void restorePurchases();

    void buyAccess(Pricing pricing);

    void updateNavigationVisibility(boolean needUpdate);

    void openDialog(DialogFragment dialog, String tag);

    void updateNoAdsTime();
}
