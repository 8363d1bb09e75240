/*
 * Shows the dialog for the time-limit layout. It offers upgrade, rewarded ads, login and skip.
 * Close and skip only dismiss it. Each of the other three dismisses and then, through delay,
 * pushes its own DelayedAction to ActionProvider under HomeActivity.TAG, so the work happens
 * outside this dialog.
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

public class TimeLimitScreen extends BaseDialog {

    public TimeLimitScreen(Activity activity) {
        super(activity);
    }

    /**
     * Dismisses before anything else, then hands delay a 100 and a callback that pushes OPEN_LOGIN
     * for HomeActivity.TAG.
     */
    private void openLoginScreen() {
        dismiss();
        delay(100, () -> {
            ActionProvider.getInstance().push(HomeActivity.TAG,
                    new ActionProvider.DelayedAction(ActionProvider.OPEN_LOGIN));
        });
    }

    /**
     * Uses the same order as openLoginScreen (dismiss, then the delayed push), with OPEN_SUBS as
     * the action.
     */
    private void upgradeClick() {
        dismiss();
        delay(100, () -> {
            ActionProvider.getInstance().push(HomeActivity.TAG,
                    new ActionProvider.DelayedAction(ActionProvider.OPEN_SUBS));
        });
    }

    /**
     * Uses the same order again with OPEN_REWARDED_ADS; buttonWatchRewardedAds is the only view
     * wired to it.
     */
    private void openRewardedAdsClick() {
        dismiss();
        delay(100, () -> {
            ActionProvider.getInstance().push(HomeActivity.TAG,
                    new ActionProvider.DelayedAction(ActionProvider.OPEN_REWARDED_ADS));
        });
    }

    @Override
    protected View getView(Context context) {
        // A null parent with attach false means the root gets no layout params from a container;
        // the SuppressLint only quiets the lint warning.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_time_end, null, false);

        view.findViewById(R.id.buttonClose).setOnClickListener(v -> dismiss());

        view.findViewById(R.id.buttonUpgrade).setOnClickListener(v -> upgradeClick());

        // Consume clicks on the dialog body so they don't reach the views behind it
        view.findViewById(R.id.dialogBody).setOnClickListener(v -> {

        });

        view.findViewById(R.id.buttonWatchRewardedAds).setOnClickListener(v -> openRewardedAdsClick());

        TextView buttonSkip = view.findViewById(R.id.buttonSkip);
        // Html.fromHtml turns the <u> wrapper into underlined text; the resource string goes in
        // unescaped, so any markup inside it is parsed too.
        buttonSkip.setText(Html.fromHtml(String.format("<u>%s</u>", context.getString(R.string.skip))));
        buttonSkip.setOnClickListener(v -> dismiss());

        TextView loginHere = view.findViewById(R.id.buttonLogin);
        // Uses the same underline formatting as buttonSkip, but this text leads to openLoginScreen
        // rather than a plain dismiss.
        loginHere.setText(Html.fromHtml(String.format("<u>%s</u>", context.getString(R.string.login_here))));
        loginHere.setOnClickListener(v -> openLoginScreen());

        return view;
    }
}
