/*
 * A WorkManager job that posts one notification and reports success. The notification's title,
 * text and launch extras are read from values stored in AppPreferences, and the stored work tag is
 * cleared after posting. Tapping the notification starts StartActivity in a fresh task, carrying
 * the five stored ref_ values as extras.
 */
package com.obralix.ringtonefree.forphone.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.StartActivity;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

public class FcmWorkerNotifyData extends Worker {

    public FcmWorkerNotifyData(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The hash of the current time in milliseconds serves as both the notification id and the
        // PendingIntent request code. Runs at different milliseconds therefore usually get a
        // separate notification and PendingIntent instead of replacing an earlier one.
        int idNotify = String.valueOf(System.currentTimeMillis()).hashCode();
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK drops
        // any existing task, so StartActivity becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("openApp", AppPreferences.getInstance().getStringOrEmpty("ref_openApp"));
        intent.putExtra("onSearchKey", AppPreferences.getInstance().getStringOrEmpty("ref_onSearchKey"));
        intent.putExtra("onHashTag", AppPreferences.getInstance().getStringOrEmpty("ref_onHashTag"));
        intent.putExtra("onRequest", AppPreferences.getInstance().getStringOrEmpty("ref_onRequest"));
        intent.putExtra("onData", AppPreferences.getInstance().getStringOrEmpty("ref_onData"));

        // ONE_SHOT lets this PendingIntent fire only once. Android 12 and later require IMMUTABLE
        // or MUTABLE to be given.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), idNotify, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later, the notification is shown only if a channel with this id has
        // been created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "tpnotification_channel_fcm_id")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(AppPreferences.getInstance().getStringOrEmpty("ref_title"))
                .setContentText(AppPreferences.getInstance().getStringOrEmpty("ref_description"))
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(idNotify, builder.build());
        AppPreferences.getInstance().putValue("ref_fcm_tag_Work", "");
        return Result.success();
    }

}
