/*
 * Declares a one-method listener whose onComplete takes no arguments and returns nothing.
 */
package com.obralix.ringtonefree.forphone.ads;

public interface AdCallback {
    void onComplete();
}
