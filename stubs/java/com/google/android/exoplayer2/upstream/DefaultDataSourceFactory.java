/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.upstream.DefaultDataSourceFactory.
 * Only the constructor the app calls. Its data sources open http(s), file and content URIs in an
 * android.media.MediaPlayer, sending the given user agent as the "User-Agent" header on http(s) requests.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public void openIn(MediaPlayer player, Uri uri) throws IOException {
                Map<String, String> headers = new HashMap<>();
                if (userAgent != null) {
                    headers.put("User-Agent", userAgent);
                }
                player.setDataSource(context, uri, headers);
            }
        };
    }
}
