/*
 * Posts one notification per run. doWork first calls the scheduleWork hook, then logs, then asks
 * the subclass for a builder from buildNotification. It adds the shared icons, big-text style,
 * default priority and auto-cancel to that builder. It posts the result under the package-name
 * tag, with an id taken from a counter kept in PrefsStore.
 */
package com.obralix.ringtonefree.forphone.notification.worker

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obralix.ringtonefree.forphone.R
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager
import com.obralix.ringtonefree.forphone.storage.PrefsStore
import com.obralix.ringtonefree.forphone.notify.util.DateFormatKt
import com.obralix.ringtonefree.forphone.utils.AppUtils
import java.util.Date

abstract class BaseNotifyWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    private val appContext: Context = context

    /**
     * A null return makes doWork end with failure and post nothing; a thrown
     * ClassNotFoundException leaves doWork uncaught.
     */
    @Throws(ClassNotFoundException::class)
    abstract fun buildNotification(): NotificationCompat.Builder?

    open fun scheduleWork() {}

    // Increments the stored counter so every notification gets its own id
    open fun nextNotifyId(): Int {
        val count = PrefsStore.getInstance(appContext)
            .getLong("notify_count", 0) + 1

        PrefsStore.getInstance(appContext)
            .put("notify_count", count)
        // The stored counter is a Long narrowed to Int; for example, a stored 4 is rewritten as 5
        // and 5 is returned.
        return count.toInt()
    }

    @SuppressLint("MissingPermission")
    override fun doWork(): Result {
        // Runs before building, so a subclass can enqueue its next run even when this run then
        // fails or throws.
        scheduleWork()

        // Any exception from logging or date formatting is swallowed, so logging never stops the
        // notification.
        try {
            AppUtils.logDebug(
                "ScheduleNotify doWork ${
                    tags
                } ${
                    DateFormatKt.format(Date(),
                        "dd-MM-yyyy HH:mm:ss"
                    )
                }"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The analytics event below is only logged when a builder exists.
        val builder = buildNotification() ?: return Result.failure()

        AnalyticsManager.getInstance().logEvent("e3_noti_receive_all")

        builder
            .setSmallIcon(R.drawable.ic_notify)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    appContext.resources,
                    R.drawable.message_icon
                )
            )
            .setStyle(NotificationCompat.BigTextStyle())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Every post uses the same tag, so only the fresh counter id keeps a new notification from
        // replacing an earlier one.
        notificationManager.notify(
            appContext.packageName,
            nextNotifyId(),
            builder.build()
        )

        return Result.success()
    }

    companion object
}
