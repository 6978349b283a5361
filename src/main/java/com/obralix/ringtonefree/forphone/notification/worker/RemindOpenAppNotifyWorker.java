/*
 * Drives a chain of reminders to open the app, spaced by an intervals array of day counts.
 * buildNotification uses its run's interval_index to pick the notification entry and a D1, D2, D4,
 * D7 or weekly tracking label, logs a receive event, and returns a builder that opens the named
 * activity. scheduleWork enqueues the next instance with interval_index raised by one and a delay
 * taken from the intervals array. So a run with the default index 0 shows D1, and its successor
 * runs with index 1.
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
import com.obralix.ringtonefree.forphone.utils.AppUtils;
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

public final class RemindOpenAppNotifyWorker extends BaseNotifyWorker {
	
	public static final Companion companion = new Companion(null);
	
	private Context context;
	
	public RemindOpenAppNotifyWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		
		this.context = context;
	}
	
	@Override
	public void scheduleWork() {
		long[] intervals = this.getInputData().getLongArray("intervals");
		// Without an intervals array nothing is enqueued, which ends the chain.
		if (intervals != null) {
			int newIndex = this.getInputData().getInt("interval_index", 0) + 1;
			// The index is clamped to the last element, so the final interval repeats. With four
			// intervals and a stored index of 3, newIndex is 4 and intervals[3] is used again.
			long targetDelay = intervals[Math.min(newIndex, intervals.length - 1)];
			
			LocalDateTime timeTarget = LocalDateTime.now().plusDays(targetDelay);
			LocalDateTime normalizeTimeTarget = NotifyDataLoader.instance.normalizeHour(timeTarget);
			// The intervals array and the raised index are passed on so the next run knows its
			// position in the schedule.
			Data inputData = (new Data.Builder()).putString("activity_name", getInputData().getString("activity_name"))
					.putLongArray("intervals", intervals)
					.putInt("interval_index", newIndex)
					.build();
			
			String log = "ScheduleNotify openapp target " + normalizeTimeTarget.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
			AppUtils.logDebug(log);
			WorkManager workManager = WorkManager.getInstance(context);
			
			// The delay is the whole seconds from now to the normalized target. Tags are copied
			// below, with any time# tag rewritten to that target.
			WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = (new OneTimeWorkRequest.Builder(RemindOpenAppNotifyWorker.class))
					.setInitialDelay(Duration.between(LocalDateTime.now(), normalizeTimeTarget).getSeconds(), TimeUnit.SECONDS)
					.setInputData(inputData);
			Iterable<String> tagList = this.getTags();
			
			Iterator<String> tagIterator = tagList.iterator();
			
			while (tagIterator.hasNext()) {
				String tag = tagIterator.next();
				if (StringsKt.startsWith(tag, "time#", false)) {
					tag = normalizeTimeTarget.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm"));
				}
				
				builder.addTag(tag);
			}
			
			workManager.enqueue(builder.build());
		}
	}
	
	@Override
	public NotificationCompat.Builder buildNotification() throws ClassNotFoundException {
		String activityName = getInputData().getString("activity_name");
		if (activityName != null) {
			int intervalIndex = getInputData().getInt("interval_index", 0);
			List<NotifyData> notifyDataList = NotifyDataLoader.instance.readNotifyData(context, R.raw.notification);
			if (notifyDataList != null) {
				// Indexes past 4 all reuse entry 4, so every run after the fifth shows the same
				// entry.
				NotifyData notify = CollectionsKt.getOrNull(notifyDataList, Math.min(intervalIndex, 4));
				if (notify != null) {
					String trackingTag;
					String notifyType = "repeateachweek";
					trackingTag = "notify_repeat_week";
					// Indexes 0 to 3 get the D1, D2, D4 and D7 labels; any higher index keeps the
					// repeateachweek type and notify_repeat_week tag set above.
					switch (intervalIndex) {
						case 0:
							notifyType = "D1";
							trackingTag = "notify_d1";
							break;
						case 1:
							notifyType = "D2";
							trackingTag = "notify_d2";
							break;
						case 2:
							notifyType = "D4";
							trackingTag = "notify_d4";
							break;
						case 3:
							notifyType = "D7";
							trackingTag = "notify_d7";
							break;
					}
					
					AnalyticsManager.getInstance().logEvent("e3_noti_receive_" + notifyType);
					AnalyticsTracker tracker = AnalyticsTracker.getInstance();
					if (tracker != null) {
						tracker.logNotificationReceive(notifyType);
					}
					
					List<NotifyContent> notifyContentList = notify.getNotifyContent();
					NotifyContent notifyContent = notifyContentList.get(0);
					
					Intent intent = new Intent(getApplicationContext(), Class.forName(activityName));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("notificationIntentKey", true);
					intent.putExtra("notify_tracking_tag", trackingTag);
					// A click action containing #openapp is left out of the extras.
					if (notify.getClickAction() != null && !StringsKt.contains(notify.getClickAction(), "#openapp", false)) {
						intent.putExtra("local_notify_action", notify.getClickAction());
					}
					
					// The request code is the current time in milliseconds cast to int, which
					// keeps its low 32 bits. Separate notifications therefore usually get separate
					// pending intents, and FLAG_UPDATE_CURRENT only affects a matching code.
					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
							(int) System.currentTimeMillis(), intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
					return (new NotificationCompat.Builder(context, "tpnotification_channel_id"))
							.setSmallIcon(R.drawable.ic_notify)
							.setContentTitle(notifyContent.getTitle())
							.setContentText(notifyContent.getContent())
							.setStyle(new NotificationCompat.BigTextStyle())
							.setPriority(NotificationCompat.PRIORITY_DEFAULT)
							.setAutoCancel(true)
							.setContentIntent(pendingIntent);
				}
				
			}
		}
		
		// Returned when no activity name was given, the data cannot be read, or the chosen entry
		// is missing.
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
