// Stand-in for Google Mobile Ads (play-services-ads), no ad service: a load gives a blank interstitial; show() opens AdActivity, which reports it shown, then dismissed.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.BlankFullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

public class AdManagerInterstitialAd extends BlankFullScreenAd {

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AdManagerInterstitialAd()));
    }

    public void show(Activity activity) {
        present(activity, null);
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }
}
