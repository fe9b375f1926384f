/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.Player.
 * Only what the app uses: the playback state constants (ExoPlayer's values) and Player.EventListener, whose
 * methods are default methods as in 2.9, so a listener overrides only those it wants.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** No media prepared, or stopped, or failed. */
    int STATE_IDLE = 1;
    /** Preparing, or waiting for data. */
    int STATE_BUFFERING = 2;
    /** Prepared: playing when playWhenReady is set, paused otherwise. */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    interface EventListener {

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }
}
