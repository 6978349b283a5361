/*
 * Drives one shared audio player for ringtone previews. It tracks the current ringtone, a bound
 * progress bar and a play/pause icon, and sends state changes to keyed listeners. play resets
 * state in prepare, which picks a local file, a content URI or a built online URL, then
 * startPlayback starts playback while a shared 10-second countdown runs. AudioPlayer reports back
 * through onPrepared, onError and onCompletion, and a timeout or failure retries from the default
 * storage after reporting an error. Listener calls, icon changes and progress ticks are posted to
 * the main looper, and a progress runnable re-posts itself every 600 ms while the player plays.
 */
package com.obralix.ringtonefree.forphone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obralix.ringtonefree.forphone.model.Ringtone;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;

import com.google.android.exoplayer2.PlaybackException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioPlayer is constructed with this object as its callback, so its prepare, error and
 * completion events arrive in onPrepared, onError and onCompletion below.
 */
public class RingtonePlayer implements AudioPlayer.PlayerCallback {
    /**
     * Created lazily by getInstance and nulled by release, so the next getInstance after release
     * builds a new player.
     */
    private static RingtonePlayer instance;
    private AudioPlayer player;
    private ProgressBar progressBar;
    private ImageView icon;
    /**
     * Holds at most one ProgressUpdater, created by scheduleProgressUpdate and nulled by
     * hideProgress; stop, cancelProgressUpdates and onCompletion remove its pending posts.
     */
    private Runnable progressUpdater;

    private Ringtone ringtone; // current

