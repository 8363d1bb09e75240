/*
 * Immutable set of four flags passed to HomeInterface.openScreen; each factory fixes the flags it
 * does not take.
 */
package com.jaltatec.wasel.ui.home;

public class Options {

    public final boolean replace;
    public final boolean updateTab;
    public final boolean addToBackStack;
    public final boolean swapCurrent;

    public Options(boolean replace, boolean updateTab, boolean addToBackStack, boolean swapCurrent) {
        this.replace = replace;
        this.updateTab = updateTab;
        this.addToBackStack = addToBackStack;
        this.swapCurrent = swapCurrent;
    }

    public static Options of(boolean replace, boolean updateTab) {
        // In the two-flag form the screen is always added to the back stack and never swaps the
        // current one.
        return new Options(replace, updateTab, true, false);
    }

    public static Options of(boolean replace, boolean updateTab, boolean addToBackStack) {
        return new Options(replace, updateTab, addToBackStack, false);
    }

    public static Options ofReplace(boolean replace) {
        return new Options(replace, false, true, false);
    }

    public static Options ofBack(boolean addToBackStack) {
        return new Options(false, false, addToBackStack, false);
    }

    public static Options ofSwap(boolean swapCurrent) {
        // Swap always updates the tab and adds to the back stack; e.g. ofSwap(true) gives
        // replace=false, updateTab=true, addToBackStack=true, swapCurrent=true.
        return new Options(false, true, true, swapCurrent);
    }
}
