/*
 * Drives the app's local and push notifications end to end against a local RingtoneServer. The
 * server starts once per class, and the hosted-config and country URLs point at it. Before each
 * test a WorkManager delegate with inline executors is installed, and the test waits until the
 * home page has loaded. Tests open StartActivity or feed FirebaseNotificationService a push
 * Intent. Then awaitEnqueued polls for work by tag, runWork starts that work at once whatever its
 * delay, and the posted notifications and the Intents behind their taps are read through
 * Robolectric shadows. tearDown removes the delegate so each test gets a fresh WorkManager.
 */
package com.obralix.ringtonefree.forphone.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SearchActivity;
import com.obralix.ringtonefree.forphone.SplashActivity;
import com.obralix.ringtonefree.forphone.StartActivity;
import com.obralix.ringtonefree.forphone.notification.worker.FridayNotifyWorker;
import com.obralix.ringtonefree.forphone.notification.worker.IAPSaleOffNotifyWorker;
import com.obralix.ringtonefree.forphone.notification.worker.RemindOpenAppNotifyWorker;
import com.obralix.ringtonefree.forphone.notify.FcmWorkerNotifyData;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.service.FirebaseNotificationService;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.worker.SaleOffInAppNotifyWorker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;

import server.RingtoneServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * This field is static because one server serves every test in the class, between BeforeClass
     * and AfterClass.
     */
    private static RingtoneServer server;
    private Context context;
    private WorkManagerImpl workManager;

    @BeforeClass
    public static void startServer() throws Exception {
        // The URLs are built from server.port(), not a fixed number.
        server = new RingtoneServer().start("127.0.0.2", 0);
        // These static URLs are set before any test starts the app's screens, so config and
        // country requests go to the local server.
        ServerConfig.hostedConfigUrl = "http://127.0.0.2:" + server.port() + "/config";
        ServerConfig.countryUrl = "http://127.0.0.2:" + server.port() + "/country";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // WorkManager as its start-up provider makes it, on executors that run at once and a
        // database of this test's own.
        Executor now = Runnable::run;
        // The executor and the task executor both run tasks inline on the calling thread, so
        // enqueueing and state changes are done by the time a call returns.
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        // After setDelegate, WorkManagerImpl.getInstance returns this instance, both here and in
        // the app code under test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(now), true));
        workManager = WorkManagerImpl.getInstance(context);
        // the app's start has loaded the config (and the bundled data) before the screens open
        for (int i = 0; i < 300 && !MainApplication.getInstance().getHomePage().isLoadDone(); i++) idle(50);
    }

    @After
    public void tearDown() {
        // The delegate is cleared so the next test's setUp installs a new instance and no work
        // carries over.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void openingTheAppSchedulesTheLocalNotificationsAndTurningThemOffCancelsThem() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        // The three local workers share the "local_notify" tag, and each worker class must appear
        // exactly once among them.
        List<WorkInfo> works = awaitEnqueued("local_notify", 3);
        assertEquals(1, count(works, RemindOpenAppNotifyWorker.class.getName()));
        assertEquals(1, count(works, FridayNotifyWorker.class.getName()));
        assertEquals(1, count(works, IAPSaleOffNotifyWorker.class.getName()));

        // the setting as the next start reads it
        AppPreferences.getInstance().putValue("on_notify", false);
        // The preferences are made again so the next StartActivity reads on_notify as false.
        AppPreferences.createNamed(context);
        Robolectric.buildActivity(StartActivity.class).setup();
        // After the start with notifications off, no work tagged "local_notify" is left enqueued.
        assertTrue(awaitEnqueued("local_notify", 0).isEmpty());
    }

    @Test
    public void remindersFollowDays1To14ThenWeeklyAndOpenTheSplashWithTheirAction() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        String tag = RemindOpenAppNotifyWorker.class.getName();
        // days 1, 2, 4, 7, 14 from the first open: each run queues the next one this many days on
        long[] daysToNext = {1, 1, 2, 3};
        // Each pass checks how far ahead the queued reminder is, then runs it, which queues the
        // next one. The gaps 1, 1, 2, 3 add up to days 1, 2, 4 and 7.
        for (int run = 0; run < 4; run++) {
            WorkInfo work = awaitEnqueued(tag, 1).get(0);
            assertEquals(daysToNext[run], daysAhead(work));
            // Notifications are cleared before each run, so after the loop the only one left comes
            // from the fourth run, the day-7 reminder.
            notificationManager().cancelAll();
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(work));
        }
        // After day 7 the next reminder is 7 days on, reaching day 14.
        assertEquals(7, daysAhead(awaitEnqueued(tag, 1).get(0)));

        Notification d7 = notifications().get(0);
        assertEquals("Wake up to something better", d7.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would launch.
        Intent tap = shadowOf(d7.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notify_d7", tap.getStringExtra("notify_tracking_tag"));
        // the splash turns it into the home screen's search
        assertEquals("#alarm", tap.getStringExtra("local_notify_action"));
    }

    @Test
    public void fridayNotificationCarriesTheWeekendSearch() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(awaitEnqueued(FridayNotifyWorker.class.getName(), 1).get(0)));

        Notification friday = notifications().get(0);
        assertEquals("Weekend ringtones", friday.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(friday.contentIntent).getSavedIntent();
        assertEquals("party", tap.getStringExtra("onSearchKey"));
        assertEquals("notify_friday", tap.getStringExtra("notify_tracking_tag"));
        // After its run, exactly one Friday work is enqueued again for the next time.
        assertEquals(1, awaitEnqueued(FridayNotifyWorker.class.getName(), 1).size());
    }

    @Test
    public void saleOffNotificationOpensTheVipSaleOnlyWhileTheSaleIsOn() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        String tag = IAPSaleOffNotifyWorker.class.getName();
        // the config's isSaleOff
        BillingPrefs.companion.getInstance(context).setActiveSaleOff(true);
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(awaitEnqueued(tag, 1).get(0)));
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("sale_off", tap.getStringExtra("local_notify_action"));

        BillingPrefs.companion.getInstance(context).setActiveSaleOff(false);
        // With the sale off the same worker ends FAILED, and the notification count stays at the
        // one from the earlier run.
        assertEquals(WorkInfo.State.FAILED, runWork(awaitEnqueued(tag, 1).get(0)));
        assertEquals(1, notifications().size());
    }

    @Test
    public void withTheSaleOnTheOpenScreenShowsTheSalePopupAfterTheAlertsDelay() throws Exception {
        // The flag is set before the screen opens, so the start sees the sale as active.
        BillingPrefs.companion.getInstance(context).setActiveSaleOff(true); // the config's isSaleOff
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(awaitEnqueued(SaleOffInAppNotifyWorker.class.getName(), 1).get(0)));
        View sale = home.findViewById(com.tp.inappbilling.R.id.btn_sale_action);
        assertTrue(sale.isShown());
        // a tap on the popup, below its top, is no swipe up: the popup stays
        ((View) sale.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 80, 0));
        // One second passes on the main looper and in real time, so any delayed dismissal would
        // have run before the check.
        idle(1000);
        assertTrue(sale.isShown());
    }

    @Test
    public void pushMessageIsPostedLaterAndOpensTheHomeScreenWithItsSearch() throws Exception {
        // These extras imitate an FCM delivery. The gcm.notification keys give the title and body,
        // and "keysearch:" carries the search term under that exact key.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "Summer hits")
                .putExtra("gcm.notification.body", "New summer ringtones")
                .putExtra("keysearch:", "summer");
        Robolectric.buildService(FirebaseNotificationService.class, push).create().startCommand(0, 1);

        // The service does not post at once: it enqueues work tagged "addTagWorkManager", and that
        // work carries the FcmWorkerNotifyData class name as a tag too.
        WorkInfo work = awaitEnqueued("addTagWorkManager", 1).get(0);
        assertTrue(work.getTags().contains(FcmWorkerNotifyData.class.getName()));
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(work));

        Notification pushed = notifications().get(0);
        assertEquals("Summer hits", pushed.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(pushed.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // Earlier starts are drained so that awaitStarted returns the activity this launch opens.
        clearStarted();
        Robolectric.buildActivity(StartActivity.class, tap).setup();
        Intent search = awaitStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("summer", search.getStringExtra("onSearchKey"));
    }

    @Test
    public void dataOnlyPushAt21WaitsPastTheNightAndCarriesTheAppsName() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // This gives the offset of a zone where the local hour is now 21. For example, at 05 UTC
        // the offset 16 becomes -8, and at 10 UTC it stays 11.
        int offset = 21 - LocalTime.now(ZoneOffset.UTC).getHour(); // a zone where it is now 21:xx
        // The previous default zone is restored in finally, so later tests run in the original
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 11 ? offset - 24 : offset < -12 ? offset + 24 : offset)));
        try {
            AppPreferences.getInstance().putValue("delayTimeNotify", 3); // the config's delay, in hours
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("keysearch:", "summer");
            Robolectric.buildService(FirebaseNotificationService.class, push).create().startCommand(0, 1);

            WorkInfo work = awaitEnqueued("addTagWorkManager", 1).get(0);
            // 3 hours on would be past 22:00, so it waits for 08:00 as well: 3 + 8 + (24 - 21)
            assertEquals(TimeUnit.HOURS.toMillis(14), workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).initialDelay);
            assertEquals(WorkInfo.State.SUCCEEDED, runWork(work));
            // A push with only data has no title, so the app's name is used as the title.
            assertEquals(context.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // The main looper's clock moves forward and real time passes as well, so both posted
        // main-thread tasks and background threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    /** Runs enqueued work now, as WorkManager does once its delay is over. */
    private WorkInfo.State runWork(WorkInfo work) throws Exception {
        // startWork runs the work at once, whatever its initial delay. The looper is then idled so
        // any completion posted to the main thread finishes before the state is read.
        workManager.startWork(work.getId().toString());
        shadowOf(Looper.getMainLooper()).idle();
        return workManager.getWorkInfoById(work.getId()).get().getState();
    }

    /** Days from today to the target that the work's "time#" tag records. */
    private static long daysAhead(WorkInfo work) {
        for (String tag : work.getTags()) {
            if (tag.startsWith("time#")) {
                // Only the date part is kept, so the result counts calendar days and the time in
                // the tag does not matter.
                LocalDate target = LocalDateTime.parse(tag, DateTimeFormatter.ofPattern("'time#'dd-MM-yyyy HH:mm")).toLocalDate();
                return ChronoUnit.DAYS.between(LocalDate.now(), target);
            }
        }
        // Work with no "time#" tag fails the test.
        throw new AssertionError("no time tag in " + work.getTags());
    }

    /** The scheduler works on a coroutine: waits up to 5 s for the expected count of enqueued work. */
    private List<WorkInfo> awaitEnqueued(String tag, int expected) throws Exception {
        List<WorkInfo> enqueued = new ArrayList<>();
        // The poll runs 100 times at 50 ms each, about 5 s. The list is cleared on every pass, and
        // only ENQUEUED work counts, so finished or cancelled work with the same tag is left out.
        for (int i = 0; i < 100; i++) {
            enqueued.clear();
            for (WorkInfo info : workManager.getWorkInfosByTag(tag).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) enqueued.add(info);
            }
            if (enqueued.size() == expected) break;
            Thread.sleep(50);
        }
        // If the count never matched, this reports the count from the last poll.
        assertEquals(expected, enqueued.size());
        return enqueued;
    }

    private static void clearStarted() {
        // getNextStartedActivity removes each Intent it returns, so the loop ends once the queue
        // is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    private Intent awaitStarted() throws InterruptedException {
        Intent next = null;
        // The wait lasts at most 150 × 100 ms, 15 s, and returns null if nothing was started.
        for (int i = 0; i < 150 && next == null; i++) {
            idle(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private static int count(List<WorkInfo> works, String tag) {
        int n = 0;
        // A work counts when one of its tags equals the given tag exactly.
        for (WorkInfo work : works) if (work.getTags().contains(tag)) n++;
        return n;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        // The shadow lists the notifications posted now, so cancelAll empties it.
        return shadowOf(notificationManager()).getAllNotifications();
    }
}
