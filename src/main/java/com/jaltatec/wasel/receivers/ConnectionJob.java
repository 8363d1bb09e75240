/*
 * Job-dispatcher service that, when started, waits ten seconds on a new thread and then runs
 * ConnectionManager's shared connectivity check with the injected network manager.
 */
package com.jaltatec.wasel.receivers;

import android.content.Context;
import android.net.ConnectivityManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.managers.NetworkManager;

import javax.inject.Inject;

import timber.log.Timber;

public class ConnectionJob extends JobService {

	public ConnectionJob() {
		App.getInstance().component().inject(this);
	}

	@Override
	public boolean onStartJob(JobParameters job) {
		Timber.d("onStartJob: ");
		final ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Thread thread = new Thread(() -> {
			try {
				// If the 10000 ms pause is interrupted, the trace is printed and the check still
				// runs.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ConnectionManager.handleConnectivityChange(getApplicationContext(), mNetworkManager, cm);
		});
		thread.start();
		// Returning false tells the dispatcher that the job is finished, so it does not wait for
		// the background thread.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		Timber.d("onStopJob: ");
		return true; // Answers the question: "Should this job be retried?"
	}

	@Inject
	NetworkManager mNetworkManager;
}
