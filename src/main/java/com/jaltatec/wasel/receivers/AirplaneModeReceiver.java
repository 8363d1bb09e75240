/*
 * Reacts to airplane-mode broadcasts by reading the current airplane setting: when it is on it
 * tears down the app's connection state, and when it is off it asks the network manager to rescan
 * and reconnect. The constructor injects the fields, so they are set before onReceive runs.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import javax.inject.Inject;

import timber.log.Timber;

public class AirplaneModeReceiver extends BroadcastReceiver {

	public AirplaneModeReceiver() {
		App.getInstance().component().inject(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.d("================== mode on - %s", isAirplaneModeOn(context));
		// Mode on: it broadcasts the stop-service action and marks the app disconnected. It closes
		// the smoke connection and stops the time count only when those preferences apply. Mode
		// off: only non-free versions reconnect.
		if (isAirplaneModeOn(context)) {
			context.sendBroadcast(new Intent(Settings.getActionStopService()));

			PrefUtils.setConnected(context, false);
			if (PrefUtils.isUseSmoke(context)) {
				mNetworkManager.closeSmokeConnection("airplane");
			}
			if (PrefUtils.isFreeVersion(context)) {
				TimeCountService.stopCount(context);
			}
		} else {
			if (!PrefUtils.isFreeVersion(context)) {
				mNetworkManager.flushScanAndReconnect();
			}
		}
	}

	/**
	 * Checks whether the airplane mode is on or off.
	 */
	public static boolean isAirplaneModeOn(Context context) {

		// Below API 17 the flag is in Settings.System, and from 17 on it is in Settings.Global; a
		// missing value reads as 0, meaning off.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
				? android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0
				: android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	@Inject
	NetworkManager mNetworkManager;
	@Inject
	Bus mBus;

}
