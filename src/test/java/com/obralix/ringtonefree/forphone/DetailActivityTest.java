/*
 * Robolectric tests of DetailActivity opened the way a search result opens it. setUp waits for the
 * config, fetches page 1 of results for the query "a" at 10 per page, and open() hands that list
 * to the screen through the static DetailActivity.ringtones before starting it with one ringtone
 * as JSON and its position. Tests drive playback, the automatic move to the next ringtone,
 * favourites, the daily download limit, and the download, set and delete flows. download() is the
 * shared path for the last two: it clicks through the reward dialog and ad, then waits until a
 * downloaded ringtone is recorded.
 */
package com.obralix.ringtonefree.forphone;

import static com.obralix.ringtonefree.forphone.RingtonePlayerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obralix.ringtonefree.forphone.ads.AdsTest;
import com.obralix.ringtonefree.forphone.dialogs.DialogConfirmSetting;
import com.obralix.ringtonefree.forphone.dialogs.DialogWarnDownloadLimited;
import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.RingtoneRepository;
import com.obralix.ringtonefree.forphone.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;


/** The detail screen opened as a search result opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class DetailActivityTest extends OnReplacementServer {
    /**
     * Shared with the screen by reference, not copied, so adding to it later changes the list the
     * screen moves through.
     */
    private List<Ringtone> results;
    private DetailActivity activity;
    private ActivityController<DetailActivity> controller;

    @Before
    public void setUp() {
        // Waits for the config before the repository is queried.
        RingtonePlayerTest.awaitConfig();
        // Page 1 of the results for "a", 10 per page.
        results = RingtoneRepository.queryRingtones("a", 1, 10);
        storeDownloadsInRingtones();
    }

    /** The device's MediaStore writes the first inserted audio where the Ringtones folder shows it. */
    static void storeDownloadsInRingtones() {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Inserts from here get ids starting at 1, and the stream supplier is registered for id 1
        // only.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), () -> {
            // When the app opens its output stream, the file name comes from the DISPLAY_NAME of
            // the most recent insert.
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            String name = inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            // The public folder may not exist yet in the test file system, and FileOutputStream
            // needs it.
            dir.mkdirs();
            try {
                return new FileOutputStream(new File(dir, name));
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing folder fails the
                // test unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void tearDown() {
        RingtonePlayer.getInstance().release();
    }

    /** Opens the detail screen at a position of the result list, as BaseRingtoneFragment.openDetail does. */
    private DetailActivity open(int position) {
        // The screen reads its list from this static field; only the chosen ringtone and its
        // position go in the extras.
        DetailActivity.ringtones = results;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("KeyRingtone", new Gson().toJson(results.get(position)))
                .putExtra("KeyPositionRingtone", position);
        controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        activity = controller.get();
        // Returns only once playback of the chosen ringtone has begun.
        idleUntil(() -> RingtonePlayer.getInstance().isPlayerPlaying());
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent started(Class<?> type) {
        // Pops started intents in order until one targets the given class; those before it are
        // discarded, so a later call sees only later starts.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private int freePosition() {
        // The first ringtone with VIP number 0, that is a free one.
        for (int i = 0; i < results.size(); i++) if (results.get(i).getVipNumber() == 0) return i;
        throw new AssertionError("no free ringtone");
    }

    /**
     * Downloads the first free ringtone and returns the first recorded download, which is this one
     * when nothing was downloaded before.
     */
    private Ringtone download() {
        int position = freePosition();
        open(position);
        click(R.id.icon_set_download);
        // Unpaid: the VIP dialog; its reward button downloads at once when no rewarded ad can be shown,
        // else when the user comes back from the ad (the stand-in earns the reward as it shows).
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reward).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pausing and resuming around watchAd acts out leaving for the ad and coming back.
        controller.pause();
        AdsTest.watchAd();
        controller.resume();
        // The download runs off the main thread, so the test idles until it is recorded.
        idleUntil(() -> !AppUtils.getDownloadedRingtones().isEmpty());
        return AppUtils.getDownloadedRingtones().get(0);
    }

    @Test
    public void opensARingtoneAndPlaysIt() {
        open(0);
        assertEquals(results.get(0).getName(), ((android.widget.TextView) activity.findViewById(R.id.text_name)).getText().toString());
        // The model keeps ids as strings and the player as ints, hence the parse.
        assertEquals(Integer.parseInt(results.get(0).getId()), RingtonePlayer.getInstance().getCurrentId());
        // The screen's own list of further ringtones is filled from the handed over results.
        RecyclerView next = activity.findViewById(R.id.recycle_ringtone);
        assertTrue(next.getAdapter().getItemCount() > 0);
    }

    @Test
    public void playPauseNextAndPrevious() {
        open(0);
        // Clicking the play status while playing pauses the player.
        click(R.id.icon_playing_status);
        assertFalse(RingtonePlayer.getInstance().isPlayerPlaying());
        click(R.id.icon_play_next);
        idleUntil(() -> RingtonePlayer.getInstance().isPlayerPlaying());
        // The static position moves from 0 to 1 on next, and previous below returns to ringtone 0.
        assertEquals(1, DetailActivity.currentPosition);
        assertEquals(Integer.parseInt(results.get(1).getId()), RingtonePlayer.getInstance().getCurrentId());
        click(R.id.icon_play_pre);
        idleUntil(() -> RingtonePlayer.getInstance().isPlayerPlaying());
        assertEquals(Integer.parseInt(results.get(0).getId()), RingtonePlayer.getInstance().getCurrentId());
    }

    @Test
    public void movesToTheNextRingtoneAfterTheCountdown() {
        open(0);
        // No click here: after the first ringtone ends, the screen's countdown moves to position 1
        // and plays it.
        idleUntil(() -> DetailActivity.currentPosition == 1 && RingtonePlayer.getInstance().isPlayerPlaying());
        assertEquals(Integer.parseInt(results.get(1).getId()), RingtonePlayer.getInstance().getCurrentId());
    }

    @Test
    public void stopsAtTheLastRingtone() {
        open(results.size() - 1);
        // At the last position there is no next ringtone; once playback ends and 4 more seconds
        // pass on the clock, the position is still size minus 1.
        idleUntil(() -> !RingtonePlayer.getInstance().isPlayerPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(results.size() - 1, DetailActivity.currentPosition);
    }

    @Test
    public void movesOnIntoTheNextPageTheListLoadedMeanwhile() {
        int last = results.size() - 1;
        open(last);
        // the list's next page joins the list it handed over, as when its last row was bound
        results.addAll(RingtoneRepository.queryRingtones("a", 2, 10));
        idleUntil(() -> DetailActivity.currentPosition == last + 1 && RingtonePlayer.getInstance().isPlayerPlaying());
        assertEquals(Integer.parseInt(results.get(last + 1).getId()), RingtonePlayer.getInstance().getCurrentId());
    }

    @Test
    public void favouriteIsKeptAndListed() {
        open(0);
        // The first click adds the ringtone to the kept favourites, the second removes it.
        click(R.id.icon_favorite);
        assertTrue(AppUtils.getFavoriteRingtones(activity).contains(results.get(0)));
        click(R.id.icon_favorite);
        assertFalse(AppUtils.isFavorite(activity, results.get(0)));
    }

    @Test
    public void theDailyLimitStopsADownload() {
        // Sets today's count to the configured limit, 50 when none is stored, so the next download
        // is refused.
        AppPreferences.getInstance().putValue("count_down_day", AppPreferences.getInstance().getInt("count_down_day_config", 50));
        open(freePosition());
        click(R.id.icon_set_download);
        // Reaching the limit starts the warning screen and nothing is downloaded.
        started(DialogWarnDownloadLimited.class);
        assertTrue(AppUtils.getDownloadedRingtones().isEmpty());
    }

    @Test
    public void setsADownloadAsThePhoneRingtone() {
        download();
        // The user has let the app change system settings.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(R.id.icon_set_call);
        // The confirmation is an activity of its own: it is built from the started intent and its
        // yes button clicked.
        Intent confirm = started(DialogConfirmSetting.class);
        Robolectric.buildActivity(DialogConfirmSetting.class, confirm).setup().get().findViewById(R.id.btn_yes).performClick();
        // The ringtone is set off the main thread, so the test idles until a default ringtone uri
        // exists.
        idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        // The default points into MediaStore audio, where the download was inserted.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority(), uri.getAuthority());
    }

    @Test
    public void deletesADownload() {
        Ringtone ringtone = download();
        File file = new File(ringtone.getFile());
        click(R.id.icon_delete);
        // The dialog's answer button confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.answer_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(AppUtils.getDownloadedRingtones().contains(ringtone));
        // Deleting the open ringtone also closes the detail screen.
        assertTrue(activity.isFinishing());
    }
}
