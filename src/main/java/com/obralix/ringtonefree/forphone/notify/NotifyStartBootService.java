package com.obralix.ringtonefree.forphone.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obralix.ringtonefree.forphone.prefs.PrefsManager;

public class NotifyStartBootService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Resets the stored scenario index to -1 before scheduling again.
        PrefsManager.getInstance().putInt("currentIdScenarioNotify", -1);
        NotifyScheduler.scheduleNotify(context);
    }
}
