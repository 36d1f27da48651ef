// Stand-in for the Facebook SDK's AccessToken: a token string and user id, plus the current one.
package com.facebook;

import java.util.ArrayList;

/** A login token; the current token starts out null and changes only through setCurrentAccessToken. */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Replaces the current token and tells every live AccessTokenTracker (old, new). */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        // Trackers are called at once here, where the SDK notifies them through a local broadcast.
        for (AccessTokenTracker t : new ArrayList<>(AccessTokenTracker.LIVE)) {
            t.onCurrentAccessTokenChanged(old, token);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
