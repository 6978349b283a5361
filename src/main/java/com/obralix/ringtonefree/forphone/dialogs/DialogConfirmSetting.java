/*
 * Uses the default layout with its second message shown and broadcasts "confirmSettingRingtone".
 * It also logs the screen view "R2_Detail_Screen" every time the dialog resumes.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.view.View;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;

public class DialogConfirmSetting extends BaseConfirmDialog {

    @Override
    protected int getSecondMessageResId() {

        // The base onCreate calls this after setContentView, so the view exists by then.
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        return R.string.setting_confirm_ring;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("confirmSettingRingtone");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected void onResume() {
        // onResume runs on every return to the foreground, so the screen view can be logged more
        // than once per dialog.
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R2_Detail_Screen");
    }
}
