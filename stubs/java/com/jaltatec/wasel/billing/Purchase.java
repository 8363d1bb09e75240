// Stand-in for the in-app billing helper of the older screens (the store's billing service isn't available here).
package com.jaltatec.wasel.billing;

/** A purchase of one product. The stand-in helper makes none: only a test builds one. */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mOrderId;

    public Purchase(String sku, String token, String orderId) {
        mSku = sku;
        mToken = token;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
