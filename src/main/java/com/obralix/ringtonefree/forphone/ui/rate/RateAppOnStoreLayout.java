/*
 * A prompt to rate the app in the store, reporting the rate button as a send and the close button
 * as a close, both with screen id 3 and no data.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obralix.ringtonefree.forphone.R;

public class RateAppOnStoreLayout extends LinearLayout {

    private RateListener callback;

    public RateAppOnStoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onRateClicked(View v) {
        if (callback != null) {
           // The rate action carries no data, so the bundle is null; nothing happens while no
           // callback is set.
           callback.onSend(3, null);
        }
    }

    private void onCloseClicked(View v) {

        if (callback != null) {
            callback.onClose(3);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.btn_rate).setOnClickListener(this::onRateClicked);
        findViewById(R.id.btn_close_rate).setOnClickListener(this::onCloseClicked);
    }

    public void setCallback(RateListener callback) {
        this.callback = callback;
    }
}
