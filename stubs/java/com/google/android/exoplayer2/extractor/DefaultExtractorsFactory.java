/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.
 * Only the constructor the app calls; the stand-in player leaves parsing the media to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
