/*
 * Wraps an ExoPlayer instance in a bound Android service that plays one audio URL at a time and
 * reports playback events to a single delegate. loadTrackURL builds a fresh player for each URL
 * and attaches a listener whose state changes drive the delegate callbacks and the metadata timer.
 * play, pause, stop, reset and release act on that player, and play first requests audio focus,
 * whose changes come back through afChangeListener. The static connection stores the bound
 * instance in mService, while getInstance lazily constructs its own shared object, which is not
 * the one the connection stores. Stream-title polling runs on a Timer only while retreiveMetadata
 * has enabled it and playback is active.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service {
    /**
     * Set by mConnection when a client binds; disconnection clears only mBound, so this keeps the
     * last bound instance.
     */
    static public MediaPlayerService mService;
    static public boolean mBound = false;
    static public MediaSession mSession;

    /**
     * The single receiver of playback callbacks; replaced through setDelegate, which may stop and
     * release the player first.
     */
    private MediaPlayerServiceDelegate delegate;

    private static MediaPlayerService sharedInstance = null;
    private final IBinder mBinder = new LocalBinder();

    private BandwidthMeter bandwidthMeter;
    private ExtractorsFactory extractorsFactory;
    private TrackSelection.Factory trackSelectionFactory;

    private DataSource.Factory dateSourceFactory;
    private SimpleExoPlayer exoPlayer;
    private String currentURL;

    private MetadataRetriever metaRetriever;
    /**
     * Recomputed on every updateMetadata call as bRetrieveMetadata AND the requested state; the
     * timer task checks both flags, so clearing either one ends polling at the next tick.
     */
    private boolean bUpdateMetadata = false;
    private boolean bRetrieveMetadata = false;
    /**
     * Milliseconds between stream-title polls; the first poll comes 1000 ms after scheduling, so
     * polls run at 1 s, 8 s, 15 s and so on.
     */
    private final int METADATA_INTERVAL = 7000;
    private Timer timerMeta;

    public Activity activity;
    private AudioManager am;

    /**
     * Selection index captured from FeedAccount when a URL is loaded or play is called; -1 means
     * nothing has been loaded yet, which isCurrentSelectionPaused rejects.
     */
    private int trackIndex = -1;
    private boolean bPlayerOpen = false;
    private static final int minBuffPercent = 10;


    /**
     * Returns the same object on every call until clearInstance sets the field back to null, after
     * which the next call constructs a new one.
     */
    public static MediaPlayerService getInstance(){
        if (sharedInstance == null){
            sharedInstance = new MediaPlayerService();
        }
        return sharedInstance;
    }

    public void clearInstance(){
        sharedInstance = null;
    }

    static public Intent createIntent(Context context) {
        return new Intent(context, MediaPlayerService.class);
    }

    static public ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service: cast the IBinder and get the MediaPlayerService instance
            LocalBinder binder = (LocalBinder) service;
            // The cast holds because onBind always returns mBinder, a LocalBinder living in the
            // same process.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService still refers to the old instance.
            mBound = false;
        }
    };

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            // Return this instance of MediaPlayerService so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////  Media Player /////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void initMediaPlayer(){
        // Clears the URL and the metadata retriever, so the next updateMetadata builds a new
        // retriever for the new URL, and builds the adaptive track-selection factory that
        // loadTrackURL hands to the track selector.
        Log.i(getClass().getSimpleName(), "initMediaPlayer()");
        currentURL = null;
        bandwidthMeter = new DefaultBandwidthMeter();
        extractorsFactory = new DefaultExtractorsFactory();
        trackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        metaRetriever = null;
    }

    public void loadTrackURL(String urlString) throws IOException{
        // The activity is the Context for both the data source factory and the player; without one
        // the call returns with no delegate callback.
        if (activity == null){
            Log.e(getClass().getSimpleName(), "Activity is null.  Activity is needed to init Media Player");
            return;
        }
        // Stops the current playback first, so its metadata timer ends and the delegate receives
        // trackStopped before the new track loads.
        if (isPlaying()){
            stop();
        }
        // Must run before currentURL is assigned, because initMediaPlayer resets currentURL to
        // null.
        initMediaPlayer();
        currentURL = urlString;

// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.activity,
                Util.getUserAgent(this.activity, "audioplayer"));
// This is the MediaSource representing the media to be played.
        ExtractorMediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(urlString));

// SimpleExoPlayer
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        exoPlayer = ExoPlayerFactory.newSimpleInstance(
                this.activity, new DefaultTrackSelector(trackSelectionFactory));

