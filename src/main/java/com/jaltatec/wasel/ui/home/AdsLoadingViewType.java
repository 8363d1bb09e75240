/*
 * Three ad loading view variants: common, failure and rewarded ads.
 */
package com.jaltatec.wasel.ui.home;

public enum AdsLoadingViewType {
    COMMON,
    FAILS,
    REWARDED_ADS
}
