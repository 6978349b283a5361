package com.obralix.ringtonefree.forphone.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SplashActivity;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.model.Notify;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.StatsUtils;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import com.google.gson.Gson;

import me.leolin.shortcutbadger.ShortcutBadger;

import lib.common.utils.LinkUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationJobService extends JobService {
    /**
     * The count is static, so it grows across jobs for the life of the process and starts from
     * zero after a restart.
     */
    private static final AtomicInteger badgeCount = new AtomicInteger();

    @Override
    public boolean onStartJob(JobParameters params) {
        AppUtils.log("onStartJob " + params.getJobId());
        // Jobs flagged ntfJob carry one notification in ntfJobInfo. Any other job triggers a fetch
        // instead.
        Boolean isNotifyJob = params.getExtras().getBoolean("ntfJob");
        if(isNotifyJob) {
            String notifyJobInfo = params.getExtras().getString("ntfJobInfo");

            new NotificationTask(this, getApplicationContext(), params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notifyJobInfo);
        } else{
            NotifyHelper.fetchNotifications(getApplicationContext());
        }
        // Returning true tells the scheduler the work continues asynchronously; a notification
        // job's task calls jobFinished when it ends.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppUtils.log("onStopJob " + params.getJobId());

        return true;
    }

    private static class NotificationTask extends AsyncTask<String, Integer, Notify> {
        private WeakReference<Context> contextRef;
        private NotificationJobService service;
        private JobParameters params;
        public NotificationTask(NotificationJobService service, Context context, JobParameters params) {
            this.contextRef = new WeakReference<Context>(context);
            this.service = service;
            this.params = params;
        }

        @Override
        protected Notify doInBackground(String... strings) {
            try {
                Context context = contextRef.get();
                if(context != null) {
                    String notificationInfo = strings[0];
                    // Any exception here, including a bad job string, is logged and gives null, so
                    // the notification is not marked sent.
                    Notify ntfc = new Gson().fromJson(notificationInfo, Notify.getGsonType());
                    service.showNotification(context, ntfc);
                    return ntfc;
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, "Failed to send notification");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Notify notify) {
            super.onPostExecute(notify);

            // markSent runs on the main thread, and only when a notification was handled and the
            // context is still alive.
            if(notify != null && contextRef.get() != null) {
                NotifyHelper.markSent(contextRef.get(), notify.getId(), notify.getType());
            }
            service.jobFinished(params, false);
        }
    }


    private void showNotification(Context context, Notify ntfc){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Non-"open" notifications are posted only from 08:00 to 21:59 local time. Outside those
        // hours they are dropped, yet still returned and marked sent. The "open" type never posts.
        if((hour >= 8 && hour < 22)
                && !"open".equals(ntfc.getType())) {
            ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount.incrementAndGet());

            String appName = context.getResources().getString(R.string.app_name);
            StringBuilder messageBuilder = new StringBuilder();
            String tpAppName = ntfc.getName();
            if(tpAppName != null && tpAppName.length() > 0) {
                // A template name replaces APP_NAME with the app's name, so "New in APP_NAME"
                // shows the real name.
                appName = tpAppName.replace("APP_NAME", appName);
            }
            messageBuilder.append(ntfc.getDescription());

            String openApp = "";
            String onSearchKey = "";
            if (ntfc.getObjectId() != null) {
                // The id is lowercased and replace removes every occurrence of the prefix. Both
                // extras default to empty.
                if (ntfc.getObjectId().toLowerCase().contains("moreapp:")) {
                    openApp = ntfc.getObjectId().toLowerCase().replace("moreapp:", "");
                }
                if (ntfc.getObjectId().toLowerCase().contains("keysearch:")) {
                    onSearchKey = ntfc.getObjectId().toLowerCase().replace("keysearch:", "");
                }
            }

            Intent notifyIntent = getLaunchIntent(context);
            notifyIntent.putExtra("openApp", openApp);
            notifyIntent.putExtra("onSearchKey", onSearchKey);
            notifyIntent.putExtra("idLastSent", ntfc.getId());
            notifyIntent.putExtra("ntfType", ntfc.getType());
            // A request code taken from the current time gives each notification its own
            // PendingIntent. Two notifications in the same millisecond share one.
            int reqHashCode = String.valueOf(System.currentTimeMillis()).hashCode();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, reqHashCode, notifyIntent, 0);

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(appName);
            // API 26 and above require a channel, so the builder is recreated with a channel id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder = new Notification.Builder(context, "tpnotification_channel_id")
                        .setContentTitle(appName);
            }
            builder.setStyle(new Notification.BigTextStyle().bigText(messageBuilder.toString()))
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(context.getResources(),
                                    getMessageIconRes()));

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder.setSmallIcon(getNotifyIconRes());
            } else{
                builder.setSmallIcon(getMessageIconRes());
            }
            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A time-based id keeps new notifications from replacing earlier ones.
            int notifyId = String.valueOf(System.currentTimeMillis()).hashCode();
            manager.notify(notifyId, notification);
            saveLastCollection(ntfc);
            StatsUtils.recordNotificationShown();
        } else {
            // open a page of app
            if("open".equals(ntfc.getType())){
                String objectId = ntfc.getObjectId().toLowerCase();
                if(objectId.contains("keysearch:")){
                    Intent i = getLaunchIntent(context);
                    i.putExtra("onSearchKey", objectId.replace("keysearch:", ""));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                } else if(objectId.contains("moreapp:")){
                    LinkUtils.openStorePage(context.getApplicationContext(), objectId.replace("moreapp:", ""));
                    if(AnalyticsManager.getInstance() != null){
                        AnalyticsManager.getInstance().logItemEvent("GPlayMore", ntfc.getId(), objectId.replace("moreapp:", ""), 1);
                    }
                }

            }

        }
    }

    protected Intent getLaunchIntent(Context context){
        return new Intent(context, SplashActivity.class);
    }

    protected int getMessageIconRes(){
        return R.drawable.message_icon;
    }

    protected int getNotifyIconRes(){
        return R.drawable.ic_notify;
    }

    protected void saveLastCollection(Notify ntfc){
        if("collection".equals(ntfc.getType())) {
            // "keysearch:#pop" is stored as "pop". This match is case-sensitive, unlike the
            // lowercased matching above.
            AppPreferences.getInstance().putValue("lastCollection", ntfc.getObjectId().replace("keysearch:#", ""));
        }
    }
}
