// Stand-in for Google Mobile Ads (play-services-ads), no ad service: which adapter served an ad (always the AdMob one here).
package com.google.android.gms.ads;

public final class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
