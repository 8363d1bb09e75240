/*
 * Actions that home fragments pass to the host through HomeInterface.onAction, such as BACK.
 */
package com.jaltatec.wasel.ui.home;

public enum Action {
    RATE_US,
    SETTINGS,
    ACCOUNT,
    ACCOUNT_FROM_DIALOG,
    SUPPORT,
    SUBSCRIPTION,
    SHARE,
    BACK,
    TIME_END,
    PREMIUM_SERVER,
    SUBS_SMOKE_V2,
    TERMS,
    ADS,
    ADS_CANCEL,
    REWARDED_ADS,
    FREE_30_DAYS,
    ACCOUNT_IS_EXPIRED,
    PROXY_APPS
}
