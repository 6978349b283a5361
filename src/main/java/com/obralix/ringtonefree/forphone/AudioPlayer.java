/*
 * Streams audio from a path or URI through one ExoPlayer and reports preparation, completion and
 * errors to a PlayerCallback. Network reads use an HTTP data source that adds a user agent and app
 * and device headers to each request. Each play() call resets the stored duration, stops the
 * current item, loads a progressive source, starts playback and reattaches one listener. That
 * listener fires onPrepared on the first ready state after the reset and onCompletion on the end
 * state. pausePlayback and resume only toggle play-when-ready, and release frees the player.
 */
package com.obralix.ringtonefree.forphone;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.obralix.ringtonefree.forphone.remote.NetworkClient;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.google.android.exoplayer2.metadata.Metadata;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import lib.net.request.HttpRequests;

public class AudioPlayer {
    private final ExoPlayer player;
    private final PlayerEventListener playerListener;
    private final PlayerCallback listener;
    private final DataSource.Factory dataSourceFactory;
    /**
     * -1 means no ready state has been seen since the last play(). The listener uses it as a
     * one-shot gate, because STATE_READY comes back after every rebuffer and onPrepared should
     * fire only once per item.
     */
    private int durationMs = -1;

    AudioPlayer(PlayerCallback callback) {
        listener = callback;
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(MainApplication.getInstance());
        player = new ExoPlayer.Builder(MainApplication.getInstance())
                .setTrackSelector(trackSelector)
                .build();
        playerListener = new PlayerEventListener();
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);

        // Runs whenever the player opens a network source, so each request gets a fresh HTTP
        // source with the user agent and the three headers. Cross-protocol redirects let an http
        // URL redirect to https.
        DataSource.Factory httpDataSourceFactory = () -> {
            HttpDataSource httpDataSource = new DefaultHttpDataSource.Factory()
                    .setUserAgent(NetworkClient.userAgentPrefix + System.getProperty("http.agent"))
                    .setAllowCrossProtocolRedirects(true).createDataSource();
            httpDataSource.setRequestProperty("AppID", AppUtils.appId);
            httpDataSource.setRequestProperty(NetworkClient.deviceIdHeader, HttpRequests.toHeaderValue(Build.MODEL));
            httpDataSource.setRequestProperty(NetworkClient.mobileIdHeader, MainApplication.deviceId);
            return httpDataSource;
        };
        // DefaultDataSource passes http and https URIs to the factory above and reads local
        // schemes such as file and content itself, so play() accepts both kinds of path.
        dataSourceFactory = new DefaultDataSource.Factory(MainApplication.getInstance(), httpDataSourceFactory);
    }

    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onMetadata(Metadata metadata) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {

        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {

            if (playbackState == Player.STATE_READY && durationMs == -1) {
                durationMs = getDuration();

                if (listener != null) {
                    listener.onPrepared();
                }
            } else if (playbackState == Player.STATE_ENDED) {
                // A positive duration shows this item reached a ready state with a known length.
                // An end state without one reports nothing.
                if (durationMs > 0 && listener != null) {
                    listener.onCompletion();
                }
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {

        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    int getCurrentPosition() {
        // Milliseconds narrowed from long to int, which stays exact up to about 24.8 days.
        return (int) player.getCurrentPosition();
    }

    int getDuration() {
        return (int) player.getDuration();
    }

    boolean isPlaying() {
        // Returns false while buffering even if playback was requested, since only STATE_READY
        // counts.
        return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    void pausePlayback() {
        try {
            player.setPlayWhenReady(false);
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

            // With the reset and the listener removed, the old item's state changes are not
            // reported, and the first ready state of the new item fires onPrepared.
            durationMs = -1;
            player.stop();
            player.removeListener(playerListener);

            ProgressiveMediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(path)));
            player.setPlayWhenReady(true);
            player.setMediaSource(mediaSource);
            player.prepare();
            player.play();
            player.addListener(playerListener);
        } catch (Exception e) {
            AppUtils.logError(e, "Error set data source!!!");
        }
    }

    void resume() {
        try {
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            AppUtils.logError(e, "Error set data source!!!");
        }
    }

    public interface PlayerCallback {
        void onPrepared();

        void onCompletion();

        void onError(@Nullable PlaybackException error);
    }
}
