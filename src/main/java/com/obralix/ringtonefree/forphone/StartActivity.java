/*
 * Runs the home screen of the ringtone app: it builds the drawer and home buttons, starts the ads,
 * attribution and billing libraries, and routes launch extras to the search, purchase, update or
 * collection screens. Most home buttons record a home tab in MainApplication and then start
 * MainActivity with a screen id. Sale-off state from BillingPrefs, together with the billing
 * LiveData, decides which VIP button shows and drives a countdown that updates once per second. A
 * ringtone reset passes from the drawer item through a confirm dialog, two broadcast receivers and
 * permission checks before resetDefaultRingtones writes the saved URIs back.
 */
package com.obralix.ringtonefree.forphone;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.obralix.ringtonefree.forphone.adapter.MoreAppAdapter;
import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmResetRingtone;
import com.obralix.ringtonefree.forphone.dialogs.DialogExitActivity;
import com.obralix.ringtonefree.forphone.model.App;
import com.obralix.ringtonefree.forphone.notification.scheduler.NotificationScheduler;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.service.OriginStorageManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.ClickListener;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tp.inappbilling.billing.BillingManager;
import com.tp.inappbilling.tracking.EventTracker;
import com.tp.inappbilling.prefs.BillingPrefs;
import com.tp.inappbilling.core.AccountHelper;
import com.tp.inappbilling.core.DeviceType;

