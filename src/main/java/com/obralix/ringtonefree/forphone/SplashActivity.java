/*
 * Shows the splash screen, works out what the main screen should open, then hands off. initContent
 * reads a deep link URL or push extras into the target fields. onResume starts one SplashTimer,
 * which checks each second whether the home page has loaded. The timer calls finish once two
 * seconds have passed and loading is done, or when the 6000 ms run out. The overridden finish then
 * opens the moreApp link or starts the main screen with those fields. On first open, finishing
 * waits until billing reports ready.
 */
package com.obralix.ringtonefree.forphone;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;

import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.model.ObjectHomePage;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.tp.inappbilling.billing.BillingManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lib.common.utils.LinkUtils;

public class SplashActivity extends BaseDialogActivity {
    /**
     * Total countdown length. onTick subtracts the time left from it to get elapsed time, e.g.
     * 6000 - 3900 = 2100, which passes the 2000 ms gate.
     */
    private final long timeoutMillis = 6000;
    /**
     * Checked in finish: a non-empty value opens this link instead of the main screen.
     * readPushExtras can set it and the fields below to null, replacing the "" defaults.
     */
    private String moreApp = "";
    private String searchKey = "";
    private String hashtag = "";
    private String request = "";
    private String collection = "";
    private SplashTimer timer;

