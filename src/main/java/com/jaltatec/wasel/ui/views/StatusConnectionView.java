/*
 * Connection status panel inflated from a layout, with a collapsible section for server name, IP
 * and connection time, and backgrounds colored red, orange or green by state. setState stores the
 * state that getStateLabel reads, so setServerName shows the label of the latest state. When
 * PrefUtils.isFree reports false, every server-name change also resets the top label. The section
 * starts collapsed and a button toggles it.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.utils.PrefUtils;

public class StatusConnectionView extends LinearLayout implements StateView {

    /**
     * False at start, so the panel begins collapsed.
     */
    private boolean isExpanded = false;

    /**
     * Read by getStateLabel; DISCONNECTED gives the label a value before any setState call.
     */
    private ViewState state = ViewState.DISCONNECTED;

    private View expandableView;
    private View solidBgView;
    private ImageView buttonExpandCollapse;
    private TextView nameView;
    private TextView ipView;
    private TextView durationView;
    private TextView statusLabelView;

    public StatusConnectionView(Context context) {
        this(context, null);
    }

    public StatusConnectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusConnectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_connection, this);
        setOrientation(VERTICAL);

        expandableView = findViewById(R.id.expandableView);
        solidBgView = findViewById(R.id.solidBgView);
        buttonExpandCollapse = findViewById(R.id.buttonExpandCollapse);
        nameView = findViewById(R.id.nameView);
        ipView = findViewById(R.id.ipView);
        durationView = findViewById(R.id.durationView);
        statusLabelView = findViewById(R.id.statusLabelView);

        buttonExpandCollapse.setOnClickListener((v) -> toggleView());

        updateExpanded();
    }

    @Override
    public void setState(ViewState state) {
        this.state = state;
        // Red is the fallback for any state the switch does not list; both transitional states use
        // orange.
        int color = ContextCompat.getColor(getContext(), R.color.statusColorRed);
        switch (state) {
            case CONNECTING:
                color = ContextCompat.getColor(getContext(), R.color.statusColorOrange);
                break;
            case DISCONNECTING:
                color = ContextCompat.getColor(getContext(), R.color.statusColorOrange);
                break;
            case CONNECTED:
                color = ContextCompat.getColor(getContext(), R.color.statusColorGreen);
                break;
            case DISCONNECTED:
                color = ContextCompat.getColor(getContext(), R.color.statusColorRed);
                // Clearing the duration on disconnect stops the last session's time from staying
                // on screen.
                durationView.setText("");
                break;
        }
        // The expandable section and the solid strip get the same color, so both parts match.
        expandableView.setBackgroundColor(color);
        solidBgView.setBackgroundColor(color);
    }

    public void setIp(String ip) {
        ipView.setText(ip);
    }

    public void setConnectionTime(String timeInMinutes) {
        durationView.setText(timeInMinutes);
    }

    public void setServerName(String serverName) {
        nameView.setText(serverName);

        // When isFree is true, the top label keeps whatever setTopLabel last set.
        if (!PrefUtils.isFree(getContext()))
            setTopLabel(getStateLabel());
    }

    public void setTopLabel(String topLabel) {
        // The text is parsed as HTML, so markup renders as styled text and a literal '<' or '&'
        // must be escaped.
        statusLabelView.setText(Html.fromHtml(topLabel));
    }

    public String getStateLabel() {
        switch (state) {
            case CONNECTING:
                return getContext().getString(R.string.state_connecting);
            case DISCONNECTING:
                return getContext().getString(R.string.state_disconnecting);
            case CONNECTED:
                return getContext().getString(R.string.state_connected);
            case DISCONNECTED:
                return getContext().getString(R.string.not_connected);
            // Any state outside the four listed gets an empty label.
            default:
                return "";
        }
    }

    private void toggleView() {
        isExpanded = !isExpanded;
        updateExpanded();
    }

    /**
     * GONE takes the section out of layout so the panel shrinks when collapsed, and the button
     * icon switches between expand and collapse.
     */
    private void updateExpanded() {
        if (isExpanded) {
            expandableView.setVisibility(VISIBLE);
            buttonExpandCollapse.setImageResource(R.drawable.ic_collapse_status);
        } else {
            expandableView.setVisibility(GONE);
            buttonExpandCollapse.setImageResource(R.drawable.ic_expand_status);
        }
    }
}
