/*
 * Plays ringtones through the RingtonePlayer singleton under Robolectric, with audio tracks
 * shadowed by PacedAudioTrack, against a local RingtoneServer. startedServer points ServerConfig's
 * hosted config and country URLs at the server and records its base URL. awaitConfig runs before
 * each test and idles until the app's start-up config load has set the REST server to that base,
 * so startedServer must have run first. One test streams a storage ringtone and checks the
 * listener's event order through a pause and resume; the other plays a file already on disk. The
 * player is released after each test because the singleton outlives a single test.
 */
package com.obralix.ringtonefree.forphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RingtoneServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class RingtonePlayerTest extends OnReplacementServer {
    private static String base;

    /** The app's own config load reads the hosted config (server, storage) and the country from it. */
    static RingtoneServer startedServer() throws Exception {
        RingtoneServer server = new RingtoneServer().start("127.0.0.2", 0);
        // The base URL uses whatever port server.port() reports, not the 0 passed to start, and
        // keeps a trailing slash so paths can be appended directly.
        base = "http://127.0.0.2:" + server.port() + "/";
        ServerConfig.hostedConfigUrl = base + "config";
        ServerConfig.countryUrl = base + "country";
        return server;
    }

    /** Waits for the app's start-up config load to point the app at the server. */
    static void awaitConfig() {
        idleUntil(() -> (base + "ringtonegz/rest/").equals(ServerConfig.getInstance().getServer()));
    }

    @Before
    public void loadConfig() {
        awaitConfig();
    }

    @After
    public void releasePlayer() {
        RingtonePlayer.getInstance().release();
    }

    /** Idles the main looper in 100 ms steps until the condition holds (at most 30 s), letting loader threads run. */
    static void idleUntil(BooleanSupplier condition) {
        // Up to 300 rounds of 100 ms give the 30 s of looper time. The condition is checked before
        // each round, so one that already holds returns at once. A condition that is never met
        // just returns after the last round, and the caller's assertion then fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives background loader threads wall-clock time, which
                // idling the looper alone does not advance.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void streamsARingtoneFromStorageUntilItCompletes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        RingtonePlayer player = RingtonePlayer.getInstance();
        // Each callback appends a label, so the list records the order of state changes; onIdle is
        // recorded as "preparing".
        player.addListener("test", new RingtonePlayer.PlayerListener() {
            public void onPause(Ringtone r) { events.add("pause"); }
            public void onStop(Ringtone r) { events.add("stop"); }
            public void onCompleted(Ringtone r) { events.add("completed"); }
            public void onIdle(Ringtone r) { events.add("preparing"); }
            public void onPlaying(Ringtone r) { events.add("playing"); }
            public void onError(Ringtone r) { events.add("error"); }
            public void onResume(Ringtone r) { events.add("resume"); }
        });
        Ringtone bell = Ringtone.newRingtone("101", "Morning Bell", "morning-bell.mp3");

        player.play(bell, activity, new ProgressBar(activity), new ImageView(activity), player.detailSource);
        idleUntil(player::isPlayerPlaying);

        assertTrue(player.isPlayerPlaying());
        // The id given as the string "101" is read back as the int 101.
        assertEquals(101, player.getCurrentId());
        // The delta of 50 accepts any duration from 1950 to 2050 ms.
        assertEquals(2000, player.getDuration(), 50);
        player.togglePlayPause();
        assertTrue(!player.isPlayerPlaying());
        player.togglePlayPause();
        // After the second toggle resumes playback, idling runs the track to its end.
        idleUntil(() -> events.contains("completed"));
        // A resume is expected to arrive through onPlaying rather than onResume, so the list holds
        // "playing" twice and no "resume".
        assertEquals(List.of("preparing", "playing", "pause", "playing", "completed"), events);
    }

    @Test
    public void playsADownloadedFileThatMediaStoreDoesNotHold() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File file = new File(activity.getFilesDir(), "morning-bell.mp3");
        // The file is fetched over HTTP from the server's storage path before playback, so the
        // player is handed a local path.
        try (InputStream in = new URL(base + "ringstorage/morning-bell.mp3").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // online(false) together with a file path marks the ringtone as a local one.
        Ringtone bell = Ringtone.newRingtone("101", "Morning Bell", "morning-bell.mp3").setFile(file.getPath()).online(false);
        RingtonePlayer player = RingtonePlayer.getInstance();

        player.play(bell, activity, new ProgressBar(activity), new ImageView(activity), player.listSource);
        idleUntil(player::isPlayerPlaying);

        assertTrue(player.isPlayerPlaying());
        // No insert statements on the content resolver means playing the file added no MediaStore
        // row.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
