/*
 * Shows a long toast with a fixed message whenever any broadcast reaches this receiver.
 */
package com.jaltatec.wasel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class TestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"good", Toast.LENGTH_LONG).show();
    }
}
