/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served): com.google.android.exoplayer2.ExoPlaybackException.
 * The error a player reports through Player.EventListener.onPlayerError, with the public fields the app reads
 * (type, rendererIndex) and ExoPlayer's type values. The stand-in player makes source errors (media that can't
 * be opened or played) and unexpected errors (the media server died); rendererIndex is then -1 (C.INDEX_UNSET).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    private static final long serialVersionUID = 1L;

    public final int type;
    public final int rendererIndex;

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, -1);
    }

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }
}
