// Stand-in for the Unity Ads SDK's UnityAds: ready once initialised; every show completes.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** initialize posts onUnityAdsReady("video"); show posts onUnityAdsStart then onUnityAdsFinish(COMPLETED). */
public class UnityAds {
    private static IUnityAdsListener listener;
    private static boolean ready;

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED, SHOW_ERROR, INTERNAL_ERROR
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityListener) {
        listener = unityListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onUnityAdsReady("video");
        });
    }

    public static boolean isReady(String placementId) {
        // Ignores placementId, unlike Unity Ads, where readiness is per placement.
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onUnityAdsStart(placementId));
        // Always COMPLETED here; the real SDK can report SKIPPED or ERROR too.
        main.post(() -> listener.onUnityAdsFinish(placementId, FinishState.COMPLETED));
    }
}
