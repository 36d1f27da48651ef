// Stand-in for the Facebook SDK's AccessTokenTracker: told of every current-token change.
package com.facebook;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Tracks from construction on until stopTracking; held weakly so finished activities' trackers drop out. */
public abstract class AccessTokenTracker {
    /**
     * Held weakly here; the SDK keeps trackers registered until stopTracking.
     */
    static final Set<AccessTokenTracker> LIVE = Collections.newSetFromMap(new WeakHashMap<>());

    public AccessTokenTracker() {
        LIVE.add(this);
    }

    public void stopTracking() {
        LIVE.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
