/*
 * Contract for widgets that redraw themselves for a given ViewState.
 */
package com.jaltatec.wasel.ui.views;

public interface StateView {
    void setState(ViewState state);
}
