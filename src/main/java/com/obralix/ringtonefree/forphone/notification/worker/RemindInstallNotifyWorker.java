/*
 * Shows a weekly install reminder and keeps it recurring. scheduleWork enqueues another instance
 * of this worker interval_days ahead, or 7 days when unset, and passes the activity name and
 * interval on so every later run uses the same spacing. buildNotification takes the first content
 * of the fifth entry in the notification raw JSON and logs receive events to both analytics
 * services. It then returns a builder whose tap opens the named activity, or null if the name or
 * any entry along the way is missing.
 */
package com.obralix.ringtonefree.forphone.notification.worker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.notify.model.NotifyContent;
import com.obralix.ringtonefree.forphone.notify.model.NotifyData;
import com.obralix.ringtonefree.forphone.notify.util.NotifyDataLoader;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RemindInstallNotifyWorker extends BaseNotifyWorker {
	
	public static final Companion companion = new Companion(null);
	
	private Context context;
	
	public RemindInstallNotifyWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		
		this.context = context;
	}
	
	@Override
	public void scheduleWork() {
		// The interval is written back into the next request's data, so the spacing persists
		// across the whole chain.
		long intervalDays = getInputData().getLong("interval_days", 7);
		Data inputData = new Data.Builder()
				.putString("activity_name", getInputData().getString("activity_name"))
				.putLong("interval_days", intervalDays)
				.build();
		
		LocalDateTime timeTarget = LocalDateTime.now().plusDays(intervalDays);
		// The target is now plus the interval, passed through normalizeHour; the delay and the
		// time# tag below both use this normalized value.
		LocalDateTime normalizeTimeTarget = NotifyDataLoader.instance.normalizeHour(timeTarget);
		
		WorkManager workManager = WorkManager.getInstance(context);
		
		WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(RemindInstallNotifyWorker.class);
		Iterable<String> tagList = this.getTags();
		Iterator<String> tagIterator = tagList.iterator();
		
		// This worker's tags are copied onto the next request, with any tag starting with time#
		// replaced by the normalized target in dd-MM-yyyy HH:mm form.
		while (tagIterator.hasNext()) {
			String tag = tagIterator.next();
			if (StringsKt.startsWith(tag, "time#", false)) {
				tag = normalizeTimeTarget.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm"));
			}
			
			builder.addTag(tag);
		}
		
		Duration delay = Duration.between(LocalDateTime.now(), normalizeTimeTarget);
		workManager.enqueue(builder.setInitialDelay(delay.getSeconds(),
				TimeUnit.SECONDS).setInputData(inputData).build());
	}
	
	@Override
	public NotificationCompat.Builder buildNotification() throws ClassNotFoundException {
		String activityName = getInputData().getString("activity_name");
		if (activityName != null) {
			List<NotifyData> notifyDataList = NotifyDataLoader.instance.readNotifyData(context, R.raw.notification);
			if (notifyDataList != null) {
				// This reminder uses entry index 4. getOrNull gives null when the list has fewer
				// than five entries, and the method then returns null.
				NotifyData notify = CollectionsKt.getOrNull(notifyDataList, 4);
				if (notify != null) {
					List<NotifyContent> notifyContentList = notify.getNotifyContent();
					if (notifyContentList != null) {
						NotifyContent notifyContent = CollectionsKt.getOrNull(notifyContentList, 0);
                        if (notifyContent != null) {
                            // The parts join to e3_noti_receive_repeat_each_week. It goes to
                            // AnalyticsManager on every run, but to AnalyticsTracker through
                            // logEventOnce.
                            String eventName = "e3_noti_receive_repeat"+"_each"+"_"+"week";
                            AnalyticsManager.getInstance().logEvent(eventName);
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            if (tracker != null) {
                                tracker.logEventOnce(eventName);
                            }

                            Intent intent = new Intent(getApplicationContext(), Class.forName(activityName));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("notificationIntentKey", true);
                            intent.putExtra("notify_tracking_tag", "notify_install");
                            String clickAction = notify.getClickAction();
                            // A click action containing #openapp is not forwarded, so the activity
                            // then gets only the tracking extras.
                            if (clickAction != null && !StringsKt.contains(notify.getClickAction(), "#openapp", false)) {
                                intent.putExtra("local_notify_action", notify.getClickAction());
                            }

                            // A fixed request code of 11 is used with FLAG_ONE_SHOT, so the
                            // pending intent can be sent only once.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 11, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                            AnalyticsManager.getInstance().logEvent("e3_noti_receive_Install");
                            AnalyticsTracker installTracker = AnalyticsTracker.getInstance();
                            if (installTracker != null) {
                                installTracker.logNotificationReceive("Install");
                            }
                            return (new NotificationCompat.Builder(this.context, "tpnotification_channel_id"))
                                    .setStyle(new NotificationCompat.BigTextStyle())
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setAutoCancel(true)
                                    .setContentTitle(notifyContent.getTitle())
                                    .setContentText(notifyContent.getContent())
                                    .setContentIntent(pendingIntent);
                        }
					}

				}
			}
		}
		
		// Reached whenever the activity name, the data list, the fifth entry, its content list or
		// its first content is null.
		return null;
	}
	
	public static final class Companion {
		
		private Companion() {
		}
		
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
