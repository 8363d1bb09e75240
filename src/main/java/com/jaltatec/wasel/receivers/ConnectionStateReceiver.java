/*
 * Broadcast receiver that, on each connectivity broadcast, waits ten seconds on a background
 * thread and then runs ConnectionManager's shared check with the injected network manager. A call
 * that finds a check already running returns without effect.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import timber.log.Timber;

public class ConnectionStateReceiver extends BroadcastReceiver {


	public ConnectionStateReceiver() {
		App.getInstance().component().inject(this);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Timber.i(" ===== ConnectionStateReceiver onReceive() =====");
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A new single-thread executor is created for each broadcast to run the delayed check; it
		// is shut down once that check has run.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// If the pause is interrupted, the trace is printed and the check still runs.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ConnectionManager.handleConnectivityChange(context, mNetworkManager, cm);
		});
		executor.shutdown();
	}

	@Inject
	NetworkManager mNetworkManager;

}
