/*
 * Compound view for the end of a trial, with a subscribe button and a close button that each
 * report a different Action to a single ActionListener. Both buttons are bound in the constructor.
 * The listener is looked up on each click, so it can be set or replaced at any time, and clicks
 * made while no listener is set are dropped.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jaltatec.wasel.R;

public class StatusTrialEndedView extends LinearLayout {
    private ActionListener actionListener;

    public StatusTrialEndedView(Context context) {
        this(context, null);
    }

    public StatusTrialEndedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusTrialEndedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_trial_ended, this);
        setOrientation(VERTICAL);
        findViewById(R.id.buttonSubscribe).setOnClickListener(view -> subscribeClick());
        findViewById(R.id.buttonClose).setOnClickListener(view -> closeClick());
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void subscribeClick() {
        if (getActionListener() != null)
            getActionListener().onAction(Action.SUBSCRIBE);
    }

    /**
     * The close button reports HIDE; there is no separate close value.
     */
    private void closeClick() {
        if (getActionListener() != null)
            getActionListener().onAction(Action.HIDE);
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    /**
     * Values passed to onAction: HIDE from the close button, SUBSCRIBE from the subscribe button.
     */
    public enum Action {
        HIDE,
        SUBSCRIBE
    }
}
