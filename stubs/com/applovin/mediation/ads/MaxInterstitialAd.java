// Stand-in for AppLovin MAX (applovin-sdk), no ad service: a load gives a blank interstitial; showAd() reports it displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private static final MaxAd BLANK_AD = () -> 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) { }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here, so no paid event is ever reported, unlike MAX, which reports each paid
     * impression to this listener.
     */
    public void setRevenueListener(MaxAdRevenueListener listener) { }

    public void loadAd() {
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(BLANK_AD);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) return;
        ready = false;
        main.post(() -> {
            if (listener == null) return;
            listener.onAdDisplayed(BLANK_AD);
            listener.onAdHidden(BLANK_AD);
        });
    }
}
