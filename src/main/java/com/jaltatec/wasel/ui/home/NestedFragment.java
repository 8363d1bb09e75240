package com.jaltatec.wasel.ui.home;

/**
 * Base for child-level fragment
 */
public abstract class NestedFragment extends BaseFragment {
}
