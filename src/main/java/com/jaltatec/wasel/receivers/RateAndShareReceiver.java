/*
 * Turns two broadcast actions into preference flags, each only while its popup has not yet been
 * shown. A rate action switches off the rate alarm and asks for the rate dialog again, and a share
 * action asks for the share dialog again.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.utils.PrefUtils;

import timber.log.Timber;

public class RateAndShareReceiver extends BroadcastReceiver {
	public static final String ACTION_SHOW_RATE_DIALOG = "com.jaltatec.wasel.ACTION_SHOW_RATE_DIALOG";
	public static final String ACTION_SHOW_SHARE_DIALOG = "com.jaltatec.wasel.ACTION_SHOW_SHARE_DIALOG";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action changes nothing.
		if (intent.getAction().equals(ACTION_SHOW_RATE_DIALOG)) {
			if (!PrefUtils.isRateAppPopupWasShown(App.getAppContext())) {
				PrefUtils.setRateAlarmOn(context, false);
				Timber.i("setNeedRepeatRateDialog(true)");
				PrefUtils.setNeedRepeateRateDialog(context, true);
			}
		} else if (intent.getAction().equals(ACTION_SHOW_SHARE_DIALOG)) {
			if (!PrefUtils.isShareAppPopupWasShown(App.getAppContext())) {
				PrefUtils.setNeedRepeateShareDialog(context, true);
				Timber.i("setNeedRepeatShareDialog(true)");
			}
		}
	}
}
