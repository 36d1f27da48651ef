// Stand-in for the Facebook SDK's GraphRequest: only the "me" request, answered locally.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** A "me" request; executeAsync posts {"id": token's user id}, or a null object and an error without a token. */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                callback.onCompleted(null, new GraphResponse(new FacebookException("no access token")));
                return;
            }
            try {
                // Answers locally with only the id, where the SDK fetches the me node from the
                // Graph API.
                callback.onCompleted(new JSONObject().put("id", token.getUserId()), new GraphResponse(null));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
