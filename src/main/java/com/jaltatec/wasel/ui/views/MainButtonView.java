/*
 * Round button inflated from a layout, made of a background image, an icon and a progress bar,
 * which changes its icon and spinner with the connection state. Two boolean resources decide
 * whether the icon and the spinner appear at all. Click listeners go on the background image, not
 * on this layout.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jaltatec.wasel.R;

public class MainButtonView extends RelativeLayout implements StateView {

    private ProgressBar progressView;
    private ImageView iconView;
    private ImageView bgView;

    private boolean isProgressEnabled;

    public MainButtonView(Context context) {
        this(context, null);
    }

    public MainButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_main_button, this);

        progressView = findViewById(R.id.progressView);
        iconView = findViewById(R.id.iconView);
        bgView = findViewById(R.id.mainButtonBg);

        bgView.setVisibility(VISIBLE);

        // Read once at construction. When false the spinner is never made visible, since every
        // other state hides it.
        isProgressEnabled = getResources().getBoolean(R.bool.show_main_button_progress);
        if (getResources().getBoolean(R.bool.show_main_button)) {
            iconView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so the button keeps its size.
            iconView.setVisibility(INVISIBLE);
        }
        // Hides the spinner and shows the disconnected icon until the first setState.
        setState(ViewState.DISCONNECTED);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The clickable area is the background image, and the View handed on is bgView, not this
        // layout. A null listener still installs this wrapper, which then does nothing.
        bgView.setOnClickListener((v) -> {
            if (l != null) l.onClick(v);
        });
    }

    @Override
    public void setState(ViewState state) {
        switch (state) {
            case CONNECTING:
            case DISCONNECTING:
                if (isProgressEnabled) {
                    progressView.setVisibility(VISIBLE);
                }
                iconView.setImageResource(R.drawable.ic_main_button_connecting);
                break;
            case CONNECTED:
                progressView.setVisibility(INVISIBLE);
                iconView.setImageResource(R.drawable.ic_main_button_connected);
                break;
            case DISCONNECTED:
                progressView.setVisibility(INVISIBLE);
                iconView.setImageResource(R.drawable.ic_main_button_disconnected);
                break;
        }
    }
}
