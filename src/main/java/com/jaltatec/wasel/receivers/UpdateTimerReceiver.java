/*
 * Turns a broadcast that carries the connection start time into UpdateTimerEvent posts on the Otto
 * bus, one every 100 ms. Each post holds the elapsed time written as a time of day on today's
 * date. The first broadcast creates the Timer, and later ones only replace mConnectionTime, which
 * the running task reads on each tick. releaseTimer stops the timer so that the next broadcast
 * starts a new one.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Bus;
import com.jaltatec.wasel.App;
import com.jaltatec.wasel.pojo.events.UpdateTimerEvent;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class UpdateTimerReceiver extends BroadcastReceiver {
    public static final String EXTRA_CONNECTION_TIME = "connectiontime";

    @Inject Bus mBus;

    private Timer mTimer;
    private long mConnectionTime;

    public UpdateTimerReceiver() {
        App.getInstance().component().inject(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onUpdateTimer(intent);
    }


    private void onUpdateTimer(Intent broadcastIntent) {
        // A missing extra gives 0, so the elapsed time becomes the current epoch millis.
        mConnectionTime = broadcastIntent.getLongExtra(EXTRA_CONNECTION_TIME, 0);

        if (mTimer == null) {
            mTimer = new Timer("ConnectionTime");
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long timeInVPN = System.currentTimeMillis() - mConnectionTime;
                    // Example: 3,725,000 ms elapsed gives hour 1, then a remainder of 125,000
                    // gives minute 2, then a remainder of 5,000 gives sec 5.
                    int hour = (int) (timeInVPN / (60 * 60 * 1000));
                    int minute = (int) (((timeInVPN) - (hour * 60 * 60 * 1000L)) / (60 * 1000));
                    int sec = (int) (((timeInVPN) - (hour * 60 * 60 * 1000L) -
                            (minute * 60 * 1000)) / 1000);

                    // Only the time of day is shown, so a connection of 24 hours or more wraps.
                    DateTime dateTime = DateTime.now(). withHourOfDay(hour % 24). withMinuteOfHour(minute).
                            withSecondOfMinute(sec);
                    mBus.post(new UpdateTimerEvent(dateTime.getMillis()));
                }
            }, 0, 100);
        }
    }

    public void releaseTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