    public final String listSource = "list";
    public final String detailSource = "detail";
    private Handler uiHandler = null;
    /**
     * Numeric id of the current ringtone, or -1 when nothing plays or the id did not parse;
     * returned by getCurrentId.
     */
    private int ringtoneId = -1; // is playing
    /**
     * Starts at 1 and is reset to 1 in prepare, so getProgressPercent has a positive divisor
     * before the player reports a real duration.
     */
    private int duration = 1;
    /**
     * True from prepare until stopPlayback or onCompletion; pause, stopPlayback and the position
     * getters return early while it is false.
     */
    private boolean active = false;
    private boolean autoPlay = false;
    private boolean downloading = false;
    private boolean downloaded = false;
    /**
     * When false, the next play call is swallowed and flips it back to true.
     */
    private boolean nextRequestAllowed = true;
    /**
     * Keyed so each screen can replace or remove only its own listener. HashMap iteration order is
     * unspecified, so listeners are not called in a fixed order.
     */
    private final Map<String, PlayerListener> listeners = new HashMap<>();
    private String playPath;
    private String source = listSource;
    /**
     * Makes logPlayCount run once per play, whether the play ends through stop or through
     * completion; an idle (null) notification resets it.
     */
    private boolean completionReported = false;
    private String page = "home";
    /**
     * Carries progress ticks, while postToUi uses the lazily made uiHandler; both run on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private RingtonePlayer() {
        player = new AudioPlayer(this);
    }

    public synchronized void play(Ringtone r,
                                  AppCompatActivity activity,
                                  ProgressBar pb,
                                  ImageView icon,
                                  String source) {
        // One request is skipped after a failed local file was retried as online
        if (!nextRequestAllowed) {
            nextRequestAllowed = true;
            return;
        }
        // Returns without playing for a null activity or ringtone, or when the activity's
        // lifecycle state is exactly STARTED; RESUMED and other states pass.
        if (activity == null || r == null
                || activity.getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.STARTED) {
            return;
        }
        // Order matters: prepare stores ringtone and playPath, which startPlayback reads back
        // through getInstance.
        prepare(r, pb, icon, source);
        startPlayback(activity);
    }

    public static RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer();
        }
        return instance;
    }
    public boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }
    protected boolean isActive() {
        return active;
    }
    /**
     * Does nothing while inactive. Otherwise it pauses the player only if it is playing, but
     * always marks the ringtone, icon and listeners as paused.
     */
    public void pause() {
        if (!active) return;
        markActive();
        if (player != null && isPlayerPlaying()) {
            autoPlay = false;
            player.pausePlayback();
        }
        if (ringtone != null) ringtone.setStatus("pause");
        updateIcon("pause");
        notifyListeners("pause");
    }
    public void togglePlayPause() {
        if (player == null) return;
        markActive();
        if (isPlayerPlaying()) {
            pause();
        } else {
            // Resume
            if (ringtone != null)
                ringtone.setStatus("playing");
            autoPlay = true;
            player.resume();
            // Duration is re-read after resume so getProgressPercent divides by the player's own
            // value.
            duration = player.getDuration();
            notifyPlaying();
            showProgressAndStart();
        }
    }
    /**
     * Exceptions while releasing are logged, not rethrown. Nulling the static instance means later
     * calls get a fresh RingtonePlayer with a new AudioPlayer.
     */
    public synchronized void release() {
        try {
            if (player != null) {
                player.release();
                player = null;
            }
            progressBar = null;
            icon = null;
            ringtone = null;
            uiHandler = null;
            instance = null;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
    public void addListener(String key, PlayerListener l) {
        // Adding under an existing key replaces the earlier listener.
        listeners.put(key, l);
    }
    public void removeListener(String key) {
        listeners.remove(key);
    }
    /**
     * Lets a re-created view take over the ongoing playback; the bar is shown at once if a play is
     * active.
     */
    public void bindViews(ProgressBar bar, ImageView icon) {
        this.icon = icon;
        progressBar = bar;
        if (active && bar != null) bar.setVisibility(View.VISIBLE);
    }
    /**
     * Pauses the player, counts the play once if a progress updater was running, removes pending
     * ticks, then resets UI state through stopPlayback.
     */
    public void stop() {
        ringtoneId = -1;
        if (isPlayerPlaying()) {
            autoPlay = false;
            if (player != null) player.pausePlayback();
        }
        if (progressUpdater != null) {
            if (!completionReported) {
                completionReported = true;
                AnalyticsTracker.getInstance().logPlayCount(ringtone, source, page);
            }
            mainHandler.removeCallbacks(progressUpdater);
        }
        stopPlayback();
    }
    /**
     * Leaves the player itself alone: it cancels the timeout, marks inactive, hides progress and
     * reports stop. A second call while inactive does nothing.
     */
    public void stopPlayback() {
        if (!active) return;
        PlaybackTimer.cancelTimer();
        markInactive();
        hideProgress();
        updateIcon("stop");
        if (ringtone != null) ringtone.setStatus("stop");
        notifyListeners("stop");
    }
    /**
     * Pauses and stops ticks like stop, but does not log analytics, leaves active unchanged and
     * tells no listener.
     */
    public void cancelProgressUpdates() {
        ringtoneId = -1;
        if (isPlayerPlaying()) {
            autoPlay = false;
            if (player != null) player.pausePlayback();
        }
        if (progressUpdater != null) mainHandler.removeCallbacks(progressUpdater);
    }
    public void setRingtoneId(int id) {
        this.ringtoneId = id;
    }
    /**
     * Read by updateIcon for list icons: downloading and not yet downloaded shows the
     * download-status icon.
     */
    public void setDownloadState(boolean downloading, boolean downloaded) {
        this.downloading = downloading;
        this.downloaded = downloaded;
    }
    // ======================== AudioPlayer callbacks ========================
    @Override
    public void onCompletion() {
        // Removing the pending tick stops progress at the end; hideProgress then clears the
        // runnable itself.
        if (progressUpdater != null)
            mainHandler.removeCallbacks(progressUpdater);
        setRingtoneId(-1);
        notifyListeners("completed");
        PlaybackTimer.cancelTimer();
        markInactive();
        hideProgress();
        updateIcon("stop");
    }
    @Override
    public void onError(PlaybackException error) {
        // The timeout is cancelled first so its onFinish cannot run a second retry. reportError
        // stops UI state and notifies listeners of "error".
        PlaybackTimer.cancelTimer();
        reportError(playPath, error);

        // Retries from the default storage only while the player still reports playing and the
        // offline check did not already report an error.
        if (isPlayerPlaying() && !useFallbackIfOffline(MainApplication.getInstance(), getInstance(), getInstance().ringtone)) {
            playFromDownloadPath();
        }
    }

    @Override
    public void onPrepared() {
        PlaybackTimer.cancelTimer();
        // A prepare that completes after the user stopped (active false) is not started.
        if (active) {
            startAfterPrepare();
            AnalyticsTracker.getInstance().logPlayWaiting(ringtone);
        }
    }
    // ======================== Playback flow (instance) ========================
    private void prepare(Ringtone r, ProgressBar pb, ImageView icon, String source) {
        // Ends the previous play first: stop when sound is playing, so it is counted and its ticks
        // removed, otherwise just stopPlayback.
        if (isPlayerPlaying()) stop(); else stopPlayback();
        markActive();
        autoPlay = true;
        duration = 1;
        downloading = false;
        active = true;

        // The old bar is reset before a new one may replace it; a null pb or icon keeps the views
        // already bound.
        if (progressBar != null) progressBar.setProgress(0);
        if (pb != null) progressBar = pb;
        if (icon != null) this.icon = icon;

        page = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());
        this.source = source;
        ringtone = r;
        // Reset before parsing so a non-numeric id, e.g. "abc", logs the NumberFormatException and
        // leaves -1.
        ringtoneId = -1;
        try {
            ringtoneId = Integer.valueOf(r.getId());
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        playPath = r.getFile();
        // An empty file path or an online ringtone plays its URL. A local path whose file is gone
        // is cleared and switched to online. An existing file stays, except on API 29 exactly,
        // where playPath becomes a download-factory URL.
        if (TextUtils.isEmpty(playPath) || r.isOnline()) {
            playPath = r.online(true).getUrl();
        } else {
            File file = new File(playPath);
            if (!file.exists()) {
                playPath = r.setFile("").online(true).getUrl();
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    playPath = ServerConfig.getInstance()
                            .newDownloadFactory()
                            .createByUrl(r.getUrl()).build();
                }
            }
        }

        // A null action makes listeners show the preparing (idle) state and resets
        // completionReported.
        notifyListeners(null); // "on preparing"
    }
    private void startPlayback(AppCompatActivity activity) {
        // State is read through getInstance rather than this.
        final RingtonePlayer p = getInstance();
        final Ringtone r = p.ringtone;
        if (activity == null || r == null) return;

        String pathPlayRingtone = p.playPath;

        // Starts the shared 10 s timeout. onPrepared, onError and stopPlayback cancel it. If it
        // runs out, the ringtone is retried from the default storage. Missing permissions stop
        // playback at once.
        PlaybackTimer.startTimer();

        try {
            // Without the app's permissions playback stops at once, which also cancels the timer
            // just started.
            if (!AppUtils.hasPermissions(activity)) {
                p.stopPlayback();
                return;
            }

            if (r.isOnline()) {
                // When offline, useFallbackIfOffline has already reported an error and nothing
                // plays. Otherwise the URL is built through the download factory and the ringtone
                // is marked loading.
                if (!useFallbackIfOffline(activity, p, r)) {
                    pathPlayRingtone = ServerConfig.getInstance().newDownloadFactory().createByUrl(p.playPath).build();
                    AppUtils.log(">>>>>>>>>>>>>>pathPlayRingtone: " + pathPlayRingtone);

                    p.player.play(pathPlayRingtone);
                    r.setLoading(true);
                }
            } else {
                // Local file from MediaStore for Android Q+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q+ local files play through their MediaStore content URI, or their file URI
                    // when MediaStore does not hold them. When none is returned, nothing is started here.
                    Uri uri = RingtonePlayer.getMediaStoreUri(activity, r);
                    if (uri != null) p.player.play(uri + "");
                } else {
                    // Below API 29 the local path is played directly.
                    p.player.play(p.playPath);
                }
            }

            // An online ringtone with no network keeps the play active but cancels the timeout, so
            // onFinish will not retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && r.isOnline() && !NetworkUtils.checkNetwork(activity, true)) {
                p.markActive();
                PlaybackTimer.cancelTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PlaybackTimer.cancelTimer();
            // A local file that failed is deleted and the ringtone is switched to online before
            // play is called again. nextRequestAllowed is set false only after that nested call
            // returns, so it swallows the following play request.
            if (!r.isOnline()) {
                try {
                    File file = new File(r.getFile());
                    if (file.exists()) file.delete();
                } catch (Exception ignored) {
                }
                // Retry as online
                r.setFile("").online(true).getUrl();
                p.play(r, activity, p.progressBar, p.icon, source);
                p.nextRequestAllowed = false;
            } else {
                try {
                    // An online failure retries from the default storage and reports the error if
                    // that attempt throws.
                    p.playFromDownloadPath();
                } catch (Exception e2) {
                    p.reportError(pathPlayRingtone, e2);
                }
            }
        }
    }
    /**
     * A single static countdown serves every play, so only the most recent play has a live
     * timeout.
     */
    private static class PlaybackTimer extends CountDownTimer {

