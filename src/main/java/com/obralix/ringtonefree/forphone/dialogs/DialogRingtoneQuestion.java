/*
 * Gates an unlock behind a sum question. onCreate shows two random numbers below 50, and the user
 * types their sum. submitAnswer compares the typed value with expectedSum and broadcasts
 * "UnlockItem" with the class name, isApproved (the answer button versus no, back or close) and
 * isCorrect, then finishes. The answered flag links onDestroy to submitAnswer, so a dialog closed
 * any other way, such as by an outside touch, still sends a refusal.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import java.util.Random;

public class DialogRingtoneQuestion extends AppCompatActivity {

    /**
     * Set only by generateQuestion, and 0 until onCreate has run.
     */
    private int expectedSum = 0;
    private boolean answered = false;
    protected TextView titleView;
    protected TextView questionView;

    /**
     * nextInt(50) gives 0 to 49, so the sum is 0 to 98. For example, 12 and 30 store 42 and return
     * "12 + 30 = ".
     */
    private String generateQuestion() {
        Random random = new Random();
        int firstOperand = random.nextInt(50);
        int secondOperand = random.nextInt(50);
        expectedSum = firstOperand + secondOperand;
        AppUtils.logDebug("questionResult = " + expectedSum);
        return String.valueOf(firstOperand).concat(" + ").concat(String.valueOf(secondOperand)).concat(" = ");
    }

    protected int getTitleResId(){
        return R.string.msg_popup_unlock_ringtone;
    }

    protected void submitAnswer(Boolean isApproved) {

        // Starts false, so empty or non-numeric input, which makes parseInt throw, counts as
        // wrong. For example, with 42 expected, "42" gives true and "" gives false.
        boolean isCorrect = false;
        try {
            EditText answerInput = findViewById(R.id.answer);
            if (expectedSum == Integer.parseInt(answerInput.getText().toString())) {
                isCorrect = true;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        // Approval and correctness are sent as separate extras.
        Intent intent = new Intent("UnlockItem");
        intent.putExtra("SendFrom", this.getClass().getSimpleName());
        intent.putExtra("isApproved", isApproved);
        intent.putExtra("isCorrect", isCorrect);
        getApplicationContext().sendBroadcast(intent);
        // A result is sent once: onDestroy sends none after this.
        answered = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back sends a refusal first; submitAnswer then sets answered, so onDestroy adds nothing.
        submitAnswer(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_question);
        // An outside touch closes the dialog without calling submitAnswer; onDestroy covers that
        // case.
        setFinishOnTouchOutside(true);
        findViewById(R.id.btn_no).setOnClickListener(new AnswerClickListener());
        findViewById(R.id.answer_btn).setOnClickListener(new AnswerClickListener());
        titleView = findViewById(R.id.txtMessageDialog);
        titleView.setText(getTitleResId());
        questionView = findViewById(R.id.question_txt);
        questionView.setText(generateQuestion());
    }

    private class AnswerClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Only the answer button counts as approved; btn_no gives false.
            answered = (v.getId() == R.id.answer_btn);
            submitAnswer(answered);
        }
    }

    @Override
    protected void onDestroy() {
        // Sends a not-approved result when the dialog closes without a result sent, for example on
        // an outside touch.
        if(!answered){
            submitAnswer(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts focus in the answer field on every resume so that typing goes there.
        if(findViewById(R.id.answer) !=null){
            findViewById(R.id.answer).requestFocus();
        }
    }
}
