/*
 * Countdown banner inflated from a layout that shows a remaining time as separate minute and
 * second fields. It passes its close and refresh buttons to an ActionListener as HIDE and REFRESH.
 * The view only shows the time it is given, so callers must keep calling setTime.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.Utils;

public class StatusRemaining2View extends LinearLayout {

    private ActionListener actionListener;
    private TextView minutesView;
    private TextView secondsView;

    public StatusRemaining2View(Context context) {
        this(context, null);
    }

    public StatusRemaining2View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusRemaining2View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_remaining2, this);
        setOrientation(VERTICAL);

        minutesView = findViewById(R.id.minutesView);
        secondsView = findViewById(R.id.secondsView);

        // The listener is looked up on each click, so it can be set after construction, and taps
        // are dropped while it is null.
        findViewById(R.id.buttonClose).setOnClickListener((v) -> closeClick());
        findViewById(R.id.buttonRefresh).setOnClickListener((v) -> refreshClick());
    }

    public void setTime(int totalSeconds) {
        // Splits seconds into whole minutes and the rest: 125 gives 2 and 5. Minutes are not
        // capped at 59, so 3600 shows 60 and 0.
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;


        // Each part is formatted by Utils.leadingZero before display.
        minutesView.setText(Utils.leadingZero(minutes));
        secondsView.setText(Utils.leadingZero(seconds));

    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void refreshClick() {
        if (getActionListener() != null) {
            getActionListener().onAction(Action.REFRESH);
        }
    }

    private void closeClick() {
        if (getActionListener() != null) {
            getActionListener().onAction(Action.HIDE);
        }
    }

    public enum Action {
        HIDE,
        REFRESH
    }

    public interface ActionListener {
        void onAction(Action action);
    }
}
