/*
 * Robolectric tests of the ads, run with PacedAudioTrack so playback takes time on Robolectric's
 * clock. Each test starts from the launcher screen, sets the ad style preference and opens the
 * Popular list through the home screen's button. rows() waits for the list to fill and lays it out
 * so its view holders exist, and openDetail builds on it to reach the detail screen with a free
 * ringtone playing. The banner, native ad, interstitial and rewarded tests drive those screens,
 * and RingtonePlayer is released after each test.
 */
package com.obralix.ringtonefree.forphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obralix.ringtonefree.forphone.adapter.RingtoneListAdapter;
import com.obralix.ringtonefree.forphone.ads.AdsHelper;
import com.obralix.ringtonefree.forphone.ads.AdsTest;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;


/** The ads as the config turns them on, from the app's start (launcher, home, the Popular list), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class AdsFromStartTest extends OnReplacementServer {
    /**
     * The home screen whose buttons start the list, search and request screens; clickAndWait on it
     * yields the Intent each button started.
     */
    private StartActivity home;
    private MainActivity list;
    /**
     * Kept as a controller, not an activity, so the rewarded test can pause and resume the detail
     * screen around watching the ad.
     */
    private ActivityController<DetailActivity> detail;

    @Before
    public void openPopular() throws Exception {
        AdsHelper.releaseAds(); // the ad managers the previous test's app made
        home = VipTest.home();
        // A config that serves AdMob alone: with "random", every other request goes to the other network.
        AppPreferences.getInstance().putValue("STYLE_ADS", "only_admob").clearCache();
        // clickAndWait returns the Intent the Popular button started; setup() runs the
        // MainActivity built from it through create, start and resume.
        list = Robolectric.buildActivity(MainActivity.class, StartTest.clickAndWait(home, R.id.button_popular)).setup().get();
    }

    @After
    public void tearDown() {
        // The player is a shared instance, so releasing it keeps this test's playback out of the
        // next test.
        RingtonePlayer.getInstance().release();
    }

    private RecyclerView rows() throws InterruptedException {
        RecyclerView rows = list.findViewById(R.id.recycle_ringtone);
        // The adapter fills from the server off the main thread; waiting for at least one item
        // keeps the layout below from measuring an empty list.
        StartTest.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // Robolectric lays nothing out by itself, so the list is measured and laid out by hand at
        // 480 by 4000 pixels; findViewHolderForAdapterPosition needs bound, laid out rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        // Runs tasks posted to the main looper, such as filling rows, before the list is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    /** Opens the detail screen from the list's first free ringtone's detail button. */
    private DetailActivity openDetail() throws InterruptedException {
        RecyclerView rows = rows();
        List<Ringtone> shown = ((RingtoneListAdapter) rows.getAdapter()).getRingtones();
        int position = 0;
        while (!shown.get(position).isRingtone() || shown.get(position).getVipNumber() != 0) position++;
        // Discards whatever nextStarted still holds, so the intent waited for below is the one the
        // detail button starts.
        while (StartTest.nextStarted() != null) { }
        ((RingtoneListAdapter.RingtoneViewHolder) rows.findViewHolderForAdapterPosition(position)).detailClickLayout.performClick();
        detail = Robolectric.buildActivity(DetailActivity.class, StartTest.waitForStarted()).setup();
        // Returns only once the detail screen has started playing the ringtone.
        RingtonePlayerTest.idleUntil(() -> RingtonePlayer.getInstance().isPlayerPlaying());
        return detail.get();
    }

    private static void assertBanner(Activity screen) {
        // Idles first so banner work posted to the main looper has set the views' visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_ad).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_gms_ads).getVisibility());
    }

    @Test
    public void theBannerShowsOnTheListSearchRequestAndDetailScreens() throws Exception {
        assertBanner(list);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, StartTest.clickAndWait(home, R.id.img_search)).setup();
        assertBanner(search.get());
        // leaving the screen pauses its banner, coming back resumes it
        search.pause().resume();
        assertFalse(((AdManagerAdView) search.get().findViewById(R.id.ad_detail)).isPaused());
        assertBanner(Robolectric.buildActivity(RequestRingtoneActivity.class, StartTest.clickAndWait(home, R.id.request_ringtone)).setup().get());
        // Checked last because openDetail starts from the list screen built in openPopular.
        assertBanner(openDetail());
    }

    @Test
    public void nativeAdsShowInTheListAndTheDetailFlipper() throws Exception {
        RecyclerView rows = rows();
        List<Ringtone> shown = ((RingtoneListAdapter) rows.getAdapter()).getRingtones();
        int ad = 0;
        while (shown.get(ad).isRingtone()) ad++;
        FrameLayout row = rows.findViewHolderForAdapterPosition(ad).itemView.findViewById(R.id.ad_placeholder);
        assertTrue(row.getChildAt(0) instanceof NativeAdView);

        // Idling after opening lets posted work fill the detail flipper before its first child is
        // checked.
        FrameLayout flipper = openDetail().findViewById(R.id.ad_place_detail);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flipper.getChildAt(0) instanceof NativeAdView);
    }

    @Test
    public void leavingTheDetailScreenShowsAnInterstitialAndClosesAfterIt() throws Exception {
        DetailActivity screen = openDetail();
        // Back from the detail screen shows an interstitial; the screen finishes only after the ad
        // is watched.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AdsTest.watchAd();
        // showInterAdsCount counts interstitials shown: exactly one after this single back press.
        assertEquals(1, AppPreferences.getInstance().getInt("showInterAdsCount", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchingTheRewardedAdDownloadsTheServersRingtone() throws Exception {
        // Routes the MediaStore insert of the download into the public Ringtones folder, so the
        // saved file can be read below.
        DetailActivityTest.storeDownloadsInRingtones();
        DetailActivity screen = openDetail();
        screen.findViewById(R.id.icon_set_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On a free ringtone the download icon opens a dialog whose reward button starts the
        // rewarded ad.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming around watchAd acts out leaving for the ad and coming back, which
        // starts the download.
        detail.pause();
        AdsTest.watchAd();
        detail.resume();
        RingtonePlayerTest.idleUntil(() -> !AppUtils.getDownloadedRingtones().isEmpty());

        Ringtone downloaded = AppUtils.getDownloadedRingtones().get(0);
        // Fetches the same file from the server's storage url and compares it byte for byte with
        // the saved file.
        try (InputStream served = new URL(ServerConfig.getInstance().getStorage() + downloaded.getUrl()).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Paths.get(downloaded.getFile())));
        }
        // count_down_day counts the day's downloads, so this one download makes it 1.
        assertEquals(1, AppPreferences.getInstance().getInt("count_down_day", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_delete).getVisibility());
    }
}
