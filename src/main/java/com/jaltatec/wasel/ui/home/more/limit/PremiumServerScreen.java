/*
 * Shows a dialog offering three ways forward: upgrade, log in, or skip. Close and skip only
 * dismiss it. Upgrade and login also hand a request to ActionProvider, addressed to
 * HomeActivity.TAG, rather than opening anything from here.
 */
package com.jaltatec.wasel.ui.home.more.limit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.more.BaseDialog;
import com.jaltatec.wasel.utils.ActionProvider;

public class PremiumServerScreen extends BaseDialog {

    public PremiumServerScreen(Activity activity) {
        super(activity);
    }

    /**
     * Dismisses first, then passes 100 to delay with a callback that pushes an OPEN_LOGIN
     * DelayedAction under HomeActivity.TAG.
     */
    private void openLoginScreen() {
        dismiss();
        delay(100, () -> {
            ActionProvider.getInstance().push(HomeActivity.TAG,
                    new ActionProvider.DelayedAction(ActionProvider.OPEN_LOGIN));
        });
    }

    /**
     * Follows the same dismiss-then-delay path as openLoginScreen, but pushes OPEN_SUBS instead.
     */
    private void upgradeClick() {
        dismiss();
        delay(100, () -> {
            ActionProvider.getInstance().push(HomeActivity.TAG,
                    new ActionProvider.DelayedAction(ActionProvider.OPEN_SUBS));
        });
    }

    @Override
    protected View getView(Context context) {
        // Inflated with a null parent and attach set to false, so the root takes no layout params
        // from a container; the annotation only silences lint about that.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_premium_server, null, false);

        view.findViewById(R.id.buttonClose).setOnClickListener(v -> dismiss());

        view.findViewById(R.id.buttonUpgrade).setOnClickListener(v -> upgradeClick());

        // Consume clicks on the dialog body so they don't reach the views behind it
        view.findViewById(R.id.dialogBody).setOnClickListener(v -> {

        });

        TextView buttonSkip = view.findViewById(R.id.buttonSkip);
        // The <u> wrapper makes Html.fromHtml render the resource text underlined; the text is
        // inserted without escaping.
        buttonSkip.setText(Html.fromHtml(String.format("<u>%s</u>", context.getString(R.string.skip))));
        buttonSkip.setOnClickListener(v -> dismiss());

        TextView loginHere = view.findViewById(R.id.buttonLogin);
        loginHere.setText(Html.fromHtml(String.format("<u>%s</u>", context.getString(R.string.login_here))));
        loginHere.setOnClickListener(v -> openLoginScreen());

        return view;
    }
}
