/*
 * Shows a weekly notification and keeps a self-repeating chain going. On each run, scheduleWork
 * enqueues another FridayNotifyWorker timed by nextTargetTime, which defaults to Friday 17:30.
 * buildNotification picks the first default notification of type "weekend" and turns prefixes in
 * its objectId into intent extras. It returns a builder whose tap opens the activity class named
 * by the "activity_name" input; the base class decorates and posts it.
 */
package com.obralix.ringtonefree.forphone.notification.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker
import com.obralix.ringtonefree.forphone.defaultdata.DefaultDataLoader
import com.obralix.ringtonefree.forphone.model.Notify
import com.obralix.ringtonefree.forphone.utils.AppUtils
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.concurrent.TimeUnit

class FridayNotifyWorker(
    private val context: Context,
    workerParameters: WorkerParameters
) : BaseNotifyWorker(context, workerParameters) {

    /**
     * Only "activity_name" is carried into the next request's input; no other input keys are
     * copied.
     */
    override fun scheduleWork() {
        val data = Data.Builder()
            .putString(
                "activity_name",
                inputData.getString(
                    "activity_name"
                )
            )
            .build()

        val targetTime = nextTargetTime()
        val workManager = WorkManager.getInstance(context)
        // Every tag of this run is copied to the next request; a tag starting with "time#" becomes
        // "time#" plus the new target in dd-MM-yyyy HH:mm form.
        val requestBuilder = OneTimeWorkRequest.Builder(FridayNotifyWorker::class.java).apply {
            tags.forEach {
                var tag = it
                // The time tag is rewritten to the next scheduled time
                if (tag.startsWith("time#")) {
                    tag = targetTime.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm"))
                }
                addTag(tag)
            }
        }
        // With isToday left false, the target is always a later day, so the whole-second delay is
        // positive.
        workManager.enqueue(
            requestBuilder
                .setInitialDelay(
                    Duration.between(LocalDateTime.now(), targetTime).seconds,
                    TimeUnit.SECONDS
                )
                .setInputData(data)
                .build()
        )
    }

    @Throws(ClassNotFoundException::class)
    override fun buildNotification(): NotificationCompat.Builder? {
        val data = inputData
        val activityName = data.getString(
            "activity_name"
        )
        // Without an activity name there is nothing to open, so null tells the base worker to
        // fail.
        if (activityName == null) return null

        var notify: Notify? = null
        // Only the first item typed "weekend" is used; if none exists the run fails.
        for (item in DefaultDataLoader.getNotifications(context)) {
            if (item.type == "weekend") {
                notify = item
                break
            }
        }
        if (notify == null) return null

        val title = notify.name
        val message = notify.description

        val objectId = notify.objectId

        var openApp = ""

        var searchKey = ""
        // Matching and stripping work on the lowercased id, so extras come out lowercase, for
        // example "MoreApp:Com.Demo" gives openApp "com.demo". Both prefixes are checked
        // independently, and an unmatched one leaves its extra as "".
        if (objectId != null) {
            if (objectId.lowercase(Locale.getDefault()).contains("moreapp:")) {
                openApp = objectId.lowercase(Locale.getDefault()).replace("moreapp:", "")
            }

            if (objectId.lowercase(Locale.getDefault()).contains("keysearch:")) {
                searchKey = objectId.lowercase(Locale.getDefault()).replace("keysearch:", "")
            }
        }

        // Class.forName throws ClassNotFoundException for an unknown name, which is why the method
        // declares it.
        val intent = Intent(context, Class.forName(activityName)).apply {
            putExtra("openApp", openApp)
            putExtra("onSearchKey", searchKey)
            putExtra("notify_tracking_tag", "notify_friday")
        }

        // The request code is a hash of the current time's digits, so runs at different
        // milliseconds usually get separate PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toString().hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        AnalyticsManager.getInstance().logEvent("e3_noti_receive_friday")
        val tracker = AnalyticsTracker.getInstance()!!

        tracker.logNotificationReceive("friday")

        // Icons, style, priority and auto-cancel are added later by the base doWork.
        val builder = NotificationCompat.Builder(
            context,
            "tpnotification_channel_id"
        )
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
        return builder
    }

    companion object {
        /**
         * Today counts only when isToday is true and today is targetDay. Otherwise
         * TemporalAdjusters.next gives a strictly later date, so a Friday call with defaults
         * returns the Friday a week ahead.
         */
        fun nextTargetTime(
            targetDay: DayOfWeek = DayOfWeek.FRIDAY,
            targetHour: Int = 17,
            targetMinute: Int = 30,
            isToday: Boolean = false
        ): LocalDateTime {
            val now = LocalDateTime.now()

            val target = if (now.dayOfWeek == targetDay && isToday) {
                // Seconds are ignored, and the target minute itself is not past. For example, with
                // isToday true, Friday at 17:30 gives today 17:30, while 17:31 gives next Friday.
                val isPast = now.hour > targetHour ||
                        (now.hour == targetHour && now.minute > targetMinute)

                val baseDayForTime =
                    if (isPast) LocalDate.now().with(TemporalAdjusters.next(targetDay)) else LocalDate.now()

                baseDayForTime.atTime(targetHour, targetMinute)
            } else {
                LocalDate.now()
                    .with(TemporalAdjusters.next(targetDay))
                    .atTime(targetHour, targetMinute)
            }

            AppUtils.logDebug(
                "ScheduleNotify weekly target ${
                    target.format(
                        DateTimeFormatter.ofPattern(
                            "dd-MM-yyyy HH:mm:ss"
                        )
                    )
                }"
            )

            return target
        }
    }
}
