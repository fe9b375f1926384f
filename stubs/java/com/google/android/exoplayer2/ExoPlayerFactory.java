/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.ExoPlayerFactory.
 * Only newSimpleInstance(Context, TrackSelector), which the app calls; the player it makes hands playback on to
 * android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer(context);
    }
}
