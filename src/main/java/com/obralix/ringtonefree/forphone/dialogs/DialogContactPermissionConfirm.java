/*
 * Asks for two permission groups on one screen. The title and description show ringtone-setting
 * texts on API 29 (Q) and later and storage texts before that, while the subtitle pair shows
 * contact texts. The buttons read Allow and Deny, and the result is broadcast as
 * "CloseDetailActivity" with this class's simple name.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obralix.ringtonefree.forphone.R;

public class DialogContactPermissionConfirm extends BaseConfirmDialog {
    @Override
    public int getSecondMessageResId() {
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.permission_require;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);

        // VERSION_CODES.Q is API level 29.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            setTitleText(R.string.permission_set_ring_title);
            setDescriptionText(R.string.permission_set_ringtone);
        }else {
            setTitleText(R.string.permission_storage_title);
            setDescriptionText(R.string.permission_storage);
        }
        // Each setter shows its view and sets its text only when the layout has that view.
        setSubtitleText(R.string.permission_contact_title);
        setSubDescriptionText(R.string.permission_contact);
        setYesButtonText(R.string.allow);
        setNoButtonText(R.string.deny);
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", this.getClass().getSimpleName());
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}
