/*
 * Draws a row of bars whose tops are picked at random on every frame. A runnable that reposts
 * itself invalidates the view every 100 ms until stopAnimating is called. setBarWidth and
 * setBarCount should be set before animateBars, because onDraw reads them on each frame.
 */
package com.obralix.ringtonefree.forphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Bars of random height, redrawn every 100 ms while animating, shown while a ringtone plays.
 * DetailActivity sets the bar width and the count (view width / bar width).
 */
public class EqualizerView extends View {
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private int barWidth = 5;
    private int barCount = 1;
    private boolean animating;
    /**
     * Runs on the UI thread through post and reposts itself only while animating is true.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (animating) postDelayed(this, 100L);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x8026A69A);
    }

    public void setBarWidth(int width) {
        barWidth = width;
    }

    public void setBarCount(int count) {
        barCount = count;
    }

    public void animateBars() {
        // This guard stops a second call from starting a second frame loop.
        if (animating) return;
        animating = true;
        post(frame);
    }

    public boolean isAnimating() {
        return animating;
    }

    public void stopAnimating() {
        animating = false;
        // Drops any pending frame; the invalidate then clears the bars, because onDraw returns
        // early when not animating.
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animating) return;
        int height = getHeight();
        for (int i = 0; i < barCount; i++) {
            // Each bar is barWidth wide less a one-pixel gap, with its top chosen at random from 0
            // to height. With barWidth 5, bar 2 spans x 10 to 14.
            canvas.drawRect(i * barWidth, random.nextInt(height + 1), (i + 1) * barWidth - 1, height, paint);
        }
    }
}
