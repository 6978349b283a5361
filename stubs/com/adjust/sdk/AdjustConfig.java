// Stand-in for the Adjust SDK (adjust-android): configuration constants.
package com.adjust.sdk;

public class AdjustConfig {
    public static final String AD_REVENUE_ADMOB = "admob_sdk";
}
