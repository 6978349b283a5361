/*
 * Shows a scheduled reminder notification and then queues the next one, as a job run by the
 * Firebase JobDispatcher. onStartJob reads the title, description, collection and scenario id from
 * the job extras and passes them as strings to ShowNotificationTask on the thread pool. The task
 * builds the notification through showNotification off the main thread, then on the main thread
 * reschedules through NotifyScheduler unless the id is 1234567. It ends the job with jobFinished.
 * A job started without parameters only reschedules and ends at once.
 */
package com.obralix.ringtonefree.forphone.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SplashActivity;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

public class NotifyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters == null) {
            NotifyScheduler.scheduleNotify(this);
        } else {
            String notificationTitle = jobParameters.getExtras().getString("notificationTitleKey");
            String notificationDescription = jobParameters.getExtras().getString("notificationDescriptionKey");
            String onCollection = jobParameters.getExtras().getString("onCollectionKey");
            // Bundle.getInt gives 0 when the key is absent, so a missing id still leads to
            // rescheduling.
            int currentIdScenario = jobParameters.getExtras().getInt("notificationIdKey");
            new ShowNotificationTask(this, getApplicationContext(), jobParameters).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    notificationTitle, notificationDescription, onCollection, String.valueOf(currentIdScenario));
        }
        // With parameters the task goes on after this returns and calls jobFinished when done.
        return jobParameters != null;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a job stopped before jobFinished is not retried.
        return false;
    }

    void showNotification(Context context, String title, String description, String onCollection) {
        boolean tracking = true;
        // Uses the device's default time zone, so 21:59 local time passes the check below and
        // 22:00 does not.
        int hour = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
        // Only notify between 8:00 and 22:00
        if (hour >= 8 && hour < 22 && !AppUtils.isNotificationDisabled(context)) {
            AnalyticsTracker.getInstance().logEvent("TriggerNotify_sdk" + Build.VERSION.SDK_INT, 1);

            Intent resultIntent = new Intent(context, SplashActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            resultIntent.putExtra("notificationIntentKey", tracking);
            resultIntent.putExtra("onCollectionKey", onCollection);

            // The hash of the current time string serves as the request code, so a new
            // notification usually does not reuse an earlier pending intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    String.valueOf(System.currentTimeMillis()).hashCode(), resultIntent, 0);

            if (description != null && onCollection != null) {
                // Each "ABC" in the description is replaced with the collection name; a null
                // description or collection leaves the text as it is.
                if (description.contains("ABC")) {
                    description = description.replace("ABC", onCollection);
                }
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every call from Android O on; the channel is created here before the
                // builder names it below.
                NotificationChannel mChannel = new NotificationChannel(
                        "tpnotification_channel_id", "NotifyNewRingtoneFreeApp",
                        NotificationManager.IMPORTANCE_HIGH);

                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "tpnotification_channel_id")
                    .setContentTitle(title)
                    .setContentText(description)
                    .setLargeIcon(((BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.logo_tp_new))))
                    .setSmallIcon(R.drawable.ic_notify)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setAutoCancel(tracking)
                    .setContentIntent(resultPendingIntent);


            // The id is the same time-based hash, so notifications usually stack rather than
            // replace one another.
            Objects.requireNonNull(mNotificationManager).notify(String.valueOf(System.currentTimeMillis()).hashCode(), mBuilder.build());
        }
    }

    private static class ShowNotificationTask extends AsyncTask<String, Integer, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; it stays 0 if parsing fails, which
         * allows rescheduling.
         */
        private int currentScheduleId = 0;
        /**
         * The context is held weakly, so onPostExecute skips rescheduling once it has been
         * collected.
         */
        private final WeakReference<Context> mContext;
        private final NotifyJobService notifyJobService;
        private final JobParameters jobParameters;

        public ShowNotificationTask(NotifyJobService notifyJobService, Context context, JobParameters jobParameters) {
            this.mContext = new WeakReference<>(context);
            this.notifyJobService = notifyJobService;
            this.jobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Index 3 holds the id as text because the task's parameters are all strings.
            String currentScheduleIdString = strings[3];
            try {
                currentScheduleId = Integer.parseInt(currentScheduleIdString);
            } catch (NumberFormatException e) {
                AppUtils.logError(e, "Error parser Schedule Id");
            }

            notifyJobService.showNotification(mContext.get(), strings[0], strings[1], strings[2]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mContext.get() != null) {
                // The id 1234567 is not rescheduled
                if (currentScheduleId != 1234567) {
                    NotifyScheduler.scheduleNotify(mContext.get());
                }
            }
            // Runs even when the context is gone, and passes false so the job itself is not
            // rescheduled.
            notifyJobService.jobFinished(jobParameters, false);
        }
    }
}
