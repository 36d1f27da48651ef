// Stand-in for the Facebook SDK's ShareDialog: every share succeeds unless a test says otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

/** show posts success, or cancel after nextShareCancels, to the callback registered by then. */
public class ShareDialog {
    private static boolean nextCancels;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** Test hook, one-shot: the next show cancels. */
    public static void nextShareCancels() {
        nextCancels = true;
    }

    public static boolean canShow(Class<?> contentType) {
        // Always true here, unlike the Facebook SDK, where it depends on whether this device can
        // show that content type.
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(SharePhotoContent content) {
        final boolean cancel = nextCancels;
        nextCancels = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancel) {
                callback.onCancel();
            } else {
                callback.onSuccess(new Sharer.Result());
            }
        });
    }
}
