/*
 * Base layout for a rating prompt that forwards button clicks to a RateListener. onFinishInflate
 * looks up the send and close buttons, and a subclass then calls bindSendButton or bindCloseButton
 * with a mode that each click passes back to the listener.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obralix.ringtonefree.forphone.R;

public class RateView extends RelativeLayout {
    protected TextView closeButton;
    protected TextView sendButton;
    protected RateListener callback;

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binding is skipped when the button was not found, so call this after inflation. The listener
     * is set on a new lookup of the same id.
     */
    protected void bindCloseButton(int mode) {
        if (closeButton != null) {
            findViewById(R.id.btn_close_feedback).setOnClickListener(v -> notifyClose(mode, v));
        }
    }

    protected void bindSendButton(int mode) {
        if (sendButton != null) {
            sendButton.setOnClickListener(v -> notifySend(mode, v));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init widget
        sendButton = findViewById(R.id.btn_send);
        closeButton = findViewById(R.id.btn_close_feedback);
    }

    public void setCallback(RateListener callback) {
        this.callback = callback;
    }

    private void notifyClose(int mode, View v) {
        if (callback != null) {
            callback.onClose(mode);
        }
    }

    /**
     * This base class always sends a null feedback Bundle, and clicks before setCallback are
     * ignored.
     */
    private void notifySend(int mode, View v) {
        if (callback != null) {
            callback.onSend(mode, null);
        }
    }
}
