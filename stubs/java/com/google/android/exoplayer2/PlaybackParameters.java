/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.PlaybackParameters.
 * Only named by the app (a parameter of Player.EventListener.onPlaybackParametersChanged, which the stand-in
 * player never calls: it plays at normal speed only).
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
