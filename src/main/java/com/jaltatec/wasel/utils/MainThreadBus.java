package com.jaltatec.wasel.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An Otto bus that may be posted to from any thread; subscribers are always called on the main
 * thread.
 */
public class MainThreadBus extends Bus {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus() {
        // ANY turns off Otto's own thread check; post makes up for it by moving delivery to the
        // main thread.
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // From a background thread, delivery happens later, after post has returned.
            mHandler.post(() -> MainThreadBus.super.post(event));
        }
    }
}
