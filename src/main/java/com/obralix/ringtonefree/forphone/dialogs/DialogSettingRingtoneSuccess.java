/*
 * A success dialog on the default layout. It picks both messages from the intent extra
 * "confirm_setting_success": "alarm" or "notify", with any other value falling to the ringtone
 * texts. The result goes out as the default "CloseDetailActivity" broadcast.
 */
package com.obralix.ringtonefree.forphone.dialogs;

import android.view.View;

import com.obralix.ringtonefree.forphone.R;

public class DialogSettingRingtoneSuccess extends BaseConfirmDialog {
    @Override
    protected int getFirstMessageResId() {

        findViewById(R.id.first_message).setVisibility(View.VISIBLE);
        // The extra must be present, because equals is called on it directly. For example,
        // "notify" gives the notification title and "ring" gives the ringtone one.
        String confirmAction = getIntent().getStringExtra("confirm_setting_success");
        if(confirmAction.equals("alarm")){
            return R.string.title_popup_set_alarm_succes;
        }else if(confirmAction.equals("notify")){
            return R.string.title_popup_set_notifi_succes;
        }else {
            return R.string.title_popup_set_ringtone_succes;
        }
    }

    @Override
    protected int getSecondMessageResId() {
        findViewById(R.id.second_message).setVisibility(View.VISIBLE);
        // Makes the same choice as the first message, so the title and the text always match.
        String confirmAction = getIntent().getStringExtra("confirm_setting_success");
        if(confirmAction.equals("alarm")){
            return R.string.msg_popup_set_alarm_succes;
        }else if(confirmAction.equals("notify")){
            return R.string.msg_popup_set_notifi_succes;
        }else {
            return R.string.msg_popup_set_ringtone_succes;
        }
    }
}
