/*
 * Coordinates interstitial, rewarded and app open ads through static fields shared by all callers,
 * and builds ad requests, banner sizes and native ad views. Load failures run a chain of capped
 * retries. An interstitial failure reloads the interstitial up to twice, then moves to the
 * rewarded ad. After three rewarded retries the app open manager takes over, and its failures end
 * in a delayed retry that fires at most once and can reset the counters through onAdLoadReset. The
 * interstitial calls do nothing until getInterstitialManager has created the manager and recorded
 * the activity that showRewardedAd uses.
 */
package com.obralix.ringtonefree.forphone.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdsHelper {

    private static RewardedAdManager rewardedManager;
    public static InterstitialAdManager interstitialManager;
    /**
     * Interstitial reloads since the last success or reset. loadInterstitialIfAllowed stops at 2,
     * and onInterstitialLoadFailed then falls back to the rewarded ad.
     */
    public static int interstitialRetryCount;
    /**
     * Only read here: while true, loadInterstitialIfAllowed starts no reload and leaves the
     * counter unchanged.
     */
    public static boolean interstitialLoading;
    public static int rewardedRetryCount;
    /**
     * Raised by every getOpenAdManager call and by each reload in onOpenAdFailed, which reloads
     * only while it is below 2. AppOpenAdManager sets it to 1 when it has no ad to show.
     */
    public static int openAdShowCount;
    private static Handler retryHandler;
    public static boolean shouldReload = false;
    /**
     * Cleared by retryRunnable when it first fires, and nothing here sets it back, so
     * scheduleRetry posts nothing afterwards.
     */
    public static boolean retryEnabled = true;

    /**
     * Last activity passed to getInterstitialManager. showRewardedAd shows on it and releaseAds
     * clears it.
     */
    public static Activity currentActivity;
    public static String contentRating = "";


    /**
     * One shared instance, so removeCallbacks cancels every posted copy. It clears retryEnabled
     * before loading, so later scheduleRetry calls post nothing.
     */
    private static final Runnable retryRunnable = () -> {
        retryEnabled = false;
        loadAdOrFallback();
    };


    /**
     * Every request built here carries an AdMob extras bundle. max_ad_content_rating is PG when
     * isInterSupported is false, otherwise contentRating if non-empty, otherwise absent.
     */
    public static AdManagerAdRequest buildAdRequest() {

        final Bundle extras = new Bundle();
        if (!AppPreferences.getInstance().isInterSupported()) {
            extras.putString("max_ad_content_rating", "PG");
        } else if (!contentRating.isEmpty()) {
            extras.putString("max_ad_content_rating", contentRating);
        }

        final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }


    public static boolean isInterstitialFacebookMediated() {
        return interstitialManager != null && interstitialManager.isFacebookMediated();
    }


    /**
     * False for a null ad, missing response info or no adapter name. Otherwise true only if the
     * adapter class name contains the Facebook mediation package.
     */
    public static boolean isFacebookMediated(NativeAd nativeAd) {
        if (nativeAd != null && nativeAd.getResponseInfo() != null
                && nativeAd.getResponseInfo().getMediationAdapterClassName() != null) {
            return nativeAd.getResponseInfo().getMediationAdapterClassName().contains("com.google.ads.mediation.facebook");
        }
        return false;
    }

    /**
     * Run by the delayed retry. With no interstitial ready it resets the counters and reloads the
     * interstitial. With one ready it loads a rewarded ad, from a zero retry count, if none is
     * ready.
     */
    public static void loadAdOrFallback() {
        if (!isInterstitialLoaded()) {
            onAdLoadReset();
            return;
        }
        if (!getRewardedManager().isRewardedReady()) {
            rewardedRetryCount = 0;
            getRewardedManager().loadRewarded();
        }

    }

    public static AdSize getAdaptiveBannerSize(AppCompatActivity activity, View mainLayout) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = mainLayout.getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Example: a 1080 px layout at density 2.625 gives 1080 / 2.625 = 411.43, truncated to 411
        // dp.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static AppOpenAdManager getOpenAdManager() {
        openAdShowCount++;
        return AppOpenAdManager.getInstance();
    }

    public static void retryLoadRewarded() {
        // Caps retries at 3 through rewardedRetryCount. Skips the load when a rewarded ad is already
        // ready.
        if (rewardedRetryCount >= 3 || getRewardedManager().isRewardedReady()) return;
        rewardedRetryCount++;
        getRewardedManager().loadRewarded();
    }

    /**
     * Built on first use with the application instance. After releaseAds nulls it, the next call
     * builds a new one.
     */
    public static RewardedAdManager getRewardedManager() {
        if (rewardedManager == null) {
            rewardedManager = new RewardedAdManager(MainApplication.getInstance());
        }

        return rewardedManager;
    }


    public static void loadInterstitialIfAllowed() {

        // Nothing happens before getInterstitialManager creates the manager or after releaseAds
        // drops it.
        if (interstitialManager == null) return;

        // Allows at most 2 refreshValidateMode calls until onAdLoadReset sets the count back to 0.
        // interstitialLoading blocks them entirely.
        if (interstitialRetryCount < 2 && !AdsHelper.interstitialLoading) {
            interstitialRetryCount++;
            interstitialManager.refreshValidateMode();
        }
    }


    public static boolean isInterstitialLoaded() {
        return interstitialManager != null && interstitialManager.isAdmobReady();
    }

    /**
     * Only the first call's activity reaches InterstitialAdManager.getInstance, but every call
     * updates currentActivity.
     */
    public static InterstitialAdManager getInterstitialManager(Activity activity) {

        if (interstitialManager == null) {
            interstitialManager = InterstitialAdManager.getInstance(activity);
        }
        AdsHelper.currentActivity = activity;
        return interstitialManager;
    }

    /**
     * Example: after two reloads interstitialRetryCount is 2, so the next failure goes to
     * retryLoadRewarded. A success resets the count through onInterLoaded.
     */
    public static void onInterstitialLoadFailed() {
        if (interstitialRetryCount < 2) {
            loadInterstitialIfAllowed();
        } else {
            retryLoadRewarded();
        }
    }

    public static void onInterLoaded() {
        interstitialRetryCount = 0;
    }

    public static void onRewardedLoaded() {
        rewardedRetryCount = 0;
    }

    /**
     * Example: starting from 0, the first failure raises the count to 1 and reloads, the second
     * raises it to 2 and reloads, and the third goes to scheduleRetry.
     */
    public static void onOpenAdFailed() {
        if (openAdShowCount < 2) {
            openAdShowCount++;
            AppOpenAdManager.getInstance().loadAd();
            return;
        }
        scheduleRetry();
    }

    /**
     * After three retries, calls notifyRewardClosed on the rewarded manager and then
     * getOpenAdManager, which creates the app open manager if needed and raises openAdShowCount.
     */
    public static void onRewardedLoadFailed() {
        if (rewardedRetryCount < 3) {
            retryLoadRewarded();
        } else {
            getRewardedManager().notifyRewardClosed();
            getOpenAdManager();
        }
    }


    /**
     * The ad view must hold views with these ids of the cast types: TextView headline and
     * advertiser, Button call to action, ImageView icon and RatingBar stars. Each optional asset
     * that is null hides its view, so a reused view shows no leftovers from an earlier ad.
     */
    public static void populateNativeAd(NativeAd nativeAd,
                                        NativeAdView adView) {

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        // When the ad is null or the layout has no ad_media view, returns before binding anything
        // and leaves the view as it was.
        if (nativeAd == null || mediaView == null) return;
        // Set the media view.
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());


        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getMediaContent().getVideoController();

        // Give video ads a taller media view.
        if (vc.hasVideoContent()) {
            // setMinimumHeight takes pixels, so 120 and 100 are raw pixels at any density.
            mediaView.setMinimumHeight(120);
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        } else {
            mediaView.setMinimumHeight(100);
        }
    }

    /**
     * Example: 2,500 micros in USD becomes 0.0025 USD. That amount is sent to Adjust under the
     * AdMob source and also passed to AppPreferences.addTroasRevenue.
     */
    public static void trackAdRevenue(AdValue adValue) {

        AdjustAdRevenue adRevenue = new AdjustAdRevenue(AdjustConfig.AD_REVENUE_ADMOB);
        adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
        Adjust.trackAdRevenue(adRevenue);

        AppPreferences.getInstance().addTroasRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
    }

    /**
     * if no interstitial loaded, reload it in 10 seconds
     */
    public static void scheduleRetry() {
        // Each call made before the retry fires posts another copy of the same runnable.
        if (!retryEnabled || isInterstitialLoaded()) return;
        // Handler() binds to the calling thread's Looper, so the first caller's thread must have
        // one. Later retries reuse it, so onAdLoadReset and releaseAds cancel every pending one.
        if (retryHandler == null) retryHandler = new Handler();
        // 10 seconds
        retryHandler.postDelayed(retryRunnable, 10 * 1000);
    }

    /**
     * Resets the counters, keeping rewardedRetryCount while a rewarded ad is ready, then cancels any
     * pending retry.
     */
    public static void onAdLoadReset() {
        interstitialRetryCount = 0;
        if (!getRewardedManager().isRewardedReady())
            rewardedRetryCount = 0;
        shouldReload = true;
        // Runs after the counter reset, so the cap check in loadInterstitialIfAllowed passes again
        // unless interstitialLoading is set.
        loadInterstitialIfAllowed();
        if (retryHandler != null) retryHandler.removeCallbacks(retryRunnable);
    }

    /**
     * Each manager is released and nulled so its getter builds a new one, the app open singleton
     * is dropped and pending retries are cancelled. The counters and retryEnabled keep their
     * values.
     */
    public static void releaseAds() {

        if (rewardedManager != null) {
            rewardedManager.clearRewardedAd();
            rewardedManager = null;
        }

        if (interstitialManager != null) {
            interstitialManager.release();
            interstitialManager = null;
        }

        resetAppOpenAd();

        if (retryHandler != null)
            retryHandler.removeCallbacks(retryRunnable);
        currentActivity = null;
    }

    public static void resetAppOpenAd() {
        AppOpenAdManager.getInstance().reset();
    }

    public static NativeAdOptions buildNativeAdOptions() {

        // Create a new VideoOptions object that starts videos muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        // Create a new NativeAdOptions object and set the video options property to the
        // videoOptions object that was just created.
        return new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions).build();

    }

    public static void showAppOpenAd() {
        AppOpenAdManager.getInstance().showAdIfAvailable();
    }

    /**
     * Does nothing until getInterstitialManager has run. force is passed straight to the manager.
     */
    public static void tryShowInterstitial(boolean force) {
        if (interstitialManager != null)
            interstitialManager.tryShowInterstitial(force);
    }


    /**
     * nativeAd must be non-null, because its paid listener is set before populateNativeAd's null
     * check. The container's old children are removed so it holds only this ad view.
     */
    public static void bindNativeAd(NativeAd nativeAd, NativeAdView nativeAdView,
                                    FrameLayout adLayout) {
        nativeAd.setOnPaidEventListener(AdsHelper::trackAdRevenue);
        populateNativeAd(nativeAd, nativeAdView);
        adLayout.removeAllViews();
        adLayout.addView(nativeAdView);
    }

    public static boolean showRewardedAd() {
        // False without a rewarded manager. Otherwise shows the ad on the last activity passed to
        // getInterstitialManager.
        if (rewardedManager == null) return false;
        return rewardedManager.showRewarded(currentActivity);
    }
}
