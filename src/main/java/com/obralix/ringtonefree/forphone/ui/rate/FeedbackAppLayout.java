/*
 * A feedback form shown after a rating. Six check boxes, two of which reveal free-text fields, are
 * assembled into one text. That text gets device details added and is sent to a RateListener with
 * screen id 4, together with the star count that setRateStatus stored earlier. Two flags record
 * whether the "hard to use" or "can't find content" options were chosen; they are sent along and
 * then reset. Closing reports id 4 and stores false under "rate_app_key".
 */
package com.obralix.ringtonefree.forphone.ui.rate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class FeedbackAppLayout extends LinearLayout {

    /**
     * Star count copied from the rating screen's bundle by setRateStatus; it stays 0 until that is
     * called.
     */
    private int starCount;
    private RateListener callback;

    private EditText feedback5EditText;
    private EditText othersEditText;
    private CheckBox feedbackCheckBox1;
    private CheckBox feedbackCheckBox2;
    private CheckBox feedbackCheckBox3;
    private CheckBox feedbackCheckBox4;
    private CheckBox feedbackCheckBox5;
    private CheckBox othersCheckBox;

    /**
     * Set by any click on the second check box, even one that unchecks it, and cleared after each
     * send.
     */
    private boolean hardToUseClicked;
    /**
     * Set only while the form text is built, when the fourth box is checked, and cleared after
     * each send.
     */
    private boolean dontFindContentClicked;

    public FeedbackAppLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        hardToUseClicked = false;
        dontFindContentClicked = false;
    }

    /**
     * Nothing is logged or sent while no callback is set.
     */
    private void onSendClicked(View v) {

        if (callback != null) {
            AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_feedback_submit");
            AnalyticsManager.getInstance().logEvent("e2_rate_popup_feedback_submit");

            Bundle bundle = new Bundle();
            // The form must be built before the flags go into the bundle, because getFeedbackForm
            // is where dontFindContentClicked becomes true.
            String feedback = getFeedbackForm();
            bundle.putString("FeedbackContentKey", feedback);
            bundle.putInt("FeedbackStarKey", starCount);
            bundle.putBoolean("ClickFeedbackHardToUseKey", hardToUseClicked);
            bundle.putBoolean("ClickFeedbackDontFindContentKey", dontFindContentClicked);
            callback.onSend(4, bundle);
            // Resetting here lets a second send report only what was chosen since the first one.
            hardToUseClicked = false;
            dontFindContentClicked = false;
        }
    }

    private void onCloseClicked(View v) {
        if (callback != null) {
            callback.onClose(4);
            // The preference is written only when a callback exists, in the same branch as the
            // close report.
            AppPreferences.getInstance().putValue("rate_app_key", Boolean.FALSE);
        }
    }

    private void onHardToUseClicked(View v) {
        hardToUseClicked = true;
    }

    private void toggleFeedback5Input(View v) {
        // Each click flips the field between GONE and VISIBLE, so the field follows the check box
        // only while the two start out in step.
        feedback5EditText.setVisibility(feedback5EditText.getVisibility() == GONE ? VISIBLE : GONE);
    }


    /**
     * Each checked box adds one line in box order; the fifth box and "others" add their label, ":
     * ", and the typed text. For example, boxes 1 and 6 with "slow" typed give the first label
     * plus a newline, then the "others" label, ": slow", and a newline. The lines fill the
     * feedback_form resource, and device details follow.
     */
    private String getFeedbackForm() {

        StringBuilder builder = new StringBuilder();
        if (feedbackCheckBox1.isChecked()) {
            builder.append(getContext().getString(R.string.send_feedback_1)+"\n");
        }
        if (feedbackCheckBox2.isChecked()) {
            builder.append(getContext().getString(R.string.send_feedback_2)+"\n");
        }
        if (feedbackCheckBox3.isChecked()) {
            builder.append(getContext().getString(R.string.send_feedback_3)+"\n");
        }
        if (feedbackCheckBox4.isChecked()) {
            dontFindContentClicked = true;
            builder.append(getContext().getString(R.string.send_feedback_4)+"\n");
        }
        if (feedbackCheckBox5.isChecked()) {
            builder.append(getContext().getString(R.string.send_feedback_5)+ ": "
                    + feedback5EditText.getText()+"\n");
        }
        if (othersCheckBox.isChecked()) {
            builder.append(getContext().getString(R.string.dialog_feedback_app_others)+ ": "
                    + othersEditText.getText()+"\n");
        }

        String feedbackContent = builder.toString();
        String form = getContext().getString(R.string.feedback_form, feedbackContent);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        int realWidth = displayMetrics.widthPixels;
        // Converts the density scale into dpi; a scale of 2.75 gives 2.75 × 160 = 440.
        float densityDpi = getResources().getDisplayMetrics().density * 160;

        String deviceInfo =  "\nVERSION.RELEASE : " + Build.VERSION.RELEASE
                + "\nVERSION.SDK.NUMBER : " + Build.VERSION.SDK_INT
                + "\nCPU : " + Build.SUPPORTED_ABIS[0]
                + "\nManufacturer  : " + Build.MANUFACTURER
                + "\nHardware : " + Build.HARDWARE
                + "\nModel : " + Build.MODEL
                + "\nScreen size : " + realWidth + "x" + realHeight
                + "\nScreen density : " + densityDpi;
        form += deviceInfo;
        return form;
    }

    private void toggleOthersInput(View v) {
        othersEditText.setVisibility(othersEditText.getVisibility() == GONE ? VISIBLE : GONE);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getFeedbackForm reads all six boxes and both text fields without null checks, so the
        // layout must contain every one of these ids.
        feedback5EditText = findViewById(R.id.edt_feedback_5);
        othersEditText = findViewById(R.id.edt_others_feedback);
        feedbackCheckBox1 = findViewById(R.id.feedback_default_1);
        feedbackCheckBox2 = findViewById(R.id.feedback_default_2);
        feedbackCheckBox3 = findViewById(R.id.feedback_default_3);
        feedbackCheckBox4 = findViewById(R.id.feedback_default_4);
        feedbackCheckBox5 = findViewById(R.id.feedback_default_5);
        othersCheckBox = findViewById(R.id.feedback_default_6);

        findViewById(R.id.btn_send).setOnClickListener(this::onSendClicked);
        findViewById(R.id.btn_close_feedback).setOnClickListener(this::onCloseClicked);
        if (feedbackCheckBox2 != null) {
            feedbackCheckBox2.setOnClickListener(this::onHardToUseClicked);
        }

        if (feedbackCheckBox5 != null) {
            feedbackCheckBox5.setOnClickListener(this::toggleFeedback5Input);
        }
        if (othersCheckBox != null) {
            othersCheckBox.setOnClickListener(this::toggleOthersInput);
        }
        // Logged on every inflation, not on each time the form is shown.
        AnalyticsTracker.getInstance().logEventOnce("e2_rate_popup_feedback_show");
        AnalyticsManager.getInstance().logEvent("e2_rate_popup_feedback_show");

    }


    public void setCallback(RateListener callback) {
        this.callback = callback;
    }

    /**
     * Only the star count is taken from the bundle; a missing key gives 0.
     */
    public void setRateStatus(Bundle status) {
        starCount = status.getInt("StarCountKey");
    }
}
