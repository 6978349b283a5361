package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obralix.ringtonefree.forphone.R;

/**
 * The rate dialog's star bar: five stars in a row. Tapping star n (1 to 5) lights stars 1 to n and
 * reports the star's index (0 to 4) and the rating n.
 */
public class RatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(RatingBar ratingBar, int rateStar, int rateValue);
    }

    private OnRatingChangeListener listener;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 1; i <= 5; i++) {
            ImageView star = new ImageView(context);
            star.setImageResource(R.drawable.rate_star);
            star.setContentDescription(String.valueOf(i));
            final int value = i;
            star.setOnClickListener(v -> setRating(value));
            addView(star);
        }
    }

    public void setRating(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i < value);
        }
        if (listener != null) {
            listener.onRatingChange(this, value - 1, value);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }
}
