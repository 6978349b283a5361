/*
 * Wraps a click listener and drops clicks that come within 1000 ms of the last accepted one. For
 * example, after an accepted click at 5000 ms, one at 5600 is ignored and one at 6000 goes
 * through. Ignored clicks do not restart the wait.
 */
package com.obralix.ringtonefree.forphone.utils;

import android.os.SystemClock;
import android.view.View;

public class ClickListener implements View.OnClickListener {

    private final int DELAY_INTERVAL_IN_MS = 1000;//mili second

    View.OnClickListener delegate;

    public ClickListener() {
    }

    public ClickListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if ((SystemClock.elapsedRealtime() - lastClickTime) < DELAY_INTERVAL_IN_MS) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        delegate.onClick(v);
    }
}
