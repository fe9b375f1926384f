/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.source.MediaSource.
 * In the stand-in a media source opens its media in the android.media.MediaPlayer that SimpleExoPlayer.prepare
 * hands it (openIn; not a 2.9 member), instead of feeding ExoPlayer's renderers.
 */
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaSource {

    /** Sets this source's media as the data source of the given, idle, MediaPlayer. */
    void openIn(MediaPlayer player) throws IOException;
}
