// Stand-in of an ad network's loader (no ad SDK can be had here): it never has an ad to show.
package com.stubs.ads;

import android.os.Handler;
import android.os.Looper;

public class AdLoader {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    /**
     * Asks for an interstitial or a rewarded ad; with none to show, onNoAd runs on the main thread.
     */
    public void load(boolean rewarded, Runnable onNoAd) {
        cancel();
        pending = onNoAd;
        handler.post(() -> {
            if (pending == onNoAd) {
                pending = null;
                onNoAd.run();
            }
        });
    }

    public void cancel() {
        pending = null;
    }
}
