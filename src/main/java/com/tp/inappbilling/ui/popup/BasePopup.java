/*
 * Slides a popup view into the host activity's window and slides it out on dismiss() or an upward
 * swipe. Subclasses build the container once through createContainer, which is added to the window
 * on the first show and then reused, and fill it through bindContainer on every show. Calls to
 * show() made while the popup is up are counted and replayed one by one after each hide animation
 * ends. onBeforeDismiss and onDismissed are hooks around the hide.
 */
package com.tp.inappbilling.ui.popup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tp.inappbilling.R;
import com.tp.inappbilling.core.ViewVisibility;

public abstract class BasePopup implements Popup {

    private final boolean swipeEnabled = true;

    private Activity activity;
    /**
     * True from the start of the hide animation until it ends; dismiss() is ignored meanwhile, so
     * repeated swipe events trigger a single hide.
     */
    private boolean dismissing;
    /**
     * Stays true from show() until the hide animation ends, not just while the popup is fully
     * visible.
     */
    private boolean shown;
    private ViewGroup container;

    // show() calls made while already shown; replayed after the popup is hidden
    private int pendingCount;

    private float downY;

    private float currentY;

    public BasePopup(Activity activity) {
        this.activity = activity;
    }

    public abstract ViewGroup createContainer();

    public abstract void bindContainer(ViewGroup container);

    @Override
    public void show() {
        // Clears touch positions left from the previous display.
        downY = 0;
        currentY = 0;

        // For example, three show() calls in a row display the popup once and leave pendingCount
        // at 2.
        if (shown) {
            pendingCount++;
            return;
        }

        shown = true;

        // Created and added to the window only once; later shows reuse the same view.
        if (container == null) {
            container = createContainer();
            addToWindow();
        }

        bindContainer(container);
        container.setOnTouchListener((view, event) -> {
            if (swipeEnabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The move is measured from here, so a plain tap moves nothing.
                        downY = event.getY();
                        currentY = downY;
                        return handleSwipe();
                    }
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP: {
                        currentY = event.getY();
                        return handleSwipe();
                    }
                }

                return true;
            } else {
                return false;
            }
        });

        slideIn(container);
    }

    @Override
    public void dismiss() {
        if (!shown) return;
        if (dismissing) return;

        onBeforeDismiss();

        if (container != null) {
            hideContainer(container);
        }
    }

    public void onBeforeDismiss() {

    }

    public void onDismissed() {

    }

    private void addToWindow() {
        activity.getWindow().addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Dismisses the popup on an upward swipe of more than 50 px.
    private boolean handleSwipe() {
        final float distance = downY - currentY;

        // For example, a touch down at y=300 that moves to y=240 gives 60 and dismisses. Moving to
        // 260 gives 40 and does not, and a downward swipe gives a negative distance.
        if (distance > 50) {
            dismiss();
            return true;
        }

        return false;
    }

    private void hideContainer(final ViewGroup view) {
        view.clearAnimation();
        dismissing = true;
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_hide);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set gone rather than removed, so it stays in the window for the next
                // show.
                ViewVisibility.gone(view);
                dismissing = false;
                shown = false;

                onDismissed();

                // Replays one queued show per finished hide, so queued shows appear one after
                // another.
                if (pendingCount > 0) {
                    pendingCount--;
                    show();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animation);
    }

    private void slideIn(final View view) {
        view.clearAnimation();
        // The last hide set the view gone, so it must be made visible before the slide-in starts.
        ViewVisibility.show(view);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.popup_show);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animation);
    }

    public final Activity getActivity() {
        return activity;
    }
}
