// Stand-in for the Adjust SDK (adjust-android): no attribution service; what it is given goes to Logcat.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event.eventToken);
    }

    public static void onResume() {
        Log.i("Adjust", "resume");
    }

    public static void onPause() {
        Log.i("Adjust", "pause");
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "ad revenue " + adRevenue.source + ": " + adRevenue.revenue + " " + adRevenue.currency);
    }
}
