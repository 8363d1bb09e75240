package com.jaltatec.wasel.utils;

/**
 * The store products. getPrice is the product's price in US dollars, reported with a purchase;
 * isEnabled says whether the product is offered in the pricing list.
 */
public enum Pricing {
    ACCESS_MONTH_1("com.vpnpremium.waselpro.access_month_1", 9.99, true),
    ACCESS_MONTH_6("com.vpnpremium.waselpro.access_month_6", 49.99, true),
    ACCESS_MONTH_12("com.vpnpremium.waselpro.access_month_12", 79.99, true),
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
            if (pricing.mSku.equals(sku)) {
                return pricing;
            }
        }
        return null;
    }
}
