// Stand-in for Google Mobile Ads (play-services-ads), no ad service: receives paid events.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