    // Reads the search key from a deep link, or falls back to the push extras when there is no link data.
    private void parseDeepLinkData() {
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            String url = intent.getData() + "";

            List<String> tags = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");

            int pos;
            for (String tag : tags) {
                // A tag only counts at an index above 0. Tags are tried in list order, and break
                // stops at the first match. For ".../bai-hat/hello-world.html", the text after the
                // tag is "hello-world.html", which ends up as "hello world".
                if ((pos = url.indexOf(tag)) > 0) {
                    if (tag.equals("/top-news")) {
                        searchKey = "topnew";
                    } else if (tag.equals("/top-downloads")) {
                        searchKey = "topdown";
                    } else {
                        // Everything after the tag becomes the key. The ".html" suffix is removed
                        // before dots become spaces, so it is not left behind as " html".
                        this.searchKey = url.substring(pos + tag.length());
                        this.searchKey = this.searchKey.replace(".html", "")
                                .replace("_", " ")
                                .replace("-", " ")
                                .replace("%20", " ")
                                .replace("+", " ");
                        this.searchKey = this.searchKey.replace(".", " ");
                        // A single replace pass turns three spaces into two, so the loop repeats
                        // until no double space is left. For example, "a   b" becomes "a  b" and
                        // then "a b".
                        while (searchKey.contains("  ")) {
                            this.searchKey = this.searchKey.replace("  ", " ");
                        }
                    }
                    break;
                }
            }
        } else if (intent != null && intent.getData() == null) {
            readPushExtras(intent);
        }
    }

    /**
     * Runs from openNextScreen, after parsing. A "local_notify_action" extra therefore overrides
     * any searchKey set earlier, with every "#" removed.
     */
    private void handleNotificationIntent() {
        Intent intent = getIntent();
        String keySearch = intent.getStringExtra("local_notify_action");
        if (keySearch != null) {
            searchKey = keySearch.replaceAll("#", "");
        }
        String notifyTrackTag = intent.getStringExtra("notify_tracking_tag");
        if (notifyTrackTag != null) {
            // Every tagged open logs this general event. Known tags also log their own event to
            // both trackers, while unknown tags log only this one.
            AnalyticsManager.getInstance().logEvent("e3_noti_open_all");
            switch (notifyTrackTag) {
                case "notify_d1":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_D1");
                    AnalyticsTracker.getInstance().logNotificationOpen("D1");
                    break;
                case "notify_d2":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_D2");
                    AnalyticsTracker.getInstance().logNotificationOpen("D2");
                    break;
                case "notify_d4":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_D4");
                    AnalyticsTracker.getInstance().logNotificationOpen("D4");
                    break;
                case "notify_d7":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_D7");
                    AnalyticsTracker.getInstance().logNotificationOpen("D7");
                    break;
                case "notify_friday":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_friday");
                    AnalyticsTracker.getInstance().logNotificationOpen("friday");
                    break;
                case "notify_repeat_week":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_repeat_each_week");
                    AnalyticsTracker.getInstance().logNotificationOpen("repeateachweek");
                    break;
                case "notify_install":
                    AnalyticsManager.getInstance().logEvent("e3_noti_open_install");
                    AnalyticsTracker.getInstance().logNotificationOpen("Install");
                // "notify_install" falls into default, which only breaks, so it has no further
                // effect.
                default:
                    break;
            }
        }
    }

    /**
     * onResume runs on every resume. The null check, done under the lock, creates and starts only
     * one timer per activity, ticking every 1000 ms.
     */
    private synchronized void startTimer() {
        if (timer == null) {
            timer = new SplashTimer(timeoutMillis, 1000);
            timer.start();
        }
    }

    private void readPushExtras(Intent intent) {
        // Below API 23, push extras are ignored and all fields keep their "" defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Map<String, String> map = AppUtils.parseIntentExtras(intent);
        // Any missing key leaves its field null.
        moreApp = map.get("moreapp:");
        this.searchKey = map.get("keysearch:");
        this.hashtag = map.get("hashtag:");
        this.request = map.get("request:");
        this.collection = map.get("collection");
        // The local Friday notification names its extras as the home screen reads them.
        if (moreApp == null) moreApp = map.get("openApp");
        if (searchKey == null) searchKey = map.get("onSearchKey");
        // When the extra is present but empty, "hashtag" is tried, then "ring". If "hashtag" is
        // missing, collection becomes null, "".equals(null) is false, and "ring" is not tried.
        if (collection != null) {
            if (collection.equals("")) {
                collection = map.get("hashtag");
            }

            if ("".equals(collection)) {
                collection = map.get("ring");
            }
        }
    }

    /**
     * Builds the main-screen intent from the parsed fields, with a custom transition animation.
     */
    private void openNextScreen() {
        handleNotificationIntent();
        AppUtils.log("TestUser: Splash " + this.searchKey);
        try {
            findViewById(R.id.progress_bar_loading).setVisibility(View.VISIBLE);
            Intent intent = AppUtils.createMainIntent(getApplicationContext(), this.searchKey, this.request, this.hashtag, this.collection);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.show_start_activity, R.anim.hide_activity).toBundle());
        } catch (Exception e) {
            // If showing the progress bar or the animated start throws, the main screen is started
            // without animation. Here the flags also clear the existing task.
            AppUtils.logException(e);
            Intent i = AppUtils.createMainIntent(getApplicationContext(), this.searchKey, this.request, this.hashtag, this.collection);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        MainApplication mainApplication = MainApplication.getInstance();
        if (mainApplication != null) {
            AppUtils.log("mainApplication.setActiveActivity ");
            mainApplication.setForceRefresh(true);
        }
        // Parsing happens here, before onResume starts the timer, so the fields are set before any
        // finish.
        parseDeepLinkData();
    }

    @Override
    public void finish() {
        if (timer != null) {
            timer.cancel();
        }
        if (moreApp != null && moreApp.length() > 0) {
            LinkUtils.openLink(this, moreApp);
        } else {
            openNextScreen();
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView("R0_Splash_Screen");

        startTimer();
    }

    private class SplashTimer extends CountDownTimer {
        ObjectHomePage homePage;

        public SplashTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            homePage = MainApplication.getInstance().getHomePage();
            AppUtils.log("MyCountDownTimer.onTick() " + homePage);
            // Both conditions are needed: at least 2000 ms elapsed and a home page that reports
            // its load is done. A null home page keeps waiting until the timeout.
            if (timeoutMillis - millisUntilFinished >= 2000 && homePage != null && homePage.isLoadDone()) {

                //chuyển sang màn hình chính khi đã ở giây thứ 2 và API trả về.
                if (AppPreferences.getInstance().isFirstOpen()) {
                    // Passes true so the timer is cancelled before the billing observer is added.
                    checkPurchaseAndFinish(true);
                } else {
                    finish();
                    this.cancel();
                }
            }
        }

        @Override
        public void onFinish() {
            // At timeout, finishing no longer depends on the home page load. On first open it
            // still waits for billing to report ready.
            checkPurchaseAndFinish(false);
        }

        private void checkPurchaseAndFinish(boolean isFinish) {
            if (AppPreferences.getInstance().isFirstOpen()) {
                // Cancelled first, so later ticks add no second observer. The observer is bound
                // to this activity's lifecycle; finish runs only after billing reports ready; a false value leaves the screen open.
                if (isFinish) {
                    this.cancel();
                }
                BillingManager.getInstance().getBillingReady().observe(SplashActivity.this, aBoolean -> {

                    // The observer is bound to this activity, so finish only happens while it is
                    // alive and billing reports true.
                    if (aBoolean) {
                        finish();
                    }

                });
            } else {
                finish();
            }
        }
    }
}
