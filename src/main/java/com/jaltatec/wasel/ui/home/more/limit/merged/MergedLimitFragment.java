/*
 * Shows a full-screen paywall that explains why access was blocked (a premium-only server, an
 * expired account or used-up daily time) and offers three subscription plans in a swipeable pager.
 * The limit type travels as an enum name in the arguments and is read back in onCreateView. It
 * then drives setupUI together with a stored subscription id that picks the header artwork and
 * title styling. Buying goes through the host's home interface with the plan that matches the
 * pager's current page, so the page order in the adapter and in buySelectedSubscription must stay
 * aligned. The screen closes itself when a profile refresh returns a profile or when the purchase
 * provider reports an update.
 */
package com.jaltatec.wasel.ui.home.more.limit.merged;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.account.AccountViewModel;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.ActionProvider;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Utils;

import java.text.DecimalFormat;

import timber.log.Timber;

public class MergedLimitFragment extends NestedFragment implements ConsumedPurchaseProvider.PurchaseListener {

    /**
     * Stores the enum's name rather than the enum itself; onCreateView turns it back with
     * LimitType.valueOf, so renaming a constant changes what existing arguments resolve to.
     */
    public static MergedLimitFragment newInstance(LimitType limitType) {
        Bundle args = new Bundle();
        args.putString(MergedLimitFragment.LIMIT_TYPE_KEY, limitType.name());
        MergedLimitFragment fragment = new MergedLimitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static final String TAG = "MergedLimitFragment";

    private static final String LIMIT_TYPE_KEY = "LIMIT_TYPE_KEY";
    /**
     * Page count for the plan pager. Pages 0, 1 and 2 are the yearly, half-year and monthly plans
     * in both bind and buySelectedSubscription, so changing this count means extending both
     * switches.
     */
    private static final int NUM_PAGES = 3;
    /**
     * Fallback used when the argument is missing or names no constant.
     */
    private LimitType mLimitType = LimitType.FOR_PREMIUM_USERS_ONLY;

    private View loginHere;
    private View proceedFreeWithAds;
    /**
     * Alert currently on screen, kept in step by dialogResult; canShowDialog reads it so alerts do
     * not stack.
     */
    private Dialog mDialog;
    /**
     * Built lazily in showObtainUserProfileDialog and set back to null on close, so each loading
     * cycle gets a fresh dialog.
     */
    private ProgressDialog mDialogObtainUserProfile;

    private View buttonRead;
    private View agreementView;

    private ImageView mTopBvpnGif;
    private ImageView mTopIwasel;
    private ImageView mTopWaselPro;
    private View mTopBvpn;
    private View titleRoundedBg;
    private TextView titleError;
    private ImageView titleLeftIcon;
    private View buttonUpdateExpired;

    private ViewPager2 mPager;
    private RecyclerView.Adapter pagerAdapter;
    private TabLayout mTabLayout;
    private AccountViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Reads the name stored by newInstance; a null string leaves the default type in place.
        String limitTypeText = getArguments().getString(MergedLimitFragment.LIMIT_TYPE_KEY);
        if (limitTypeText != null) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name; it is caught, so
                // the default type stays in effect.
                mLimitType = LimitType.valueOf(limitTypeText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inflater.inflate(R.layout.fragment_merged_limit, container, false);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonCloseTrial).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.buttonSubscribeTrial).setOnClickListener(v -> buySelectedSubscription());
        view.findViewById(R.id.buttonCloseAgreement).setOnClickListener(v -> closeAgreement());
        buttonRead = view.findViewById(R.id.buttonRead);
        buttonRead.setOnClickListener(v -> openAgreement());
        this.mTopBvpn = view.findViewById(R.id.ll_bvpn_top);
        this.mTopBvpnGif = view.findViewById(R.id.iv_bvpn_gif);
        this.mTopIwasel = view.findViewById(R.id.iv_top_iwasel);
        this.mTopWaselPro = view.findViewById(R.id.iv_top_wasel_pro);
        agreementView = view.findViewById(R.id.agreementView);
        titleRoundedBg = view.findViewById(R.id.ll_title_rounded_bg);
        titleError = view.findViewById(R.id.tv_title_error);
        titleLeftIcon = view.findViewById(R.id.iv_title_left_icon);

        mPager = view.findViewById(R.id.vp_info);
        // The adapter must be set before the TabLayoutMediator below is attached, because attach
        // requires the pager to already have an adapter.
        pagerAdapter = new ViewPagerAdapter(getActivity());
        mPager.setAdapter(pagerAdapter);

