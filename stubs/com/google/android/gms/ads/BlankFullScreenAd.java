// Stand-in part shared by the full-screen ads of Google Mobile Ads (interstitial, app-open, rewarded), no ad service:
// show() opens the stand-in's AdActivity over the screen, which reports the blank ad shown, then dismissed.
// An ad shows once: a second show(), or one a test's failNextShow marks, reports the show failed instead.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class BlankFullScreenAd {
    private FullScreenContentCallback callback;
    private Runnable whileShown;
    private boolean used;
    private static AdError failNext;

    /** A test's own call: the next show() fails with this error (as for an app not in the foreground). */
    public static void failNextShow(AdError error) {
        failNext = error;
    }

    /** Opens AdActivity with this ad; whileShown (a rewarded ad's reward) runs once it shows. */
    protected void present(Activity activity, Runnable whileShown) {
        AdError failed = used ? new AdError(1, "The ad has already been shown.") : failNext;
        used = true;
        failNext = null;
        if (failed != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(failed);
            });
            return;
        }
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
