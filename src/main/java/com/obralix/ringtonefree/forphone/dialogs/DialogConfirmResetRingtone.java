/*
 * Uses the default layout with its second message shown, and broadcasts the choice as
 * "confirmResetRingtone" carrying only isApproved.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.view.View;

import com.obralix.ringtonefree.forphone.R;

public class DialogConfirmResetRingtone extends BaseConfirmDialog {

    @Override
    protected int getSecondMessageResId() {
        // This works only because the base onCreate calls this hook after setContentView. The view
        // is made visible before the base sets its text.
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.msg_confirm_reset_ringtone;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("confirmResetRingtone");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}
