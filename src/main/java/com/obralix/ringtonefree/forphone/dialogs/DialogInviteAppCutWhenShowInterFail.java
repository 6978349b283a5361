/*
 * A full-screen variant of the install invite. Its results log install or skip tagged "interfail"
 * and are broadcast as "confirmInviteCut", like DialogConfirmInviteAppCut. Here only the close
 * image is wired; approving depends on the base yes button, if the layout has one.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;

public class DialogInviteAppCutWhenShowInterFail extends BaseConfirmDialog {

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        // Logging runs once per dialog, because the base calls this hook once.
        if(isApproved){
            AnalyticsManager.getInstance().logEvent("e2_invite_app_install");
            AnalyticsTracker.getInstance().logInvite("install", "interfail");
        }else {
            AnalyticsManager.getInstance().logEvent("e2_invite_app_skip");
            AnalyticsTracker.getInstance().logInvite("skip", "interfail");
        }
        Intent intent = new Intent("confirmInviteCut");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    private void onCloseClick(View view){
        sendResultAndFinish(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Fills the screen height, unlike the wrap-content height of the other invite.
        getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(true);

        findViewById(R.id.img_close).setOnClickListener(this::onCloseClick);
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.dialog_invite_cut_when_show_inter_fail;
    }
}
