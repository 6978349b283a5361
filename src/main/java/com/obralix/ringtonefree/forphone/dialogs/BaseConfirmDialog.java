/*
 * Shows a confirmation dialog as an activity and reports the user's yes or no as a broadcast
 * intent. onCreate inflates the layout from getLayoutResId, fills the two message views from the
 * text hooks, looks up the optional title and description views, gives both buttons one shared
 * listener, and then calls onDialogCreated. A button, back, an outside touch or any call to finish
 * all end in sendResultAndFinish, and its finished flag lets at most one broadcast out. Subclasses
 * change the layout, the texts and the intent through the protected hooks, and a null intent sends
 * nothing.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.R;

public abstract class BaseConfirmDialog extends AppCompatActivity {
    private Button noButton;
    private Button yesButton;
    /**
     * Set by the first sendResultAndFinish call, so the re-entry through finish() cannot broadcast
     * a second time.
     */
    private boolean finished;
    protected TextView titleView;
    protected TextView descriptionView;
    protected TextView subtitleView;
    protected TextView subDescriptionView;
    protected TextView firstMessageView;

    @Override
    public void finish() {
        // Any close that did not pass through a button, such as an outside touch, still reports
        // "not approved" here. When sendResultAndFinish was the caller, the flag is already set
        // and this call returns at once.
        super.finish();
        sendResultAndFinish(false);
    }

    protected void onDialogCreated(Bundle savedInstanceState) {
    }

    protected int getLayoutResId() {
        return R.layout.dialog_permission_confirmation;
    }

    protected int getFirstMessageResId() {
        return R.string.empty;
    }

    protected int getSecondMessageResId() {
        return R.string.empty;
    }

    /**
     * The default result carries the action "CloseDetailActivity", the sender's simple class name
     * and the choice. A subclass may return null to send no broadcast.
     */
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", this.getClass().getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    // Broadcasts the result only once, then closes the dialog
    protected void sendResultAndFinish(boolean isApproved) {
        // Worked case for a yes tap: the flag is false, so it is set and isApproved=true is
        // broadcast. Then finish() runs super.finish() and sendResultAndFinish(false), which finds
        // the flag set and does nothing.
        if (!this.finished) {
            this.finished = true;
            Intent resultIntent = createResultIntent(isApproved);
            if (resultIntent != null) {
                getApplicationContext().sendBroadcast(resultIntent);
            }
            finish();
        }
    }

    protected void setDescriptionText(int resId) {
        if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(getString(resId));
        }
    }

    protected void setSubDescriptionText(int resId) {
        if (subDescriptionView != null) {
            subDescriptionView.setVisibility(View.VISIBLE);
            subDescriptionView.setText(getString(resId));
        }
    }

    @Override
    public void onBackPressed() {
        // The refusal is sent before super.onBackPressed, so back counts as "no". The finish that
        // back triggers then finds the flag set.
        sendResultAndFinish(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Empties the bundle before super.onCreate reads it, so no saved state is restored into
        // the dialog.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features have to be requested before
        // content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        setFinishOnTouchOutside(true);
        // Get notified of touches outside the dialog window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // Each lookup is null-checked because a subclass layout may lack the view. The text hooks
        // are called here, after setContentView, so overrides of them can use findViewById.
        firstMessageView = findViewById(R.id.first_message);
        if (firstMessageView != null) {
            firstMessageView.setText(getFirstMessageResId());
        }
        TextView secondMessageView = findViewById(R.id.second_message);
        if (secondMessageView != null) {
            secondMessageView.setText(getSecondMessageResId());
        }
        titleView = findViewById(R.id.title1);
        subtitleView = findViewById(R.id.title2);
        descriptionView = findViewById(R.id.description1);
        subDescriptionView = findViewById(R.id.description2);

        noButton = findViewById(R.id.btn_no);
        if (noButton != null) {
            noButton.setOnClickListener(new ConfirmClickListener());
        }
        yesButton = findViewById(R.id.btn_yes);
        if (yesButton != null) {
            yesButton.setOnClickListener(new ConfirmClickListener());
        }
        // Runs last, when every view field has already been assigned.
        onDialogCreated(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches unhandled by the activity. Closing on an outside touch
        // comes from setFinishOnTouchOutside instead.
        return false;
    }

    /**
     * Only for layouts that contain btn_no, since noButton is used without a null check; the same
     * holds for btn_yes below.
     */
    protected void setNoButtonText(int resId) {
        noButton.setText(getString(resId));
    }

    protected void setYesButtonText(int resId) {
        yesButton.setText(getString(resId));
    }

    protected void setTitleText(int resId) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getString(resId));
        }
    }

    protected void setSubtitleText(int resId) {
        if (subtitleView != null) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getString(resId));

        }
    }

    /**
     * One listener serves both buttons: btn_yes approves, and any other id refuses.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            sendResultAndFinish(view.getId() == R.id.btn_yes);
        }
    }
}