import rate.dialog.core.RateDialog;
import rate.dialog.core.config.RateConfig;
import lib.common.utils.LinkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Filled from the launch intent in initContent, and only while still empty. mData and
     * mCateData both come from the same "onData" extra.
     */
    private String keySearch = "";
    /**
     * Set by the reset drawer item and consumed once by CloseDetailReceiver, so a dialog reply
     * leads to the storage permission check only after the user asked for a reset.
     */
    private boolean resetRequested;
    private String mRequest = "";
    private String mCate = "";
    private String mData = "";
    private String mCateData = "";

    protected DrawerLayout drawerLayout;
    /**
     * Kept so onDestroy can cancel a more-apps load that is still running; null when no load was
     * started.
     */
    private LoadAppsTask loadAppsTask = null;
    private GridView gridMoreApp;

    /**
     * Network state captured at creation; onResume checks the network again only while this is
     * false.
     */
    private boolean isNetWorkAvailable;

    /**
     * Fallback timer that runs moreAppReceiver two seconds after creation; onDestroy cancels it.
     */
    private CountDownTimer timerLoading;

    /**
     * Static, so the value is shared by every instance and outlives this one. A back press clears
     * it so the exit flow runs only once; finish, onDestroy and a "CLOSE_WAIT" broadcast set it
     * again.
     */
    private static boolean showRater = true;


    /**
     * Plain VIP button. While a sale countdown runs, btnVipSaleOff shows in its place. It is null
     * until initContent binds it, which setVipButtonVisible and updateVipIcon check before using
     * it.
     */
    private ImageView btnVip;
    private TextView tvSaleOffCountdown;
    private TextView tvSaleRate;
    private View btnVipSaleOff;
    /**
     * Per-second sale-off countdown. It is cancelled on pause and replaced each time
     * startSaleCountdown runs, so at most one countdown ticks.
     */
    private CountDownTimer vipSaleCountdownTimer;

    /**
     * Tutorial overlay views, animated in by showCategoryTutorialIfFirst and out by
     * hideCategoryTutorial.
     */
    private View viewTutorial;
    private ImageView groupTutorial;

    /**
     * Lets other screens set the shared back-press gate that onBackPressed reads.
     */
    public static void setShowRater(boolean show) {
        showRater = show;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Resets the exit gate and stores FirstOpen as false, so later exits in showExitAd take the
     * DialogExitActivity path unless dontshowagain is set. All cleanup steps share one try block:
     * a failure skips the remaining steps, but super.finish still runs.
     */
    @Override
    public void finish() {
        try {
            showRater = true;
            AppPreferences.getInstance().putValue("FirstOpen", false);
            NetworkClient.clearCache();
            AppUtils.clearAppCache();
            RingtonePlayer.getInstance().release();

            // The stored link is opened only when, after trimming, it starts with "http" or
            // "com."; any other value, empty included, is ignored.
            String urlOpen = AppPreferences.getInstance().getStringOrEmpty("supportOpenWeb");
            if (urlOpen != null && (urlOpen.trim().startsWith("http")
                    || urlOpen.trim().startsWith("com."))) {
                LinkUtils.openLink(this, urlOpen);
            }

            OriginStorageManager.getInstance().release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    /**
     * Builds the screen and starts everything it depends on. The order of calls matters:
     * saveDefaultRingtoneUris must run before recordOpenDate, because it saves only while
     * FirstOpenTime is still zero, and recordOpenDate then writes that time.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {

        // The open count is incremented on every creation of this screen, before any view is
        // built.
        AppPreferences.getInstance().incrementOpenCount();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        getAppInstance().setForceRefresh(true);
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        viewTutorial = findViewById(R.id.view_bg_tut);
        groupTutorial = findViewById(R.id.view_bg_small);
        btnVip = findViewById(R.id.btnVip);
        tvSaleOffCountdown = findViewById(R.id.tvSaleOffCountdown);
        tvSaleRate = findViewById(R.id.tvSaleRate);
        btnVipSaleOff = findViewById(R.id.btnVipSaleOff);

        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                R.string.app_name) {
            // Marks the left menu as the current tab
            @Override
            public void onDrawerOpened(View view) {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.LEFT_MENU);
                AppUtils.refreshHomeTab();
                super.onDrawerOpened(view);
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.icon_menu_home));

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null){
            navigationView.setItemIconTintList(null);
        }
        saveDefaultRingtoneUris();
        recordOpenDate();
        initAppsFlyer();

        // The test device ids are set before initialization so that they apply from the first ad
        // request.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(AppUtils.TEST_DEVICE_IDS).build());

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Use MAX as the AppLovin mediation provider
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this);

        AdsHelper.getInterstitialManager(this);
        AppPreferences.getInstance().putValue("showAppOpenAds", false);
        // Read the extras of the launching intent
        if (TextUtils.isEmpty(keySearch)) {
            keySearch = getIntent().getStringExtra("onSearchKey");
        }
        // onData is read here as mData and again below as mCateData. The one extra therefore
        // serves whichever of onRequest or onHashTag is set.
        if (TextUtils.isEmpty(mRequest)) {
            mRequest = getIntent().getStringExtra("onRequest");
            mData = getIntent().getStringExtra("onData");
        }
        if (TextUtils.isEmpty(mCate)) {
            mCate = getIntent().getStringExtra("onHashTag");
            mCateData = getIntent().getStringExtra("onData");
        }
        AppUtils.logDebug("JaneD: Main " + keySearch);

        // "noel1" and "noel3" both search "Christmas", and "noel2" opens nothing. "noel4" and
        // "sale_off" run identical steps. Any other non-empty key is treated as a search term, so
        // "rock" opens SearchActivity with "rock".
        if (!TextUtils.isEmpty(keySearch)) {
            switch (keySearch) {
                case "noel1": {
                    openSearch("Christmas");
                    break;
                }
                case "noel2": {
                    break;
                }
                case "noel3": {
                    openSearch("Christmas");
                    break;
                }
                case "noel4": {
                    // startSaleOffCountdown's result decides only whether the countdown UI starts;
                    // the purchase screen is attempted either way.
                    if (AccountHelper.startSaleOffCountdown(this)) {
                        startSaleCountdown();
                    }
                    // The event is logged only when openPurchaseScreen reports that the screen opened.
                    if (BillingManager.getInstance().openPurchaseScreen(this, false, true, 5)) {
                        AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_noti_sale_out_app");
                    }
                    break;
                }
                case "sale_off": {
                    if (AccountHelper.startSaleOffCountdown(this)) {
                        startSaleCountdown();
                    }

                    if (BillingManager.getInstance().openPurchaseScreen(this, false, true, 5)) {
                        AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_noti_sale_out_app");
                    }
                    break;
                }

                default: {
                    openSearch(keySearch);
                    break;
                }
            }
        }

        // The request extra and the hashtag extra are handled independently, so a launch that
        // carries both can start both screens.
        if (!TextUtils.isEmpty(mRequest)) {
            handleUpdateRequire(mRequest, mData);
        }

        if (!TextUtils.isEmpty(mCate)) {
            openHashTagCollection(mCate, mCateData);
        }

        // Runs the repository preload on the shared thread pool without waiting for it; this
        // screen never reads the results.
        new PreloadDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // init view
        findViewById(R.id.my_download).setOnClickListener(this);
        findViewById(R.id.my_favorite).setOnClickListener(this);
        findViewById(R.id.request_ringtone).setOnClickListener(this);

        findViewById(R.id.img_search).setOnClickListener(new ClickListener(this));
        findViewById(R.id.btn_tut).setOnClickListener(this);

        findViewById(R.id.img_view_cate).setOnClickListener(new ClickListener(this));

        findViewById(R.id.reset_ringtone).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.share_app).setOnClickListener(this);
        findViewById(R.id.layout_email).setOnClickListener(this);
        // updateViewsAndObservers replaces this listener later in initContent, so taps on the
        // login row reach onLoginClicked and not onClick.
        findViewById(R.id.layout_login_app).setOnClickListener(this);
        findViewById(R.id.btn_request_list).setOnClickListener(this);
        // The request-list and notification-ring buttons both depend on the same AppPreferences
        // switch.
        findViewById(R.id.btn_request_list).setVisibility(AppPreferences.getInstance().isRequestListEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_notification_ring).setVisibility(AppPreferences.getInstance().isRequestListEnabled() ? View.VISIBLE : View.GONE);
        View.OnClickListener homeScreenButtonListener = view -> {
            String screenId = (String) view.getTag();
            openMainScreen(screenId);
        };
        // Each screen has two views, a btn_ id and a button_ id, mapped to the same screen id. The
        // id travels in the view tag, so one listener serves all ten views. Every id must exist in
        // activity_start, because setTag is called on each found view without a null check.
        Map<Integer, String> buttonMap = new HashMap<Integer, String>() {{
            put(R.id.btn_popular, "PopularScreen");
            put(R.id.button_popular, "PopularScreen");
            put(R.id.btn_top_trending, "TopTrendingScreen");
            put(R.id.button_top_trending, "TopTrendingScreen");
            put(R.id.btn_new, "NewRingtoneScreen");
            put(R.id.button_new, "NewRingtoneScreen");
            put(R.id.btn_download, "TopDownloadScreen");
            put(R.id.button_download, "TopDownloadScreen");
            put(R.id.btn_notification_ring, "NotificationRingListScreen");
            put(R.id.button_notification_ring, "NotificationRingListScreen");
        }};
        for (int viewId : buttonMap.keySet()) {
            View btn = findViewById(viewId);
            String screenId = buttonMap.get(viewId);
            btn.setTag(screenId);
            btn.setOnClickListener(homeScreenButtonListener);
        }

        gridMoreApp = findViewById(R.id.listMoreApp);
        // The more-apps list can be triggered by this broadcast or by timerLoading. Both paths
        // call the same receiver, and showMoreApps reuses its adapter when the list is built more
        // than once.
        registerTrackedReceiver(moreAppReceiver, new IntentFilter("UpdateMoreAppMSG"));

        registerTrackedReceiver(new ResetRingtoneReceiver(), new IntentFilter("confirmResetRingtone"));
        registerTrackedReceiver(new CloseDetailReceiver(), new IntentFilter("CloseDetailActivity"));

        RingtonePlayer.getInstance();
        AppPreferences.getInstance().putValue("IsShowNotify", true);
        // Runs moreAppReceiver once after 2000 ms even when no broadcast came. The receiver never reads
        // its intent, so the null intent is accepted.
        timerLoading = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (moreAppReceiver != null) {
                    moreAppReceiver.onReceive(getApplicationContext(), null);
                }
            }
        }.start();

        isNetWorkAvailable = NetworkUtils.checkNetwork(getApplicationContext(), true);

        NotificationScheduler.scheduleNotifyWhenOpenApp(this, SplashActivity.class);
        AccountHelper.scheduleSaleOffAlert(this);

        // Runs after the listeners above because it replaces the login row's click listener.
        updateViewsAndObservers();
        AppPreferences.getInstance().resetDailyCountdown();
        AppPreferences.getInstance().putValue("LastOpenTime", System.currentTimeMillis());
        MainApplication.getInstance().scheduleMinuteTick(true);
        // The category tutorial appears 15 seconds after creation, and only if it has not been
        // shown and categories have not been opened.
        new Handler().postDelayed(() -> {
            showTutorialOnDelay();
        }, 15000);

        // Posted to the main looper, so the reopen tracking runs after initContent has returned.
        new Handler().post(() -> {
            trackAppReopen();
        });
    }

    /**
     * Re-checks the VIP and sale buttons when the app comes back to the foreground, because the
     * sale may have started or ended in the meantime.
     */
    @Override
    protected void onForegroundAgain() {
        super.onForegroundAgain();
        refreshVipState();
    }

    /**
     * Falls back to the static MainApplication instance when getApplication returns null.
     */
    @Override
    public MainApplication getAppInstance() {
        MainApplication app = (MainApplication) getApplication();
        if (app == null) {
            app = MainApplication.getInstance();
        }
        return app;
    }

    /**
     * Reloads the subscription when the last check is more than an hour old; for example, a check
     * two hours ago gives 7,200,000 ms, which exceeds 3,600,000. With no recorded check, nothing
     * is reloaded. On API 23 and above, JobScheduler.cancelAll removes every job this app has
     * scheduled, not only the WorkManager ones that were counted. Any failure is only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Long lastCheckTime = BillingPrefs.getInstance(this).getLastCheckUserSubscription();
            if (lastCheckTime != null && System.currentTimeMillis() - lastCheckTime > 3600000L) {
                BillingManager.getInstance().loadUserSubscription();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                List<JobInfo> jobs = getWorkManagerJobs(this, jobScheduler);
                int size;
                if (jobs != null) {
                    size = jobs.size();
                } else {
                    size = 0;
                }
                AppUtils.logDebug("Before numWorkManagerJobs: " + size);
                // More than one pending WorkManager job: drop them all
                if (size > 1) {
                    jobScheduler.cancelAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the pending jobs whose service is WorkManager's SystemJobService. It returns
     * null when the scheduler's list is null or the call throws, and onCreate treats null as zero
     * jobs.
     */
    private static List<JobInfo> getWorkManagerJobs(Context context, JobScheduler scheduler) {
        List<JobInfo> allPendingJobs;
        try {
            allPendingJobs = scheduler.getAllPendingJobs();
        } catch (Throwable t) {
            AppUtils.logDebug("getAllPendingJobs() is not reliable on this device.");
            allPendingJobs = null;
        }
        if (allPendingJobs == null) {
            return null;
        }
        List<JobInfo> workManagerJobs = new ArrayList<>(allPendingJobs.size());
        ComponentName jobService = new ComponentName(context, SystemJobService.class);
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobService.equals(jobInfo.getService())) {
                workManagerJobs.add(jobInfo);
            }
        }
        return workManagerJobs;
    }

    /**
     * Records the home tab first, then starts MainActivity from the application context, which
     * needs FLAG_ACTIVITY_NEW_TASK. The screen name goes along as the fragmentId extra.
     */
    private void openMainScreen(final String screenName) {
        setCurrentScreen(screenName);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentId", screenName);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Only the six names listed change the tab and refresh it. A null or empty name, or any other
     * name such as "categoryScreen" or "PolicyScreen", returns without a refresh.
     */
    private void setCurrentScreen(String screenName) {
        if (screenName == null || screenName.isEmpty()) {
            return;
        }
        switch (screenName) {
            case "TopTrendingScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.TOP_TRENDING);
                break;
            }
            case "PopularScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.POPULAR_RINGTONE);
                break;
            }
            case "NewRingtoneScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.NEWRINGTONE);
                break;
            }
            case "NotificationRingListScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.TOPNOTIFICATION);
                break;
            }
            case "RequestListScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.REQUESTLIST);
                break;
            }
            case "TopDownloadScreen": {
                MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.TOPDOWN);
                break;
            }
            default:
                return;
        }
        AppUtils.refreshHomeTab();
    }

    /**
     * Counts launches in "count_reopen_app". At 0 it logs nothing and stores 1. At 1, 2 and 3 it
     * logs that reopen number and stores the next value. From 4 on, nothing is logged or stored,
     * so each reopen number is logged only once.
     */
    private void trackAppReopen() {
        int reopenCount = AppPreferences.getInstance().getInt("count_reopen_app", 0);
        if (reopenCount <= 3) {
            if (reopenCount != 0) {
                AnalyticsManager.getInstance().logEvent("e2_reopen_app_" + reopenCount);
                AnalyticsTracker.getInstance().logReopenApp(reopenCount);

                if (reopenCount == 1) {
                    EventTracker.getInstance().trackEvent("1kdgqz");
                } else if (reopenCount == 2) {
                    EventTracker.getInstance().trackEvent("85djl7");
                } else if (reopenCount == 3) {
                    EventTracker.getInstance().trackEvent("ymgexw");
                }
            }

            reopenCount++;
            AppPreferences.getInstance().putValue("count_reopen_app", reopenCount);
        }
    }

    /**
     * A subscribed user always gets the plain button, and no countdown starts.
     */
    private void startSaleCountdown() {
        if (BillingManager.getInstance().isSubscribed()) {
            setVipButtonVisible(false);
            return;
        }

        // A missing end time, or one already past, hides the sale button. Otherwise the timer runs
        // for the time that remains: an end 90 s ahead gives a 90,000 ms timer that updates the
        // label every second and then switches back to the plain VIP button.
        Long endTime = AccountHelper.getCountdownEndTime(this);
        if (endTime == null || endTime < System.currentTimeMillis()) {
            setVipButtonVisible(false);
            return;
        }

        setVipButtonVisible(true);
        // Cancels any earlier timer first, so two countdowns never write the same label.
        cancelSaleCountdown();
        vipSaleCountdownTimer = new CountDownTimer(endTime - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                AccountHelper.formatCountdown(tvSaleOffCountdown, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setVipButtonVisible(false);
            }
        }.start();
    }

    /**
     * A null isActiveSaleOff counts as disabled; then the on-going flag is cleared and the buttons
     * are left as they are. A null getRunningSaleOff is treated as no sale running.
     */
    private void refreshVipState() {
        if (BillingManager.getInstance().isSubscribed()) {
            setVipButtonVisible(false);
            return;
        }

        BillingPrefs prefs = BillingPrefs.getInstance(this);
        boolean saleEnabled = Boolean.TRUE.equals(prefs.isActiveSaleOff());
        Boolean saleOnGoing = prefs.getRunningSaleOff();
        if (!saleEnabled) {
            prefs.setRunningSaleOff(false);
            return;
        }

        // Sale running: the countdown shows unless it has expired. Sale enabled but not running:
        // the plain button stays, and the end broadcast may be scheduled.
        if (Boolean.TRUE.equals(saleOnGoing)) {
            if (AccountHelper.isCountdownExpired(this)) {
                setVipButtonVisible(false);
            } else {
                startSaleCountdown();
            }
        } else {
            setVipButtonVisible(false);
            scheduleSaleOffEnd();
        }
    }

    /**
     * Acts only while a sale-off alert is pending. After 4000 ms, disableSaleOff clears that flag
     * and broadcasts "sale_off_in_app" from the application context.
     */
    private void scheduleSaleOffEnd() {
        if (!Boolean.TRUE.equals(BillingPrefs.getInstance(this).isPendingSaleOffAlert())) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::disableSaleOff, 4000);
    }

    private void disableSaleOff() {
        BillingPrefs.getInstance(this).setPendingSaleOffAlert(false);
        Intent intent = new Intent("sale_off_in_app");
        getApplicationContext().sendBroadcast(intent);
    }

    private void cancelSaleCountdown() {
        if (vipSaleCountdownTimer != null) {
            vipSaleCountdownTimer.cancel();
        }
    }

    /**
     * true shows the sale-off button and hides the plain VIP one; false does the reverse. Returns
     * early when the views are not bound yet.
     */
    private void setVipButtonVisible(boolean showSale) {
        if (btnVip == null) {
            return;
        }
        if (showSale) {
            btnVip.setVisibility(View.GONE);
            btnVipSaleOff.setVisibility(View.VISIBLE);
        } else {
            btnVip.setVisibility(View.VISIBLE);
            btnVipSaleOff.setVisibility(View.GONE);
        }
    }

    /**
     * A VIP user always gets the plain button with the vip image. A non-VIP user keeps whichever
     * button is showing and gets the go_vip image.
     */
    private void updateVipIcon(boolean isVip) {
        if (btnVip == null) {
            return;
        }
        if (isVip) {
            setVipButtonVisible(false);
        }
        btnVip.setImageResource(isVip ? R.drawable.vip : R.drawable.go_vip);
    }

    /**
     * Each observer is tied to this activity's lifecycle, so it delivers only while the activity
     * is started and is removed when it is destroyed. The user-type event is logged on every
     * creation while tracking is enabled; device types other than DT01 to DT03 log nothing.
     */
    private void updateViewsAndObservers() {
        findViewById(R.id.layout_login_app).setOnClickListener(view -> onLoginClicked(view));
        btnVip.setOnClickListener(view -> onVipClicked(view));
        btnVipSaleOff.setOnClickListener(view -> onVipSaleOffClicked(view));
        BillingManager.getInstance().getAccountLiveData().observe(this, account -> onAccountChanged(account));
        BillingManager.getInstance().getSubscribed().observe(this, isVip -> onVipStateChanged(isVip));
        BillingManager.getInstance().getBillingReady().observe(this, ready -> onBillingReady(ready));
        if (AppPreferences.getInstance().isUserTypeTrackingEnabled()) {
            switch (AppUtils.getIapUserType(this)) {
                case DT01:
                    AnalyticsManager.getInstance().logEvent("e0_iap_user_type_1");
                    break;
                case DT02:
                    AnalyticsManager.getInstance().logEvent("e0_iap_user_type_2");
                    break;
                case DT03:
                    AnalyticsManager.getInstance().logEvent("e0_iap_user_type_3");
                    break;
                default:
                    break;
            }
        }
        BillingManager.getInstance().getSkuDetails().observe(this, map -> updateSaleRate(map));
    }

    /**
     * Starts sign-in only after runAfterDrawerClosed's 200 ms delay.
     */
    private void onLoginClicked(View view) {
        runAfterDrawerClosed(this::onSignInClick);
    }

    /**
     * VIP viewing is recorded in BillingPrefs only when openPurchaseScreen reports that the screen
     * opened.
     */
    private void onVipClicked(View view) {
        if (BillingManager.getInstance().openPurchaseScreen(this, true, false, 0)) {
            BillingPrefs.getInstance(this).setActiveViewVip(Boolean.TRUE);
            AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_top_bar");
        }
    }

    /**
     * Same steps and same event as onVipClicked, so taps on either button are logged alike.
     */
    private void onVipSaleOffClicked(View view) {
        if (BillingManager.getInstance().openPurchaseScreen(this, true, false, 0)) {
            BillingPrefs.getInstance(this).setActiveViewVip(Boolean.TRUE);
            AnalyticsManager.getInstance().logEvent("e0_iap_view_vip_top_bar");
        }
    }

    /**
     * A non-null account means signed in: the loading indicator is dismissed and the success event
     * is logged on each such emission. A null account restores the login label and clears the name
     * and email.
     */
    private void onAccountChanged(GoogleSignInAccount account) {
        TextView userName = findViewById(R.id.user_name);
        TextView userEmail = findViewById(R.id.user_email);
        TextView tvLogin = findViewById(R.id.tv_login);
        if (account != null) {
            dismissLoading();
            tvLogin.setText(R.string.logout_app);
            userName.setText(account.getDisplayName());
            userEmail.setText(account.getEmail());
            AnalyticsManager.getInstance().logEvent("e2_sign_in_success");
        } else {
            tvLogin.setText(R.string.login_sync_data);
            userName.setText("");
            userEmail.setText("");
        }
    }

    /**
     * Becoming VIP stops the countdown; losing VIP runs refreshVipState again, so a running sale
     * can reappear.
     */
    private void onVipStateChanged(Boolean isVip) {
        updateVipIcon(isVip);
        if (isVip) {
            cancelSaleCountdown();
        } else {
            refreshVipState();
        }
    }

    /**
     * Runs on every billing-ready emission, so the popup is attempted each time billing reports
     * ready while the other conditions hold.
     */
    private void onBillingReady(Boolean ready) {
        // openPurchaseScreen is evaluated last, so the screen is attempted only after every other
        // condition holds. The event is logged only when it opens.
        if (ready && !BillingManager.getInstance().isSubscribed() && AppPreferences.getInstance().isVipPopupEnabled()
                && AppUtils.getIapUserType(this) == DeviceType.DT01
                && BillingManager.getInstance().openPurchaseScreen(this, false, false, 7)) {
            AnalyticsManager.getInstance().logEvent("e0_view_vip_user_1");
        }
    }

    /**
     * A null percent hides the sale button. A value such as 30 is shown as "30%".
     */
    private void updateSaleRate(HashMap map) {
        Integer saleRate = AccountHelper.calcSaleOffPercent(map);
        if (saleRate == null) {
            setVipButtonVisible(false);
        } else {
            tvSaleRate.setText(saleRate + "%");
        }
    }

    /**
     * The flag is stored before the tutorial shows, so it appears at most once. The category
     * button stays disabled until hideTutorialViews enables it again.
     */
    private void showCategoryTutorialIfFirst() {
        if (AppPreferences.getInstance().getFlagWithDefault("show_tutorial_category", false)) {
            return;
        }
        {
            AppPreferences.getInstance().putValue("show_tutorial_category", true);
            findViewById(R.id.group_tut).setVisibility(View.VISIBLE);
            findViewById(R.id.bg_toolbar_tut).setVisibility(View.VISIBLE);

            Animation aniSlideShow = AnimationUtils.loadAnimation(this,
                    R.anim.anim_show_tutorial);
            viewTutorial.setAnimation(aniSlideShow);
            Animation loadAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.anim_fake_call);
            groupTutorial.setAnimation(loadAnimation);
            findViewById(R.id.img_view_cate).setEnabled(false);
        }

    }

    private void showTutorialOnDelay() {
        showCategoryTutorialIfFirst();
    }

    /**
     * The hide animation is attached first and the views are removed 300 ms later, so the
     * animation can start before they disappear. The tutorial button itself is hidden at once.
     */
    private void hideCategoryTutorial() {
        Animation aniSlideHide = AnimationUtils.loadAnimation(this,
                R.anim.anim_hide_dialog_cate);
        viewTutorial.clearAnimation();
        groupTutorial.clearAnimation();
        groupTutorial.setAnimation(aniSlideHide);
        viewTutorial.setAnimation(aniSlideHide);
        findViewById(R.id.btn_tut).setVisibility(View.GONE);
        new Handler().postDelayed(this::hideTutorialViews, 300);
    }

    private void hideTutorialViews() {
        findViewById(R.id.group_tut).setVisibility(View.GONE);
        findViewById(R.id.bg_toolbar_tut).setVisibility(View.GONE);
        findViewById(R.id.img_view_cate).setEnabled(true);
    }

    /**
     * Single-action callback that runAfterDrawerClosed runs after its delay.
     */
    interface DrawerCallback {
        void runAction();
    }

    /**
     * Registers a listener that only logs the attribution data or errors, then starts tracking.
     * init is called before start.
     */
    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    AppUtils.logDebug("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                AppUtils.logDebug("AppsFlyer", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    AppUtils.logDebug("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                AppUtils.logDebug("AppsFlyer", "error onAttributionFailure : " + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().init(this.getString(R.string.appsplyer_id), conversionListener, this);
        AppsFlyerLib.getInstance().start(this);
    }

    /**
     * Handles the "confirmResetRingtone" broadcast. Interstitials are disabled whether or not the
     * reset is approved, and a missing extra counts as not approved.
     */
    private class ResetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainApplication.getInstance().setInterstitialEnabled(false);
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved) {
                resetDefaultRingtones("defaultRingtoneURI",
                        "defaultNotificationURI",
                        "defaultAlarmURI"
                );
                AnalyticsManager.getInstance().logEvent("e2_reset_ringtone");
                AnalyticsTracker.getInstance().logEventOnce("e2_reset_ringtone");
            }
        }
    }

    /**
     * The callback always waits 200 ms, whether or not the drawer was open. When there is no
     * drawer layout, the callback never runs.
     */
    protected void runAfterDrawerClosed(final DrawerCallback callback) {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
            drawerLayout.postDelayed(callback::runAction, 200);
        }
    }

    /**
     * Back first closes an open drawer. Otherwise, the first press while showRater is set clears
     * it, turns notifications off and runs showExitAd. Later presses do nothing until showRater is
     * set again.
     */
    @Override
    public void onBackPressed() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (showRater) {
            showRater = false;
            if (MainApplication.getInstance().isNotificationsEnabled()) {
                MainApplication.getInstance().setNotificationsEnabled(false);
            }
            showExitAd();
        }
    }

    /**
     * Every view routed here runs its action after the drawer delay. LEFT_MENU is set at once,
     * before that delayed action, so handlers that choose their own tab (privacy, downloads,
     * favorites) overwrite it.
     */
    @Override
    public void onClick(View view) {

        final int id = view.getId();

        runAfterDrawerClosed(() -> {
            onDrawerItemSelected(id);
        });

        MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.LEFT_MENU);

    }

    private void onDrawerItemSelected(int viewId) {
        handleMenuItemId(viewId);
    }

    /**
     * Each listed id has one branch that returns; any other id is ignored. Only privacy, downloads
     * and favorites set and refresh a tab here. Search logs the HOME tab name without changing the
     * tab.
     */
    private void handleMenuItemId(int id) {
        if (id == R.id.privacy_policy) {
            MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.POLICY);
            AppUtils.refreshHomeTab();
            openMainScreen("PolicyScreen");
            return;
        }
        if (id == R.id.my_download) {
            MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.DOWNLOAD);
            AppUtils.refreshHomeTab();
            openMyDownloads();
            return;
        }
        if (id == R.id.my_favorite) {
            MainApplication.getInstance().setHomeTab(AppUtils.HomeTab.FAVORITE);
            AppUtils.refreshHomeTab();
            openFavorites();
            return;
        }
        if (id == R.id.btn_request_list) {
            openMainScreen("RequestListScreen");
            return;
        }
        if (id == R.id.request_ringtone) {
            openRequestRingtone();
            return;
        }
        if (id == R.id.share_app) {
            AnalyticsManager.getInstance().logEvent("e2_share_app");
            AnalyticsTracker.getInstance().logEventOnce("e2_share_app");
            AppUtils.shareApp(this);
            return;
        }
        if (id == R.id.reset_ringtone) {
            // Lets CloseDetailReceiver accept the confirm dialog's reply.
            resetRequested = true;
            Intent intent = new Intent(this, DialogConfirmResetRingtone.class);
            startActivity(intent);
            return;
        }
        if (id == R.id.layout_email) {
            AnalyticsManager.getInstance().logEvent("e2_send_email");
            AnalyticsTracker.getInstance().logEventOnce("e2_send_email");
            sendFeedbackEmail();
            return;
        }
        if (id == R.id.img_search) {
            Intent intent = new Intent(StartActivity.this, SearchActivity.class);
            startActivity(intent);

            String curTabTitle = AppUtils.getTabName(AppUtils.HomeTab.HOME);
            AnalyticsManager.getInstance().logEvent("e2_search_open");
            AnalyticsTracker.getInstance().logSearchOpen(curTabTitle);
            return;
        }
        if (id == R.id.img_view_cate) {
            // Opening categories also marks the tutorial as seen, so the delayed tutorial will not
            // appear afterwards.
            if (!AppPreferences.getInstance().getFlagWithDefault("show_tutorial_category", false)) {
                AppPreferences.getInstance().putValue("show_tutorial_category", true);
            }
            openMainScreen("categoryScreen");
            AnalyticsTracker.getInstance().logEventOnce("e2_open_collection_from_home");
            AnalyticsManager.getInstance().logEvent("e2_open_collection_from_home");
            return;
        }

        if (id == R.id.btn_tut) {
            hideCategoryTutorial();
        }
    }

    // Set while a ringtone reset waits for the settings permission
    private boolean resetAwaitingPermission = false;

    /**
     * Sets resetAwaitingPermission before asking, so onResume and onRequestPermissionsResult can retry
     * the reset on return. When checkWriteSettingsPermission returns true, the reset stops
     * here and the flag stays set.
     */
    private void resetDefaultRingtones(String... types) {
        resetAwaitingPermission = true;
        if (checkWriteSettingsPermission()) {
            return;
        }
        resetAwaitingPermission = false;
        // The success message is the default. Only a SecurityException switches to the denied
        // message and stops the loop; other failures are logged, and the next type is still tried.
        int resultMsgResId = R.string.reset_ringtone_success;
        for (String type : types) {
            try {
                int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                Uri url;
                // An unknown type falls into the default case and is treated as the phone
                // ringtone.
                switch (type) {
                    case "defaultNotificationURI":
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        url = Settings.System.DEFAULT_NOTIFICATION_URI;
                        break;
                    case "defaultAlarmURI":
                        ringtoneType = RingtoneManager.TYPE_ALARM;
                        url = Settings.System.DEFAULT_ALARM_ALERT_URI;
                        break;
                    default:
                    case "defaultRingtoneURI":
                        url = Settings.System.DEFAULT_RINGTONE_URI;
                        break;
                }

                // A URI saved on first launch takes precedence over the generic default: a saved
                // "defaultAlarmURI" is written back as the alarm. When nothing was saved, the
                // generic Settings.System URI is used.
                String savingUri = AppPreferences.getInstance().getString(type, "");
                if (!TextUtils.isEmpty(savingUri)) {
                    url = Uri.parse(savingUri);
                }

                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        ringtoneType, url);
            } catch (Exception e) {
                AppUtils.logError(e);
                if (e instanceof SecurityException) {
                    resultMsgResId = R.string.permission_denied;
                    break;
                }
            }
        }
        showToast(resultMsgResId, Toast.LENGTH_LONG);
    }

    /**
     * Posts to the UI thread so receivers and callbacks can call it; any Toast failure is logged.
     */
    private void showToast(final int resultMsgResId, final int toastLength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), resultMsgResId, toastLength).show();
                } catch (Exception e) {
                    AppUtils.logError(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Logs the screen view and refreshes the VIP state on every resume, which also restarts the
     * countdown that onPause cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R19_Open_Screen");

        refreshVipState();

        // Only when the network was down at creation: if it is now up, or networkStatus is below
        // 1, and at least one ringtone is downloaded, the downloads screen opens and networkStatus
        // becomes 1.
        if (!isNetWorkAvailable) {
            isNetWorkAvailable = NetworkUtils.checkNetwork(getApplicationContext(), false);
            if (isNetWorkAvailable || NetworkUtils.networkStatus < 1) {
                if (AppUtils.getDownloadedRingtones().size() > 0) {
                    openMyDownloads();
                    NetworkUtils.networkStatus = 1;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Covers the return from the system settings screen. The reset is retried only when
            // both storage access and write-settings access are now granted; otherwise the denied
            // toast shows.
            if (resetAwaitingPermission) {
                if (hasStoragePermission(getApplicationContext()) && Settings.System.canWrite(this)) {
                    resetDefaultRingtones("defaultRingtoneURI",
                            "defaultNotificationURI",
                            "defaultAlarmURI");
                } else {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Applies to broadcasts sent through this activity. After the normal send, a "CLOSE_WAIT"
     * action (in any case) hides the loading spinner and sets showRater and notifications from its
     * extra, which defaults to false. false hides the banner; true shows the ad layout.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        if (intent.getAction().equalsIgnoreCase("CLOSE_WAIT")) {
            findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
            showRater = intent.getBooleanExtra("showRater", false);
            MainApplication.getInstance().setNotificationsEnabled(showRater);

            if (!showRater) {
                hideBannerAd();
            } else {
                showAdLayout();
            }
        }
    }

    /**
     * When online, it shows cached more-apps at once, or starts LoadAppsTask, which hides the
     * spinner itself. When offline, only the spinner is hidden. The context passed in is used only
     * for the network check.
     */
    private final BroadcastReceiver moreAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                List<App> apps = RingtoneRepository.getCachedMoreApps();
                if (apps == null || apps.isEmpty()) {
                    loadAppsTask = new LoadAppsTask(StartActivity.this);
                    loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showMoreApps(apps);
                    findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
                }

            } else {
                findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs five repository fetches in sequence on a pool thread and discards their results. The
     * weak reference is used only to skip the work when the activity has already been collected.
     */
    public static class PreloadDataTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<StartActivity> activityRef;

        private PreloadDataTask(StartActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            StartActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            RingtoneRepository.getNewRingtones();
            RingtoneRepository.getPopularRingtones();
            RingtoneRepository.getTopDownRingtones();
            RingtoneRepository.getFeaturedRingtones();
            RingtoneRepository.getCollections();
            return null;
        }
    }

    /**
     * A non-empty package name from remote config is stored; otherwise the last stored one is
     * used. A required update hides the No button, cannot be cancelled, and stays open after Yes.
     * An optional update offers both buttons. Any exception while building the dialog is logged,
     * and no dialog shows.
     */
    public void showUpdateDialog(boolean required) {
        try {
            String packageName = FirebaseRemoteConfig.getInstance().getString("update_pkg_name_key");
            if (!TextUtils.isEmpty(packageName)) {
                AppPreferences.getInstance().putValue("update_pkg_name_key", packageName);
            } else {
                packageName = AppPreferences.getInstance().getStringOrEmpty("update_pkg_name_key");
            }

            final Dialog dialog = new Dialog(StartActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(!required);
            dialog.setContentView(R.layout.warning_dialog_layout);
            TextView message = dialog.findViewById(R.id.txtMessageDialog);
            if (required) {
                message.setText(R.string.title_dialog_app_die);
                dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
            } else {
                message.setText(getString(R.string.title_dialog_update_app,
                        getString(R.string.app_name)));
            }

            if (dialog.findViewById(R.id.btn_yes) != null) {
                final String pkg = packageName;
                dialog.findViewById(R.id.btn_yes).setOnClickListener(view -> {
                    openUrlOrStore(pkg, dialog, required, view);
                });
            }
            if (dialog.findViewById(R.id.btn_no) != null) {
                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * An empty package name falls back to this app's own package. The dialog is dismissed only for
     * an optional update.
     */
    private void openUrlOrStore(String packageName, Dialog dialog, boolean required, View view) {
        if (TextUtils.isEmpty(packageName)) {
            LinkUtils.openLink(dialog.getContext(), getPackageName());
        } else {
            LinkUtils.openLink(dialog.getContext(), packageName);
        }

        if (!required) {
            dialog.dismiss();
        }
    }

    /**
     * Fetches the more-apps list on a pool thread. The weak reference lets the activity be
     * collected during the load; onPostExecute drops the result when the activity is gone.
     */
    private static class LoadAppsTask extends AsyncTask<String, Integer, List<App>> {
        private final WeakReference<StartActivity> activityRef;

        private LoadAppsTask(StartActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<App> doInBackground(final String... args) {
            return RingtoneRepository.getMoreApps();
        }

        @Override
        protected void onPostExecute(List<App> result) {
            super.onPostExecute(result);
            StartActivity activity = activityRef.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return;
            }
            // The spinner is hidden before the emptiness check, so a null or empty result still
            // clears it and leaves the grid unchanged.
            activity.findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
            if (result == null || result.size() <= 0) {
                return;
            }
            activity.showMoreApps(result);
        }
    }

    /**
     * Created on the first list shown and reused for later lists.
     */
    private MoreAppAdapter adapter;

    /**
     * The list first passes through AppUtils.filterInstalledApps. The first call binds a new
     * adapter to the grid; later calls replace its items and notify it. Errors are logged, and the
     * grid keeps its previous contents.
     */
    private void showMoreApps(List<App> result) {
        try {
            result = AppUtils.filterInstalledApps(result);
            if (adapter == null) {
                adapter = new MoreAppAdapter(this, result);
                gridMoreApp.setAdapter(adapter);
            } else {
                adapter.setItems(result);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) { AppUtils.logError(e);
        }
    }

    /**
     * "approverequire" does nothing. "updatedrequire" opens DetailActivity with the ringtone key
     * from data and playback on, or opens the request screen when data is empty. Other request
     * types are ignored.
     */
    private void handleUpdateRequire(String requestType, String data) {
        try {
            if (requestType.equals("approverequire")) {
                return;
            }

            if (requestType.equals("updatedrequire")) {
                if (!TextUtils.isEmpty(data)) {
                    Intent intent = new Intent(StartActivity.this, DetailActivity.class);
                    intent.putExtra("KeyRingtone", data);
                    intent.putExtra("KeyPositionRingtone", 0);
                    intent.putExtra("isPlay", true);
                    startActivity(intent);
                } else {
                    openRequestRingtone();
                }
            }
        } catch (Exception e) { AppUtils.logError(e);
        }
    }

    /**
     * Starts search with the keyword extra and custom enter and exit animations.
     */
    private void openSearch(String keyWord) {
        Intent intent = new Intent(StartActivity.this, SearchActivity.class);
        intent.putExtra("onSearchKey", keyWord);
        startActivity(intent, ActivityOptions
                .makeCustomAnimation(StartActivity.this, R.anim.show_search, R.anim.hide_search)
                .toBundle());
    }

    /**
     * The recipient comes from the contact_email label with its "Email:" prefix removed. The
     * subject gets a "[device] " prefix when a device name is stored. Any exception while building
     * or starting the intent shows the no-client toast.
     */
    private void sendFeedbackEmail() {

        TextView titleEmail = findViewById(R.id.contact_email);
        try {
            String deviceName = AppPreferences.getInstance().getDeviceName();
            String dev = "";
            if (!TextUtils.isEmpty(deviceName)) {
                dev = "[" + deviceName + "] ";
            }
            String subject = "Send request via email";
            if (!TextUtils.isEmpty(dev)) {
                subject = dev + subject;
            }
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{titleEmail.getText().toString().trim().replace("Email:", "")});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Hello, ");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    // Saves the default ringtone, notification and alarm URIs on the first launch
    private void saveDefaultRingtoneUris() {
        try {
            AppPreferences pref = AppPreferences.getInstance();
            long firstOpen = pref.getLong("FirstOpenTime", 0L);
            // Guarded by FirstOpenTime instead of a separate flag. recordOpenDate, which runs
            // next, sets that time, so the URIs are captured only on the first launch. A null
            // system URI leaves its key unset, and the reset then uses the generic default.
            if (firstOpen <= 0L) {
                Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE);
                if (ringtoneUri != null) {
                    pref.putValue("defaultRingtoneURI", ringtoneUri.toString());
                }
                Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION);
                if (notificationUri != null) {
                    pref.putValue("defaultNotificationURI", notificationUri.toString());
                }
                Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_ALARM);
                if (alarmUri != null) {
                    pref.putValue("defaultAlarmURI", alarmUri.toString());
                }
            }
        } catch (Exception e) { AppUtils.logError(e); }
    }

    /**
     * A user not yet marked new is marked new while FirstOpenTime is zero, which means the first
     * launch. The timestamp is written right after, so later launches skip both steps. TODAY
     * changes on the first open of each calendar day: yesterday's stored string differs from
     * today's and triggers onDailyOpen once. The version check starts last, inside the same try
     * block.
     */
    private void recordOpenDate() {
        try {
            AppPreferences prefs = AppPreferences.getInstance();
            if (!prefs.isNewUser()) {
                long firstOpen = prefs.getLong("FirstOpenTime", 0L);
                if (firstOpen <= 0L) {
                    prefs.putValue("IsNewUser", true);
                    prefs.setNewUser(true);
                }
            }

            // Persist first open for future use
            long firstOpen = prefs.getLong("FirstOpenTime", 0L);
            if (firstOpen <= 0L) {
                prefs.putValue("FirstOpenTime", System.currentTimeMillis());
            }

            // Check for a new day
            final Calendar cal = Calendar.getInstance();
            String today = AppUtils.DATE_FORMAT.format(cal.getTime());
            String todayCompare = prefs.getStringOrEmpty("TODAY");
            if (!today.equals(todayCompare)) {
                prefs.putValue("TODAY", today);
                AppUtils.onDailyOpen();
            }
            checkLatestVersion();
        } catch (Exception e) {
            AppUtils.logError(e, "persistOpenDate error");
        }
    }

    /**
     * Waits 5000 ms with a single interval, then reads "latest_version_app" from remote config. A
     * non-empty value is stored; an empty one falls back to the stored value.
     */
    private void checkLatestVersion() {
        new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try {

                    String latestKey = FirebaseRemoteConfig.getInstance().getString("latest_version_app");
                    if (!TextUtils.isEmpty(latestKey)) {
                        AppPreferences.getInstance().putValue("latest_version_app", latestKey);
                    } else {
                        latestKey = AppPreferences.getInstance().getStringOrEmpty("latest_version_app");
                    }
                    if (!TextUtils.isEmpty(latestKey)) {
                        // Value format: "<version>_<type>"
                        try {
                            // "25_required" gives version 25 and a required update, while
                            // "25_optional" gives an optional one. With installed versionCode 24,
                            // both open the dialog; with 25, neither does. A non-numeric version,
                            // or any other parse failure, is logged and shows nothing.
                            int majorVersionId = 0;
                            boolean isRequired = false;
                            String[] versionParts = latestKey.split("_");
                            if (versionParts.length > 0) {
                                majorVersionId = Integer.parseInt(versionParts[0]);
                                isRequired = versionParts[1].contains("required");
                            }

                            // Only a version above the installed one opens the dialog.
                            // updateDialogShown keeps it to one dialog per activity instance.
                            int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            if (!updateDialogShown && majorVersionId > installed) {
                                updateDialogShown = true;
                                showUpdateDialog(isRequired);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }

        }.start();
    }

    /**
     * Per instance, so a new StartActivity can show the update dialog again.
     */
    private boolean updateDialogShown;

    /**
     * FirstOpen defaults to true, so until finish clears it, an exit shows the rate dialog with
     * the loading spinner visible; the rate dialog also shows when dontshowagain is set. Otherwise
     * DialogExitActivity opens. Ads inside the rate dialog are turned off when remove-ads is set.
     */
    private void showExitAd() {
        AppPreferences prefs = AppPreferences.getInstance();
        RateConfig config = RateConfig.builder()
                .setActivity(this)
                .setAppId(AppUtils.appId)
                .setStorage(ServerConfig.getInstance().getStorage());
        boolean firstOpen = prefs.getFlagWithDefault("FirstOpen", true);
        boolean dontShowAgain = prefs.getFlagWithDefault("dontshowagain", false);
        if (firstOpen || dontShowAgain) {
            findViewById(R.id.progress_loading_home).setVisibility(View.VISIBLE);
            RateDialog.with(config)
                    .setShowAds(!AppPreferences.getInstance().isRemoveAds())
                    .show();
        } else {
            startActivity(new Intent(this, DialogExitActivity.class));
        }
    }

    /**
     * Acts only on a reply sent from "Dialog" after a reset request. It clears resetRequested so
     * later broadcasts are ignored. Approval moves on to the storage permission check; refusal
     * shows the denied toast.
     */
    private class CloseDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (resetRequested && "Dialog".equalsIgnoreCase(sendFrom)) {
                resetRequested = false;
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    checkStoragePermission();
                } else {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }


    /**
     * Restores the shared showRater and notification flags for the next instance. It cancels the
     * loader task and the fallback timer so neither reaches this activity after it is gone. It
     * then releases storage, ads and analytics and clears the application's disposables before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        MainApplication.getInstance().setNotificationsEnabled(true);
        showRater = true;
        getAppInstance().setAdsAllowed(false);
        if (loadAppsTask != null) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }
        if (timerLoading != null) {
            timerLoading.cancel();
            timerLoading = null;
        }

        AppUtils.clearTempFiles();

        getAppInstance().setForceRefresh(false);

        OriginStorageManager.getInstance().release();

        AdsHelper.releaseAds();

        AnalyticsTracker.getInstance().release();
        MainApplication.getInstance().disposables.clear();
        super.onDestroy();
    }

    /**
     * Stops the countdown while the screen is hidden. onResume's refreshVipState restarts it from
     * the stored end time, so the shown time stays correct.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSaleCountdown();
    }

    /**
     * Acts only on request code 111 and API 23 or above. A denied first result shows the denied
     * toast. An empty grantResults array takes the granted branch. There, the reset proceeds only
     * with the extra conditions below; otherwise the pending flag is cleared and a denial is
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainApplication.getInstance().setInterstitialEnabled(false);
        if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    AnalyticsTracker.getInstance().logEventOnce("e2_permission_deny");
                    AnalyticsManager.getInstance().logEvent("e2_permission_deny");
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                } else {
                    AnalyticsTracker.getInstance().logEventOnce("e2_permission_allow");
                    AnalyticsManager.getInstance().logEvent("e2_permission_allow");
                    // The granted permission alone isn't enough: the reset also needs the
                    // write-settings grant, and resetAwaitingPermission must still be pending.
                    if (resetAwaitingPermission && Settings.System.canWrite(this)) {
                        resetDefaultRingtones("defaultRingtoneURI",
                                "defaultNotificationURI",
                                "defaultAlarmURI");
                    } else {
                        resetAwaitingPermission = false;
                        AnalyticsTracker.getInstance().logEventOnce("e2_permission_deny");
                        AnalyticsManager.getInstance().logEvent("e2_permission_deny");
                        showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
