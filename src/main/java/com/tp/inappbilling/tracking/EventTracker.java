package com.tp.inappbilling.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Sends the IAP events, given by their Adjust event tokens, to Adjust.
 */
public final class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void trackEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    /** Starts attribution for the app; the Adjust stand-in has nothing to set up. */
    public static void init(Application app) {
    }

    /** Tells Adjust when an activity of the app comes to the front or leaves it. */
    public static final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { Adjust.onResume(); }
        @Override public void onActivityPaused(Activity activity) { Adjust.onPause(); }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
