// Stand-in for AppLovin MAX (applovin-sdk), no ad service: an ad error.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
