// Stand-in for Google Mobile Ads (play-services-ads), no ad service: an Ad Manager request with network extras.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {

    public static class Builder {
        private final AdManagerAdRequest request = new AdManagerAdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            request.networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdManagerAdRequest build() {
            return request;
        }
    }
}
