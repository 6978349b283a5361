/*
 * Drives the app's start under Robolectric against one local RingtoneServer shared by the whole
 * class. It covers the application's start-up loads; the splash hand-off to StartActivity from a
 * launcher intent, a deep link and a notification; and the home screen's drawer items, tiles and
 * more-apps grid. It also covers the subscription and sign-in rows, the crash handler's restart
 * alarm and the write-settings permission prompt. Robolectric queues started activities instead of
 * running them, so tests read them with nextStarted and waitForStarted. waitFor alternates idling
 * the main looper with real sleeps until a condition holds, and the other test classes reuse these
 * helpers along with clickAndWait.
 */
package com.obralix.ringtonefree.forphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmResetRingtone;
import com.obralix.ringtonefree.forphone.dialogs.DialogPermissionConfirm;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.tp.inappbilling.billing.BillingManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RingtoneServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static RingtoneServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before each test's app is made: the hosted config and the country lookup point here.
        server = new RingtoneServer().start("127.0.0.2", 0);
        base = "http://127.0.0.2:" + server.port() + "/";
        ServerConfig.hostedConfigUrl = base + "config";
        ServerConfig.countryUrl = base + "country";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The deadline is 15 s of wall-clock time. Each round idles 100 ms of looper time, then
        // sleeps 20 ms in the loop's update before checking the condition again; running past the
        // deadline fails the test with an AssertionError.
        for (long end = System.currentTimeMillis() + 15000; !cond.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Intent nextStarted() {
        // Pops the oldest queued started-activity intent, or returns null when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent waitForStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it popped, since a captured local
        // must stay effectively final.
        Intent[] next = new Intent[1];
        // The poll both tests and consumes, so the first non-null intent popped is the one
        // returned.
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    @Test
    public void applicationStartLoadsConfigCountryAndHomePage() throws Exception {
        MainApplication app = MainApplication.getInstance();
        // The checks below depend on the home page load having finished, which isLoadDone reports.
        waitFor(() -> app.getHomePage().isLoadDone());
        // The country comes from the server's country endpoint, stored under setting_country; the
        // server is expected to answer US.
        assertEquals("US", AppPreferences.getInstance().getString("setting_country", ""));
        assertEquals(base + "ringtonegz/rest/", ServerConfig.getInstance().getServer());
        assertFalse(AppUtils.getCachedDefaultRingtones(app).isEmpty());
        // A non-empty FcmToken preference shows that start-up also stored a messaging token.
        assertFalse(AppPreferences.getInstance().getStringOrEmpty("FcmToken").isEmpty());
    }

    @Test
    public void splashOpensTheHomeScreen() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Intent next = waitForStarted();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deepLinkReachesTheHomeScreenAsSearchKey() throws Exception {
        // The search words come from the link's last path segment. The test expects
        // "nhac-chuong_vui.html" to become "nhac chuong vui": hyphens and underscores turn into
        // spaces and the .html suffix is dropped.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ringtones.example/tim-kiem/nhac-chuong_vui.html"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        Intent next = waitForStarted();
        assertEquals("nhac chuong vui", next.getStringExtra("onSearchKey"));

        // StartActivity is built from the forwarded intent, so the search key it carries leads on
        // to SearchActivity with the same key.
        Robolectric.buildActivity(StartActivity.class, next).setup();
        Intent search = waitForStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("nhac chuong vui", search.getStringExtra("onSearchKey"));
    }

    @Test
    public void fridayNotificationSearchReachesTheHomeScreen() throws Exception {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("openApp", "").putExtra("onSearchKey", "party").putExtra("notify_tracking_tag", "notify_friday");
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        assertEquals("party", waitForStarted().getStringExtra("onSearchKey"));
    }

    @Test
    public void secondOpenSplashWaitsForBillingThenOpensTheHomeScreen() throws Exception {
        // Raising the open count makes this launch a second open, which takes the splash's path
        // that waits for billing before moving on.
        AppPreferences.getInstance().incrementOpenCount();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(StartActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    static Intent clickAndWait(StartActivity home, int id) throws InterruptedException {
        // Drains intents queued by earlier clicks, so the intent returned belongs to this click.
        while (nextStarted() != null) { }
        // A device's clock counts from boot, well past ClickListener's 1 s guard; Robolectric's starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(id).performClick();
        return waitForStarted();
    }

    @Test
    public void drawerItemsAndTilesOpenTheirScreens() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Each row holds the view to click, the expected screen class, and the fragmentId extra
        // MainActivity should get, or null when no extra is checked.
        Object[][] cases = {
                {R.id.my_download, MainActivity.class, "MyDownloadScreen"},
                {R.id.my_favorite, MainActivity.class, "MyFavoriteScreen"},
                {R.id.btn_request_list, MainActivity.class, "RequestListScreen"},
                {R.id.privacy_policy, MainActivity.class, "PolicyScreen"},
                {R.id.img_view_cate, MainActivity.class, "categoryScreen"},
                {R.id.button_popular, MainActivity.class, "PopularScreen"},
                {R.id.btn_top_trending, MainActivity.class, "TopTrendingScreen"},
                {R.id.button_new, MainActivity.class, "NewRingtoneScreen"},
                {R.id.btn_download, MainActivity.class, "TopDownloadScreen"},
                {R.id.button_notification_ring, MainActivity.class, "NotificationRingListScreen"},
                {R.id.request_ringtone, RequestRingtoneActivity.class, null},
                {R.id.img_search, SearchActivity.class, null},
                {R.id.reset_ringtone, DialogConfirmResetRingtone.class, null},
        };
        for (Object[] c : cases) {
            Intent started = clickAndWait(home, (Integer) c[0]);
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            if (c[2] != null) assertEquals(c[2], started.getStringExtra("fragmentId"));
        }
        Intent mail = clickAndWait(home, R.id.layout_email);
        // The mail row starts an intent that wraps the send intent in EXTRA_INTENT; the test
        // checks the first recipient of that inner intent.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@ringtones.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = clickAndWait(home, R.id.share_app);
        // For sharing, the test only checks that the started intent has an action.
        assertNotNull(share.getAction());
    }

    @Test
    public void theMoreAppsGridLeavesOutAnInstalledApp() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.soundmeter";
        // Installing this package in the shadow package manager makes the grid leave it out, so
        // two apps remain.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        GridView grid = Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.listMoreApp);
        // The test waits for the adapter to appear before reading the grid's items.
        waitFor(() -> grid.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((App) grid.getAdapter().getItem(i)).getName());
        assertEquals(List.of("Tone Cutter", "Night Light"), names);
    }

    @Test
    public void subscribingRemovesTheBannerAndTheLoginRowStartsSignIn() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Setting the subscribed value and idling lets main-looper observers run, which are
        // expected to set removeAds and hide the banner.
        BillingManager.getInstance().getSubscribed().setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.getInstance().isRemoveAds());
        assertEquals(View.GONE, home.findViewById(R.id.layout_ad).getVisibility());

        Intent signIn = clickAndWait(home, R.id.layout_login_app);
        // The login row starts the Google sign-in hub activity.
        assertEquals("com.google.android.gms.auth.api.signin.SignInHubActivity", signIn.getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashSchedulesTheMainScreensRestart() {
        Robolectric.buildActivity(StartActivity.class).setup(); // the app's screens put the crash handler in place
        // The handler ends the process after scheduling the restart: the test refuses that exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) { }

            @Override
            public void checkExit(int status) {
                // Turning System.exit into a SecurityException keeps the test JVM alive and lets
                // assertThrows see that the handler tried to exit.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("crash")));
        } finally {
            // Removing the manager in finally restores normal exits even when the assertion fails.
            System.setSecurityManager(null);
        }
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The restart is read from the next alarm the shadow AlarmManager holds; its PendingIntent
        // must be immutable and must target MainActivity.
        PendingIntent restart = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(restart).isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void resetRingtonesAsksForTheWriteSettingsPermission() throws Exception {
        // MODE_ERRORED for OP_WRITE_SETTINGS leaves the app without permission to change system
        // settings, so a reset has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        Robolectric.buildActivity(StartActivity.class).setup();
        // A broadcast of confirmResetRingtone with isApproved true acts as the user's approval of
        // the reset.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("confirmResetRingtone").putExtra("isApproved", true));
        Intent asked = waitForStarted();
        assertEquals(DialogPermissionConfirm.class.getName(), asked.getComponent().getClassName());
    }
}