        private static PlaybackTimer sharedTimer; // <-- shared across ALL usage

        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public static void cancelTimer() {
            if (sharedTimer != null) {
                sharedTimer.cancel();
            }
        }

        /**
         * Created on first use, then cancelled and restarted on each call. Two plays started 4 s
         * apart give one onFinish, 10 s after the second.
         */
        public static void startTimer() {
            if (sharedTimer == null) {
                // 10s timeout, 1s tick
                sharedTimer = new PlaybackTimer(10000L, 1000L);
            }

            // Always cancel before starting again (avoid stacking)
            sharedTimer.cancel();
            sharedTimer.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each one-second tick only logs the remaining milliseconds and the thread name.
            AppUtils.log("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }

        @Override
        public void onFinish() {
            // A timeout reports an error with no exception, so nothing goes to Crashlytics. It
            // forces the default storage and, if a ringtone is current, shows the idle state and
            // retries. Any exception becomes a stop notification.
            RingtonePlayer p = getInstance();
            try {
                p.reportError("", null);
                ServerConfig.getInstance().setOverrideStorage(ServerConfig.defaultStorage);
                if (p.ringtone != null) {
                    p.notifyListeners(null);
                    p.playFromDownloadPath();
                }
            } catch (Exception e) {
                p.notifyListeners("stop");
                AppUtils.logException(e, "PlayerCountDownTimer.onFinish()");
            }
        }
    }
    /**
     * Needs a current ringtone, since it is dereferenced unchecked. A Crashlytics record is
     * written only with a non-null exception, a non-empty path and the log-play preference on.
     */
    private void reportError(String playPath, Exception t) {
        stopPlayback();
        ringtone.setLoading(false).setLoadingTime(-1L);
        AnalyticsTracker.getInstance().logPlayError(ringtone);
        notifyListeners("error");

        if (t != null && !TextUtils.isEmpty(playPath) && AppPreferences.getInstance().isLogPlayEnabled()) {
            String msg = "Play error: " + playPath + "\n";
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                    .recordException(new CountryException(msg, t));
        }
    }
    /**
     * Pauses any sound, switches the override storage to the default, and plays defaultStorage
     * concatenated with the ringtone URL; a failure there is reported with that same path.
     */
    private void playFromDownloadPath() {
        RingtonePlayer p = getInstance();
        p.markActive();
        try {
            if (p.player.isPlaying()) p.player.pausePlayback();
            ServerConfig.getInstance().newDownloadFactory().createByUrl(p.playPath).build();
            ServerConfig.getInstance().setOverrideStorage(ServerConfig.defaultStorage);
            try {
                p.player.play(ServerConfig.defaultStorage + p.ringtone.getUrl());
            } catch (Exception e2) {
                p.reportError(ServerConfig.defaultStorage + p.ringtone.getUrl(), e2);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            p.reportError(p.ringtone.getUrl(), e);
        }
    }
    /**
     * Returns true only for an online ringtone while the network check fails; it reports the error
     * itself, so callers skip starting playback.
     */
    private static boolean useFallbackIfOffline(Context ctx, RingtonePlayer p, Ringtone r) {
        if (r != null && r.isOnline() && !NetworkUtils.checkNetwork(ctx, true)) {
            p.markActive();
            p.reportError("", null);
            return true;
        }
        return false;
    }
    /**
     * Runs after AudioPlayer has prepared: resume starts the sound, and the duration is stored for
     * progress math and copied to the ringtone.
     */
    private synchronized void startAfterPrepare() {
        if (player == null) return;
        player.resume();
        duration = player.getDuration();
        if (ringtone != null) {
            ringtone.setLoading(false)
                    .setDuration(player.getDuration());
        }
        showProgressAndStart();
        notifyPlaying();
    }
    // ======================== UI helpers ========================
    private void showProgressAndStart() {
        // Progress ticks are scheduled only when a bar is bound at the time the post runs.
        postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        scheduleProgressUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    private void hideProgress() {
        // Captures the bar now, so a later bindViews cannot change which bar is hidden. Nulling
        // progressUpdater lets scheduleProgressUpdate create a fresh one on the next play.
        final ProgressBar bar = progressBar;
        if (bar == null) return;
        postToUi(() -> {
            bar.setProgress(0);
            bar.setVisibility(View.GONE);
            if (progressUpdater != null) {
                mainHandler.removeCallbacks(progressUpdater);
                progressUpdater = null;
            }
        });
    }
    private void notifyPlaying() {
        updateIcon("playing");
        notifyListeners("playing");
    }
    private void updateIcon(String status) {
        if (icon == null) return;
        // The large status icon shows the playing image for "playing" and the pause image for
        // anything else. Other icons check downloading first, then playing and pause, then a local
        // ringtone shows the download-status icon; otherwise the normal icon stays.
        boolean isPlayingStatusIcon = icon.getId() == R.id.icon_playing_status;
        int iconRes = R.drawable.icon_normal;
        if (isPlayingStatusIcon) {
            if ("pause".equals(status)) iconRes = R.drawable.icon_pause_big;
            else if ("playing".equals(status)) iconRes = R.drawable.icon_playing_big;
            else iconRes = R.drawable.icon_pause_big;
        } else {
            if (downloading) {
                if (!downloaded) iconRes = R.drawable.icon_download_status;
            } else if ("playing".equals(status)) {
                iconRes = R.drawable.icon_playing;
            } else if ("pause".equals(status)) {
                iconRes = R.drawable.icon_pause;
            } else if (ringtone != null && !ringtone.isOnline()) {
                iconRes = R.drawable.icon_download_status;
            }
        }
        final int res = iconRes;
        final ImageView target = icon;
        postToUi(() -> target.setImageResource(res));
    }
    private void notifyListeners(final String action) {
        // The ringtone is captured at call time, so listeners get the one current when the event
        // was raised, even if a new play replaces it before the post runs.
        final Ringtone current = ringtone;
        postToUi(() -> {
            if (null == action) completionReported = false;
            for (PlayerListener listener : listeners.values()) {
                if (null == action) {
                    listener.onIdle(current);
                } else if ("playing".equals(action)) {
                    listener.onPlaying(current);
                } else if ("pause".equals(action)) {
                    listener.onPause(current);
                } else if ("stop".equals(action) && current != null) {
                    current.setCurrentPosition(getCurrentPosition());
                    listener.onStop(current);
                } else if ("completed".equals(action)) {
                    current.setCurrentPosition(getDuration());
                    // completionReported is checked inside the loop, so a completion is counted
                    // once however many listeners are registered.
                    if (!completionReported) {
                        completionReported = true;
                        AnalyticsTracker.getInstance().logPlayCount(current, source, page);
                    }
                    listener.onCompleted(current);
                } else if ("Resume".equals(action)) {
                    listener.onResume(current);
                } else if ("error".equals(action)) {
                    listener.onError(current);
                }
            }
        });
    }
    /**
     * Re-posts the updater every 600 ms while the player plays; once it stops playing, no further
     * tick is posted and the loop ends.
     */
    private void scheduleProgressUpdate() {
        if (isPlayerPlaying()) {
            if (progressUpdater == null) progressUpdater = new ProgressUpdater(this);
            updateIcon("playing");
            mainHandler.postDelayed(progressUpdater, 600L);
        }
    }
    private void markActive() {
        active = true;
    }
    private void markInactive() {
        active = false;
    }
    private synchronized void postToUi(Runnable r) {
        if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
        if (uiHandler != null) uiHandler.post(r);
    }
    /**
     * The weak reference keeps a pending post from holding the player in memory; a cleared
     * reference ends the loop.
     */
    private static class ProgressUpdater implements Runnable {
        private final WeakReference<RingtonePlayer> playerRef;

        public ProgressUpdater(RingtonePlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void run() {
            RingtonePlayer p = playerRef.get();
            if (p == null) return;
            if (p.progressBar != null) {
                p.progressBar.setProgress(p.getProgressPercent());
            }
            p.scheduleProgressUpdate();
        }
    }
    /**
     * Also stores the position on the ringtone. Example: duration 30000 and position 7500 give
     * 7500 / 30000 * 100 = 25. It returns 0 when inactive, when the duration is not positive, or
     * when the read throws.
     */
    public int getProgressPercent() {
        if (!active) return 0;
        try {
            if (duration <= 0) return 0;
            int current = player.getCurrentPosition();
            ringtone.setCurrentPosition(current);
            return (int) (current / (float) duration * 100f);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    public int getDuration() {
        return duration;
    }
    public int getCurrentPosition() {
        // Returns 0 while inactive or when the player read throws.
        if (!active) return 0;
        try {
            return player.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    public int getCurrentId() {
        return ringtoneId;
    }
    // ======================== MediaStore (API Q+) ========================
    public static Uri getMediaStoreUri(Context context, Ringtone ringtone) {
        // Returns null only for an empty path. It queries primary external audio for a row whose
        // DATA column equals the path: a match yields the content URI with the row id appended, no
        // match yields a file URI.
        final String filePath = ringtone.getFile();
        if (filePath == null || filePath.isEmpty()) return null;

        Uri contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final String selection = MediaStore.Audio.Media.DATA + "=?";
        final String[] selectionArgs = new String[]{filePath};
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(contentUri, id + "");
        }
        if (cursor != null) cursor.close();
        // A file that MediaStore does not hold plays from its own path.
        return Uri.fromFile(new File(filePath));
    }
    // ======================== Listener interface ========================
    public interface PlayerListener {
        /**
         * Every callback runs on the main looper through postToUi, with the ringtone that was
         * current when the event was raised.
         */
        void onPause(final Ringtone currentRingtone);
        void onStop(final Ringtone currentRingtone);
        void onCompleted(final Ringtone currentRingtone);
        void onIdle(final Ringtone currentRingtone);
        void onPlaying(final Ringtone currentRingtone);
        void onError(final Ringtone currentRingtone);
        void onResume(final Ringtone currentRingtone);
    }
}
