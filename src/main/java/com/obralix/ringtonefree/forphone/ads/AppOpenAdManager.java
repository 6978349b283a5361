/*
 * Keeps one cached app open ad in a lazily created singleton that listens to activity lifecycle
 * callbacks and process lifecycle events. Loads start when the process reaches ON_CREATE, after a
 * show or failed show, and when a show finds no usable ad. A cached ad counts as usable for four
 * hours after it loaded. showAdIfAvailable shows the ad on the last qualifying resumed activity,
 * whose ad layout is hidden while the ad is up and restored half a second after dismissal. Load
 * failures go to AdsHelper.onOpenAdFailed and paid events to AdsHelper.trackAdRevenue.
 */
package com.obralix.ringtonefree.forphone.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.obralix.ringtonefree.forphone.BaseActivity;
import com.obralix.ringtonefree.forphone.BaseDialogActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.SplashActivity;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Loads and shows app open ads.
 */
public class AppOpenAdManager extends AppOpenAd.AppOpenAdLoadCallback
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {


    private String adUnitId;
    private AppOpenAd appOpenAd;
    private boolean isShowing = false;
    /**
     * Set only for resumed activities that are BaseDialogActivity but not SplashActivity, and null
     * until one of them resumes.
     */
    private Activity currentActivity;
    /**
     * Wall-clock millis of the last successful load. It is 0 before any load, which makes
     * isAdExpired true.
     */
    private long loadTime = 0;
    private int orientation;
    private long expiryMillis;

    private static AppOpenAdManager instance;

    private AppOpenAdManager() {
        setupAdUnit(MainApplication.getInstance());
        MainApplication.getInstance().registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The first call builds the manager, which reads the ad unit and registers both lifecycle
     * observers.
     */
    public static AppOpenAdManager getInstance() {
        if (null == instance) {
            synchronized (AppOpenAdManager.class) {
                instance = new AppOpenAdManager();
            }
        }
        return instance;
    }

    private void setupAdUnit(Context context) {
        adUnitId = context.getString(R.string.admod_ad_app_open_ads_id);
        orientation = AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, or four hours. The int product fits without overflow
        // before widening to long.
        expiryMillis = 4 * 60 * 60 * 1000;
    }

    /**
     * Check if ad exists and can be shown.
     */
    private boolean isAdAvailable() {
        return appOpenAd != null && !isAdExpired();
    }

    /**
     * Uses the device clock, so changing the clock can make a cached ad look expired or fresh.
     */
    private boolean isAdExpired() {
        long dateDifference = (new Date()).getTime() - loadTime;
        return dateDifference > (expiryMillis);
    }

    /**
     * Request an ad.
     */
    public void loadAd() {
        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            return;
        }

        // This object is the load callback, so the result arrives in onAdLoaded or
        // onAdFailedToLoad below.
        AppOpenAd.load(MainApplication.getInstance(), adUnitId, AdsHelper.buildAdRequest(), orientation, this);
    }

    /**
     * Called when an app open ad has loaded.
     *
     * @param ad the loaded app open ad.
     */
    @Override
    public void onAdLoaded(AppOpenAd ad) {
        super.onAdLoaded(ad);
        AppUtils.logDebug("AppOpenAd loaded");
        // Expiry counts from this moment, and the full-screen callback is attached before the ad
        // can be shown.
        loadTime = (new Date()).getTime();
        this.appOpenAd = ad;
        appOpenAd.setFullScreenContentCallback(fullScreenCallback);
        // Asks AdsHelper for its delayed retry, which posts nothing if an interstitial is ready or
        // the retry has already fired.
        AdsHelper.scheduleRetry();
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity instanceof BaseDialogActivity && !(activity instanceof SplashActivity)) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        AppUtils.logDebug("AppOpenAd Failed to load : " + loadAdError.getMessage());
        AnalyticsTracker.getInstance().logAds("admob", "openad", "loadfail", loadAdError.getCode());

        // The failure is logged with its error code. AdsHelper then chooses between another reload
        // and the delayed retry.
        AdsHelper.onOpenAdFailed();
    }


    private final FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {

                // Clears the ad-visible flag and shows the activity's ad layout again. If
                // currentActivity is not a BaseActivity, the cast throws and the exception is only
                // logged.
                private void restoreAdLayout() {
                    try {
                        AppUtils.setAdVisible(currentActivity, false);
                        final BaseActivity activity = (BaseActivity) currentActivity;
                        activity.showAdLayout();
                    } catch (ClassCastException e) {
                        AppUtils.logError(e);
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    isShowing = false;
                    if (currentActivity !=null && currentActivity instanceof BaseActivity) {
                        // restore adlayout
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            restoreAdLayout();
                        }, 500);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    AnalyticsManager.getInstance().logEvent("e1_open_ad_load_success_show_fail");
                    AnalyticsTracker.getInstance().logAds("admob", "openad", "loadsuccessshowfail", adError.getCode());

                    AppUtils.logDebug(">>>>>> OpenAd onAdFailedToShowFullScreenContent " + adError.getMessage());
                    appOpenAd = null; // the failed ad can't be reused
                    loadAd();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }


                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();

                    AnalyticsManager.getInstance().logEvent("e1_open_ad_showed");
                    AnalyticsTracker.getInstance().logAds("admob", "openad", "success", 9999);
                    isShowing = true;

                    AppUtils.logDebug(">>>>>> onAdShowedFullScreenContent");
                    if (null != currentActivity) {
                        // Needs currentActivity to be a BaseActivity here, since this cast has no
                        // catch, unlike the one in restoreAdLayout.
                        final BaseActivity activity = (BaseActivity) currentActivity;
                        activity.hideAdLayout();
                        AppUtils.setAdVisible(currentActivity, true);
                    }

                    appOpenAd = null; // the shown ad can't be reused
                    loadAd(); // reload next time
                }
            };

    /**
     * The process lifecycle delivers ON_CREATE once, and an observer added later is brought up to
     * the current state, so the first getInstance starts a load.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onApplicationBecameActive() {
        loadAd();
    }

    /**
     * Drops the singleton, its callbacks and the cached ad. The next getInstance builds a new
     * manager.
     */
    public void reset() {
        MainApplication.getInstance().unregisterActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        instance = null;
        appOpenAd = null;
        isShowing = false;
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (isShowing) {
            AppUtils.logDebug("Can't show the ad: Already showing the ad");
            return;
        }
        if (!isAdAvailable()) {
            AppUtils.logDebug("Can't show the ad: Ad not available");
            AnalyticsManager.getInstance().logEvent("e1_open_ad_fail_to_show");
            AnalyticsTracker.getInstance().logAds("admob", "openad", "fail", 9999);
            // With the count at 1, onOpenAdFailed allows one more reload before it falls back to
            // scheduleRetry.
            AdsHelper.openAdShowCount = 1;
            loadAd();
            return;
        }

        appOpenAd.show(currentActivity);
        appOpenAd.setOnPaidEventListener(AdsHelper::trackAdRevenue);
    }
}
