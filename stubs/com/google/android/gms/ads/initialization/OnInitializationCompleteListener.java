// Stand-in for Google Mobile Ads (play-services-ads), no ad service: called when initialization completes.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
