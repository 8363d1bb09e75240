/*
 * Shows the payment-method layout as a dialog, using BaseDialog's getView hook to supply the
 * inflated view. The only behaviour wired up is the close button, which dismisses the dialog.
 */
package com.jaltatec.wasel.ui.home.more.subscription;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.BaseDialog;

public class PaymentScreen extends BaseDialog {

    public PaymentScreen(Activity activity) {
        super(activity);
    }

    @Override
    protected View getView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_payment_method, null, false);
        view.findViewById(R.id.buttonClose).setOnClickListener((View v) -> dismiss());
        return view;
    }
}
