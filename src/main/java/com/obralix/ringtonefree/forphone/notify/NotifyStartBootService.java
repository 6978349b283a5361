/*
 * Handles any broadcast it receives and ignores the intent's action.
 */
package com.obralix.ringtonefree.forphone.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obralix.ringtonefree.forphone.SplashActivity;
import com.obralix.ringtonefree.forphone.notification.scheduler.NotificationScheduler;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class NotifyStartBootService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Resets the stored notify scenario id to -1 and then schedules the open-app notification
        // that targets SplashActivity.
        AppPreferences.getInstance().putValue("currentIdScenarioNotify", -1);
        NotificationScheduler.scheduleNotifyWhenOpenApp(context, SplashActivity.class);
    }
}
