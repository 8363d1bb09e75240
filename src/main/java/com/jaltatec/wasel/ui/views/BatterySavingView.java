/*
 * Shows the battery saving state as an icon and an on or off label, read from the disconnect
 * setting in PrefUtils. A tap does not change the setting; it only calls the registered listener.
 * The view shows a new state only when updateState is called again.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.PrefUtils;

public class BatterySavingView extends RelativeLayout {

    private ImageView statusBg;
    private TextView statusTitle;

    private OnStateChangeListener onStateChangeListener;

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public OnStateChangeListener getOnStateChangeListener() {
        return onStateChangeListener;
    }

    public interface OnStateChangeListener {
        void onStateChanged();
    }

    public BatterySavingView(Context context) {
        // Both shorter constructors chain to the three-argument one, so inflation and the first
        // state read happen however the view is built.
        this(context, null);
    }

    public BatterySavingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatterySavingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_battery_saving_mode, this);
        statusBg = findViewById(R.id.status_bg);
        statusTitle = findViewById(R.id.status_title);

        // The click listener is on the whole layout, so a tap anywhere on it counts.
        setOnClickListener(v -> toggleBatterySaving());
        updateState();
    }

    private void toggleBatterySaving() {
        // With no listener set, a tap does nothing.
        if (getOnStateChangeListener() != null) {
            getOnStateChangeListener().onStateChanged();
        }
    }

    public void updateState() {
        if (PrefUtils.isDisconnectEnabled(getContext())) {
            statusBg.setImageResource(R.drawable.ic_battery_saving_on);
            statusTitle.setText(getContext().getString(R.string.on));
        } else {
            statusBg.setImageResource(R.drawable.ic_battery_saving_off);
            statusTitle.setText(getContext().getString(R.string.off));
        }
    }
}
