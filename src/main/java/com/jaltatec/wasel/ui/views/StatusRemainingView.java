/*
 * Compound view that inflates a layout with a minutes field, a seconds field and a close button,
 * and shows a countdown as two zero-padded parts. Callers push the remaining time through setTime
 * and register a CloseListener. The close button is wired once in the constructor and forwards to
 * whichever listener is set at click time.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.Utils;

public class StatusRemainingView extends LinearLayout {
    private TextView minutesView;
    private TextView secondsView;
    private CloseListener closeListener;

    public StatusRemainingView(Context context) {
        this(context, null);
    }

    public StatusRemainingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusRemainingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_remaining, this);
        setOrientation(VERTICAL);
        minutesView = findViewById(R.id.minutesView);
        secondsView = findViewById(R.id.secondsView);
        findViewById(R.id.buttonClose).setOnClickListener(view -> closeClick());
    }

    /**
     * Splits a count of seconds by integer division: 125 gives minutes 2 and seconds 125 - 120 =
     * 5. Minutes are not capped at 59, so 3725 shows 62 and 5.
     */
    public void setTime(int secondRemaining) {
        int minutes = secondRemaining / 60;
        int seconds = secondRemaining - minutes * 60;

        minutesView.setText(Utils.leadingZero(minutes));
        secondsView.setText(Utils.leadingZero(seconds));
    }

    public CloseListener getCloseListener() {
        return closeListener;
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * The listener is read at click time, so one set or cleared after construction still takes
     * effect; with none set the click does nothing.
     */
    private void closeClick() {
        if (getCloseListener() != null)
            getCloseListener().onClose();
    }

    public interface CloseListener {
        void onClose();
    }
}
