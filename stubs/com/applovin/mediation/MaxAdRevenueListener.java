// Stand-in for AppLovin MAX (applovin-sdk), no ad service: paid events.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
