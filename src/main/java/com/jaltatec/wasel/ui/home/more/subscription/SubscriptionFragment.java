/*
 * Full-screen subscription page with three paid tiers (1, 6 and 12 months), a restore action, a
 * trial button and an agreement panel. onViewCreated binds the views and calls onUpdated, which
 * enables the buy buttons for tiers not already subscribed and fills in prices. It then calls
 * initViewModel, which observes AccountViewModel for loading state, errors, trial availability and
 * the profile, and starts the profile and device checks. The observers switch between the active
 * and expired views and show or hide the top logo and trial button. The fragment also listens to
 * the shared ConsumedPurchaseProvider, so purchase changes rerun onUpdated. onDestroy removes the
 * listener and closes the progress dialog.
 */
package com.jaltatec.wasel.ui.home.more.subscription;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;

import java.text.DecimalFormat;

import timber.log.Timber;

public class SubscriptionFragment extends NestedFragment implements ConsumedPurchaseProvider.PurchaseListener {

    public static final String TAG = "SubscriptionFragment";
    private TextView buttonBuyGreen;
    private TextView buttonBuyOrange;
    private TextView buttonBuyBlue;
    private View expiredView;
    private View activeView;
    private View agreementView;
    private View buttonRead;
    private TextView expiredLabel;
    private View trialButton;
    private AccountViewModel viewModel;
    /**
     * Says which request the loading state belongs to. TRIAL_3 is the only value, so the loading
     * observer always drives the progress dialog.
     */
    private WaitType waitType = WaitType.TRIAL_3;
    private ProgressDialog mDialogAuthorization;
    private View topLogoView;
    /**
     * Read once from Settings when the fragment object is constructed, not each time its view is
     * created.
     */
    private boolean needCheckTrialTime = Settings.isNeedCheckTrialTime();
    private TextView tvYearPricePerMonth;
    private TextView tvHalfYearPricePerMonth;
    private TextView tvPricePerMonth;
    private TextView tvTotalPricePerYear;
    private TextView tvTotalPricePerHalfYear;
    private TextView tvTotalPricePerOneMonth;

    public static SubscriptionFragment newInstance() {
        return new SubscriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscriptions, container, false);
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

