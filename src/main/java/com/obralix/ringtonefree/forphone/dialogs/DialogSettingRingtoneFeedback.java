package com.obralix.ringtonefree.forphone.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import lib.common.utils.LinkUtils;

public class DialogSettingRingtoneFeedback extends BaseConfirmDialog {
    private boolean feedbackMode = false;
    private boolean ratedApp = false;
    private String settingType = "";
    private String ringtoneId = "1000000";

    @Override
    protected void onDialogCreated(Bundle savedInstanceState) {
        super.onDialogCreated(savedInstanceState);

        // The dialog is 95% of the screen width (1080 px gives 1026 px), and its height follows
        // the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels*0.95);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getWindow().setLayout(width, height);
        TextView confirmButton = findViewById(R.id.btn_yes);
        confirmButton.setText(R.string.feedback_message);

        // The feedback input stays hidden until the first confirm switches the dialog to feedback
        // mode.
        findViewById(R.id.feedback_input).setVisibility(View.GONE);
        // Both extras overwrite the field defaults. The setting type picks the message texts and
        // forms the feedback tag.
        settingType = getIntent().getStringExtra("confirm_setting_success");
        ringtoneId = getIntent().getStringExtra("ringtoneId");
        feedbackMode = false;
        ((TextView)findViewById(R.id.first_message)).setText(getFirstMessageResId());

        // Each button is null-checked, so layouts without it still work.
        if (findViewById(R.id.btn_rate_app) != null) {
            // The flag is kept in preferences, so after one rating the button stays hidden on
            // later openings.
            if(AppPreferences.getInstance().getFlag("rate_app_key")){
                findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
            } else {
                View.OnClickListener rateApp = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinkUtils.openStorePage(getApplicationContext(), getPackageName());
                        // With ratedApp set, a later cancel skips super.sendResultAndFinish(false).
                        ratedApp = true;
                        AppPreferences.getInstance().putValue("rate_app_key", Boolean.TRUE);
                        finish();
                    }
                };
                findViewById(R.id.btn_rate_app).setOnClickListener(rateApp);
            }
        }

        if (findViewById(R.id.btn_share_app) != null) {
            View.OnClickListener shareApp = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.shareApp(DialogSettingRingtoneFeedback.this);
                }
            };
            findViewById(R.id.btn_share_app).setOnClickListener(shareApp);
        }

        if (findViewById(R.id.icon_close) != null) {
            View.OnClickListener quit = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            };
            findViewById(R.id.icon_close).setOnClickListener(quit);

        }


    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_feedback_ringtone;
    }



    @Override
    protected int getFirstMessageResId() {
        if(settingType.equals("alarm")){
            return R.string.msg_congratulations_new_alarm;
        } else if(settingType.equals("notify")){
            return R.string.msg_congratulations_new_notification;
        } else{
            return R.string.msg_congratulations_new_ringtone;
        }
    }

    /**
     * Confirming takes two steps. The first press turns the dialog into a feedback form, and the
     * second sends it.
     */
    @Override
    protected void sendResultAndFinish(boolean confirm) {
        if (confirm) {
            if (!feedbackMode) {
                feedbackMode = true;
                findViewById(R.id.btn_rate_app).setVisibility(View.GONE);
                findViewById(R.id.btn_share_app).setVisibility(View.GONE);
                findViewById(R.id.feedback_input).setVisibility(View.VISIBLE);
                TextView confirmButton = findViewById(R.id.btn_yes);
                confirmButton.setText(R.string.send);
                ((TextView) findViewById(R.id.first_message)).setText(getFeedbackMessageResId());
                String sendingEmail = AppPreferences.getInstance().getEmail();
                // The email field appears only when no address is stored yet.
                if (TextUtils.isEmpty(sendingEmail)) {
                    findViewById(R.id.email_input).setVisibility(View.VISIBLE);
                }
            } else { //feedback
                // The thank-you toast shows before sending, whatever the outcome of the send.
                Toast.makeText(getApplicationContext(), R.string.msg_feedback_thank_you, Toast.LENGTH_LONG).show();
                try {
                    String feedback = String.valueOf(((EditText) findViewById(R.id.feedback_input)).getText());
                    String sendingEmail = String.valueOf(((EditText) findViewById(R.id.email_input)).getText());
                    // A typed email takes priority over the stored one. It is saved only if valid,
                    // but it is sent either way.
                    if(TextUtils.isEmpty(sendingEmail)){
                        sendingEmail = AppPreferences.getInstance().getEmail();
                    } else if(AppUtils.isValidEmail(sendingEmail)){
                        AppPreferences.getInstance().setEmail(sendingEmail);
                    }
                    // Without an email the task gets two arguments, otherwise three. The last
                    // argument is type_id, for example "alarm_123".
                    if(TextUtils.isEmpty(sendingEmail)){
                        new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback, settingType + "_" + ringtoneId);
                    } else {
                        new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedback, sendingEmail, settingType + "_" + ringtoneId);
                    }

                } catch (Exception e) {
                    AppUtils.logError(e);
                }

                super.sendResultAndFinish(true);
            }
        } else { //cancel
            if (!ratedApp) {
                super.sendResultAndFinish(false);
            }
        }
    }

    protected int getFeedbackMessageResId() {
        if(settingType.equals("alarm")){
            return R.string.msg_feedback_new_alarm;
        } else if(settingType.equals("notify")){
            return R.string.msg_feedback_new_notification;
        } else{
            return R.string.msg_feedback_new_ringtone;
        }
    }

    /**
     * The task is static, so it keeps no reference to the dialog.
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            String feedback = strings[0];
            String email = "";
            String ringId = "ring_1000000";
            // Three arguments are feedback, email and ring id. Two are feedback and ring id. One
            // keeps an empty email and the default id.
            if(strings.length > 2){
                email = strings[1];
                ringId = strings[2];
            } else if(strings.length > 1){
                ringId = strings[1];
            }

            // Blank or single-character feedback is not sent.
            if (feedback != null && feedback.trim().length() > 1) {
                RingtoneRepository.sendFeedback(feedback, email, ringId, 0);
            }
            return null;
        }
    }
}
