package com.obralix.ringtonefree.forphone.ads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Lifecycle adapter for AppOpenAdManager to handle the ON_CREATE event
 */
public class AppOpenAdManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdManager appOpenAdManager;

    AppOpenAdManager_LifecycleAdapter(AppOpenAdManager appOpenAdManager) {
        this.appOpenAdManager = appOpenAdManager;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Nothing here listens on the onAny pass, so returning early keeps the call from running
        // twice.
        if (onAny) {
            return;
        }
        // Only ON_CREATE leads to the call. When a logger is given, the call runs only if
        // approveCall allows it.
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onApplicationBecameActive", 1)) {
                appOpenAdManager.onApplicationBecameActive();
            }
        }
    }
}
