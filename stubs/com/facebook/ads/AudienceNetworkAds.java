// Stand-in for the Facebook Audience Network SDK's AudienceNetworkAds: initialisation is only logged.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
        // Only logs; the SDK sets itself up here.
        Log.d("AudienceNetworkAds", "initialize");
    }
}
