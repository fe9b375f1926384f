/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.
 * Only the Factory constructor the app calls; android.media.MediaPlayer chooses the tracks itself.
 */
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory() {
        }
    }
}