        expiredLabel = view.findViewById(R.id.expiredLabel);
        tvYearPricePerMonth = view.findViewById(R.id.tvYearPricePerMonth);
        tvHalfYearPricePerMonth = view.findViewById(R.id.tvHalfYearPricePerMonth);
        tvPricePerMonth = view.findViewById(R.id.tvPricePerMonth);
        tvTotalPricePerYear = view.findViewById(R.id.tvTotalPricePerYear);
        tvTotalPricePerHalfYear = view.findViewById(R.id.tvTotalPricePerHalfYear);
        tvTotalPricePerOneMonth = view.findViewById(R.id.tvTotalPricePerOneMonth);
        // Initial state before any data arrives: active view shown, expired view and agreement
        // hidden, logo visible, trial button INVISIBLE (it keeps its space but is not drawn).
        expiredView = view.findViewById(R.id.expiredView);
        expiredView.setVisibility(View.GONE);
        activeView = view.findViewById(R.id.activeView);
        activeView.setVisibility(View.VISIBLE);
        agreementView = view.findViewById(R.id.agreementView);
        agreementView.setVisibility(View.GONE);
        buttonRead = view.findViewById(R.id.buttonRead);
        topLogoView = view.findViewById(R.id.iv_top_logo);
        topLogoView.setVisibility(View.VISIBLE);
        trialButton = view.findViewById(R.id.buttonTrial);
        trialButton.setVisibility(View.INVISIBLE);
        trialButton.setOnClickListener(v -> startTrial());
        view.findViewById(R.id.buttonClose).setOnClickListener(v -> moveBack());
        buttonBuyGreen = view.findViewById(R.id.buttonBuyGreen);
        buttonBuyBlue = view.findViewById(R.id.buttonBuyBlue);
        buttonBuyOrange = view.findViewById(R.id.buttonBuyOrange);
        buttonBuyGreen.setOnClickListener(v -> buyGreen());
        buttonBuyBlue.setOnClickListener(v -> buyBlue());
        buttonBuyOrange.setOnClickListener(v -> buyOrange());
        view.findViewById(R.id.buttonRestore).setOnClickListener(v -> restorePurchase());
        view.findViewById(R.id.buttonCloseAgreement).setOnClickListener(v -> closeAgreement());
        buttonRead.setOnClickListener(v -> openAgreement());
        // Must come after the buttons and price views are assigned above, because onUpdated uses
        // them. It runs before initViewModel, so enabled states and prices are set before any
        // observer fires.
        onUpdated();
        initViewModel();
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(null);
        // Also dismisses the progress dialog so that it does not outlive the fragment.
        closeAuthorizationDialog();
    }

    private void closeAgreement() {
        agreementView.setVisibility(View.GONE);
        buttonRead.setVisibility(View.VISIBLE);
    }

    private void openAgreement() {
        agreementView.setVisibility(View.VISIBLE);
        buttonRead.setVisibility(View.GONE);
    }

    private void restorePurchase() {
        if (getHomeInterface() != null) {
            getHomeInterface().restorePurchases();
        }
    }

    /**
     * Button colours map to tiers: orange is 12 months, blue is 6 months and green is 1 month.
     * Each purchase goes through the host and is skipped when getHomeInterface returns null.
     */
    private void buyOrange() {
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(Pricing.ACCESS_MONTH_12);
        }
    }

    private void buyBlue() {
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(Pricing.ACCESS_MONTH_6);
        }
    }

    private void buyGreen() {
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(Pricing.ACCESS_MONTH_1);
        }
    }

    /**
     * In the free version, this leaves the screen and opens the account screen. Otherwise it asks
     * the view model for a trial, setting waitType first so that the loading observer shows the
     * progress dialog.
     */
    private void startTrial() {
        if (PrefUtils.isFreeVersion(getContext())) {
            if (getHomeInterface() != null) {
                moveBack();
                getHomeInterface().onAction(Action.ACCOUNT);
            }
        } else {
            waitType = WaitType.TRIAL_3;
            viewModel.trialClick();
        }
    }

    /**
     * ViewModelProviders.of(this) scopes the model to this fragment. Every observer uses the
     * fragment as its lifecycle owner and ignores null values.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
        viewModel.getIsLoading().observe(this, isLoading -> {
            if(isLoading == null) return;

            switch (waitType){
                case TRIAL_3:
                    if(isLoading){
                        showSimpleAuthorizeDialog();
                    }else {
                        closeAuthorizationDialog();
                    }
                    break;
            }
        });
        viewModel.getError().observe(this, error -> {
            if(error == null) return;

            showError(error);
        });

        // The trial-availability observer is attached only while the stored preference says the
        // trial button has not been clicked. After a click, only showProfile can show the trial
        // button.
        if (!PrefUtils.isTrialButtonWasClicked(App.getAppContext())) {
            viewModel.getIsTrialEnabled().observe(this, isTrialEnabled -> {

                Timber.d("getIsTrialEnabled: %s", isTrialEnabled);
                if (isTrialEnabled != null) {
                    // Trial available: force the active view, hide the logo while keeping its
                    // space, and show the trial button. Trial unavailable: show the logo and hide
                    // the trial button, leaving the active and expired views as they are.
                    if (isTrialEnabled) {
                        activeView.setVisibility(View.VISIBLE);
                        expiredView.setVisibility(View.GONE);
                        topLogoView.setVisibility(View.INVISIBLE);
                        trialButton.setVisibility(View.VISIBLE);
                    } else {
                        topLogoView.setVisibility(View.VISIBLE);
                        trialButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }


        viewModel.getProfile().observe(this, response -> {
            if(response == null) return;

            showProfile(response);
        });

        // The profile is requested only outside the free version. The result reaches showProfile
        // through the profile observer.
        if (!PrefUtils.isFreeVersion(getContext())){
            viewModel.obtainUserProfile(false);
        }

        // The device check needs both conditions: the user is active or this is the free version,
        // and the Settings flag captured at construction is set.
        if ((PrefUtils.isUserActive(getContext()) || PrefUtils.isFreeVersion(getContext())) && needCheckTrialTime) {
            viewModel.checkUserDeviceId();
        }
    }

    /**
     * When the trial is loading or unavailable, the paid date decides. A paid date after now shows
     * the active view. Otherwise the expired view shows "expired" for an active account and
     * "activate" for an inactive one. When the trial is available and not loading, the trial
     * layout is shown whatever the dates are.
     */
    private void showProfile(ProfileResponse response) {
        Timber.d("showProfile: %s", response.toString());

        if (viewModel.isTrialLoading() || !viewModel.isTrialEnabled()) {
            if (response.getPaidDate().isAfterNow()) {
                activeView.setVisibility(View.VISIBLE);
                expiredView.setVisibility(View.GONE);
            } else {
                if (response.isActive()){
                    expiredLabel.setText(getString(R.string.your_account_is_expired));
                } else {
                    expiredLabel.setText(getString(R.string.activate_your_account));
                }
                activeView.setVisibility(View.GONE);
                expiredView.setVisibility(View.VISIBLE);
            }
        } else {
            activeView.setVisibility(View.VISIBLE);
            expiredView.setVisibility(View.GONE);
            topLogoView.setVisibility(View.INVISIBLE);
            trialButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty message and the no-internet title both show the no-internet alert. The two messages
     * about an existing free voucher and a successfully enabled trial become a short toast. Any
     * other text is shown as the body of a generic error alert.
     */
    private void showError(String error) {
        if (TextUtils.isEmpty(error)) {
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection));
        } else if (error.equals(getString(R.string.user_alredy_have_free_voucher))
                || error.equals(getString(R.string.trial_time_was_successfully_enabled))) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
        } else if (error.equals(getString(R.string.error_no_internet_connection_title))){
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_no_internet_connection));
        } else {
            ApplicationManager.showAlertDialog(getContext(), getString(R.string.error), error);
        }
    }

    /**
     * Builds the dialog once and reuses the same instance for every later loading cycle.
     */
    private void showSimpleAuthorizeDialog() {
        if (mDialogAuthorization == null) {
            mDialogAuthorization = DialogUtils.createSimpleProgressDialog(getActivity(), R.string.progress_dialog_authorization);
        }
        mDialogAuthorization.show();
    }

    private void closeAuthorizationDialog() {
        // Dismisses only a dialog that exists and is showing. Any exception thrown while
        // dismissing is ignored.
        try {
            if (mDialogAuthorization != null && mDialogAuthorization.isShowing()) {
                mDialogAuthorization.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    private enum WaitType {
        TRIAL_3
    }


    /**
     * Runs once from onViewCreated and again on every provider update. Each buy button is disabled
     * when the provider already holds a subscription for that tier's SKU, and then the prices are
     * refreshed.
     */
    @Override
    public void onUpdated() {
        buttonBuyGreen.setEnabled(!ConsumedPurchaseProvider.getInstance().hasSubscription(Pricing.ACCESS_MONTH_1.getSku()));
        buttonBuyBlue.setEnabled(!ConsumedPurchaseProvider.getInstance().hasSubscription(Pricing.ACCESS_MONTH_6.getSku()));
        buttonBuyOrange.setEnabled(!ConsumedPurchaseProvider.getInstance().hasSubscription(Pricing.ACCESS_MONTH_12.getSku()));

        initLocalPrices();
    }

    /**
     * Assumes a non-null home interface and an attached activity, since both are used without
     * checks. Per-month figures divide the tier total by its months: a 12-month total of 89.99
     * divided by 12 is 7.4991…, which "#.##" shows as "7.5", and 49.99 divided by 6 is 8.3316…,
     * shown as "8.33". Each string resource receives the currency code first, then the price.
     */
    private void initLocalPrices() {
        DecimalFormat f = new DecimalFormat("#.##");

        String yearCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_12);
        String yearLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_12) / 12f);

        String yearPricePerMonthString = getActivity().getString(R.string._7_50_month, yearCurrencyCode, yearLocalPrice);
        tvYearPricePerMonth.setText(yearPricePerMonthString);

        String halfYearCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_6);
        String halfYearLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_6) / 6f);

        String halfYearPricePerMonthString = getActivity().getString(R.string._8_33_month, halfYearCurrencyCode, halfYearLocalPrice);
        tvHalfYearPricePerMonth.setText(halfYearPricePerMonthString);

        String monthCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_1);
        String monthLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_1));

        String monthPricePerMonthString = getActivity().getString(R.string._9_99_month, monthCurrencyCode, monthLocalPrice);
        tvPricePerMonth.setText(monthPricePerMonthString);

        //Total price per year
        yearCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_12);
        // Looked up again without division, giving the full 12-month total for the billed-annually
        // line. The 6-month and 1-month totals below follow the same pattern.
        yearLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_12));

        String yearTotalPricePerYearString = getActivity().getString(R.string.billed_90_annually, yearCurrencyCode, yearLocalPrice);
        tvTotalPricePerYear.setText(yearTotalPricePerYearString);

        //Total price per half year
        halfYearCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_6);
        halfYearLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_6));

        String halfYearTotalPricePerYearString = getActivity().getString(R.string.billed_50_half_annually, halfYearCurrencyCode, halfYearLocalPrice);
        tvTotalPricePerHalfYear.setText(halfYearTotalPricePerYearString);

        //total price per one month
        monthCurrencyCode = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_1);
        monthLocalPrice = f.format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_1));

        String monthTotalPricePerYearString = getActivity().getString(R.string.billed_monthly, monthCurrencyCode, monthLocalPrice);
        tvTotalPricePerOneMonth.setText(monthTotalPricePerYearString);
    }
}
