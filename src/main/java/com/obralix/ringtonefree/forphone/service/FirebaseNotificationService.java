package com.obralix.ringtonefree.forphone.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.p;
import androidx.work.x;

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
        x.i(context).c(tag);
    }

    /**
     * Schedules nothing below API 23. The delay is in hours and pushed out of the 22:00-08:00
     * window.
     */
    public static void scheduleFcmWork(Context context) {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT < 23) return;
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int delayTime = (int) AppPreferences.getInstance().getValue("delayTimeNotify");
        // With a 2-hour delay, 03:00 gives 2 + 5 = 7 hours, and 23:00 gives 2 + 8 + 1 = 11 hours.
        int cur_time = calendar.get(Calendar.HOUR_OF_DAY); // 0 to 23;
        int execTime = 0;
        if (cur_time < 8) {
            execTime = delayTime + (8 - cur_time);
        } else if (cur_time >= 22) {
            execTime = delayTime + 8 + (24 - cur_time);
        } else {
            if (delayTime + execTime > 22) {
                execTime = delayTime + 8 + (24 - cur_time);
            } else {
                execTime = delayTime;
            }
        }
        // The tag is a fixed string saved under ref_fcm_tag_Work, so the same value can be passed
        // to cancelWorkByTag.
        String rand = "addTagWorkManager";
        AppPreferences.getInstance().putValue("ref_fcm_tag_Work", rand);
        p workerUpload = new p.a(FcmWorkerNotifyData.class).f(execTime, TimeUnit.HOURS).a(rand).b();
        x.i(context).a(workerUpload).a();

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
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
        // Empty title or message falls back to the app name. Both are stored before the work is
        // scheduled.
        String title = TextUtils.isEmpty(remoteMessage.getNotification().getTitle()) ?
                getString(R.string.app_name) :
                remoteMessage.getNotification().getTitle();

        String msg = TextUtils.isEmpty(remoteMessage.getNotification().getBody()) ?
                getString(R.string.app_name) :
                remoteMessage.getNotification().getBody();

        AppPreferences.getInstance().putValue("ref_title", title);
        AppPreferences.getInstance().putValue("ref_description", msg);
        FirebaseNotificationService.scheduleFcmWork(getApplicationContext());
    }
}
