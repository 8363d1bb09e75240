/*
 * Banner inflated from a layout that passes its subscribe and close buttons to one ActionListener
 * as SUBSCRIBE and HIDE. The view never hides itself; the listener must act on HIDE.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jaltatec.wasel.R;

public class StatusExpiredView extends LinearLayout {

    private ActionListener actionListener;

    public StatusExpiredView(Context context) {
        this(context, null);
    }

    public StatusExpiredView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusExpiredView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_expired, this);

        setOrientation(VERTICAL);

        // The buttons are wired once here, and the listener is looked up on each click. It can
        // therefore be set or replaced later, and taps are dropped while it is null.
        findViewById(R.id.buttonSubscribe).setOnClickListener((v) -> subscribeClick());
        findViewById(R.id.buttonClose).setOnClickListener((v) -> closeClick());

    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }


    private void subscribeClick() {
        if (getActionListener() != null) {
            getActionListener().onAction(Action.SUBSCRIBE);
        }
    }

    private void closeClick() {
        if (getActionListener() != null) {
            getActionListener().onAction(Action.HIDE);
        }
    }

    /**
     * Actions this banner can report; HIDE comes from the close button and SUBSCRIBE from the
     * subscribe button.
     */
    public enum Action {
        HIDE,
        SUBSCRIBE
    }

    public interface ActionListener {
        void onAction(Action action);
    }
}
