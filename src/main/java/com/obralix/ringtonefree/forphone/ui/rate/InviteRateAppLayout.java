/*
 * The first rating prompt. It shows the app name in bold inside an invitation message and reports
 * "like" as a send and "dislike" as a close, both with screen id 1, to a RateListener, logging
 * analytics events for each.
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;

public class InviteRateAppLayout extends ConstraintLayout {

    private RateListener callback;


    public InviteRateAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The "like" path carries no data, so it passes a null bundle.
     */
    private void onLikeClicked(View v) {
        if (callback != null) {
            AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_invite_like");
            AnalyticsManager.getInstance().logEvent("e2_rate_popup_invite_like");
            callback.onSend(1, null);
        }
    }

    /**
     * A dislike logs both a "not now" event and a "dislike" event, after the close has been
     * reported.
     */
    private void onDislikeClicked(View v) {
        if (callback != null) {
            callback.onClose(1);
            AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_not_now");
            AnalyticsManager.getInstance().logEvent("e2_rate_popup_not_now");
            AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_invite_dislike");
            AnalyticsManager.getInstance().logEvent("e2_rate_popup_invite_dislike");
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The name is wrapped in bold tags and newlines become <br/>, because Html.fromHtml treats
        // a plain newline as whitespace. For example, "Like %s?\nRate us" becomes "Like
        // <b>Name</b>?<br/>Rate us".
        String appName = "<b>" + getResources().getString(R.string.app_name) + "</b>";
        String msg = getResources().getString(R.string.dialog_invite_rate_title, appName)
                .replace("\n", "<br/>");

        TextView content = findViewById(R.id.txt_invite_msg);
        content.setText(Html.fromHtml(msg));

        findViewById(R.id.btn_like_invite).setOnClickListener(this::onLikeClicked);
        findViewById(R.id.btn_dislike_invite).setOnClickListener(this::onDislikeClicked);
    }

    public void setCallback(RateListener callback) {
        this.callback = callback;
    }
}
