package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Thank-you popup at the end of the feedback flow, reported as step 6: both buttons only close it.
 */
public class PopupFeedbackThankyou extends RateView {

    public PopupFeedbackThankyou(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindSendButton(6);
        bindCloseButton(6);
    }
}
