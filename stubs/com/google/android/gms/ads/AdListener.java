// Stand-in for Google Mobile Ads (play-services-ads), no ad service: banner and native-ad load events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }

    public void onAdImpression() { }
}
