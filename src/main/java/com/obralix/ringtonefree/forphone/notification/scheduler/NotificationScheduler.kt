/*
 * Schedules the app's local reminder notifications as one-time WorkManager jobs, and cancels them.
 * scheduleNotifyWhenOpenApp is the entry point: when notifications are enabled and the model is
 * not excluded, it creates the channel, cancels queued jobs lacking the current version tag, then
 * calls scheduleNotify once per worker type. scheduleNotify picks a build*Request helper by worker
 * class. Each helper turns a target LocalDateTime into an initial delay in seconds plus a readable
 * time tag. Every enqueued job carries the "local_notify" tag, which both cancelLocalNotifications
 * and the version sweep rely on.
 */
package com.obralix.ringtonefree.forphone.notification.scheduler

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.await
import androidx.work.workDataOf
import com.obralix.ringtonefree.forphone.R
import com.obralix.ringtonefree.forphone.notify.util.NotifyDataLoader
import com.obralix.ringtonefree.forphone.notification.worker.FridayNotifyWorker
import com.obralix.ringtonefree.forphone.notification.worker.BaseNotifyWorker
import com.obralix.ringtonefree.forphone.notification.worker.IAPSaleOffNotifyWorker
import com.obralix.ringtonefree.forphone.notification.worker.NoelNotifyWorker
import com.obralix.ringtonefree.forphone.notification.worker.RemindOpenAppNotifyWorker
import com.obralix.ringtonefree.forphone.prefs.AppPreferences
import com.obralix.ringtonefree.forphone.utils.AppUtils
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NotificationScheduler {
    /**
     * Matches a comma-separated list of model substrings from preferences against Build.MODEL,
     * ignoring case. Empty entries are skipped, and below API 23 or with an empty list the result
     * is false. Example: list "X1,,Y2" and model "x100": "X1" is found in "x100", so it returns
     * true.
     */
    private fun isExcludedModel(): Boolean {
        val models = AppPreferences.getInstance().getString("list_device_not_notify", "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !models.isNullOrEmpty()) {
            models.split(",").forEach { model -> if (model.isNotEmpty() && android.os.Build.MODEL.contains(model, ignoreCase = true)) return true }
        }
        return false
    }

    @JvmStatic
    fun cancelLocalNotifications(context: Context) {
        // scheduleNotify adds the "local_notify" tag to every request, so this clears reminders of
        // all types at once.
        WorkManager.getInstance(context).cancelAllWorkByTag("local_notify")
    }

    /**
     * The delay is the whole seconds from now to the next Friday target; a target 2 days and 3
     * hours away gives 183600 seconds. The tag is "time#" plus day-month-year and 24-hour time, so
     * the target shows up in the logged WorkInfo tags.
     */
    private fun buildFridayRequest(activityClass: Class<out Activity>): OneTimeWorkRequest.Builder {
        val data = workDataOf("activity_name" to activityClass.name)
        val timeTarget = FridayNotifyWorker.nextTargetTime()
        return OneTimeWorkRequestBuilder<FridayNotifyWorker>().setInitialDelay(Duration.between(LocalDateTime.now(), timeTarget).seconds, TimeUnit.SECONDS)
            .addTag(timeTarget.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm")))
            .setInputData(data)
    }

    private fun buildNoelRequest(activityClass: Class<out Activity>): OneTimeWorkRequest.Builder? {
        // When no target is found, no request is built. scheduleNotify still cancels existing Noel
        // jobs before it returns, so none stays queued.
        val targetNoel = NoelNotifyWorker.companion.findNextTarget() ?: run {
            return null
        }
        return OneTimeWorkRequestBuilder<NoelNotifyWorker>().setInitialDelay(Duration.between(LocalDateTime.now(), targetNoel).seconds, TimeUnit.SECONDS)
            .addTag(targetNoel.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm")))
            .setInputData(workDataOf("activity_name" to activityClass.name))
    }

    private fun buildSaleOffRequest(activityClass: Class<out Activity>): OneTimeWorkRequest.Builder {
        val data = workDataOf("activity_name" to activityClass.name)
        // Only the returned time is used here, for both the delay and the tag.
        val nextSaleTime = IAPSaleOffNotifyWorker.saleOffHelper.nextSaleTime(DayOfWeek.SUNDAY, false)
        return OneTimeWorkRequestBuilder<IAPSaleOffNotifyWorker>().setInitialDelay(Duration.between(LocalDateTime.now(), nextSaleTime).seconds, TimeUnit.SECONDS)
            .addTag(nextSaleTime.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm")))
            .setInputData(data)
    }

    @JvmStatic
    fun <T : BaseNotifyWorker> scheduleNotify(context: Context, activityClass: Class<out Activity>, workerClass: Class<T>) {
        // Runs in a new, unscoped coroutine, so the call returns at once and callers cannot wait
        // for scheduling to finish. Separate calls may run at the same time.
        CoroutineScope(Dispatchers.Default).launch {
            AppUtils.logDebug("ScheduleNotify scheduling $workerClass")
            val workManager = WorkManager.getInstance(context)
            // CHO TUNG WORK RIENG BIET
            val request: OneTimeWorkRequest.Builder? = when (workerClass) {
                // intervals[0] sets the first reminder one day ahead. The whole interval array and
                // a starting index of 0 travel in the input data.
                RemindOpenAppNotifyWorker::class.java -> buildRemindRequest(activityClass, intervals = longArrayOf(1, 1, 2, 3, 7))
                FridayNotifyWorker::class.java -> {
                    // WorkManager tags each request with its worker class name by default, so this
                    // finds a Friday job that is already queued. If one exists, the method returns
                    // before the cancel below, and that job and its delay stay untouched.
                    val fridayWorks = workManager.getWorkInfos(WorkQuery.Builder.fromTags(listOf(workerClass.name)).addStates(listOf(WorkInfo.State.ENQUEUED)).build()).await()
                    val work = fridayWorks.firstOrNull { it.tags.contains(workerClass.name) }
                    if (work != null) {
                        AppUtils.logDebug("ScheduleNotify FRIDAY already enqueued ${work.tags}")
                        return@launch
                    }
                    buildFridayRequest(activityClass)
                }
                IAPSaleOffNotifyWorker::class.java -> {
                    val workInfos = workManager.getWorkInfos(WorkQuery.Builder.fromTags(listOf(workerClass.name)).addStates(listOf(WorkInfo.State.ENQUEUED)).build()).await()
                    val work = workInfos.firstOrNull { it.tags.contains(workerClass.name) }
                    if (work != null) {
                        AppUtils.logDebug("ScheduleNotify SaleOff already enqueued ${work.tags}")
                        return@launch
                    }
                    buildSaleOffRequest(activityClass)
                }
                // Uses the same keep-if-queued check as the Friday and sale branches. A new
                // request is built only when none is queued.
                NoelNotifyWorker::class.java -> {
                    val workInfos = workManager.getWorkInfos(WorkQuery.Builder.fromTags(listOf(workerClass.name)).addStates(listOf(WorkInfo.State.ENQUEUED)).build()).await()
                    val work = workInfos.firstOrNull { it.tags.contains(workerClass.name) }
                    if (work != null) {
                        AppUtils.logDebug("ScheduleNotify NOEL already enqueued ${work.tags}")
                        return@launch
                    }
                    buildNoelRequest(activityClass)
                }
                else -> null
            }

            // LOAI BO TAT CA CACH LICH TRINH TRUOC KHI XU LY
            workManager.cancelAllWorkByTag(workerClass.name).await()
            // By this point the cancel has already run, even when request is null, as for an
            // unknown worker class or a missing Noel target. The remind worker has no queued
            // check, so every call replaces its job and restarts its intervals at index 0.
            request ?: return@launch
            // The "v1.2.1" literal must match the one checked in scheduleNotifyWhenOpenApp.
            // Otherwise each app open cancels these jobs as stale.
            workManager.enqueue(request.addTag("v1.2.1").addTag("local_notify").build()).await()
            AppUtils.logDebug("ScheduleNotify scheduled $workerClass")
        }
    }

    // Khi mo app neu da co notifi thi huy, tao moi
    @JvmStatic
    fun scheduleNotifyWhenOpenApp(context: Context, activityClass: Class<out Activity>) {
        val prefs = AppPreferences.getInstance()
        // Both conditions must hold for scheduling. Otherwise every local job is cancelled, so
        // turning notifications off or listing the model clears pending reminders on the next
        // call.
        if (prefs.isNotifyEnabled() && !isExcludedModel()) {
            AppUtils.logDebug("ScheduleNotify scheduleNotifyWhenOpenApp")
            // Runs on the calling thread, so the channel exists before any job is enqueued.
            createNotificationChannel(context)
            CoroutineScope(Dispatchers.Default).launch {
                val workManager = WorkManager.getInstance(context)

                val query = WorkQuery.Builder.fromTags(listOf("local_notify"))
                    .addStates(listOf(WorkInfo.State.ENQUEUED))
                // Cancel enqueued local notifications that lack the current version tag
                workManager.getWorkInfos(query.build()).await().forEach { workInfo ->
                    AppUtils.logDebug("ScheduleNotify running: ${workInfo.tags}")
                    // The sweep covers only jobs in the ENQUEUED state. Running or blocked jobs
                    // keep their old tags.
                    if (workInfo.tags.contains("v1.2.1").not()) {
                        workManager.cancelWorkById(workInfo.id).await()
                        AppUtils.logDebug("ScheduleNotify cancelled ${workInfo.tags}")
                    }
                }
                // Each of these four calls launches its own coroutine and none is awaited, so this
                // order does not fix the order of enqueueing. The sweep above has finished before
                // any of them starts.
                scheduleNotify(context, activityClass, RemindOpenAppNotifyWorker::class.java)
                scheduleNotify(context, activityClass, FridayNotifyWorker::class.java)
                scheduleNotify(context, activityClass, IAPSaleOffNotifyWorker::class.java)
                scheduleNotify(context, activityClass, NoelNotifyWorker::class.java)
            }
        } else {
            // Neu that bai, hoac khong duoc bat notify da bi huy
            cancelLocalNotifications(context)
        }
    }

    /**
     * Computes the delay from the same currentTime that the target is derived from, after
     * normalizeHour adjusts the target. An empty intervals array throws
     * ArrayIndexOutOfBoundsException at intervals[0].
     */
    private fun buildRemindRequest(activityClass: Class<out Activity>, intervals: LongArray): OneTimeWorkRequest.Builder {
        val currentTime = LocalDateTime.now()
        var nextTarget = currentTime.plusDays(intervals[0])
        nextTarget = NotifyDataLoader.instance.normalizeHour(nextTarget)
        return OneTimeWorkRequestBuilder<RemindOpenAppNotifyWorker>().setInitialDelay(Duration.between(currentTime, nextTarget).seconds, TimeUnit.SECONDS)
            .addTag(nextTarget.format(DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm")))
            .setInputData(workDataOf(
                "activity_name" to activityClass.name,
                "intervals" to intervals, "interval_index" to 0))
    }

    ///////////////////////////////////////////////////////////////////////////
    // UTILS
    ///////////////////////////////////////////////////////////////////////////
    fun createNotificationChannel(context: Context) {
        // CREATE the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new, and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val description = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel with an id that already exists does not fail. Android updates its
            // name and description but keeps the importance the user may have changed.
            val channel = NotificationChannel("tpnotification_channel_id", name, importance)
            channel.description = description
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
