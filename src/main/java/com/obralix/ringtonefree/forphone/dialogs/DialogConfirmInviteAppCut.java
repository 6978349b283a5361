/*
 * Shows the invite layout at 95% of screen width. Install, through layout_btn_invite_cut or the
 * base yes button, approves; the close image skips. Each result logs an install or skip event
 * tagged "afterdown" to two analytics trackers and is broadcast as "confirmInviteCut".
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;

public class DialogConfirmInviteAppCut extends BaseConfirmDialog {

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        // Logging sits here, so it runs once per dialog inside the single sendResultAndFinish
        // call, whichever way the dialog closed.
        if(isApproved){
            AnalyticsManager.getInstance().logEvent("e2_invite_app_install");
            AnalyticsTracker.getInstance().logInvite("install", "afterdown");
        }else {
            AnalyticsManager.getInstance().logEvent("e2_invite_app_skip");
            AnalyticsTracker.getInstance().logInvite("skip", "afterdown");
        }
        Intent intent = new Intent("confirmInviteCut");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    private void onInstallClick(View view){
        sendResultAndFinish(true);
    }
    private void onSkipClick(View view){
        sendResultAndFinish(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, a 1080 px wide display gives (int)(1080 × 0.95) = 1026 px, and the height
        // wraps the content.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(true);

        setYesButtonText(R.string.invite_cut_install);

        // These handlers add to the base yes/no listener. Both views must exist in this layout,
        // since findViewById's result is used directly.
        findViewById(R.id.layout_btn_invite_cut).setOnClickListener(this::onInstallClick);
        findViewById(R.id.img_close).setOnClickListener(this::onSkipClick);
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.dialog_invite_app_cut_ringtone;
    }
}
