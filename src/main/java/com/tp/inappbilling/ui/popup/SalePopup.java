/*
 * Inflates the sale popup from popup_sale_off, wires its action button and arms a timer that
 * dismisses it after the set duration; destroy cancels that timer and detaches the view. Setters
 * return this for chaining; duration is read when bindContainer runs, the listener only at click
 * time.
 */
package com.tp.inappbilling.ui.popup;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tp.inappbilling.R;

/**
 * The in-app sale off popup: it slides in over the screen, offers the sale and hides itself after its duration.
 */
public final class SalePopup extends BasePopup {

    public interface Listener {
        void onAction(BasePopup popup);
    }

    private long duration;
    private Listener listener;
    private ViewGroup container;
    /**
     * One shared Runnable, so removeCallbacks can cancel the exact instance posted.
     */
    private final Runnable autoDismiss = this::dismiss;

    public SalePopup(Activity activity) {
        super(activity);
    }

    public SalePopup setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public SalePopup setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ViewGroup createContainer() {
        // Kept in a field so destroy can cancel the timer and detach this same view.
        container = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.popup_sale_off, null, false);
        return container;
    }

    @Override
    public void bindContainer(ViewGroup container) {
        container.findViewById(R.id.btn_sale_action).setOnClickListener(view -> {
            if (listener != null) {
                listener.onAction(this);
            }
            dismiss();
        });
        // Clears any timer from an earlier bind so a rebind restarts the countdown; a duration of
        // zero or less arms no timer.
        container.removeCallbacks(autoDismiss);
        if (duration > 0) {
            container.postDelayed(autoDismiss, duration);
        }
    }

    @Override
    public void destroy() {
        if (container != null) {
            container.removeCallbacks(autoDismiss);
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        }
    }
}
