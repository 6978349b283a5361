// Stand-in for Google Mobile Ads (play-services-ads), no ad service: status of the (instant) initialization.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
