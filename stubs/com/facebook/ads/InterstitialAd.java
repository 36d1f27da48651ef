// Stand-in for the Facebook Audience Network SDK's InterstitialAd: every load fills; show displays then dismisses.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Callbacks are posted and go to the listener set by the time they run. */
public class InterstitialAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Uses up the loaded ad, then posts onInterstitialDisplayed and onInterstitialDismissed. */
    public void show() {
        loaded = false;
        main.post(() -> listener.onInterstitialDisplayed(this));
        // Dismissal follows display at once with nothing shown, where the SDK waits for the user
        // to close the ad.
        main.post(() -> listener.onInterstitialDismissed(this));
    }
}
