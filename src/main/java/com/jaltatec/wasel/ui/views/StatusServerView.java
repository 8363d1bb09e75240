/*
 * Compound view that shows a server's country flag above its name; the constructor inflates the
 * layout and finds both child views, and setServerName fills them in.
 */
package com.jaltatec.wasel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatec.wasel.R;

import java.util.Locale;

public class StatusServerView extends LinearLayout {
    private ImageView flagImage;
    private TextView nameView;

    public StatusServerView(Context context) {
        this(context, null);
    }

    public StatusServerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusServerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_status_server, this);
        setOrientation(VERTICAL);
        flagImage = findViewById(R.id.flagImage);
        nameView = findViewById(R.id.nameView);
    }

    /**
     * Finds the flag by looking up a drawable named after the lower-cased country code, so "DE"
     * becomes drawable/de; getIdentifier returns 0 when no drawable has that name. Locale.ROOT
     * keeps the lower-casing free of locale-specific rules such as Turkish dotted i. A null code
     * clears the image and a null name shows empty text, so passing nulls resets the view.
     */
    public void setServerName(String name, String countryCode) {
        if (countryCode != null) {
            int res = getResources().getIdentifier("drawable/" + countryCode.toLowerCase(Locale.ROOT),
                    null, getContext().getPackageName());
            flagImage.setImageResource(res);
        } else {
            flagImage.setImageDrawable(null);
        }

        if (name != null)
            nameView.setText(name);
        else
            nameView.setText("");
    }
}
