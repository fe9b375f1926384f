/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.extractor.ExtractorsFactory.
 * Only named by the app; the stand-in player leaves parsing the media to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
