package com.tp.inappbilling.tracking;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Sends the IAP events, given by their Adjust event tokens, to Adjust.
 */
public final class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void trackEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }
}
