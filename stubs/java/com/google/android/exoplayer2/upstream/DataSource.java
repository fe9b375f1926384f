/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.upstream.DataSource.
 * The nested Factory the app names. In the stand-in a data source does not read the media itself: it opens a
 * URI in an android.media.MediaPlayer, which does the loading (openIn; not a 2.9 member).
 */
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Sets the given URI, with this source's request headers, as the data source of the given, idle, MediaPlayer. */
    void openIn(MediaPlayer player, Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
