/*
 * Shows a full-screen offer for the free 30-day trial tier. It has a close button, a login link, a
 * subscribe button and an agreement panel that can be opened and closed. A flag passed through
 * newInstance's arguments is read in onCreateView, and onViewCreated uses it to show either the
 * complex-network block or the logo. The trial prices are fetched from the home interface when the
 * view is created. The fragment registers with the shared ConsumedPurchaseProvider so that any
 * purchase update closes the screen, and it unregisters in onDestroy.
 */
package com.jaltatec.wasel.ui.home.more.limit.smoke_v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Utils;

import java.text.DecimalFormat;

public class SubsSmokeV2 extends NestedFragment implements ConsumedPurchaseProvider.PurchaseListener {

    public static final String TAG = "SubsSmokeV2";
    /**
     * Bundle key that newInstance writes the flag under and onCreateView reads it back from.
     */
    private static final String IS_COMPLEX_NETWORK_KEY = "IS_COMPLEX_NETWORK_KEY";
    private TextView tvDefaultLocalePrice;
    private TextView tvDefaultLocaleCode;
    private TextView tvBottomPriceInfo;
    private View buttonRead;
    private View agreementView;
    /**
     * Starts false and is overwritten from the arguments in onCreateView, before onViewCreated
     * reads it.
     */
    private boolean isComplexNetwork = false;
    private View vComplexNetwork;
    private View vSmokeV2Logo;

    /**
     * Puts the flag in the fragment arguments rather than a constructor parameter, because
     * arguments are restored when the system recreates the fragment.
     */
    public static SubsSmokeV2 newInstance(boolean isComplexNetwork) {

        Bundle args = new Bundle();

        args.putBoolean(IS_COMPLEX_NETWORK_KEY, isComplexNetwork);
        SubsSmokeV2 fragment = new SubsSmokeV2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the view is inflated so that onViewCreated can already rely on it. A missing
        // key gives false.
        isComplexNetwork = getArguments().getBoolean(IS_COMPLEX_NETWORK_KEY, false);
        return inflater.inflate(R.layout.fragment_subs_smoke_2, container, false);
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonCloseTrial).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.ll_login_here).setOnClickListener(v -> {
            // Queues a delayed action keyed by ConnectionFragment's TAG with AFTER_BACK timing,
            // then asks the host to open the account screen. The action is queued before the
            // navigation request is sent.
            ActionProvider.getInstance().push(ConnectionFragment.TAG, new ActionProvider.DelayedAction(ActionProvider.AFTER_BACK));
            makeAction(Action.ACCOUNT_FROM_DIALOG);
        });
        view.findViewById(R.id.buttonSubscribeTrial).setOnClickListener(v -> buy30DaysFree());
        view.findViewById(R.id.buttonCloseAgreement).setOnClickListener(v -> closeAgreement());
        buttonRead = view.findViewById(R.id.buttonRead);
        buttonRead.setOnClickListener(v -> openAgreement());
        agreementView = view.findViewById(R.id.agreementView);
        tvBottomPriceInfo = view.findViewById(R.id.tv_bottom_price_info);
        tvDefaultLocalePrice = view.findViewById(R.id.tv_default_locale_price);
        tvDefaultLocaleCode = view.findViewById(R.id.tv_default_locale_code);

        vComplexNetwork = view.findViewById(R.id.ll_complex_network);
        vSmokeV2Logo = view.findViewById(R.id.iv_smoke_v2_logo);
        // Exactly one of the two views is visible: the complex-network block when the flag is
        // true, the logo when it is false.
        if (isComplexNetwork) {
            vComplexNetwork.setVisibility(View.VISIBLE);
            vSmokeV2Logo.setVisibility(View.GONE);
        } else {
            vSmokeV2Logo.setVisibility(View.VISIBLE);
            vComplexNetwork.setVisibility(View.GONE);
        }

        initLocalPrices();
        initTopPadding(view);
        // Registers with the shared provider so that onUpdated runs on purchase changes. onDestroy
        // passes null to remove this fragment again.
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so that the provider stops calling back into this destroyed
        // fragment.
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(null);
    }

    /**
     * Buys the ACCESS_30_DAYS_FREE tier through the host. Nothing happens when getHomeInterface
     * returns null.
     */
    private void buy30DaysFree() {
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(Pricing.ACCESS_30_DAYS_FREE);
        }
    }

    private void makeAction(Action action) {
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(action);
        }
    }

    /**
     * Purchase-provider callback. Any update simply closes this offer screen.
     */
    @Override
    public void onUpdated() {
        moveBack();
    }

    private void closeAgreement() {
        agreementView.setVisibility(View.GONE);
        buttonRead.setVisibility(View.VISIBLE);
    }

    private void openAgreement() {
        agreementView.setVisibility(View.VISIBLE);
        buttonRead.setVisibility(View.GONE);
    }

    /**
     * Formats both prices with the pattern "#.##", which keeps at most two decimals and drops
     * trailing zeros, so 4.5 prints "4.5" and 9.0 prints "9". The bottom message gets its
     * arguments in the order code, introductory price, code, default price. The large price label
     * shows only the introductory price.
     */
    private void initLocalPrices() {
        DecimalFormat f = new DecimalFormat("#.##");

        String currencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_30_DAYS_FREE);
        String defaultLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_30_DAYS_FREE));
        String introductoryLocalPrice = f.format(getHomeInterface().getIntroductoryLocalCurrencyPrice(Pricing.ACCESS_30_DAYS_FREE));

        String bottomPriceInfoString = getActivity().getString(R.string.trial_payment_message, currencyCode, introductoryLocalPrice, currencyCode, defaultLocalPrice);
        tvBottomPriceInfo.setText(bottomPriceInfoString);

        tvDefaultLocaleCode.setText(" " + currencyCode);
        tvDefaultLocalePrice.setText(introductoryLocalPrice);
    }

    /**
     * Centres trial_view vertically by setting a spacer above it to half of the free height. post
     * waits until layout has run, so getHeight() returns the measured height. Example: a screen of
     * 1920 px, a 60 px status bar (half is 30) and a 1500 px view give topSpace 390 and padding
     * 195. When topSpace is zero or negative, the spacer keeps its layout height.
     */
    private void initTopPadding(View root) {

        View trialView = root.findViewById(R.id.trial_view);
        View topPadding = root.findViewById(R.id.v_top_padding);

        trialView.post(() -> {

            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int halfStatusBarHeight = Utils.getStatusBarHeight(getActivity()) / 2;

            int topSpace = screenHeight - halfStatusBarHeight - trialView.getHeight();
            if (topSpace > 0) {
                try {
                    // The height is changed in place on the existing params, so requestLayout is
                    // needed for it to take effect. Any exception is only printed.
                    topPadding.getLayoutParams().height = topSpace / 2;
                    topPadding.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
