// Stand-in for the Facebook Messenger SDK's MessengerUtils: hands the content to the Messenger app.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    /** Starts, for a result, an ACTION_SEND to package com.facebook.orca with the uri as EXTRA_STREAM. */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage("com.facebook.orca")
                .setType(params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri);
        // No install check; the SDK opens Messenger's store page when it is missing.
        activity.startActivityForResult(intent, requestCode);
    }
}
