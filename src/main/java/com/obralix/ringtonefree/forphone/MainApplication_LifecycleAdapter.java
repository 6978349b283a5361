package com.obralix.ringtonefree.forphone;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Lifecycle adapter for MainApplication to handle app background/foreground events
 */
public class MainApplication_LifecycleAdapter implements GeneratedAdapter {
    final MainApplication mainApplication;

    MainApplication_LifecycleAdapter(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass is ignored so each method below runs only on its own event and fires once
        // per event.
        if (onAny) {
            return;
        }
        // ON_STOP means backgrounded and ON_START means foregrounded. A null logger lets every
        // call through. Otherwise approveCall decides, which keeps a method from running twice for
        // one event.
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                mainApplication.onAppBackgrounded();
            }
        } else if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                mainApplication.onAppForegrounded();
            }
        }
    }
}
