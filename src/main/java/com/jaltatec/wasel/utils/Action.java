/*
 * Names four kinds of action; the enum holds no data or behaviour.
 */
package com.jaltatec.wasel.utils;

public enum Action {
    ADS,
    SHARE,
    RATE,
    FREE_30_DAYS
}
