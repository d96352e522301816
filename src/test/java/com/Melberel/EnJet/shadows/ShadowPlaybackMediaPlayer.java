/*
 * Stands in for MediaPlayer under Robolectric, extending its stock shadow so that whatever
 * setPlaybackParams stores is what getPlaybackParams returns.
 */
package com.Melberel.EnJet.shadows;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's MediaPlayer keeps no playback parameters (their calls are native): keep them. */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
    /**
     * Starts as a default PlaybackParams, so a read before any set returns an object rather than
     * null.
     */
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
