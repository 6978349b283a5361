/*
 * Shows a weekly sale-off notification and schedules its next run. buildNotification first checks
 * the account gate. It then reads the target activity name from the work input and picks a random
 * notice from a raw JSON resource. The notification it builds opens that activity. scheduleWork
 * enqueues a new one-time request for this worker, passing the activity name on and rewriting the
 * "time#" tag. The delay runs until SaleOffHelper.nextSaleTime, which by default is next Sunday at
 * the current hour and minute. A single static SaleOffHelper does the time maths and loads the
 * notices.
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
import com.obralix.ringtonefree.forphone.notify.model.NotifyContent;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.tp.inappbilling.core.AccountHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class IAPSaleOffNotifyWorker extends BaseNotifyWorker {
	public static final SaleOffHelper saleOffHelper = new SaleOffHelper(null);
	private Context context;

	public IAPSaleOffNotifyWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		this.context = context;
	}

	@Override
	public NotificationCompat.Builder buildNotification() throws ClassNotFoundException {
		// Null means no notification. That happens when the gate says no, when the input has no
		// activity_name, or when no notice could be loaded.
		if (!AccountHelper.shouldShowSaleOffAlert(context)) {
			return null;
		} else {
			String activityName = getInputData().getString("activity_name");
			if (activityName != null) {
				NotifyContent content = saleOffHelper.pickRandomSaleOffNotice(context);
				if (content != null) {
					String title = content.getTitle();
					String message = content.getContent();
					// An activity name that does not resolve throws ClassNotFoundException out of
					// this method.
					Intent intent = new Intent(context, Class.forName(activityName));
					intent.putExtra("notify_tracking_tag", "sale_off");
					intent.putExtra("local_notify_action", "sale_off");
					// A time-based request code keeps each PendingIntent distinct.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					return (new NotificationCompat.Builder(context, "tpnotification_channel_id")).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent);
				}
			}

			return null;
		}
	}

	@Override public void scheduleWork() {
		// The activity name is passed on so the next run can build the same intent.
		Data data = (new Data.Builder()).putString("activity_name", getInputData().getString("activity_name")).build();
		// Mask 3 sets both default bits, so the day is SUNDAY and saleNow is false. The target is
		// then the next Sunday strictly after today.
		LocalDateTime time = SaleOffHelper.nextSaleTimeDefault(saleOffHelper, null, false, 3, null);
		WorkManager workManager = WorkManager.getInstance(context);
		WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(IAPSaleOffNotifyWorker.class);
		Iterable<String> tags = getTags();
		Iterator<String> iterator = tags.iterator();

		// The "time#" tag is replaced by one carrying the new target time
		while (iterator.hasNext()) {
			String tag = iterator.next();
			// Tags without the "time#" prefix are copied unchanged.
			if (StringsKt.startsWith(tag, "time#", false)) {
				tag = time.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm"));
			}

			builder.addTag(tag);
		}

		LocalDateTime now = LocalDateTime.now();
		// The target has no seconds, so the delay is slightly under whole days. Example: Wednesday
		// 10:30:45 gives Sunday 10:30:00, a delay of 4 days minus 45 seconds. getSeconds drops any
		// fraction.
		Duration duration = Duration.between(now, time);
		workManager.enqueue(builder.setInitialDelay(duration.getSeconds(), TimeUnit.SECONDS).setInputData(data).build());
	}

	public static final class SaleOffHelper {
		private SaleOffHelper() {}

		public SaleOffHelper(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Fills in the defaults (SUNDAY, saleNow = false) for the arguments whose bit is set in mask.
		 */
		public static LocalDateTime nextSaleTimeDefault(IAPSaleOffNotifyWorker.SaleOffHelper helper, DayOfWeek dayOfWeek, boolean saleNow, int mask, Object unused) {
			// Bit 1 replaces dayOfWeek and bit 2 replaces saleNow; the last argument is ignored.
			if ((mask & 1) != 0) {
				dayOfWeek = DayOfWeek.SUNDAY;
			}

			if ((mask & 2) != 0) {
				saleNow = false;
			}

			return helper.nextSaleTime(dayOfWeek, saleNow);
		}

		public final LocalDateTime nextSaleTime(DayOfWeek dayOfWeek, boolean saleNow) {
			LocalDateTime currentTime = LocalDateTime.now();
			LocalDateTime timeTarget;
			// The same-day branch runs only when saleNow is true and today is the target day.
			// Before 08:00 it picks today at 08:00. From 08:00 to 21:59 it picks the same time a
			// week later. From 22:00 it picks the day after next week's target day, at 08:00.
			// Example: Sunday 23:10 gives Monday 08:00, eight days later.
			if (currentTime.getDayOfWeek() == dayOfWeek && saleNow) {
				if (currentTime.getHour() < 8) {
					LocalDate today = LocalDate.now();
					timeTarget = today.atTime(8, 0);
				} else if (currentTime.getHour() < 22) {
					timeTarget = LocalDate.now().with(TemporalAdjusters.next(dayOfWeek)).atTime(currentTime.getHour(), currentTime.getMinute());
				} else {
					LocalDate dayAfterNext = LocalDate.now().with(TemporalAdjusters.next(dayOfWeek)).plusDays(1L);
					timeTarget = dayAfterNext.atTime(8, 0);
				}
			} else {
				// TemporalAdjusters.next always moves forward at least one day. On the target day
				// itself, this branch lands a week later.
				timeTarget = LocalDate.now().with(TemporalAdjusters.next(dayOfWeek)).atTime(currentTime.getHour(), currentTime.getMinute());
			}

			StringBuilder message = (new StringBuilder()).append("ScheduleNotify sale off target ");
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
			String target = timeTarget.format(formatter);
			AppUtils.logDebug(message.append(target).toString());
			return timeTarget;
		}

		public final NotifyContent pickRandomSaleOffNotice(Context context) {
			List<NotifyContent> list = this.loadSaleOffNotices(context);
			// A null list, from a load failure, gives null. CollectionsKt.random picks one element
			// uniformly and throws on an empty list.
			return list != null ? CollectionsKt.random(list, Random.Default) : null;
		}

		public final List<NotifyContent> loadSaleOffNotices(Context context) {
			try {
				// The whole raw resource is read as UTF-8 text and then parsed as a JSON array of
				// notices.
				InputStream inputStream = context.getResources().openRawResource(R.raw.notification_sale_off);

				Reader streamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
				BufferedReader bufferedReader;
				if (streamReader instanceof BufferedReader) {
					bufferedReader = (BufferedReader) streamReader;
				} else {
					bufferedReader = new BufferedReader(streamReader, 8192);
				}

				String readResult;

				// Try-with-resources closes the reader, and with it the resource stream, once the
				// text is read.
				try (BufferedReader reader = bufferedReader) {
					readResult = TextStreamsKt.readText(reader);
				}

				return (new Gson()).fromJson(readResult, (new ItemListType()).getType());
			} catch (JsonParseException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
	}
}
