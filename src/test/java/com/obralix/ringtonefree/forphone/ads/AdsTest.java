/*
 * Exercises the app's ad code in ads/ the way its screens use it. It covers banners on
 * BaseActivity screens, interstitials on leaving a detail screen, rewarded ads, app-open ads on
 * returning to the app, native ads and ad revenue reporting. The full-screen ads here open
 * AdActivity, so watchAd finds that started activity and runs it until it closes itself. setUp
 * waits for the app's start-up config load, drops any ads AdsHelper holds and forces the
 * only_admob style, so each test starts from a loaded config with no ads. Results are read from
 * AppPreferences, from the CloseDetailActivity broadcasts the flows send, and from ShadowLog
 * entries.
 */
package com.obralix.ringtonefree.forphone.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.BlankFullScreenAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.obralix.ringtonefree.forphone.BaseActivity;
import com.obralix.ringtonefree.forphone.MainApplication;
import com.obralix.ringtonefree.forphone.R;
import com.obralix.ringtonefree.forphone.TestMainApplication;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ad jobs through ads/ and the ad stand-ins, called as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** A screen of BaseActivity's with the start screen's banner views. */
    public static class BannerScreen extends BaseActivity {
        @Override
        protected void initContent(Bundle savedInstanceState) {
            // Inflating activity_start gives the screen the layout_ad container that the banner
            // test checks.
            setContentView(R.layout.activity_start);
        }
    }

    /**
     * Holds rewarded-callback events in arrival order; JUnit makes a new instance for each test,
     * so each test gets a fresh list.
     */
    private final List<String> rewardEvents = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        // The app's start-up config load (its ConfigLoadTask) stores config_default's ad settings: let it end first.
        TestMainApplication.awaitConfigLoad();
        // Drops ads left over from an earlier test, so each test starts with none loaded.
        AdsHelper.releaseAds();
        // Flags read before stay cached: drop them, as the app does after storing a config.
        prefs().putValue("STYLE_ADS", "only_admob").clearCache();
    }

    @After
    public void tearDown() {
        AppUtils.commonInfo = null; // the next test's app loads its own
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity screen() {
        // A plain activity that hands the ad managers a context.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static int closeDetailBroadcasts() {
        int n = 0;
        // Counts every such broadcast sent so far in this test's app, so tests compare running
        // totals.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("CloseDetailActivity".equals(i.getAction())) n++;
        }
        return n;
    }

    /** The user sits through the full-screen ad the stand-in opened last: it shows, closes itself after a second and is gone. */
    public static void watchAd() {
        Intent ad = null;
        // Drains every queued started intent, keeping the last one that targets AdActivity.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (AdActivity.class.getName().equals(i.getComponent().getClassName())) ad = i;
        }
        assertNotNull(ad);
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, ad).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time the ad has finished itself.
        assertTrue(controller.get().isFinishing());
        // Running the rest of the lifecycle and idling lets the ad's dismiss callbacks fire.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void bannerOnABaseScreenAndNoneForASubscriber() {
        BannerScreen screen = Robolectric.buildActivity(BannerScreen.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_ad).getVisibility());
        // Setting removeAds and refreshing hides the banner, as it would for a subscriber.
        prefs().setFlag("removeAds", true);
        screen.refreshAds();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_ad).getVisibility());
    }

    @Test
    public void interstitialOnLeavingThenClosesAndWaitsBeforeTheNext() {
        InterstitialAdManager inter = AdsHelper.getInterstitialManager(screen());
        // Starts the interstitial preload; idling afterwards lets the load finish before the
        // check.
        inter.refreshValidateMode();
        idle();
        assertTrue(AdsHelper.isInterstitialLoaded());
        AdsHelper.tryShowInterstitial(false);
        idle();
        watchAd();
        // One shown interstitial raises showInterAdsCount to 1, and its close sends the first
        // CloseDetailActivity broadcast.
        assertEquals(1, prefs().getInt("showInterAdsCount", 0));
        assertEquals(1, closeDetailBroadcasts());
        // Watching an ad must not mark the user as subscribed.
        assertFalse(MainApplication.getInstance().isSubscribed());
        // Within waitingShowNextInter (60 s) a back press shows none and closes at once.
        assertFalse(inter.tryShowInterstitial(false));
        assertEquals(2, closeDetailBroadcasts());
        // Idling 61 s passes the 60 s wait, so the next call may show an ad again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The random style's turn that goes to the other network shows none: it closes after the 3 s wait.
        prefs().putValue("STYLE_ADS", "random").clearCache();
        // Calls isRandomAdsTurn until it returns true, relying on repeated calls to vary.
        while (!prefs().isRandomAdsTurn()) { }
        assertTrue(inter.tryShowInterstitial(false));
        // 4 s of looper time passes the 3 s wait, bringing the broadcast count to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, closeDetailBroadcasts());
    }

    @Test
    public void adsThatFailToShowCloseTheFlowAndGiveWayToFreshOnes() {
        InterstitialAdManager inter = AdsHelper.getInterstitialManager(screen());
        inter.refreshValidateMode();
        idle();
        // The next full-screen show fails with error code 3; the flow must still close and send
        // one broadcast.
        BlankFullScreenAd.failNextShow(new AdError(3, "The app is not in the foreground."));
        AdsHelper.tryShowInterstitial(false);
        idle();
        assertEquals(1, closeDetailBroadcasts());
        assertFalse(MainApplication.getInstance().isSubscribed());
        // The next detail screen preloads, and leaving it shows a fresh ad.
        inter.refreshValidateMode();
        idle();
        AdsHelper.tryShowInterstitial(false);
        idle();
        watchAd();

        AdsHelper.getRewardedManager().loadRewarded();
        idle();
        BlankFullScreenAd.failNextShow(new AdError(3, "The app is not in the foreground."));
        // showRewardedAd reports true even though the show then fails; the test only checks that
        // the failure leaves the user unsubscribed.
        assertTrue(AdsHelper.showRewardedAd());
        idle();
        assertFalse(MainApplication.getInstance().isSubscribed());
    }

    @Test
    public void rewardedAdGivesTheRewardToTheScreen() {
        AdsHelper.getInterstitialManager(screen());
        RewardedAdManager rewarded = AdsHelper.getRewardedManager();
        rewarded.setCallback(new RewardedCallback() {
            @Override public void onRewardedAdLoaded() { rewardEvents.add("loaded"); }
            @Override public void onUserEarnedReward(RewardItem rewardItem) { rewardEvents.add("reward"); }
            @Override public void onRewardedClosed() { rewardEvents.add("closed"); }
        });
        rewarded.loadRewarded();
        idle();
        assertTrue(AdsHelper.showRewardedAd());
        watchAd();
        assertTrue(rewardEvents.contains("reward"));
        // getRewardEarned holds Boolean.TRUE once the reward callback has run.
        assertEquals(Boolean.TRUE, rewarded.getRewardEarned());
        assertFalse(MainApplication.getInstance().isSubscribed());
        // reward_count -1: no rewarded ad; the screen downloads at once.
        prefs().putValue("reward_count", -1);
        assertFalse(AdsHelper.showRewardedAd());
    }

    @Test
    public void appOpenAdOnReturningButNotOverAnotherAd() {
        ActivityController<BannerScreen> controller = Robolectric.buildActivity(BannerScreen.class).setup();
        AppOpenAdManager.getInstance().loadAd();
        idle();
        // As a subscriber, returning to the screen shows no app-open ad, and the showAppOpenAds
        // flag stays set.
        MainApplication.getInstance().setSubscribed(true);
        prefs().setFlag("showAppOpenAds", true);
        // pause, stop, restart and resume act out leaving the app and coming back.
        controller.pause().stop().restart().resume();
        idle();
        assertTrue(prefs().getFlag("showAppOpenAds"));
        MainApplication.getInstance().setSubscribed(false);
        // Once unsubscribed, the same return shows the ad; showing it clears the flag and logs
        // e1_open_ad_showed.
        controller.pause().stop().restart().resume();
        idle();
        watchAd();
        assertFalse(prefs().getFlag("showAppOpenAds"));
        assertTrue(logged("FirebaseAnalytics", "e1_open_ad_showed"));
    }

    @Test
    public void appOpenAdThatFailsToShowIsReplacedForTheNextReturn() {
        ActivityController<BannerScreen> controller = Robolectric.buildActivity(BannerScreen.class).setup();
        AppOpenAdManager.getInstance().loadAd();
        idle();
        // The first return's show fails; the flag is set again so the second return can show the
        // replacement ad.
        BlankFullScreenAd.failNextShow(new AdError(3, "The app is not in the foreground."));
        prefs().setFlag("showAppOpenAds", true);
        controller.pause().stop().restart().resume();
        idle();
        prefs().setFlag("showAppOpenAds", true);
        controller.pause().stop().restart().resume();
        idle();
        watchAd();
    }

    @Test
    public void nativeAdFillsTheListRowAndTheDetailPanel() {
        Activity screen = screen();
        FrameLayout row = new FrameLayout(screen);
        FrameLayout panel = new FrameLayout(screen);
        // One native ad load binds the same ad into both the list-row layout and the detail
        // layout, inflated from an activity context and an application context.
        new AdLoader.Builder(screen, screen.getString(R.string.admod_ad_native_id))
                .forNativeAd(ad -> {
                    AdsHelper.bindNativeAd(ad, (NativeAdView) LayoutInflater.from(screen).inflate(R.layout.native_ad_unified, null), row);
                    AdsHelper.bindNativeAd(ad, (NativeAdView) LayoutInflater.from(screen.getApplicationContext()).inflate(R.layout.native_ad_unified_detail, null), panel);
                })
                .withNativeAdOptions(AdsHelper.buildNativeAdOptions()).build().loadAd(AdsHelper.buildAdRequest());
        idle();
        for (FrameLayout holder : new FrameLayout[]{row, panel}) {
            // bindNativeAd leaves the ad view as the holder's first child.
            NativeAdView view = (NativeAdView) holder.getChildAt(0);
            assertTrue(view.getHeadlineView() instanceof TextView);
            // The blank ad has no call to action, icon, rating or advertiser: their views are hidden.
            assertEquals(View.GONE, view.getCallToActionView().getVisibility());
            assertEquals(View.GONE, view.getAdvertiserView().getVisibility());
        }
    }

    @Test
    public void adRevenueGoesToAdjustAndTheDailyTotal() {
        // AdValue is given in micros, so 4,000 micros is 0.004 USD, which is added to TroasCache
        // and reported to Adjust.
        AdsHelper.trackAdRevenue(new AdValue(4_000, "USD"));
        assertEquals(0.004f, prefs().getFloat("TroasCache", 0f), 1e-6);
        assertTrue(logged("Adjust", "ad revenue admob_sdk: 0.004 USD"));
        // A further 8,000 micros brings the total to 0.012 USD. The test expects that total to be
        // sent as daily_ads_revenue and the cache reset to 0.
        AdsHelper.trackAdRevenue(new AdValue(8_000, "USD"));
        // The default of 1f makes a missing key fail the check rather than pass as 0.
        assertEquals(0f, prefs().getFloat("TroasCache", 1f), 0);
        assertTrue(logged("FirebaseAnalytics", "daily_ads_revenue"));
    }
}