        mTabLayout = view.findViewById(R.id.tl_info);

        loginHere = view.findViewById(R.id.ll_login_here);
        loginHere.setOnClickListener(v -> {
            // Queues a delayed action tagged AFTER_BACK for the connection screen before switching
            // to the account flow, so the queued step exists by the time that flow runs.
            ActionProvider.getInstance().push(ConnectionFragment.TAG, new ActionProvider.DelayedAction(ActionProvider.AFTER_BACK));
            makeAction(Action.ACCOUNT_FROM_DIALOG);
        });
        proceedFreeWithAds = view.findViewById(R.id.ll_proceed_with_ads);
        proceedFreeWithAds.setOnClickListener(v -> moveBack());

        this.buttonUpdateExpired = view.findViewById(R.id.buttonUpdateExpiration);
        buttonUpdateExpired.setOnClickListener(v -> updateExpiredClick());

        // setupUI reads titleError, titleLeftIcon, buttonUpdateExpired, loginHere and
        // proceedFreeWithAds, so it must run only after all of them are looked up above.
        setupUI();

        // The empty configuration callback leaves tabs without text or icons, so the tab strip
        // serves only as a page indicator.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mPager, (tab, position) -> {
        });
        tabLayoutMediator.attach();

        ConsumedPurchaseProvider.getInstance().setPurchaseListener(this);

        initViewModel();

        initTopPadding(view);
    }

    private void initTopPadding(View rootView) {
        View trialView = rootView.findViewById(R.id.trial_view);
        View paddingView = rootView.findViewById(R.id.v_top_padding);
        // Posting defers the calculation until the trial view has been laid out; before that,
        // getHeight returns 0.
        trialView.post(() -> {
            // Operator precedence halves only the status bar height. Example: a 2000 px screen, an
            // 80 px status bar and a 1200 px trial view give 2000 - 40 - 1200 = 760, and
            // setupPadding then sets the spacer to 380.
            int maxHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getActivity()) / 2 - trialView.getHeight();
            // When the trial view fills the screen or more, the spacer keeps its height from the
            // layout.
            if (maxHeight > 0) {
                setupPadding(paddingView, maxHeight);
            }
        });
    }

    private void setupPadding(View v, int maxHeight) {
        try {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Half of the leftover space goes to the top spacer. A failure here, such as missing
            // layout params, is caught and leaves the spacer unchanged.
            layoutParams.height = maxHeight / 2;
            v.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);

        // Null values are ignored, so only an explicit true or false toggles the progress dialog.
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (isLoading != null) {
                if (isLoading) {
                    showObtainUserProfileDialog();
                } else {
                    closeObtainUserProfileDialog();
                }
            }
        });

        viewModel.getError().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showError(errorMessage);
            }
        });

        // Any non-null profile closes this screen, which is how a successful refresh started by
        // the update-expiration button ends.
        viewModel.getProfile().observe(this, (ProfileResponse response) -> {
            if (response != null) {
                moveBack();
            }
        });
    }

    private void updateExpiredClick() {
        // Starts the profile request; its loading, error and profile results come back through the
        // observers in initViewModel.
        viewModel.obtainUserProfile(true);
    }

    private void showObtainUserProfileDialog() {
        Timber.d("showObtainUserProfileDialog: ");
        if (mDialogObtainUserProfile == null) {
            // Cancelling this dialog cancels the profile request through the view model.
            mDialogObtainUserProfile = DialogUtils.createDefaultProgressDialog(getActivity(), R.string.progress_dialog_obtain_profile_data,
                    (dialogInterface, i) -> viewModel.cancelGetProfile());
        }
        // Guards the show call in case the factory returned no dialog.
        if (mDialogObtainUserProfile != null) {
            mDialogObtainUserProfile.show();
        }
    }

    private void closeObtainUserProfileDialog() {
        Timber.d("closeObtainUserProfileDialog: ");
        try {
            // Exceptions from dismissing, for example when the window is already gone, are
            // swallowed; the field is cleared either way.
            if (mDialogObtainUserProfile != null && mDialogObtainUserProfile.isShowing()) {
                mDialogObtainUserProfile.dismiss();
            }
        } catch (Exception e) {
            // NOP.
        }
        mDialogObtainUserProfile = null;
    }

    private void showError(String errorMessage) {
        // The error is consumed before any dialog or toast is shown, whichever branch follows.
        viewModel.consumeError();
        // An empty message is treated as a lost connection and shows the same alert as the
        // no-internet title branch below.
        if (TextUtils.isEmpty(errorMessage)) {
            canShowDialog(() -> {
                ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title),
                        getString(R.string.error_no_internet_connection), dialogResult);
            });
        } else if (errorMessage.equals(getString(R.string.user_alredy_have_free_voucher)) || errorMessage.equals(getString(R.string.trial_time_was_successfully_enabled))) {
            // These two messages are informational, so they appear as a short toast instead of an
            // alert and bypass canShowDialog.
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        } else if (errorMessage.equals(getString(R.string.error_no_internet_connection_title))) {
            canShowDialog(() -> {
                ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title),
                        getString(R.string.error_no_internet_connection), dialogResult);
            });
        } else {
            // Any other text becomes the alert body under a generic error title.
            canShowDialog(() -> {
                ApplicationManager.showAlertDialog(getContext(), getString(R.string.error), errorMessage, dialogResult);
            });
        }
    }

    /**
     * Runs the supplied show action only when no alert tracked in mDialog is visible, so errors
     * that arrive while an alert is open are dropped.
     */
    private void canShowDialog(DialogCheck dialogCheck) {
        if (mDialog == null || !mDialog.isShowing()) {
            dialogCheck.showDialog();
        }
    }

    private interface DialogCheck {
        void showDialog();
    }

    /**
     * Shared callback passed to every alert. It records the shown dialog and clears it on close,
     * so canShowDialog sees the current state.
     */
    private ApplicationManager.DialogResult dialogResult = new ApplicationManager.DialogResult() {
        @Override
        public void onDialogShowed(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void onDialogClosed() {
            mDialog = null;
        }
    };


    private void setupUI() {
        // The first pass sets the title text and icon per limit type; only the expired case also
        // swaps the login and ads options for the update-expiration button.
        switch (mLimitType) {
            case FOR_PREMIUM_USERS_ONLY: {
                titleError.setText(R.string.server_for_premium_users);
                titleLeftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock_, null));
                break;
            }
            case ACCOUNT_IS_EXPIRED: {
                titleError.setText(R.string.your_account_is_expired);
                titleLeftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_avatar_, null));
                buttonUpdateExpired.setVisibility(View.VISIBLE);
                proceedFreeWithAds.setVisibility(View.GONE);
                loginHere.setVisibility(View.GONE);
                break;
            }
            case DAILY_TIME_IS_OVER: {
                titleError.setText(R.string.your_daily_time_is_over);
                titleLeftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timer_, null));
                break;
            }
        }
        // The second switch is keyed on this stored subscription id. The iwasel and waselpro ids
        // pick their own header image, and every other value, including the bvpn id, falls to the
        // default branch.
        String subscriptionId = com.jaltatec.wasel.utils.Settings.getSubscribtionId30DaysFree();

        switch (subscriptionId) {
            case "com.vpnpremium.iwaselpro.access_day_31":
                this.mTopBvpn.setVisibility(View.GONE);
                this.mTopIwasel.setVisibility(View.VISIBLE);
                this.mTopWaselPro.setVisibility(View.GONE);

                this.titleRoundedBg.setBackgroundColor(Color.parseColor("#00000000"));
                // The layout's white title would vanish on the white page behind the transparent background.
                this.titleError.setTextColor(ResourcesCompat.getColor(getResources(),
                        mLimitType == LimitType.ACCOUNT_IS_EXPIRED ? R.color.red_2 : R.color.black_333, null));
                break;
            case "com.vpnpremium.waselpro.access_day_31":
                this.mTopBvpn.setVisibility(View.GONE);
                this.mTopIwasel.setVisibility(View.GONE);
                this.mTopWaselPro.setVisibility(View.VISIBLE);

                this.titleRoundedBg.setBackgroundColor(Color.parseColor("#00000000"));
                // Same colour rule as the branch above: red for the expired case, dark text
                // otherwise.
                this.titleError.setTextColor(ResourcesCompat.getColor(getResources(),
                        mLimitType == LimitType.ACCOUNT_IS_EXPIRED ? R.color.red_2 : R.color.black_333, null));
                break;
            case "com.vpnpremium.bvpn.access_day_31":
            default:
                this.mTopBvpn.setVisibility(View.VISIBLE);
                this.mTopIwasel.setVisibility(View.GONE);
                this.mTopWaselPro.setVisibility(View.GONE);

                // Only this default branch resets the title typeface to normal and loads a header
                // image chosen by the limit type.
                titleError.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                switch (mLimitType) {
                    case FOR_PREMIUM_USERS_ONLY: {
                        // dontTransform keeps Glide from applying the view's scale-type
                        // transformation to the loaded image.
                        Glide.with(this)
                                .load(R.drawable.ic_trial_0_first_slide)
                                .dontTransform()
                                .into(mTopBvpnGif);
                        titleRoundedBg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_rounded_blue, null));
                        break;
                    }
                    case ACCOUNT_IS_EXPIRED: {
                        Glide.with(this)
                                .load(R.drawable.ic_trial_3_all_servers)
                                .dontTransform()
                                .into(mTopBvpnGif);
                        titleRoundedBg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_rounded_red, null));
                        break;
                    }
                    case DAILY_TIME_IS_OVER: {
                        Glide.with(this)
                                .load(R.drawable.ic_trial_1_more_protocols)
                                .dontTransform()
                                .into(mTopBvpnGif);
                        titleRoundedBg.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_rounded_yellow, null));
                        // Only the yellow background gets an explicit dark text colour; the blue
                        // and red cases keep the layout's text colour.
                        titleError.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_333, null));
                        break;
                    }
                }
                break;
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this fragment so the provider keeps no listener pointing at a destroyed
        // screen.
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(null);
    }

    private void buySelectedSubscription() {
        // Defaults to page 0, the yearly plan, if reading the current page fails.
        int position = 0;
        try {
            position = mPager.getCurrentItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This page-to-plan mapping mirrors the adapter's bind: 0 is yearly, 1 is six months and 2
        // is monthly, and any other value buys yearly.
        switch (position) {
            case 0: {
                buySubscription(Pricing.ACCESS_MONTH_12);
                break;
            }
            case 1: {
                buySubscription(Pricing.ACCESS_MONTH_6);
                break;
            }
            case 2: {
                buySubscription(Pricing.ACCESS_MONTH_1);
                break;
            }
            default: {
                buySubscription(Pricing.ACCESS_MONTH_12);
            }
        }
    }

    private void buySubscription(Pricing pricing) {
        // With no home interface attached, the purchase request is silently dropped; makeAction
        // follows the same rule.
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(pricing);
        }
    }

    private void makeAction(Action action) {
        if (getHomeInterface() != null) {
            getHomeInterface().onAction(action);
        }
    }

    /**
     * Purchase callback from ConsumedPurchaseProvider; any update closes the paywall.
     */
    @Override
    public void onUpdated() {
        moveBack();
    }

    /**
     * Values are carried by name in the fragment arguments, so constant names matter but their
     * order is not used.
     */
    public enum LimitType {
        FOR_PREMIUM_USERS_ONLY,
        ACCOUNT_IS_EXPIRED,
        DAILY_TIME_IS_OVER
    }

    /**
     * The agreement panel and the read button are toggled as a pair, so exactly one of them is
     * visible after this method or openAgreement runs.
     */
    private void closeAgreement(){
        agreementView.setVisibility(View.GONE);
        buttonRead.setVisibility(View.VISIBLE);
    }

    private void openAgreement(){
        agreementView.setVisibility(View.VISIBLE);
        buttonRead.setVisibility(View.GONE);
    }

    /**
     * Reports to the NestedFragment host that this screen has no bottom bar; hasToolbar below
     * reports the same for the toolbar.
     */
    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    /**
     * An inner, non-static class, because bind calls the fragment's getHomeInterface and
     * getActivity for prices, currencies and strings.
     */
    class ViewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context mContext;

        public ViewPagerAdapter(Context context) {
            mContext = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every page uses the same layout; bind alone decides which badges and texts show.
            return new CustomAdapterItemView(LayoutInflater.from(mContext).inflate(R.layout.view_subscription_pager, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((CustomAdapterItemView) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }

        private class CustomAdapterItemView extends RecyclerView.ViewHolder {

            final TextView perMonth;
            final TextView billedAnnually;
            final TextView subsPeriod;
            final TextView discount;
            final View bestPriceParent;
            final View discountParent;
            final View spacer;

            CustomAdapterItemView(@NonNull View itemView) {
                super(itemView);
                perMonth = itemView.findViewById(R.id.tv_subs_price);
                billedAnnually = itemView.findViewById(R.id.tv_billed_annually);
                subsPeriod = itemView.findViewById(R.id.tv_subs_period);
                discount = itemView.findViewById(R.id.tv_discount);
                bestPriceParent = itemView.findViewById(R.id.ll_best_price);
                discountParent = itemView.findViewById(R.id.rl_discount);
                spacer = itemView.findViewById(R.id.v_spacer);
            }

            void bind(int position) {
                // The monthly plan's local price is the baseline for every page's discount
                // percentage.
                float monthPriceFull = getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_1);
                switch (position) {
                    // Placing default before case 0 makes any position outside 0 to 2 render as
                    // the yearly page.
                    default:
                    case 0: {
                        bestPriceParent.setVisibility(View.VISIBLE);
                        spacer.setVisibility(View.VISIBLE);
                        discountParent.setVisibility(View.VISIBLE);
                        subsPeriod.setText(R.string.one_year);
                        float monthPriceAfterOneYear = getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_12);
                        // The yearly price is spread over twelve months; for example, 90 gives 7.5
                        // per month.
                        float pricePerMonth = monthPriceAfterOneYear / 12;
                        // The cast truncates: with a monthly price of 10 and 7.5 per month, (10 -
                        // 7.5) * 100 / 10 = 25, shown as 25%, while 24.9 would show as 24%.
                        int discountPassed = (int) ((monthPriceFull - pricePerMonth) * 100f / monthPriceFull);
                        // The pattern "#.##" prints at most two decimals and drops trailing zeros,
                        // so 7.5 shows as 7.5 and 90 as 90.
                        DecimalFormat decimalFormat = new DecimalFormat("#.##");
                        String currency = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_12);
                        String priceMonthText = decimalFormat.format(pricePerMonth);
                        String priceFullText = decimalFormat.format(monthPriceAfterOneYear);
                        // The currency code is prefixed with no space; if setting the text throws,
                        // a fixed price string is shown instead.
                        try {
                            perMonth.setText(currency + priceMonthText);
                        } catch (Exception e) {
                            e.printStackTrace();
                            perMonth.setText("$7.50");
                        }
                        // The format string receives the currency and the full yearly price.
                        billedAnnually.setText(getActivity().getString(R.string.billed_90_annually, currency, priceFullText));
                        discount.setText(getActivity().getString(R.string.discount, discountPassed + "%"));
                        break;
                    }
                    case 1: {
                        bestPriceParent.setVisibility(View.GONE);
                        spacer.setVisibility(View.GONE);
                        discountParent.setVisibility(View.VISIBLE);
                        subsPeriod.setText(R.string.half_a_year);
                        float monthPriceAfterHalfYear = getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_MONTH_6);
                        // Example: a six-month price of 50 gives 8.333 per month, formatted as
                        // 8.33; against a monthly price of 10 the discount is (10 - 8.333) * 100 /
                        // 10 = 16.67, truncated to 16%.
                        float pricePerMonth = monthPriceAfterHalfYear / 6;
                        int discountPassed = (int) ((monthPriceFull - pricePerMonth) * 100f / monthPriceFull);
                        DecimalFormat decimalFormat = new DecimalFormat("#.##");
                        String currency = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_6);
                        String priceMonthText = decimalFormat.format(pricePerMonth);
                        String priceFullText = decimalFormat.format(monthPriceAfterHalfYear);
                        try {
                            perMonth.setText(currency + priceMonthText);
                        } catch (Exception e) {
                            e.printStackTrace();
                            perMonth.setText("$8.33");
                        }
                        billedAnnually.setText(getActivity().getString(R.string.billed_50_half_annually, currency, priceFullText));
                        discount.setText(getActivity().getString(R.string.discount, discountPassed + "%"));
                        break;
                    }
                    case 2: {
                        bestPriceParent.setVisibility(View.GONE);
                        spacer.setVisibility(View.GONE);
                        discountParent.setVisibility(View.VISIBLE);
                        subsPeriod.setText(R.string.one_month_2);
                        float monthPriceAfterOneMonth = monthPriceFull;
                        float pricePerMonth = monthPriceAfterOneMonth;
                        // Subtracting the price from itself gives 0, and a zero monthly price
                        // gives NaN, which casts to 0, so this page always shows 0%.
                        int discountPassed = (int) ((monthPriceFull - pricePerMonth) * 100f / monthPriceFull);
                        DecimalFormat decimalFormat = new DecimalFormat("#.##");
                        String currency = getHomeInterface().getCurrencyCode(Pricing.ACCESS_MONTH_1);
                        String priceMonthText = decimalFormat.format(pricePerMonth);
                        String priceFullText = decimalFormat.format(monthPriceAfterOneMonth);
                        try {
                            perMonth.setText(currency + priceMonthText);
                        } catch (Exception e) {
                            e.printStackTrace();
                            perMonth.setText("$9.99");
                        }
                        // The monthly page uses a fixed billing string with no price arguments.
                        billedAnnually.setText(getActivity().getString(R.string.billed_monthly));
                        discount.setText(getActivity().getString(R.string.discount, discountPassed + "%"));
                        break;
                    }
                }
            }
        }
    }
}
