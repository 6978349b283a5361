/*
 * Asks for one permission: the title and description are chosen by API level as in
 * DialogContactPermissionConfirm, without the contact texts. The result is broadcast as
 * "CloseDetailActivity" with SendFrom set to the fixed "Dialog" instead of the class name.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.obralix.ringtonefree.forphone.R;

public class DialogPermissionConfirm extends BaseConfirmDialog {
    @Override
    protected int getSecondMessageResId() {
        // No visibility change here, so the second message appears only if the layout shows it by
        // default.
        return R.string.permission_require;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);

        // API 29 and later get the ringtone-setting texts; older versions get the storage texts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            setTitleText(R.string.permission_set_ring_title);
            setDescriptionText(R.string.permission_set_ringtone);
        }else {
            setTitleText(R.string.permission_storage_title);
            setDescriptionText(R.string.permission_storage);
        }
        setYesButtonText(R.string.allow);
        setNoButtonText(R.string.deny);
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}
