package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Invitation to request a ringtone after "can't find the content" feedback, reported as step 7:
 * send opens the request form, close only closes.
 */
public class PopupToRequestRing extends RateView {

    public PopupToRequestRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindSendButton(7);
        bindCloseButton(7);
    }
}
