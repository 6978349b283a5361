/*
 * Wraps Firebase Analytics in a lazily created singleton that logs events, daily ad revenue and
 * screen views. Item events carry an integer value and, when present, an item id, item name and
 * the app's version suffix as group id. Every logging method first checks that the Firebase
 * instance exists, so if creating it threw, events are dropped instead of raising errors. The
 * first getInstance call also runs a one-time step that assigns the two API secret fields on
 * AppUtils.
 */
package com.obralix.ringtonefree.forphone.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class AnalyticsManager {
    public static String appTag = "ringtonefree.forphone";
    private String groupId = "";
    private static AnalyticsManager instance;
    private static boolean initialized = false;
    private static FirebaseAnalytics firebaseAnalytics = null;


    /**
     * Registers itself as the singleton whether or not Firebase starts. The getInstance call here
     * therefore finds it set and only runs initConfig if that has not yet run.
     */
    public AnalyticsManager(Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            instance = this;
        } catch (Exception e) {
            AppUtils.logError(e);
            firebaseAnalytics = null;
            instance = this;
        }

        getInstance();
        groupId = MainApplication.versionSuffix;
    }

    /**
     * On first use MainApplication must already exist, because the instance is built from its
     * application context and then used for initConfig.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = createInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }

        if (!initialized) {
            initialized = true;
            instance.initConfig();
        }

        return instance;
    }

    public static AnalyticsManager createInstance(Context context) {
        return new AnalyticsManager(context);
    }

    /**
     * Flushes a writer over System.out, ignoring IOException, then assigns the two AppUtils API
     * secret fields. The returned 0 is not read.
     */
    private synchronized int initConfig() {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(System.out);
        try {
            outputStreamWriter.flush();
        } catch (IOException e) {
        }
        AppUtils.apiSecretLong = "YOUR_API_SECRET_LONG";
        AppUtils.apiSecret = "YOUR_API_SECRET";
        return 0;
    }

    public void recordDailyAdRevenue(Float value, String currency) {
        // Log `daily_ads_revenue`
        Bundle bundle = new Bundle();
        // The Float value is unboxed to a double here, so a null value throws before anything is
        // logged.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);

        if (firebaseAnalytics != null) firebaseAnalytics.logEvent("daily_ads_revenue", bundle);
    }

    public void logEvent(String eventName) {
        // Sends the event with value 1 and no item fields.
        logEventWithValue(eventName, 1);
        AppUtils.logDebug(" Monitoring >>>>>>>>>>>>>>>>>>>recordEventFirebase: " + eventName);
    }

    public void logEventWithValue(String eventName, int value) {
        logItemEvent(eventName, "", "", value);
    }

    public void logItemEvent(String eventName, String itemId, String itemName, int value) {
        Bundle bundle = new Bundle();
        // A null or empty item id or name is left out of the bundle, and any exception while
        // logging is caught and logged.
        if (!TextUtils.isEmpty(itemId)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        }
        if (!TextUtils.isEmpty(itemName)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        }
        bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
        try {
            if (!TextUtils.isEmpty(groupId)) {
                bundle.putString(FirebaseAnalytics.Param.GROUP_ID, groupId);
            }
            if (firebaseAnalytics != null) firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Log screen views, e.g. when users are navigating within the app.
     *
     * @param screenName A string identifying the screen in the app.
     */
    public void logScreenView(String screenName) {
        try {
            if (firebaseAnalytics != null) {
                AppUtils.logDebug(">>>>>>ScreenName: " + screenName);
                Bundle params = new Bundle();
                // Uses Firebase's standard screen_view event. Exceptions are dropped without
                // logging.
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

            }
        } catch (Exception e) {
        }
    }

}
