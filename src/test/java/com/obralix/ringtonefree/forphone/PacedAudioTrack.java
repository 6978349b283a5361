package com.obralix.ringtonefree.forphone;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow: Robolectric's AudioTrack counts every written frame as played at once, so a ringtone
 * ends within one clock tick of starting and its playing state can't be seen. This one plays the
 * written frames at the track's sample rate on Robolectric's clock, as a device does.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedMs;
    private long startedAt = -1;

    private long playedMs() {
        return startedAt < 0 ? playedMs : playedMs + SystemClock.uptimeMillis() - startedAt;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        Shadow.directlyOn(track, AudioTrack.class, "pause");
        playedMs = playedMs();
        startedAt = -1;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
    }
}
