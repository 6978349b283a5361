/*
 * A star-rating screen. Each rating change sets a coloured status text, and the first one also
 * reveals the status and enables the rate button. On send, the rating goes into a bundle for the
 * RateListener under screen id 2. Ratings from 1 to 4 also carry the status text and the star
 * count under "StarCountKey", the key FeedbackAppLayout.setRateStatus reads. A top rating is
 * flagged under "RateStarKey" instead. Closing reports id 2 and stores true under
 * "showInviteAppCutRingtone".
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class RateAppLayout extends LinearLayout {

    /**
     * Only the ordinals are used; they run from 0 for NOT_SET to 5 for VERY_LIKE and are compared
     * with the value the rating bar reports.
     */
    enum Rating {
        NOT_SET,
        HATE,
        DISLIKE,
        JUST_OK,
        LIKE,
        VERY_LIKE
    }

    enum State {
        PREPARE,
        RATED
    }

    private RateListener callback;

    private TextView statusText;
    private LinearLayout messageLayout;
    private RatingBar ratingBar;
    private TextView rateButton;

    /**
     * Holds the last reported value as an ordinal; it starts at 0, which is NOT_SET.
     */
    private int rating;
    private State state;


    public RateAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = State.PREPARE;
        rating = Rating.NOT_SET.ordinal();
    }



    /**
     * A value outside 1 to 5 changes the stored rating but leaves the status text as it was.
     */
    private void onRatingChanged(RatingBar ratingBar, int rateStar, int rateValue) {

        rating = rateValue;

        if (rateValue == Rating.HATE.ordinal()) {
            statusText.setText(getResources().getText(R.string.rate_hate_status));
            statusText.setTextColor(Color.parseColor("#e02020"));
        } else if(rateValue == Rating.DISLIKE.ordinal()) {
            statusText.setText(getResources().getText(R.string.rate_dislike_status));
            statusText.setTextColor(Color.parseColor("#e02020"));
        } else if (rateValue == Rating.JUST_OK.ordinal()) {
            statusText.setText(getResources().getText(R.string.rate_just_ok_status));
            statusText.setTextColor(Color.parseColor("#18bc97"));
        } else if (rateValue == Rating.LIKE.ordinal()) {
            statusText.setText(getResources().getText(R.string.rate_like_status));
            statusText.setTextColor(Color.parseColor("#03bb00"));
        } else if (rateValue == Rating.VERY_LIKE.ordinal()) {
            statusText.setText(getResources().getText(R.string.rate_very_like_status));
            statusText.setTextColor(Color.parseColor("#03bb00"));
        }
        // Only the first rating hides the message, animates the status in and enables the rate
        // button; later changes only update the text and colour.
        if (state == State.PREPARE) {
            state = State.RATED;
            messageLayout.setVisibility(INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.show_status_rate_app);
            statusText.startAnimation(animation);
            statusText.setVisibility(VISIBLE);
            rateButton.setEnabled(true);
        }


    }

    private void onRateClicked(View v) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            // Ratings 1 to 4 carry the status and star count; 0 and 5 carry neither. For example,
            // a rating of 3 sends "StarCountKey" 3 with "RateStarKey" false, and a rating of 5
            // sends only "RateStarKey" true.
            if (rating > Rating.NOT_SET.ordinal() && rating < Rating.VERY_LIKE.ordinal()) {
                bundle.putString("RateStatusKey", statusText.getText().toString());
                bundle.putInt("StarCountKey", rating);
            }
            bundle.putBoolean("RateStarKey", rating == Rating.VERY_LIKE.ordinal());
            callback.onSend(2, bundle);
        }

    }

    private void onCloseClicked(View v) {
        if (callback != null) {
            callback.onClose(2);
            // The preference is written only when a callback exists.
            AppPreferences.getInstance().putValue("showInviteAppCutRingtone", Boolean.TRUE);
        }
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageLayout = findViewById(R.id.layout_dialog_rate_msg);
        statusText = findViewById(R.id.txt_rate_status);
        rateButton = findViewById(R.id.btn_rate);
        ratingBar = findViewById(R.id.ratingBar);

        ratingBar.setOnRatingChangeListener(this::onRatingChanged);
        rateButton.setOnClickListener(this::onRateClicked);
        findViewById(R.id.btn_close_rate).setOnClickListener(this::onCloseClicked);
    }

    public void setCallback(RateListener callback) {
        this.callback = callback;
    }
}
