// Stand-in for AppLovin MAX (applovin-sdk), no ad service: set-up calls that do nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public static void initializeSdk(Context context) { }

    public void setMediationProvider(String provider) { }
}
