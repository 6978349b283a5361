/*
 * Shows one reusable TransparentDialog as a loading indicator, but only while the observed
 * lifecycle is resumed, and dismisses it on destroy. The showing flag keeps repeated show or
 * dismiss calls from stacking; resumed is set by the lifecycle callbacks or by setResumed.
 */
package com.tp.inappbilling.ui;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class LoadingController implements LifecycleObserver {
    private final Context context;

    private boolean resumed;
    private boolean showing;
    private TransparentDialog dialog;

    public LoadingController(Context context) {
        this.context = context;
    }

    public final boolean getResumed() {
        return resumed;
    }

    public final void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public final void dismissDialog() {
        if (showing) {
            showing = false;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public final void showDialog() {
        // Does nothing unless resumed and not already showing, so no dialog appears before
        // ON_RESUME or setResumed(true).
        if (!(resumed && !showing)) return;

        showing = true;

        if (dialog == null) {
            dialog = new TransparentDialog(context);
        }

        if (dialog != null) {
            dialog.show();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void pause() {
        // Pausing does not dismiss a dialog already showing; it only blocks new ones.
        setResumed(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void resume() {
        setResumed(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void destroy() {
        setResumed(false);
        dismissDialog();
    }
}
