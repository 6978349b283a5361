// Stand-in for AppLovin MAX (applovin-sdk), no ad service: a loaded ad (blank ads earn nothing).
package com.applovin.mediation;

public interface MaxAd {
    double getRevenue();
}
