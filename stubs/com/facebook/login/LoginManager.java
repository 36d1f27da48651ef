// Stand-in for the Facebook SDK's LoginManager: logins succeed at once unless a test says otherwise.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Random;
import java.util.UUID;

/**
 * A login posts its outcome to the callback last registered by the time it runs: success with a
 * new token (random token string, random numeric user id). It never sets the current token.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;
    private boolean nextFails;
    private FacebookException nextError;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook, one-shot: the next login cancels (error null) or fails with error. */
    public void nextLoginResult(FacebookException error) {
        nextFails = true;
        nextError = error;
    }

    /**
     * Ignored here, while the SDK picks the login screen by it.
     */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the SDK registers with it so onActivityResult delivers
        // results.
        this.callback = callback;
    }

    /**
     * Activity and permissions are ignored and no login screen opens, unlike the SDK.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    private void logIn() {
        final boolean fails = nextFails;
        final FacebookException error = nextError;
        nextFails = false;
        nextError = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fails) {
                String userId = String.valueOf(100000000L + new Random().nextInt(900000000));
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), userId)));
            } else if (error == null) {
                callback.onCancel();
            } else {
                callback.onError(error);
            }
        });
    }
}
