/*
 * Schedules and builds a seasonal notification tied to the four fixed dates in notifyDates.
 * scheduleWork asks the companion for the next date after today and enqueues another instance of
 * this worker with that delay, carrying the activity name forward. buildNotification asks the
 * companion which listed date today is, and reads the matching title and text from the
 * notification_noel raw JSON resource. It returns a builder whose tap opens the named activity
 * with a tracking tag, or null on any day outside the list.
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
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.notify.model.NotifyContent;
import com.obralix.ringtonefree.forphone.notify.util.NotifyDataLoader;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NoelNotifyWorker extends BaseNotifyWorker {
	
	public static final Companion companion = new Companion(null);
	
	/**
	 * Both findNextTarget and loadNotification turn a position in this list into a target or an
	 * index into the JSON array, so the entries must stay in ascending order and line up with that
	 * array.
	 */
	private static final List<LocalDate> notifyDates = CollectionsKt.listOf(LocalDate.of(2021, 12, 11)
			, LocalDate.of(2021, 12, 16)
			, LocalDate.of(2021, 12, 20)
			, LocalDate.of(2021, 12, 24));
	
	private Context context;
	
	public NoelNotifyWorker(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		
		this.context = context;
	}
	
	/**
	 * Each run chains the next one. The new request copies this worker's tags, replacing any tag
	 * starting with time# with one formatted from the new target. Nothing is enqueued once
	 * findNextTarget returns null, which ends the chain after the last date.
	 */
	@Override
	public void scheduleWork() {
		Data inputData = new Data.Builder()
				.putString("activity_name", getInputData().getString("activity_name"))
				.build();
		
		LocalDateTime timeTarget = companion.findNextTarget();
		if (timeTarget != null) {
			WorkManager manager = WorkManager.getInstance(context);
			
			WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(NoelNotifyWorker.class);
			Iterable<String> tagList = this.getTags();
			Iterator<String> tagIterator = tagList.iterator();
			
			while (tagIterator.hasNext()) {
				String tag = tagIterator.next();
				if (StringsKt.startsWith(tag, "time#", false)) {
					tag = timeTarget.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm"));
				}
				
				builder.addTag(tag);
			}
			
			manager.enqueue(builder
					.setInitialDelay(Duration.between(LocalDateTime.now(), timeTarget).getSeconds(),
							TimeUnit.SECONDS)
					.setInputData(inputData)
					.build());
		}
	}
	
	/**
	 * Returns null when no activity name was passed in or when today has no matching content;
	 * Class.forName throws if the name does not resolve to a class.
	 */
	@Override
	public NotificationCompat.Builder buildNotification() throws ClassNotFoundException {
		String activityName = getInputData().getString("activity_name");
		if (activityName != null) {
			Pair<Integer, NotifyContent> result = companion.loadNotification(context);
			if (result != null) {
				NotifyContent notify = result.getSecond();
				String notifyTitle = notify.getTitle();
				String notifyText = notify.getContent();
				int notifyIndex = result.getFirst();
				String trackingTag;
				// The index is today's position in the date list, so the first three dates map to
				// noel1 to noel3 and every other index to noel4.
				switch (notifyIndex) {
					case 0:
						trackingTag = "noel1";
						break;
					case 1:
						trackingTag = "noel2";
						break;
					case 2:
						trackingTag = "noel3";
						break;
					default:
						trackingTag = "noel4";
				}
				
				Intent intent = new Intent(context, Class.forName(activityName));
				intent.putExtra("notify_tracking_tag", trackingTag);
				intent.putExtra("local_notify_action", trackingTag);
				
				// The request code is the hash of the current time in milliseconds as text, so
				// successive calls usually get different codes and do not update one another's
				// pending intent.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(),
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				return new NotificationCompat.Builder(context, "tpnotification_channel_id")
						.setContentTitle(notifyTitle)
						.setContentText(notifyText)
						.setContentIntent(pendingIntent);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static final class Companion {
		
		private Companion() {
		}
		
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
		
		/**
		 * @return the next noel date at which the notify should be scheduled, or null if none is left
		 */
		public final LocalDateTime findNextTarget() {
			LocalDateTime timeTarget = null;
			LocalDateTime currentTime = LocalDateTime.now();
			LocalDate currentDate = LocalDate.now();
			// Takes the first date strictly after today and keeps the current hour and minute. If
			// today equals the second date, the third one is chosen; after the last date the
			// target stays null.
			for (int i = 0; i <= 3; i++) {
				LocalDate notifyDate = getDates().get(i);
				if (currentDate.isBefore(notifyDate)) {
					timeTarget = notifyDate.atTime(currentTime.getHour(), currentTime.getMinute());
					break;
				}
			}
			
			if (timeTarget != null) {
				// A null from normalizeHour also makes this method return null.
				LocalDateTime normalizedTarget = NotifyDataLoader.instance.normalizeHour(timeTarget);
				if (normalizedTarget != null) {
					String log = "ScheduleNotify NOEL target " + normalizedTarget.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
					AppUtils.logDebug(log);
					return normalizedTarget;
				}
			}
			
			return null;
		}
		
		/**
		 * Returns today's position in the date list together with the entry at that position in
		 * the notification_noel JSON array. Returns null when today is not a listed date, the
		 * array is too short, or the resource cannot be read or parsed.
		 */
		public final Pair<Integer, NotifyContent> loadNotification(Context context) {
			int indexDate;
			int notifyOrder;
			NotifyContent notifyContent;
			
			final LocalDate currentDate = LocalDate.now();
			// index of today's date among the noel dates, or -1
			Iterator<LocalDate> dateIterator = getDates().iterator();
			notifyOrder = 0;
			while (true) {
				if (!dateIterator.hasNext()) {
					indexDate = -1;
					break;
				}
				
				if (dateIterator.next().isEqual(currentDate)) {
					indexDate = notifyOrder;
					break;
				}
				
				++notifyOrder;
			}
			
			notifyContent = null;
			BufferedReader reader = null;
			
			try {
				InputStream ins = context.getResources().openRawResource(R.raw.notification_noel);
				Charset charset = Charsets.UTF_8;
				final java.io.Reader isReader = new InputStreamReader(ins, charset);
				
				if (isReader instanceof BufferedReader) {
					reader = (BufferedReader) isReader;
				} else {
					reader = new BufferedReader(isReader, 8192);
				}
				
				final String json;
				try {
					json = TextStreamsKt.readText(reader);
				} catch (Throwable throwable) {
					CloseableKt.closeFinally(reader, throwable);
					throw throwable;
				}
				// On success closeFinally closes the reader here; in the catch above it closes the
				// reader while keeping the original failure, so the stream is released either way.
				CloseableKt.closeFinally(reader, null);
				
				Type type = (new NoelNotifyWorkerListType()).getType();
				List<NotifyContent> notifyList = new Gson().fromJson(json, type);
				// An indexDate of -1 makes getOrNull return null, so a day outside the list falls
				// through to the final null.
				notifyContent = notifyList != null ? CollectionsKt.getOrNull(notifyList, indexDate) : null;
				if (notifyContent != null) {
					return new Pair<>(indexDate, notifyContent);
				}
			} catch (Exception e) {
				// only parse and read failures are swallowed
				if (!(e instanceof JsonParseException) && !(e instanceof IOException)) {
					throw e;
				}
			}
			
			return null;
		}
		
		public final List<LocalDate> getDates() {
			return NoelNotifyWorker.notifyDates;
		}
	}
}
