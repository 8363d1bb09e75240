/*
 * Broadcast receiver that ignores intents without an action and, unless the free-version
 * preference is set, returns before comparing the action with ACTION.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import javax.inject.Inject;

import timber.log.Timber;

public class LoadFreeTimeReceiver extends BroadcastReceiver {

	/**
	 * The action string is read from Settings once, when the class loads.
	 */
	public static final String ACTION = Settings.getActionLoadTime();

	public LoadFreeTimeReceiver() {
		App.getInstance().component().inject(this);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Timber.d("onReceive - %s", intent);
		if (intent.getAction() == null) {
			return;
		}
		if (!PrefUtils.isFreeVersion(context)) {
			return;
		}

		if (intent.getAction().equals(ACTION)) {
		}
	}

	@Inject
	NetworkManager mNetworkManager;
}
