/*
 * Shows a rating prompt on exit. Yes stores dontshowagain=true, opens the store page and logs a
 * click; Later stores false; both then close with finishAffinity. No stores true and turns the
 * same screen into a feedback form, where Send posts non-blank text in the background and Cancel
 * just closes. Every path that closes shows a thanks toast, and onDestroy sets StartActivity's
 * rater flag.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.StartActivity;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;

import lib.common.utils.LinkUtils;

public class DialogExitActivity extends AppCompatActivity {

    private Button sendButton;
    private Button cancelButton;
    private Button laterButton;
    private Button yesButton;
    private Button noButton;
    private EditText feedbackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Empties the bundle before super.onCreate, so nothing saved is restored.
        if(savedInstanceState !=null){
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Runs however the activity ends, including through finishAffinity.
        StartActivity.setShowRater(true);
        super.onDestroy();
    }

    /**
     * All five buttons and the input must exist in activity_dialog_exit. Each button gets its own
     * listener holding an option name, and onClick dispatches on that name.
     */
    private void initViews(){
        feedbackInput = findViewById(R.id.feedbackForm);
        noButton = findViewById(R.id.btn_rate_no);
        noButton.setOnClickListener(new RateOptionListener("No"));

        yesButton = findViewById(R.id.btn_rate_yes);
        yesButton.setOnClickListener(new RateOptionListener("Yes"));

        laterButton = findViewById(R.id.btn_rate_later);
        laterButton.setOnClickListener(new RateOptionListener("Later"));

        sendButton = findViewById(R.id.btn_rate_send);
        sendButton.setOnClickListener(new RateOptionListener("Send"));

        cancelButton = findViewById(R.id.btn_rate_cancel);
        cancelButton.setOnClickListener(new RateOptionListener("Cancel"));
    }

    /**
     * Swaps the three rating buttons for Send, Cancel and the input, and changes the title. The
     * activity stays open.
     */
    private void showFeedbackForm(){
        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        laterButton.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        feedbackInput.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtMessageDialog)).setText(getString(R.string.rate_title));
    }

    /**
     * A static nested class, so the task holds no reference to the activity. values[0] is the
     * single feedback string passed in, and it is sent with the stored email, the tag "exit" and
     * 0.
     */
    private static class FeedbackSendTask extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... values) {
            RingtoneRepository.sendFeedback(values[0], AppPreferences.getInstance().getEmail(), "exit", 0);
            return null;
        }
    }

    private class RateOptionListener implements View.OnClickListener{
        /**
         * The empty default is always replaced by the constructor argument.
         */
        private String option = "";

        public RateOptionListener(String option) {
            this.option = option;
        }

        @Override
        public void onClick(View view) {
            Activity activity = DialogExitActivity.this;
            // The option names compared here are the literals passed in initViews.
            if ((option.equals("Later"))) {
                AppPreferences.getInstance().setFlag("dontshowagain", false);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            }
            else if ((option.equals("Yes"))) {
                AppPreferences.getInstance().setFlag("dontshowagain", true);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                LinkUtils.openStorePage(activity, activity.getPackageName());
                AnalyticsManager.getInstance().logEventWithValue("ClickRateApp", 1);
            }
            else if ((option.equals("No"))) {
                // Returns before finishAffinity so the form stays on screen for Send or Cancel.
                showFeedbackForm();
                AppPreferences.getInstance().setFlag("dontshowagain", true);
                return;
            }
            else if (option.equals("Send")) {
                String feedback = feedbackInput.getText().toString();
                // For example, "   " is not empty but trims to length 0, so nothing is sent; the
                // thanks toast and the close still happen.
                if (!TextUtils.isEmpty(feedback) && feedback.trim().length() > 0) {
                    new FeedbackSendTask().execute(new String[]{feedback});
                }
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            }
            else if (!option.equals("Cancel")) {
                return;
            }
            else {
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
            }
            // finishAffinity finishes this activity and the ones below it in the task that share
            // its affinity.
            finishAffinity();
        }
    }
}
