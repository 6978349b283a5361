package com.obralix.ringtonefree.forphone;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.android.exoplayer2.metadata.Metadata;

import d.c.a.c.f2;
import d.c.a.c.n3.p;
import d.c.a.c.o2;
import d.c.a.c.r2;
import d.c.a.c.r3.j0;
import d.c.a.c.r3.s0;
import d.c.a.c.t3.k_2;
import d.c.a.c.t3.q;
import d.c.a.c.u1;
import d.c.a.c.u3.b0;
import d.c.a.c.u3.o;
import d.c.a.c.u3.v;
import d.c.a.c.u3.x;
import d.e.b.a;

/**
 * Plays one path at a time and reports prepared, completion and errors through PlayerCallback.
 */
public class AudioPlayer {
    private final u1 player;
    private final PlayerEventListener playerListener;
    private final PlayerCallback listener;
    private final o.a dataSourceFactory;
    /**
     * -1 means the current path has not reached the ready state yet. play resets it.
     */
    private int durationMs = -1;

    AudioPlayer(PlayerCallback callback) {
        listener = callback;
        k_2 trackSelector = new k_2(MainApplication.getInstance());
        player = new u1.b_2(MainApplication.getInstance())
                .j(trackSelector)
                .a();
        playerListener = new PlayerEventListener();
        player.b(p.a, true);

        // Runs for each new HTTP source, so AppID, device and mobile-id headers carry the values
        // current at that moment. The user agent is NetworkClient's prefix plus the system
        // http.agent.
        o.a gzipDataSourceFactory = () -> {
            b0 httpDataSource = new x.b_2()
                    .d(NetworkClient.userAgentPrefix + System.getProperty("http.agent"))
                    .c(true).a();
            httpDataSource.d("AppID", AppUtils.appId);
            httpDataSource.d(NetworkClient.deviceIdHeader, a.i(Build.MODEL));
            httpDataSource.d(NetworkClient.mobileIdHeader, MainApplication.deviceId);
            return httpDataSource;
        };
        dataSourceFactory = new v.a(MainApplication.getInstance(), gzipDataSourceFactory);
    }

    private class PlayerEventListener implements r2.e_2 {
        @Override
        public void b(Metadata metadata) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onMediaItemTransition(@Nullable f2 mediaItem, int reason) {

        }

        // 3: ready, 4: ended
        @Override
        public void onPlaybackStateChanged(int playbackState) {

            // onPrepared fires once per play. After the first ready state durationMs is no longer
            // -1, so later ready states are ignored.
            if (playbackState == 3 && durationMs == -1) {
                durationMs = getDuration();

                if (listener != null) {
                    listener.onPrepared();
                }
            } else if (playbackState == 4) {
                // Completion is reported only when a positive duration was read, so ending without
                // one stays silent.
                if (durationMs > 0 && listener != null) {
                    listener.onCompletion();
                }
            }
        }

        @Override
        public void onTracksChanged(s0 trackGroups, q trackSelections) {

        }

        @Override
        public void onPlayerError(o2 error) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    int getCurrentPosition() {
        // The long position is cast to int, so values past 2,147,483,647 ms (about 24.8 days)
        // wrap.
        return (int) player.getCurrentPosition();
    }

    int getDuration() {
        return (int) player.getDuration();
    }

    boolean isPlaying() {
        // 3: ready
        return player.n() == 3 && player.g();
    }

    void pausePlayback() {
        try {
            player.k(false);
        } catch (Exception e) {
            AppUtils.logError(e, "Error set data source!!!");
        }
    }

    void release() {
        player.release();
    }

    public void play(String path) {
        try {
            AppUtils.logDebug(">>>>>>>>>> Play Audio: " + path);

            // Reset before stopping, so the next ready state counts as prepared for this path.
            durationMs = -1;
            player.stop();
            player.i(playerListener);

            j0 mediaSource =
                    new j0.b_2(dataSourceFactory).a(f2.c(Uri.parse(path)));
            player.k(true);
            player.a(mediaSource);
            player.prepare();
            player.c();
            player.m(playerListener);
        } catch (Exception e) {
            // A setup failure is only logged. No callback is made.
            AppUtils.logError(e, "Error set data source!!!");
        }
    }

    void resume() {
        try {
            player.k(true);
        } catch (Exception e) {
            AppUtils.logError(e, "Error set data source!!!");
        }
    }

    public interface PlayerCallback {
        void onPrepared();

        void onCompletion();

        /**
         * May receive null.
         */
        void onError(@Nullable o2 error);
    }
}
