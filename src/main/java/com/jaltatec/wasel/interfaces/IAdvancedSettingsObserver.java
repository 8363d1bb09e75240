package com.jaltatec.wasel.interfaces;

/** Told when the list of API hosts in the advanced settings changed. */
public interface IAdvancedSettingsObserver {
    /**
     * Carries no arguments; only the fact of a change is passed.
     */
    void onSettingsChanged();
}
