/*
 * Runs a full-screen offer for a 30-days-free access purchase, where the user can start the
 * purchase or go back. onViewCreated wires the buttons, fills a five-page pager and syncs a tab
 * strip to it, and loads localized prices from the home interface. The subscription id from
 * Settings chooses the top banner, the light or dark artwork and whether page changes swap the
 * animated top image. The fragment is the purchase listener of ConsumedPurchaseProvider from
 * onViewCreated until onDestroy, and it closes itself when a purchase update arrives.
 */
package com.jaltatec.wasel.ui.home.more.subscription.free30days;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.NestedFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.utils.CommonUtils;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;
import com.jaltatec.wasel.utils.Utils;

import java.text.DecimalFormat;

import timber.log.Timber;

public class Free30DaysFragment extends NestedFragment implements ConsumedPurchaseProvider.PurchaseListener {

    public static final String TAG = "Free30DaysFragment";
    /**
     * Holds the fixed five-page ViewPagerAdapter set on mPager.
     */
    private RecyclerView.Adapter pagerAdapter;
    private TabLayout mTabLayout;
    private ViewPager2 mPager;
    /**
     * agreementView and buttonRead always have opposite visibility; openAgreement and
     * closeAgreement swap them.
     */
    private View agreementView, buttonRead, mTopBvpn, mUpgradeToPremium;
    private ImageView mTopBvpnGif, mTopIwasel, mTopWaselPro, m30DysFree;
    /**
     * Filled once by initLocalPrices, with the currency code and prices for
     * Pricing.ACCESS_30_DAYS_FREE.
     */
    private TextView tvBottomPriceInfo, tvDefaultLocalePrice, tvDefaultLocaleCode;


    public Free30DaysFragment() {
    }

    public static Free30DaysFragment newInstance() {
        return new Free30DaysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_30_days, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closing and choosing to go on with ads both leave through moveBack without buying
        // anything.
        view.findViewById(R.id.buttonCloseTrial).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.ll_proceed_with_ads).setOnClickListener(v -> moveBack());
        view.findViewById(R.id.buttonSubscribeTrial).setOnClickListener(v -> buy30DaysFree());
        view.findViewById(R.id.buttonCloseAgreement).setOnClickListener(v -> closeAgreement());
        buttonRead = view.findViewById(R.id.buttonRead);
        buttonRead.setOnClickListener(v -> openAgreement());

        mTopBvpn = view.findViewById(R.id.ll_bvpn_top);
        mTopBvpnGif = view.findViewById(R.id.iv_bvpn_gif);
        mTopIwasel = view.findViewById(R.id.iv_top_iwasel);
        mTopWaselPro = view.findViewById(R.id.iv_top_wasel_pro);
        mUpgradeToPremium = view.findViewById(R.id.tv_upgrade_premium_bottom);
        m30DysFree = view.findViewById(R.id.iv_30_days_free);
        agreementView = view.findViewById(R.id.agreementView);
        tvBottomPriceInfo = view.findViewById(R.id.tv_bottom_price_info);
        tvDefaultLocalePrice = view.findViewById(R.id.tv_default_locale_price);
        tvDefaultLocaleCode = view.findViewById(R.id.tv_default_locale_code);

        mPager = view.findViewById(R.id.vp_info);
        // The adapter inflates its pages with the activity as context.
        pagerAdapter = new ViewPagerAdapter(getActivity());
        mPager.setAdapter(pagerAdapter);

        mTabLayout = view.findViewById(R.id.tl_info);
        // setupUI reads the banner views and badge found above, so it must run after those
        // lookups.
        setupUI();
        // The tab configuration lambda is empty, so the tabs get no text or icon and act only as
        // page indicators, one for each of the five adapter items.
        new TabLayoutMediator(mTabLayout, mPager, (tab, position) -> {
        }).attach();

