/*
 * Receives Firebase Cloud Messaging events and turns each incoming message into a delayed local
 * job. onMessageReceived hands the data payload to AppUtils, stores a title and body in
 * AppPreferences, and calls scheduleFcmWork. scheduleFcmWork enqueues a one-time WorkManager
 * request for FcmWorkerNotifyData, delayed by the configured number of hours. The delay is
 * lengthened when the current hour is before 8, at or after 22, or would pass 22 once the delay is
 * added. New tokens are saved to preferences, and raw intents reach AppUtils after the base class
 * handles them.
 */
package com.obralix.ringtonefree.forphone.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.notify.FcmWorkerNotifyData;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FirebaseNotificationService extends FirebaseMessagingService {

    public static void cancelWorkByTag(Context context, String tag) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    public static void scheduleFcmWork(Context context) {
        // Below API 23 no work is scheduled at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // The stored value is cast to int and used as a number of hours.
        int delayTime = (int) AppPreferences.getInstance().getValue("delayTimeNotify");
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 0 to 23;
        int execTime = 0;
        // Examples: at 03:00 with a 2-hour delay the wait is 2 + 5 = 7 hours, ending at 10:00, and
        // at 23:00 it is 2 + 8 + 1 = 11 hours. At 21:00 with a 3-hour delay, 24 > 22, so the wait
        // is 3 + 8 + 3 = 14 hours. At 10:00 it is simply the delay.
        if (currentHour < 8) {
            execTime = delayTime + (8 - currentHour);
        } else if (currentHour >= 22) {
            execTime = delayTime + 8 + (24 - currentHour);
        } else {
            if (currentHour + delayTime > 22) {
                execTime = delayTime + 8 + (24 - currentHour);
            } else {
                execTime = delayTime;
            }
        }
        // The fixed tag is also saved under "ref_fcm_tag_Work". Each call adds another request
        // with that tag instead of replacing a pending one.
        String workTag = "addTagWorkManager";
        AppPreferences.getInstance().putValue("ref_fcm_tag_Work", workTag);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FcmWorkerNotifyData.class).setInitialDelay(execTime, TimeUnit.HOURS).addTag(workTag).build();
        WorkManager.getInstance(context).beginWith(workRequest).enqueue();

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only persisted here; nothing is sent.
        AppPreferences.getInstance().putValue("FcmToken", token);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        AppUtils.handleNotificationIntent(intent);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppUtils.handleNotificationData(remoteMessage.getData());
        // Empty title or message, or a data-only message, falls back to the app name. Both are
        // stored before the work is scheduled.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification == null || TextUtils.isEmpty(notification.getTitle()) ?
                getString(R.string.app_name) :
                notification.getTitle();

        String msg = notification == null || TextUtils.isEmpty(notification.getBody()) ?
                getString(R.string.app_name) :
                notification.getBody();

        // Each message overwrites these keys, so only the latest title and body are kept, while
        // each message still enqueues its own job.
        AppPreferences.getInstance().putValue("ref_title", title);
        AppPreferences.getInstance().putValue("ref_description", msg);
        FirebaseNotificationService.scheduleFcmWork(getApplicationContext());
    }
}
