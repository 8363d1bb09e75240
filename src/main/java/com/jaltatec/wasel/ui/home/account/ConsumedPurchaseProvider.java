/*
 * Process-wide holder of billing state for the account screens: the latest purchase list, the
 * known SKU details and one listener of each kind. setPurchaseList swaps in new purchases and
 * notifies the purchase listener, while notifyCheck and notifyFinish forward to the change and
 * network listeners. A free purchase is written to and read from preferences. Each listener slot
 * holds one object, so setting one replaces the previous.
 */
package com.jaltatec.wasel.ui.home.account;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ConsumedPurchaseProvider {

    /**
     * Created lazily on the first getInstance call and then kept for the process.
     */
    private static ConsumedPurchaseProvider instance;
    private ChangeObserver changeObserver;
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    private NetworkListener networkListener;
    private PurchaseListener purchaseListener;
    private List<Purchase> purchaseList = new ArrayList<>();

    public static ConsumedPurchaseProvider getInstance() {
        if (instance == null) {
            instance = new ConsumedPurchaseProvider();
        }
        return instance;
    }

    public boolean hasSubscription(String sku) {
        // True when any held purchase lists the SKU; an empty list gives false.
        for (Purchase purchase : purchaseList) {
            if (purchase.getSkus().contains(sku)){
                return true;
            }
        }
        return false;
    }

    public void setPurchaseList(List<Purchase> list) {
        // The entries are copied into the held list, so later changes to the caller's list are not
        // seen; null leaves it empty.
        purchaseList.clear();
        if (list != null) {
            purchaseList.addAll(list);
        }

        if (getPurchaseListener() != null) {
            getPurchaseListener().onUpdated();
        }
    }

    public SkuDetails findSkuDetails(String sku) {
        for (SkuDetails details : skuDetailsList) {
            // First match wins; returns null when no detail has this SKU.
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    public void setSkuDetailsList(List<SkuDetails> skuDetailsList) {
        // Stores the caller's list itself, not a copy, unlike setPurchaseList.
        this.skuDetailsList = skuDetailsList;
    }

    public List<SkuDetails> getSkuDetailsList() {
        return skuDetailsList;
    }

    public void setChangeObserver(ChangeObserver changeObserver) {
        this.changeObserver = changeObserver;
    }

    private ChangeObserver getChangeObserver() {
        return changeObserver;
    }

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    public NetworkListener getNetworkListener() {
        return this.networkListener;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    public void notifyCheck() {
        Timber.d("notifyCheck: ");

        if (getChangeObserver() != null) {
            getChangeObserver().onChanged();
        }
    }

    public void pushData(Purchase purchase) {
        PrefUtils.setFreePurchase(App.getAppContext(), purchase);
    }

    public Purchase pollData() {
        // Returns whatever PrefUtils.getFreePurchase yields, null included.
        Purchase freePurchase = PrefUtils.getFreePurchase(App.getAppContext());
        if (freePurchase != null) {
            return freePurchase;
        }
        return null;
    }

    public void notifyFinish() {
        Timber.d("notifyFinish: ");

        if (getNetworkListener() != null) {
            getNetworkListener().onFinish();
        }
    }

    public interface ChangeObserver {
        void onChanged();
    }

    public interface NetworkListener{
        void onFinish();
    }

    public interface PurchaseListener{
        void onUpdated();
    }
}