// Prepare the player with the source.
        exoPlayer.prepare(audioSource);
        // Playback starts as soon as the media is buffered; this path does not go through play(),
        // so no audio focus request is made here.
        exoPlayer.setPlayWhenReady(true);
        bUpdateMetadata = true;
        trackIndex = FeedAccount.getInstance().getSelectionIndex();

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.d(getClass().getSimpleName(), "onTracksChanged" );
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.d(getClass().getSimpleName(), "onLoadingChanged: "+isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d(getClass().getSimpleName(), "onPlayerStateChanged: "+playWhenReady);
                // READY together with playWhenReady reports a started track, and READY without it
                // reports a pause; the same event starts or stops metadata polling through
                // updateMetadata.
                switch (playbackState){
                    case Player.STATE_BUFFERING:
                        break;

                    case Player.STATE_ENDED:
                        if (delegate != null){
                            delegate.trackEndedPlaying();
                        }
                        break;

                    case Player.STATE_IDLE:
                        break;

                    case Player.STATE_READY:
                        if (delegate != null) {
                            if (playWhenReady){
                                delegate.trackStartedPlaying();
                            } else {
                                delegate.trackPaused();
                            }
                        }
                        updateMetadata(playWhenReady);
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(getClass().getSimpleName(), "onPlayerError" );
                if (delegate != null){
                    // When the error object is null, the delegate still gets a callback, with -1
                    // for both codes and an empty message.
                    int type = -1;
                    int rendererIndex = -1;
                    String eMessage = "";
                    if(error != null){
                        type = error.type;
                        rendererIndex = error.rendererIndex;
                        eMessage = error.getMessage();
                    }
                    delegate.trackError(type,rendererIndex, eMessage);
                }
                // Any player error halts metadata polling.
                updateMetadata(false);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });

        if (delegate != null) {
            delegate.trackStartedLoading();
        }
        // Starts polling right away, before the player reaches READY, provided retrieval has been
        // enabled.
        updateMetadata(true);
    }

    public void togglePlayPause(){
        Log.i(getClass().getSimpleName(), "togglePlayPause()");
        // isPlaying needs READY and playWhenReady, so a player that is still buffering counts as
        // not playing and the toggle calls play().
        if (isPlaying()){
            pause();
        } else {
            play();
        }
    }

    public void play() {
        Log.i(getClass().getSimpleName(), "play()");
        // Recorded even when playback is already running, so the index follows the current
        // selection.
        trackIndex = FeedAccount.getInstance().getSelectionIndex();
        if (!isPlaying()) {
            // Starts as AUDIOFOCUS_REQUEST_GRANTED (value 1), so with no activity or AudioManager
            // playback resumes without any focus request.
            int result = 1;
            if (activity != null) {
                am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (am != null){
                    // API 26 and up builds an AudioFocusRequest; older versions use the
                    // stream-type overload. Both register afChangeListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioFocusRequest focusRequest =
                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                        .setAudioAttributes(new AudioAttributes.Builder()
                                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                .build())
                                        .setOnAudioFocusChangeListener(afChangeListener)
                                        .build();
                        result = am.requestAudioFocus(focusRequest);
                    } else {
                        // request focus for backwards compatibility
                        result = am.requestAudioFocus(afChangeListener,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
            }
            // Any result other than granted leaves the player paused.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
            }
        }
    }


    private AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(getClass().getSimpleName(), "onAudioFocusChange = " + focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Regaining focus resumes playback and restores full volume after a
                            // duck.
                            play();
                            if (exoPlayer != null) {
                                exoPlayer.setVolume(1.0f);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss stops running playback, then reset() clears the
                            // player's media and halts metadata polling.
                            if (isPlaying()) {
                                stop();
                                reset();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // A short loss only pauses; a later AUDIOFOCUS_GAIN calls play()
                            // again.
                            pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (isPlaying()) {
                                // Ducks to 10% volume; the GAIN case sets it back to 1.0.
                                exoPlayer.setVolume(0.1f);
                            }
                            break;
                    }
                }
            };

    public void pause(){
        if (isPlaying()){
            // The media stays prepared, so the state stays READY with playWhenReady false, which
            // isCurrentSelectionPaused detects.
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void stop(){
        // A paused or buffering player is not stopped here, and the delegate gets trackStopped
        // only when playback was running.
        if (am != null) {
            am.abandonAudioFocus(afChangeListener);
        }
        if (isPlaying()){
            exoPlayer.stop();
            updateMetadata(false);
            if (delegate != null) {
                delegate.trackStopped();
            }
        }
    }

    public void reset(){
        if (exoPlayer != null) {
            // stop(true) also drops the media and position, unlike the plain stop() call in
            // stop().
            exoPlayer.stop(true);
        }
        updateMetadata( false);
    }

    public void release(){
        if (am != null) {
            am.abandonAudioFocus(afChangeListener);
        }
        if (exoPlayer != null) {
            // A released player cannot play again; loadTrackURL creates a new one for the next
            // URL.
            exoPlayer.release();
        }
        updateMetadata( false);
    }

    public boolean isCurrentSelectionPlaying(){
        // True only when the loaded index equals the current selection and playback is running.
        return (trackIndex == FeedAccount.getInstance().getSelectionIndex() && this.isPlaying());
    }

    public boolean isCurrentSelectionPaused(){
        // Example: trackIndex 3, selection 3, state READY with playWhenReady false gives true;
        // selection 4, or a player that is still buffering, gives false.
        return (trackIndex >= 0 && trackIndex == FeedAccount.getInstance().getSelectionIndex() && !this.isPlaying() && this.isPrepared());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////  Getters and Setters ///////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getCurrentURL() {
        return currentURL;
    }

    public int getTrackIndex(){
        return trackIndex;
    }

    public boolean isPlayerOpen(){
        return bPlayerOpen;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPlayerOpen(boolean playerOpen) {
        this.bPlayerOpen = playerOpen;
    }

    /**
     * Only sets the opt-in flag. Enabling takes effect at the next updateMetadata call; disabling
     * stops the running timer at its next tick.
     */
    public void retreiveMetadata(boolean bRetrieve){
        this.bRetrieveMetadata = bRetrieve;
    }

    public MediaSession.Token getMediaSessionToken(){
        if (MediaPlayerService.mSession != null) {
            return MediaPlayerService.mSession.getSessionToken();
        } else {
            return null;
        }
    }

    //region Listen for update to update meta data on interval

    private void updateMetadata(boolean bUpdate){
        // Polling needs both the opt-in and an active request, so updateMetadata(true) does
        // nothing unless retreiveMetadata(true) was called.
        bUpdateMetadata = (bRetrieveMetadata && bUpdate);
        if (bUpdateMetadata) {

            try {
                // Created once and reused until initMediaPlayer nulls it for a new URL.
                if (metaRetriever == null) {
                    metaRetriever = new MetadataRetriever();
                }
                // If currentURL is not a valid URL, the exception is only printed and the timer
                // below is still scheduled.
                metaRetriever.setStreamUrl(new URL(currentURL));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Cancels any earlier timer so repeated READY events don't leave several pollers
            // running.
            if (timerMeta != null) {
                timerMeta.cancel();
            }
            timerMeta = new Timer();
            TimerTask updateTrackName = new MetadataRetrieverTask();
            timerMeta.schedule(updateTrackName,
                    1000,
                    METADATA_INTERVAL);
        } else {
            if (timerMeta != null) {
                timerMeta.cancel();
                timerMeta = null;
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so delegate.updateMetadata is called off the thread
     * that drives the player.
     */
    private class MetadataRetrieverTask extends TimerTask {
        @Override
        public void run() {
            // Checked again on every tick because either flag can change between runs.
            if (bRetrieveMetadata && bUpdateMetadata) {
                MetadataRetriever retriever = metaRetriever;
                if (retriever == null) {
                    return;
                }
                try {
                    // A failed refresh is only printed; the title is still read and passed on.
                    retriever.refreshMeta();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (delegate != null) {
                        String title = retriever.getStreamTitle();
                        Log.i(getClass().getSimpleName(), "Stream Title: " + title);
                        delegate.updateMetadata(title);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(getClass().getSimpleName(), "Metadata: Stop checking for Metadata");
                // Cancels the timer from inside its own task; the timerMeta field keeps its
                // reference.
                if (timerMeta != null){
                    timerMeta.cancel();
                }
            }
        }
    }

    //endregion

    //region Playback state

    public boolean isPlaying(){
        // Requires both READY and playWhenReady, so buffering, idle, ended and paused states all
        // count as not playing.
        return  (exoPlayer != null
                && (exoPlayer.getPlaybackState() == Player.STATE_READY) && exoPlayer.getPlayWhenReady());
    }

    public long getCurrentPosition(){
        if (exoPlayer == null){
            // Returns 0 before any URL has been loaded.
            return 0;
        } else {
            return exoPlayer.getCurrentPosition();
        }
    }

    public long getDuration(){
        if (exoPlayer == null){
            return 0;
        } else {
            return exoPlayer.getDuration();
        }
    }

    public void seekTo(int pos) {
        if (exoPlayer == null){
            return;
        } else {
            // The int position is widened to long for the player's seek.
            exoPlayer.seekTo((long) pos);
        }
    }

    public boolean isPrepared() {
        return (exoPlayer != null && (exoPlayer.getPlaybackState() == Player.STATE_READY));
    }

    //endregion

    //region MediaPlayer delegate

    public boolean isCurrentDelegate(MediaPlayerServiceDelegate delegate){
        // Compares classes, not instances, so a new object of the same delegate class counts as
        // current.
        return (this.delegate != null && (delegate.getClass().equals(this.delegate.getClass())));
    }

    public void setDelegate(MediaPlayerServiceDelegate delegate){
        // Only a delegate of a different class stops and releases the player; a same-class
        // replacement keeps playback running, and the first delegate ever set triggers nothing.
        if (this.delegate != null) { // Has A delegate
            if (!this.delegate.getClass().equals(delegate.getClass())){
                // A delegate of another kind takes over, so start over
                stop();
                release();
            }
        }
        this.delegate = delegate;
    }

    /**
     * Callbacks come from the player listener and the control methods, except updateMetadata,
     * which comes from the metadata Timer thread.
     */
    public interface MediaPlayerServiceDelegate {
        void trackStartedPlaying();
        void trackStartedLoading();
        void trackEndedPlaying();
        void trackPaused();
        void trackStopped();
        void trackError(int type, int rendererIndex, String eMessage);
        void trackUpdated(int progress);
        void updateDuration(long duration);
        void updateMetadata(String metadata);
    }

    //endregion Media Player
}