        // Only the subscription id checked below changes the top image on page changes; for any
        // other id the image stays as the layout set it.
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(final int position) {
                Timber.d("TabLayoutMediator: position = %s", position);
                // The adapter produces only positions 0 to 4, so the default case is a fallback
                // that repeats page 0; pages 0 and default load without Glide's transformations.
                if (Settings.getSubscribtionId30DaysFree().equals("com.vpnpremium.bvpn.access_day_31")) {
                    switch (position) {
                        case 0:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_0_first_slide)
                                    .dontTransform()
                                    .into(mTopBvpnGif);
                            break;
                        case 1:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_1_more_protocols)
                                    .into(mTopBvpnGif);
                            break;
                        case 2:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_2_more_devices)
                                    .into(mTopBvpnGif);
                            break;
                        case 3:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_3_all_servers)
                                    .into(mTopBvpnGif);
                            break;
                        case 4:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_4_fast_server)
                                    .into(mTopBvpnGif);
                            break;
                        default:
                            Glide.with(Free30DaysFragment.this)
                                    .load(R.drawable.ic_trial_0_first_slide)
                                    .dontTransform()
                                    .into(mTopBvpnGif);
                            break;
                    }
                }
            }
        });

        // Swipes on the top image move the pager as well. Right goes back one page and left goes
        // forward one, clamped to 0 and 4, the first and last of the five pages.
        mTopBvpnGif.setOnTouchListener(new CommonUtils.OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                int currentItem = mPager.getCurrentItem();
                if (currentItem > 0) {
                    currentItem -= 1;
                }
                mPager.setCurrentItem(currentItem, true);
            }

            public void onSwipeLeft() {
                int currentItem = mPager.getCurrentItem();
                // On page 4, a left swipe keeps currentItem at 4, so setCurrentItem leaves the
                // page unchanged.
                if (currentItem < 4) {
                    currentItem += 1;
                }
                mPager.setCurrentItem(currentItem, true);
            }
        });

        // initLocalPrices calls getHomeInterface() without a null check, so it needs the home
        // interface to be present at this point.
        initLocalPrices();
        initTopPadding(view);

        // Registers this fragment so that a purchase update calls onUpdated.
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(this);
    }

    /**
     * Picks the top banner for the subscription id. The two named ids show their own logo and the
     * upgrade-to-premium text, and only the waselpro id uses the white 30-days badge. Every other
     * id, the bvpn id included, shows the bvpn block and hides the upgrade text.
     */
    private void setupUI() {
        switch (Settings.getSubscribtionId30DaysFree()) {
            case "com.vpnpremium.iwaselpro.access_day_31":
                mTopBvpn.setVisibility(View.GONE);
                mTopIwasel.setVisibility(View.VISIBLE);
                mTopWaselPro.setVisibility(View.GONE);
                mUpgradeToPremium.setVisibility(View.VISIBLE);
                m30DysFree.setImageResource(R.drawable.ic_trial_30_days_free_black);
                break;
            case "com.vpnpremium.waselpro.access_day_31":
                mTopBvpn.setVisibility(View.GONE);
                mTopIwasel.setVisibility(View.GONE);
                mTopWaselPro.setVisibility(View.VISIBLE);
                mUpgradeToPremium.setVisibility(View.VISIBLE);
                m30DysFree.setImageResource(R.drawable.ic_trial_30_days_free_white);
                break;
            default:
                mTopBvpn.setVisibility(View.VISIBLE);
                mTopIwasel.setVisibility(View.GONE);
                mTopWaselPro.setVisibility(View.GONE);
                mUpgradeToPremium.setVisibility(View.GONE);
                m30DysFree.setImageResource(R.drawable.ic_trial_30_days_free_black);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the listener so the provider stops calling onUpdated on a destroyed fragment.
        // This runs in onDestroy, not onDestroyView.
        ConsumedPurchaseProvider.getInstance().setPurchaseListener(null);
    }

    /**
     * If there is no home interface, tapping subscribe does nothing.
     */
    private void buy30DaysFree() {
        if (getHomeInterface() != null) {
            getHomeInterface().buyAccess(Pricing.ACCESS_30_DAYS_FREE);
        }
    }

    /**
     * Any purchase update closes this screen, whatever the purchase was.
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

    private void initLocalPrices() {
        // "#.##" gives at most two fraction digits and drops trailing zeros. For example, 4.50
        // becomes "4.5", 3.0 becomes "3", and 2.999 rounds to "3".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        String initialCurrency = getHomeInterface().getCurrencyCode(Pricing.ACCESS_30_DAYS_FREE);
        String initialNonTrialPrice = decimalFormat
                .format(getHomeInterface().getLocalCurrencyPrice(Pricing.ACCESS_30_DAYS_FREE));
        String initialTrialPrice = decimalFormat.format(
                getHomeInterface().getIntroductoryLocalCurrencyPrice(Pricing.ACCESS_30_DAYS_FREE));

        // The arguments go in the order currency, trial price, currency, regular price, and this
        // order must match the placeholders in trial_payment_message.
        String paymentDescription = getActivity().getString(R.string.trial_payment_message,
                initialCurrency, initialTrialPrice,
                initialCurrency, initialNonTrialPrice);
        tvBottomPriceInfo.setText(paymentDescription);
        // The leading space separates the currency code from the price shown next to it.
        tvDefaultLocaleCode.setText(" " + initialCurrency);
        tvDefaultLocalePrice.setText(initialTrialPrice);
    }

    private void initTopPadding(View view) {
        View trialView = view.findViewById(R.id.trial_view);
        View topPadding = view.findViewById(R.id.v_top_padding);
        // post waits until after layout, because before that getHeight would return 0 and the
        // padding would be computed from the full screen height.
        trialView.post(() -> {
            int trialViewHeight = trialView.getHeight();
            // Only the status bar height is halved, because division binds tighter than
            // subtraction. For example, with a screen of 2000 px, a status bar of 80 px and a
            // trial view of 1600 px: 2000 - 40 - 1600 = 360, and the spacer gets 180 px.
            int topPaddingHeight = getResources().getDisplayMetrics().heightPixels
                    - Utils.getStatusBarHeight(getActivity()) / 2 - trialViewHeight;
            // When the trial view already fills the screen, the result is zero or negative and the
            // spacer keeps its layout height.
            if (topPaddingHeight > 0) {
                // Any exception while resizing, for example a view with no layout params, is
                // printed and the spacer keeps its height.
                try {
                    topPadding.getLayoutParams().height = topPaddingHeight / 2;
                    topPadding.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Neither a toolbar nor a bottom bar from the host is shown while this screen is open.
     */
    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    /**
     * Feeds ViewPager2 with five full-page items. Each item inflates view_trial_pager and gets its
     * images from the position and the subscription id.
     */
    class ViewPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Five pages, to match the cases in onPageSelected and bind and the upper clamp of 4 in
         * onSwipeLeft.
         */
        private static final int NUM_PAGES = 5;
        private final Context mContext;

        public ViewPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView inside ViewPager2 adds the item view
            // itself.
            return new CustomAdapterItemView(LayoutInflater.from(mContext)
                    .inflate(R.layout.view_trial_pager, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CustomAdapterItemView) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            return NUM_PAGES;
        }

        /**
         * Caches the single image, and the row with its left and right images, so bind only
         * changes visibility and drawables.
         */
        private class CustomAdapterItemView extends RecyclerView.ViewHolder {

            final ImageView itemImage, itemImageLeft, itemImageRight;
            final View itemLayout;

            CustomAdapterItemView(View itemView) {
                super(itemView);
                itemImage = itemView.findViewById(R.id.iv_item);
                itemLayout = itemView.findViewById(R.id.ll_item_2);
                itemImageLeft = itemView.findViewById(R.id.iv_item_2_1);
                itemImageRight = itemView.findViewById(R.id.iv_item_2_2);
            }

            /**
             * Page 0 shows the two-image row, and pages 1 to 4 show the single image. Every case
             * sets both visibilities because recycled holders keep the state of the page they
             * showed last. White drawables are used only for the waselpro id, which matches the
             * white badge set in setupUI.
             */
            void bind(int position) {
                switch (position) {
                    case 0:
                        itemImage.setVisibility(View.GONE);
                        itemLayout.setVisibility(View.VISIBLE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImageLeft.setImageResource(R.drawable.ic_trial_works_white);
                            itemImageRight.setImageResource(R.drawable.ic_trial_swipe_white);
                        } else {
                            itemImageLeft.setImageResource(R.drawable.ic_trial_works_black);
                            itemImageRight.setImageResource(R.drawable.ic_trial_swipe_black);
                        }
                        break;
                    case 1:
                        itemImage.setVisibility(View.VISIBLE);
                        itemLayout.setVisibility(View.GONE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImage
                                    .setImageResource(R.drawable.ic_trial_multiple_protocols_white);
                        } else {
                            itemImage
                                    .setImageResource(R.drawable.ic_trial_multiple_protocols_black);
                        }
                        break;
                    case 2:
                        itemImage.setVisibility(View.VISIBLE);
                        itemLayout.setVisibility(View.GONE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImage.setImageResource(R.drawable.ic_trial_6_devices_white);
                        } else {
                            itemImage.setImageResource(R.drawable.ic_trial_6_devices_black);
                        }
                        break;
                    case 3:
                        itemImage.setVisibility(View.VISIBLE);
                        itemLayout.setVisibility(View.GONE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImage.setImageResource(R.drawable.ic_trial_unlimited_access_white);
                        } else {
                            itemImage.setImageResource(R.drawable.ic_trial_unlimited_access_black);
                        }
                        break;
                    case 4:
                        itemImage.setVisibility(View.VISIBLE);
                        itemLayout.setVisibility(View.GONE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImage.setImageResource(R.drawable.ic_trial_high_speed_white);
                        } else {
                            itemImage.setImageResource(R.drawable.ic_trial_high_speed_black);
                        }
                        break;
                    // Not reached with five pages, and repeats page 0 so that any other position
                    // still gets a complete view.
                    default:
                        itemImage.setVisibility(View.GONE);
                        itemLayout.setVisibility(View.VISIBLE);
                        if (Settings.getSubscribtionId30DaysFree()
                                .equals("com.vpnpremium.waselpro.access_day_31")) {
                            itemImageLeft.setImageResource(R.drawable.ic_trial_works_white);
                            itemImageRight.setImageResource(R.drawable.ic_trial_swipe_white);
                        } else {
                            itemImageLeft.setImageResource(R.drawable.ic_trial_works_black);
                            itemImageRight.setImageResource(R.drawable.ic_trial_swipe_black);
                        }
                        break;

                }
            }
        }
    }
}
