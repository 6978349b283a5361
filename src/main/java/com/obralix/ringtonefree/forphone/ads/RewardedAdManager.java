/*
 * Loads and shows AdMob rewarded ads, keeping at most one loaded ad in `rewardedAd` and reporting
 * load, show and reward events to analytics and an optional RewardedCallback. loadRewarded stores
 * the ad and attaches its full-screen callbacks. showRewarded shows it, then drops it and starts a
 * new load so the next show gets a fresh ad. `rewardEarned` is reset to FALSE when an ad appears
 * and set to true when the reward listener fires, so callers can check after closing whether the
 * reward was granted.
 */
package com.obralix.ringtonefree.forphone.ads;

import android.app.Activity;
import android.content.Context;

import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdManager {
    private RewardedAd rewardedAd;
    private final Context context;
    private RewardedCallback callback;
    /**
     * Null until the first ad is shown. After that it is FALSE until a reward is earned during
     * that showing.
     */
    private Boolean rewardEarned;

    public RewardedAdManager(Context context) {
        this.context = context;
    }

    /**
     * Only forwards a close event. A null callback makes it a no-op.
     */
    public void notifyRewardClosed() {
        if (callback != null) {
            callback.onRewardedClosed();
        }
    }

    public boolean isRewardedReady() {
        return rewardedAd != null;
    }

    public Boolean getRewardEarned() {
        return rewardEarned;
    }

    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            // A reward is recorded and logged only when a callback is set. Without one, the earned
            // flag stays FALSE for that showing.
            if (callback != null) {
                setRewardEarned(true);
                AnalyticsManager.getInstance().logEvent("e1_rewarded_earned");
                AnalyticsTracker.getInstance().logEventOnce("e1_rewarded_earned");
                callback.onUserEarnedReward(rewardItem);
            }
        }
    };

    public void setRewardEarned(Boolean rewardEarned) {
        this.rewardEarned = rewardEarned;
    }

    public void clearRewardedAd() {
        this.rewardedAd = null;
    }

    public void loadRewarded() {
        // A null context skips loading, so isRewardedReady stays false.
        if (context == null) return;

        String adUnitId = context.getString(R.string.admod_ad_rewarded_video_unit_id);

        RewardedAd.load(context, adUnitId, AdsHelper.buildAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                rewardedAd = ad;
                AppUtils.logDebug(">>>>>> onRewardedAdLoaded");
                AnalyticsManager.getInstance().logItemEvent("LoadRewardedSuccess", "", "", 1);
                AdsHelper.onRewardedLoaded();
                // The callback hears of the load before the full-screen callbacks are attached.
                if (callback != null) callback.onRewardedAdLoaded();

                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Clears the subscribed mark set just before show().
                        MainApplication.getInstance().setSubscribed(false);
                        AppUtils.logDebug(">>>>>>RewardedVideoManager onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        MainApplication.getInstance().setSubscribed(false);
                        AnalyticsManager.getInstance().logEvent("e1_rewarded_load_success_show_fail");
                        AnalyticsTracker.getInstance().logAds("admob", AnalyticsTracker.rewardedTag, "loadsuccessshowfail", adError.getCode());
                        AnalyticsTracker.getInstance().logEventOnce("reward_show_fail");
                        AppUtils.logDebug(">>>>>>RewardedVideoManager onAdFailedToShowFullScreenContent");
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        // Resets per showing, so a reward from an earlier ad cannot leak into this
                        // one.
                        setRewardEarned(Boolean.FALSE);
                        AnalyticsManager.getInstance().logEvent("e1_rewarded_showed");
                        AnalyticsTracker.getInstance().logAds("admob", AnalyticsTracker.rewardedTag, "success", 9999);
                        AppUtils.logDebug(">>>>>>RewardedVideoManager onAdShowedFullScreenContent");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load leaves no ad, so the next showRewarded logs a failure and loads
                // again.
                rewardedAd = null;
                AnalyticsTracker.getInstance().logAds("admob", AnalyticsTracker.rewardedTag, "loadfail", loadAdError.getCode());
                AppUtils.logDebug("Rewarded onAdFailedToLoad ");
                AdsHelper.onRewardedLoadFailed();
            }
        });
    }

    public void setCallback(RewardedCallback callback) {
        this.callback = callback;
    }

    public boolean showRewarded(Activity activity) {
        // When no ad is ready, the call logs the miss, starts a load and returns false. The caller
        // must retry later.
        if (!isRewardedReady()) {
            AnalyticsManager.getInstance().logEvent("e1_rewarded_fail_to_show");
            AnalyticsTracker.getInstance().logAds("admob", AnalyticsTracker.rewardedTag, "fail", 9999);
            loadRewarded();
            return false;
        }

        // Turns off app-open ads before the rewarded ad, whether or not the gate below lets it
        // show.
        AppPreferences.getInstance().setFlag("showAppOpenAds", false);

        // The ready check repeats the earlier one. shouldShowRewardAd can still block the show, in
        // which case false is returned.
        if (AppPreferences.getInstance().shouldShowRewardAd() && isRewardedReady()) {
            try {
                MainApplication.getInstance().setSubscribed(true);
                rewardedAd.show(activity, rewardListener);
                rewardedAd.setOnPaidEventListener(AdsHelper::trackAdRevenue);
                // The reference is dropped right after show and a new load starts. The shown ad
                // keeps its listeners.
                rewardedAd = null;
                AdsHelper.rewardedRetryCount = 0;
                loadRewarded();
            } catch (ClassCastException e) {
                MainApplication.getInstance().setSubscribed(false);
                AppUtils.logError(e, "Error cast to Activity");
            }
            return true;
        }
        return false;
    }
}
