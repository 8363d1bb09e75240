/*
 * Image view that shows one globe drawable per connection state; both transitional states share
 * the connecting image.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.jaltatec.wasel.R;

public class GlobeImageView extends AppCompatImageView implements StateView {

    public GlobeImageView(Context context) {
        this(context, null);
    }

    public GlobeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlobeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Shows the disconnected image from construction until the first setState call.
        setState(ViewState.DISCONNECTED);
    }

    @Override
    public void setState(ViewState state) {
        // A null state throws here, as a switch on an enum reference does.
        switch (state) {
            case CONNECTING:
            case DISCONNECTING:
                setImageResource(R.drawable.ic_earth_connecting);
                break;
            case CONNECTED:
                setImageResource(R.drawable.ic_earth_connected);
                break;
            case DISCONNECTED:
                setImageResource(R.drawable.ic_earth_disconnnected);
                break;
        }
    }
}
