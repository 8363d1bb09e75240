/*
 * Lets account children refresh chrome, switch pages, check closability, restore purchases.
 */
package com.jaltatec.wasel.ui.home.account;

public interface FlowCallback {
    void refreshUi(FlowFragment source);

    void openPage(int id);

    void setCanClose(boolean canClose);

    boolean isScreenClosable();

    void restorePurchases();
}
