// Stand-in for the Google mediation test suite: launching is only logged.
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class MediationTestSuite {
    public static void setAdRequest(AdRequest adRequest) {
    }

    public static void launch(Context context) {
        // Only logs, unlike the real suite, which opens its screen.
        Log.d("MediationTestSuite", "launch");
    }
}
