// Stand-in part shared by the full-screen ads of Google Mobile Ads (interstitial, app-open, rewarded), no ad service:
// show() opens the stand-in's AdActivity over the screen, which reports the blank ad shown, then dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;

public abstract class BlankFullScreenAd {
    private FullScreenContentCallback callback;
    private Runnable whileShown;

    /** Opens AdActivity with this ad; whileShown (a rewarded ad's reward) runs once it shows. */
    protected void present(Activity activity, Runnable whileShown) {
        this.whileShown = whileShown;
        AdActivity.next = this;
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    /** AdActivity shows: shown and impression, then whileShown. */
    void shown() {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (whileShown != null) whileShown.run();
    }

    /** AdActivity has closed. */
    void dismissed() {
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) { }
}
