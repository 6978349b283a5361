/*
 * Loads and shows full-screen interstitial ads from either AppLovin MAX or Google Ad Manager,
 * picking the network from AppPreferences flags. A caller goes through tryShowInterstitial, which
 * checks the cooldown, the support flag and the network, then posts startShowFlow to the main
 * thread. That flow pauses the ringtone player, starts a 3-second check timer and tries AppLovin
 * first, falling back to AdMob. Dismissals, show failures and declined requests send the
 * close-detail broadcast through MainApplication. When an ad is displayed, a WaitTimer cooldown
 * starts and the next ad is loaded, with the `showing` and `waitingNextInter` flags shared between
 * the timers and SDK callbacks.
 */
package com.obralix.ringtonefree.forphone.ads;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.RingtonePlayer;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

public class InterstitialAdManager {

    /**
     * The constructor assigns this field, so every create() call replaces the shared instance, not
     * only getInstance().
     */
    private static InterstitialAdManager instance;

    /**
     * Invoked only from showAdmob, and only when full-data mode is on and no AdMob ad could be
     * shown.
     */
    private AdCallback callback;
    /**
     * Non-null means an ad is loaded and not yet shown. It is cleared on display, on show failure
     * and when show throws.
     */
    private AdManagerInterstitialAd admobAd;
    /**
     * Nulled after each display, so the next reloadApplovin builds a new MAX instance with its own
     * listener.
     */
    private MaxInterstitialAd applovinAd;

    private Handler handler;
    private boolean showing = false; // cancels AdCheckTimer once an ad is shown
    private boolean waitingNextInter = false; // set while WaitTimer runs
    /**
     * Set by refreshValidateMode. When true, a failed AdMob show sends no immediate broadcast, so
     * the flow ends only when AdCheckTimer finishes.
     */
    private boolean admobValidate;
    /**
     * Chooses the analytics event name in showAdmob. It is the inverse of the force argument to
     * tryShowInterstitial.
     */
    private boolean fromBackClick = false;

    /**
     * With a 500 ms tick, the check timer gets up to six chances to see `showing` and cancel
     * before it finishes.
     */
    private final long timeoutMillis = 3000;
    private final long tickMillis = 500;

    private Activity activity;

