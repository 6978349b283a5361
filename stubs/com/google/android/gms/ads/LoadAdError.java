// Stand-in for Google Mobile Ads (play-services-ads), no ad service: an error of an ad load (loads never fail here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
