/*
 * Shows the watch-ads layout as a full-width sheet anchored to the bottom of the screen. Its first
 * message is passed through AppUtils.formatText, and the choice is broadcast as "confirmWatchAds".
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

public class DialogConfirmWatchAds extends BaseConfirmDialog {


    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_invite_watch_ads;
    }

    @Override
    protected int getFirstMessageResId() {
        return R.string.watch_ads_confirm_ring;
    }

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("confirmWatchAds");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full display width, bottom and horizontally centred; the height wraps the content.
        int width = getResources().getDisplayMetrics().widthPixels;
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Replaces the plain text that the base onCreate set from the same resource with the
        // formatted version. It relies on the watch-ads layout having first_message, because
        // firstMessageView is used directly.
        firstMessageView.setText(AppUtils.formatText(getBaseContext().getString(getFirstMessageResId())));
    }
}
