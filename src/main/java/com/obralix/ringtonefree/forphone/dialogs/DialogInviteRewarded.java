/*
 * Shows a rewarded-ad invite at 90% width with its own window animation, and logs a screen view on
 * each resume. It broadcasts "confirmWatchAds" like DialogConfirmWatchAds, plus
 * inviteRewarded=true, which marks results from this dialog apart.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;

public class DialogInviteRewarded extends BaseConfirmDialog {
    // Always uses the rewarded layout, whatever layout the base class asks for
    @Override
    public void setContentView(int layoutResID) {
        // Ignoring layoutResID makes getLayoutResId have no effect for this class.
        super.setContentView(R.layout.dialog_invite_rewarded);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // For example, 1080 px gives (int)(1080 × 0.90) = 972 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        getWindow().setWindowAnimations(R.style.style_dialog_watch_ads);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("confirmWatchAds");
        intent.putExtra("isApproved", isApproved);
        intent.putExtra("inviteRewarded", true);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R2_Detail_Screen");
    }
}
