/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.trackselection.TrackSelector.
 * Only the type ExoPlayerFactory.newSimpleInstance takes; android.media.MediaPlayer chooses the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