    /**
     * If an ad is reported as showing on any tick, the timer cancels and sends no broadcast.
     * Otherwise onFinish closes the detail screen after 3 s.
     */
    private class AdCheckTimer extends CountDownTimer {
        public AdCheckTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCloseDetailBroadcast();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AppUtils.logDebug("CheckInterAdTimer.onTick()");
            if (showing) cancel();
        }
    }

    /**
     * The cooldown flag is raised in the constructor rather than at start(), so it is already true
     * before start() runs. onTick does nothing because only the finish matters.
     */
    private class WaitTimer extends CountDownTimer {
        public WaitTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            waitingNextInter = true;
        }

        @Override
        public void onFinish() {
            waitingNextInter = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {}
    }

    /**
     * Registers itself as the singleton, which ties the manager to this Activity until release().
     */
    private InterstitialAdManager(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    public static InterstitialAdManager create(Activity activity) {
        return new InterstitialAdManager(activity);
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    /**
     * Load next interstitial after show
     */
    private void loadNextInterstitial() {
        // AppLovin is reloaded when it is supported and the ads style is not "only_admob".
        // Otherwise AdMob loads only if no ad is cached. Any exception drops both cached ads so
        // the next load starts fresh.
        try {
            if (AppPreferences.getInstance().isLovinSupported() && !"only_admob".equals(AppPreferences.getInstance().getAdsStyle())) {
                reloadApplovin();
            } else if (!isAdmobReady()) {
                loadAdmob();
            }
        } catch (Exception e) {
            admobAd = null;
            applovinAd = null;
        }
    }

    /**
     * Try to show an interstitial if allowed
     */
    public synchronized boolean tryShowInterstitial(boolean force) {
        // A call with force false counts as a back click. It logs "e2_inter_view_click_back",
        // while force true logs "e2_inter_view_after_set_ring".
        fromBackClick = !force;

        // A forced call skips any cooldown left from the previous ad.
        if (force) {
            waitingNextInter = false;
        }

        // Returns true when a show flow is scheduled, not when an ad actually appears. The flow
        // runs later on the main looper.
        if (!waitingNextInter && AppPreferences.getInstance().isInterSupported() && NetworkUtils.isNetworkAvailable(activity)) {
            getHandler().post(this::startShowFlow);
            return true;
        }

        // A declined request broadcasts at once, so the caller's screen is not left waiting for an
        // ad.
        sendCloseDetailBroadcast();
        return false;
    }

    private void sendCloseDetailBroadcast() {
        // Exceptions are swallowed so a broadcast failure cannot abort the ad flow or a timer
        // callback.
        try {
            MainApplication.getInstance().sendCloseDetailBroadcast();
        } catch (Exception ignored) {}
    }

    private void startShowFlow() {
        try {
            // Pauses playback before the ad takes the screen.
            RingtonePlayer.getInstance().pause();

            // Starts before any show attempt, with no earlier ad counted as showing. If neither
            // branch below shows an ad, the timer's onFinish still clears state after 3 s.
            showing = false;
            new AdCheckTimer(timeoutMillis, tickMillis).start();

            AppPreferences prefs = AppPreferences.getInstance();

            // If AppLovin is unsupported and it is not a random-ads turn, no show is attempted,
            // and only the check timer's finish ends the flow.
            if (prefs.isLovinSupported()) {
                showApplovin();
            } else if (prefs.isRandomAdsTurn()) {
                showAdmobOrFallback();
            }

        } catch (Exception e) {
            AppUtils.logError(e, "error: ");
        }
    }

    private void showApplovin() {
        AnalyticsTracker.getInstance().logAds("applovin", "inter", "start_applovin", 9999);

        // The check timer reads this flag. If it is false here, the timer stays armed unless the
        // AdMob fallback sets it.
        showing = isApplovinReady();

        if (showing) {
            // Marked true while an ad is on screen. The hide and display-failure callbacks set it
            // back to false.
            MainApplication.getInstance().setSubscribed(true);
            applovinAd.showAd();
            // Each paid impression is reported to Adjust as "applovin_max_sdk" revenue in USD and
            // added to the stored TROAS total.
            applovinAd.setRevenueListener(ad -> {
                AdjustAdRevenue revenue = new AdjustAdRevenue("applovin_max_sdk");
                revenue.setRevenue(ad.getRevenue(), "USD");
                Adjust.trackAdRevenue(revenue);
                AppPreferences.getInstance().addTroasRevenue(ad.getRevenue(), "USD");
            });
        } else {
            AnalyticsTracker.getInstance().logAds("applovin", "inter", "fail", 9999);
            showAdmobOrFallback();
        }
    }

    /**
     * Synchronized because it is reached both from startShowFlow and from the AppLovin
     * onAdDisplayFailed callback.
     */
    private synchronized void showAdmobOrFallback() {
        showing = showAdmob();
        // In validate mode a failed show stays silent here, leaving the close to
        // AdCheckTimer.onFinish.
        if (!showing && !admobValidate) {
            sendCloseDetailBroadcast();
        }
    }

    private boolean isBackupApplovinEnabled() {
        // Defaults to true when the flag is absent, so AdMob backup loading is on unless turned
        // off.
        return AppPreferences.getInstance().getFlagWithDefault("backup_applovin", true);
    }

    /**
     * Show Admob
     */
    private boolean showAdmob() {
        // Returns true when an ad was shown, or when full-data mode handed completion to the
        // callback. Returns false otherwise, which lets showAdmobOrFallback broadcast.
        if (isAdmobReady()) {
            try {
                MainApplication.getInstance().setSubscribed(true);
                admobAd.show(activity);
                admobAd.setOnPaidEventListener(AdsHelper::trackAdRevenue);

                // Bumps the stored interstitial count. The two trackers log the same event name
                // chosen from fromBackClick, with the second logging only once.
                AppPreferences.getInstance().incrementInterAdsCount();
                AnalyticsManager.getInstance().logEvent(fromBackClick
                        ? "e2_inter_view_click_back"
                        : "e2_inter_view_after_set_ring");
                AnalyticsTracker.getInstance().logEventOnce(!fromBackClick
                        ? "e2_inter_view_after_set_ring"
                        : "e2_inter_view_click_back");
                return true;

            } catch (Exception e) {
                // A throwing show discards the ad so it is not retried. isAdmobReady then reports
                // false until a new load succeeds.
                admobAd = null;

                // Full-data mode treats the failure as a finished ad. Returning true here
                // suppresses the close broadcast in showAdmobOrFallback.
                if (AppPreferences.getInstance().isFullDataEnabled() && callback != null) {
                    callback.onComplete();
                    return true;
                }
            }
        } else {
            AnalyticsManager.getInstance().logEvent("e1_inter_fail_to_show");
            AnalyticsTracker.getInstance().logAds("admob", "inter", "fail", 9999);

            if (AppPreferences.getInstance().isFullDataEnabled() && callback != null) {
                callback.onComplete();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the existing instance even when its Activity differs. A null activity with no
     * instance yet returns null.
     */
    public static InterstitialAdManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null && activity != null) {
                    instance = InterstitialAdManager.create(activity);
                }
            }
        }
        return instance;
    }

    // ----------- CREATE AND LOAD APPLOVIN AD ------------- //
    private void createApplovinAd() {
        // This static AdsHelper flag is shared with other ad code. Both load callbacks clear it.
        AdsHelper.interstitialLoading = true;
        applovinAd = new MaxInterstitialAd(activity.getString(R.string.applovin_inter_key), activity);

        applovinAd.setListener(new MaxAdListener() {
            @Override public void onAdLoaded(MaxAd ad) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdLoaded");
                AdsHelper.interstitialLoading = false;
                AdsHelper.onInterLoaded();
            }

            @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdLoadFailed  error: " + error.getMessage());
                AdsHelper.interstitialLoading = false;
                AnalyticsTracker.getInstance().logAds("applovin", "inter", "loadfail", error.getCode());

                // An AppLovin load failure falls back to loading AdMob, unless an AdMob ad is
                // already cached or backup is disabled.
                if (!isAdmobReady() && isBackupApplovinEnabled()) {
                    loadAdmob();
                }
            }

            @Override public void onAdDisplayed(MaxAd ad) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdDisplayed");

                // The display callback starts the cooldown, then drops this MAX instance and
                // triggers the next load. This keeps the same ad from being shown twice.
                AnalyticsTracker.getInstance().logAds("applovin", "inter", "success", 9999);

                // start waiting before the next interstitial
                startWaitTimer();

                // reload new
                AdsHelper.interstitialRetryCount = 0;
                applovinAd = null;
                loadNextInterstitial();
            }

            @Override public void onAdHidden(MaxAd ad) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdHidden");
                // Closing the ad ends the flow for the caller and clears the subscribed mark set
                // before showAd.
                sendCloseDetailBroadcast();
                MainApplication.getInstance().setSubscribed(false);
                AnalyticsTracker.getInstance().logAds("applovin", "inter", "hide_applovin", 9999);
            }

            @Override public void onAdClicked(MaxAd ad) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdClicked");
            }

            @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                AppUtils.logDebug(">>>>>>>>>AppLovin onAdDisplayFailed error : " + error.getMessage());
                AnalyticsTracker.getInstance().logAds("applovin", "inter", "loadsuccessshowfail", error.getCode());
                MainApplication.getInstance().setSubscribed(false);
                // A loaded AppLovin ad that fails to display still gets one AdMob attempt.
                showAdmobOrFallback();
            }
        });

        applovinAd.loadAd();
    }

    // ---------- LOAD ADMOB AD ------------ //
    private void loadAdmob() {
        try {
            // A non-empty "inter_unit_id" preference overrides the bundled unit id. An empty or
            // missing value uses the resource.
            String interUnit = AppPreferences.getInstance().getStringOrEmpty("inter_unit_id");
            String finalUnit = TextUtils.isEmpty(interUnit)
                    ? activity.getString(R.string.admod_ad_inter_unit_id)
                    : interUnit;

            AdsHelper.interstitialLoading = true;

            AdManagerInterstitialAd.load(activity, finalUnit, AdsHelper.buildAdRequest(), new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    AppUtils.logDebug("Interstitial onAdLoaded ");
                    AdsHelper.interstitialLoading = false;
                    AdsHelper.onInterLoaded();
                    admobAd = interstitialAd;


                    // The full-screen callbacks are attached per loaded ad, so each new ad gets
                    // its own cooldown, reload and broadcast handling.
                    admobAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            AppUtils.logDebug("onAdDismissedFullScreenContent");
                            sendCloseDetailBroadcast();
                            MainApplication.getInstance().setSubscribed(false);
                        }

                        @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            AnalyticsManager.getInstance().logEvent("e1_inter_load_success_show_fail");
                            AnalyticsTracker.getInstance().logAds("admob", "inter", "loadsuccessshowfail", adError.getCode());
                            // A show failure discards the ad. Together with the broadcast, this
                            // ends the flow without a retry.
                            admobAd = null;
                            sendCloseDetailBroadcast();
                            MainApplication.getInstance().setSubscribed(false);
                        }

                        @Override public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();

                            AnalyticsManager.getInstance().logEvent("e1_inter_showed");
                            AnalyticsTracker.getInstance().logAds("admob", "inter", "success", 9999);

                            // start waiting before the next interstitial
                            startWaitTimer();

                            // reload new
                            AdsHelper.interstitialRetryCount = 0;
                            // Clearing the cached ad before loadNextInterstitial makes its
                            // !isAdmobReady check pass, so a new AdMob load starts when AppLovin
                            // is not used.
                            admobAd = null;
                            loadNextInterstitial();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    AnalyticsTracker.getInstance().logAds("admob", "inter", "loadfail", loadAdError.getCode());
                    AdsHelper.interstitialLoading = false;
                    // Retry and back-off after a failed load are left to AdsHelper.
                    AdsHelper.onInterstitialLoadFailed();
                }
            });

        } catch (Exception e) {
            AppUtils.logError(e, "error: ");
        }
    }

    private void reloadApplovin() {
        // A missing instance is created, a non-ready one reloads, and a ready one is left alone,
        // so a cached ad is never replaced.
        if (applovinAd == null) {
            createApplovinAd();
        } else if (!isApplovinReady()) {
            applovinAd.loadAd();
        }
    }

    private boolean isApplovinReady() {
        return applovinAd != null && applovinAd.isReady();
    }

    public boolean isAdmobReady() {
        return admobAd != null;
    }

    public boolean isFacebookMediated() {
        // True only when the loaded AdMob ad came through a mediation adapter whose class name
        // contains "com.google.ads.mediation.facebook". Any null along the chain gives false.
        if (admobAd != null && admobAd.getResponseInfo() != null &&
                admobAd.getResponseInfo().getMediationAdapterClassName() != null) {

            return admobAd.getResponseInfo()
                    .getMediationAdapterClassName()
                    .contains("com.google.ads.mediation.facebook");
        }
        return false;
    }

    public void startWaitTimer() {
        // The value is in seconds and defaults to 60. For example, 60 gives a 60000 ms cooldown
        // with 6000 ms ticks, and 0 or less starts no timer and leaves waitingNextInter as it was.
        long time = AppPreferences.getInstance().getLong("waitingShowNextInter", 60L);
        if (time > 0) new WaitTimer(time * 1000, time * 100).start();
    }

    public Handler getHandler() {
        // Created lazily on the main looper so posted show flows run on the UI thread.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public void refreshValidateMode() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Must run before shows for validate mode to take effect. It also starts loading an ad.
        admobValidate = "admob_validate".equalsIgnoreCase(prefs.getAdsStyle());
        loadNextInterstitial();
    }

    /**
     * Drops the ads, handler, Activity and singleton. A later getInstance with an Activity builds
     * a new manager.
     */
    public void release() {
        admobAd = null;
        applovinAd = null;
        handler = null;
        activity = null;
        instance = null;
    }
}
