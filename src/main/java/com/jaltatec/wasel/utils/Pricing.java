package com.jaltatec.wasel.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.billing.Inventory;
import com.jaltatec.wasel.billing.Purchase;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * The store products. getPrice is the product's price in US dollars, reported with a purchase;
 * isEnabled says whether the product is offered in the pricing list.
 */
public enum Pricing {
    /**
     * These SKUs must equal the store's product ids, because purchases are looked up by them.
     */
    ACCESS_MONTH_1("com.vpnpremium.waselpro.access_month_1", 9.99, true),
    ACCESS_MONTH_6("com.vpnpremium.waselpro.access_month_6", 49.99, true),
    ACCESS_MONTH_12("com.vpnpremium.waselpro.access_month_12", 79.99, true),
    /**
     * Price 0 and not offered in the list. Its SKU is read from Settings when the enum is first
     * loaded.
     */
    ACCESS_30_DAYS_FREE(Settings.getSubscribtionId30DaysFree(), 0, false);

    private final String mSku;
    private final double mPrice;
    private final boolean mEnabled;

    Pricing(String sku, double price, boolean enabled) {
        mSku = sku;
        mPrice = price;
        mEnabled = enabled;
    }

    public String getSku() {
        return mSku;
    }

    public double getPrice() {
        return mPrice;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The product with this SKU, or null.
     */
    public static Pricing getPlanBySku(String sku) {
        for (Pricing pricing : values()) {
            // A null sku matches nothing, so the result is null.
            if (pricing.mSku.equals(sku)) {
                return pricing;
            }
        }
        return null;
    }

    // The older screens' pricing list (PricingAdapter) and purchases (MainActivity).

    /** The plan's name, as a string id. */
    public int getPlanTitle() {
        switch (this) {
            case ACCESS_MONTH_1:
                return R.string.one_month_2;
            case ACCESS_MONTH_6:
                return R.string.half_a_year;
            case ACCESS_MONTH_12:
                return R.string.one_year;
            // ACCESS_30_DAYS_FREE, and any plan added without a case here, gets the free plan's
            // name.
            default:
                return R.string.plan_30_days_free;
        }
    }

    /** A row of the pricing list: the plan's name and its price. */
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getPlanTitle());
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(String.format(Locale.US, "$%.2f", mPrice));
        return view;
    }

    /** The purchases of the inventory that are products of this list, to be consumed in turn. */
    public static Queue<Purchase> getPurchasedItems(Inventory inventory) {
        Queue<Purchase> purchases = new LinkedList<>();
        // The queue follows enum order, not purchase time. Products with no purchase are left out,
        // so an empty inventory gives an empty queue.
        for (Pricing pricing : values()) {
            Purchase purchase = inventory.getPurchase(pricing.mSku);
            if (purchase != null) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }
}
