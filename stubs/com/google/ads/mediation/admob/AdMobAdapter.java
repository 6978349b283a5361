// Stand-in for Google Mobile Ads mediation (AdMob adapter), no ad service: the AdMob adapter class, used as the key of request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
