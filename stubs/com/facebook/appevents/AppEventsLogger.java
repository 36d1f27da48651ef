// Stand-in for the Facebook SDK's AppEventsLogger: activation is only logged.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        // Only logs; the SDK records an activation event.
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
