/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.trackselection.TrackSelection.
 * Only the nested Factory type the app names; android.media.MediaPlayer chooses the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
