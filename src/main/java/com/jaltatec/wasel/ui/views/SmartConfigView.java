/*
 * Two-state image view that shows an enabled or disabled drawable according to its active flag.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.jaltatec.wasel.R;

public class SmartConfigView extends AppCompatImageView {

    private boolean isActive = false;

    public SmartConfigView(Context context) {
        this(context, null);
    }

    public SmartConfigView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts inactive, showing the disabled image.
        updateState();
    }


    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        // Each call reapplies the drawable, even when the flag does not change.
        isActive = active;
        updateState();
    }

    private void updateState() {
        if (isActive) {
            setImageResource(R.drawable.ic_smart_config_enabled);
        } else {
            setImageResource(R.drawable.ic_smart_config_disabled);
        }
    }


}
