/*
 * Shows an internet-disconnected message. Yes opens the system Settings screen, and both choices
 * close the dialog without a broadcast.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.obralix.ringtonefree.forphone.R;

public class DialogRequireInternet extends BaseConfirmDialog {
    @Override
    protected int getFirstMessageResId() {
        findViewById(R.id.first_message).setVisibility(View.VISIBLE);
        return R.string.internet_disconnected;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        // The base skips the broadcast when this returns null, so only closing happens.
        return null;
    }

    @Override
    protected void sendResultAndFinish(boolean isApproved) {
        if(isApproved){
            // Settings starts before super.sendResultAndFinish finishes this dialog. The later
            // finish() call passes false, so Settings is not opened twice.
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        }
        super.sendResultAndFinish(isApproved);
    }
}
