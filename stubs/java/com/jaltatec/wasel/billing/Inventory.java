// Stand-in for the in-app billing helper of the older screens (the store's billing service isn't available here).
package com.jaltatec.wasel.billing;

/** The user's purchases by product id; the stand-in's store has none. */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
