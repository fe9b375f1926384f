/*
 * Stand-in for ExoPlayer 2.9 (exoplayer-core; only 2.19.1, with another API, is served):
 * com.google.android.exoplayer2.SimpleExoPlayer. Only the members the app calls.
 *
 * Playback is handed on to android.media.MediaPlayer, and the listeners' callbacks come from what it does:
 *  - prepare(source): a new MediaPlayer opens the source and prepares asynchronously: STATE_BUFFERING, loading;
 *  - MediaPlayer onPrepared: STATE_READY, and playback starts when playWhenReady is set;
 *  - MediaPlayer buffering info while playing (MEDIA_INFO_BUFFERING_START / _END): STATE_BUFFERING / STATE_READY;
 *  - MediaPlayer onCompletion: STATE_ENDED;
 *  - MediaPlayer onError, or a source that can't be opened: onPlayerError (a source error; an unexpected error when
 *    the media server died), then STATE_IDLE;
 *  - setPlayWhenReady starts or pauses the prepared MediaPlayer and reports onPlayerStateChanged at once;
 *  - stop / stop(reset): the MediaPlayer is released, STATE_IDLE (reset also forgets position and duration);
 *  - release: the MediaPlayer is released, no more callbacks.
 * As in ExoPlayer, callbacks run on the thread that made the player (its Looper, else the main Looper).
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    /** C.TIME_UNSET: the duration is not known (nothing prepared, or a live stream). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaPlayer mediaPlayer;
    /** mediaPlayer has reached onPrepared. */
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private float volume = 1f;
    /** Position while no prepared MediaPlayer holds it: a seek before preparing, or where stop() left off. */
    private long position;
    private long duration = TIME_UNSET;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        position = 0;
        duration = TIME_UNSET;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setVolume(volume, volume);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    onMediaPlayerPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    setLoading(false);
                    setState(STATE_ENDED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    String message = "MediaPlayer error " + what + ", extra " + extra;
                    fail(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                            ? ExoPlaybackException.createForUnexpected(new IllegalStateException(message))
                            : ExoPlaybackException.createForSource(new IOException(message)));
                }
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp != mediaPlayer || !prepared) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && playbackState == STATE_READY) {
                    setState(STATE_BUFFERING);
                    return true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && playbackState == STATE_BUFFERING) {
                    setState(STATE_READY);
                    return true;
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mp == mediaPlayer && percent >= 100) {
                    setLoading(false);
                }
            }
        });
        try {
            mediaSource.openIn(player);
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // As in ExoPlayer, a source that can't be opened is reported later, on the player's thread, so that
            // listeners added right after prepare() hear of it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (player == mediaPlayer) {
                        fail(e instanceof IOException
                                ? ExoPlaybackException.createForSource((IOException) e)
                                : ExoPlaybackException.createForUnexpected((RuntimeException) e));
                    }
                }
            });
        }
        setLoading(true);
        setState(STATE_BUFFERING);
    }

    private void onMediaPlayerPrepared() {
        prepared = true;
        int mediaDuration = mediaPlayer.getDuration();
        duration = mediaDuration > 0 ? mediaDuration : TIME_UNSET;
        if (position > 0) {
            mediaPlayer.seekTo((int) position);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setState(STATE_READY);
    }

    private void fail(ExoPlaybackException error) {
        position = getCurrentPosition();
        releaseMediaPlayer();
        setLoading(false);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared && playbackState != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean reset) {
        if (reset) {
            position = 0;
            duration = TIME_UNSET;
        } else {
            position = getCurrentPosition();
        }
        releaseMediaPlayer();
        setLoading(false);
        setState(STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        loading = false;
        playbackState = STATE_IDLE;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long positionMs) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (playbackState == STATE_ENDED) {
                // MediaPlayer may start again after completion; ExoPlayer leaves ENDED when seeking back.
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                setState(STATE_READY);
            }
        } else {
            position = positionMs;
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            prepared = false;
            player.release();
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void setLoading(boolean isLoading) {
        if (loading != isLoading) {
            loading = isLoading;
            for (Player.EventListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
        }
    }
}
