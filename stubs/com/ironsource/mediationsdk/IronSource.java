// Stand-in for the ironSource mediation SDK, no ad service: the activity lifecycle calls do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onResume(Activity activity) { }

    public static void onPause(Activity activity) { }
}
