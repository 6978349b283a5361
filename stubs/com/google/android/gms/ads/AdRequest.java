// Stand-in for Google Mobile Ads (play-services-ads), no ad service: an ad request; it carries the network extras it is built with.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    protected final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
}
