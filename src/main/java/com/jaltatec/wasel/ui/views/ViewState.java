/*
 * Connection states a view can show, including two transitional states.
 */
package com.jaltatec.wasel.ui.views;

public enum ViewState {
    DISCONNECTED,
    CONNECTING,
    DISCONNECTING,
    CONNECTED
}
