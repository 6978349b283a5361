// Stand-in for Firebase Crashlytics: reports go to Logcat instead of the Crashlytics service.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i("Crashlytics", "collection enabled: " + enabled);
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "recordException", throwable);
    }
}
