/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.source.TrackGroupArray.
 * Only named by the app (a parameter of Player.EventListener.onTracksChanged, which the stand-in player never
 * calls: android.media.MediaPlayer chooses the tracks itself).
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    private TrackGroupArray() {
    }
}
