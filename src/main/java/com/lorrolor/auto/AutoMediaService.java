/*
 * Publishes a browsable tree of radio and music tabs to media browser clients, and drives a single
 * MediaPlayer and MediaSession shared by every content source. onLoadChildren sends each tab id to
 * the helper that owns it. The session callback picks a helper from the requested media id or
 * search text and stores it as the navigation delegate, together with that helper's allowed
 * playback actions. Later skip, play, pause and stop calls reuse that delegate and action mask.
 * onCreate must build the helpers, player and session before the callback runs, and it preloads a
 * radio station as its last step.
 */
package com.lorrolor.auto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.util.Log;

import com.lorrolor.BecomingNoisyReceiver;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tab ids below are matched against the strings in R.string.tab1 to tab5, so a resource value must
 * equal one of them exactly for its tab to appear.
 */
public class AutoMediaService extends MediaBrowserService {
    private static final String MUSIC_TAB = "music";
    private static final String MUSIC_TAB_2 = "music2";

    private static final String MUSIC_GRID_TAB = "musicgrid";
    private static final String MUSIC_GRID_TAB_2 = "musicgrid2";
    private static final String MUSIC_GRID_TAB_3 = "musicgrid3";
    private static final String MUSIC_GRID_TAB_4 = "musicgrid4";
    private static final String MUSIC_GRID_TAB_5 = "musicgrid5";
    private static final String RADIO_STATION_TAB = "radio";
    private static final String RADIO_LIST_TAB = "radiolist";
    /**
     * Returned by onGetRoot and checked again in onLoadChildren; both places must use the same
     * value for the top-level tabs to load.
     */
    private static final String BROWSER_ROOT_ID = "BV_ROOT";
    private MediaPlayer mMediaPlayer;
    /**
     * The five music helpers are created in onCreate, not the constructor, so they are null until
     * the service is created.
     */
    private MusicMediaHelper mMusicHelper;
    private MusicMediaHelper mMusicHelper2;
    private MusicMediaHelper mMusicHelper3;
    private MusicMediaHelper mMusicHelper4;
    private MusicMediaHelper mMusicHelper5;
    /**
     * Built in the constructor, so it already exists when onCreate calls preloadRadioStation.
     */
    private RadioMediaHelper mRadioHelper;
    private MediaSession mSession;
    /**
     * Null until a source is chosen, and reset to null at the start of every play-from-id request;
     * skip requests do nothing while it is null.
     */
    private MediaSessionNavigationDelegate mNavDelegate;
    /**
     * Action bitmask published with every PlaybackState; it holds the constructor default until a
     * helper replaces it with its own set.
     */
    private long mAllowedPlaybackActions;
    /**
     * Assigned only in onPlay, so stopAfListener checks it for null before abandoning focus.
     */
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private IntentFilter intentFilter = new IntentFilter(
            AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver bvNoisyAudioStreamReceiver;
    /**
     * True only while playback is paused because of a transient focus loss; a later focus gain
     * resumes playback only in that case.
     */
    private boolean isTransient = false;
    /**
     * Focus request built on API 26 and newer; the same instance must be passed back to abandon
     * focus.
     */
    private AudioFocusRequest afRequest;


    /**
     * Helpers return the track before or after the current one; returning null or the very same
     * object leaves playback unchanged.
     */
    public interface MediaSessionNavigationDelegate{
        MediaMetadata getNextTrack(MediaMetadata currentTrack,Context context, MediaSession session, MediaPlayer player,String packageName);
        MediaMetadata getPreviousTrack(MediaMetadata currentTrack,Context context, MediaSession session, MediaPlayer player,String packageName);
    }

    /**
     * Builds the radio helper early, and sets a default action mask of play-from-id, play, skip in
     * both directions and play/pause for sessions published before any source is picked.
     */
    public AutoMediaService(){
        super();
        mRadioHelper = new RadioMediaHelper(this);
        mAllowedPlaybackActions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_PLAY_PAUSE;
    }

    /**
     * Order matters here: the player and session must exist before the callback and listeners that
     * use them. The callback must be set before the session is made active. The session token must
     * be set before clients connect, and preloading comes last because it plays through the
     * session.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        mMusicHelper = new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_1);
        mMusicHelper2 = new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_2);
        mMusicHelper3= new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_3);
        mMusicHelper4= new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_4);
        mMusicHelper5= new MusicMediaHelper(this,MusicMediaHelper.MusicTabNumber.TAB_5);
        mMediaPlayer = new MediaPlayer();
        mSession = new MediaSession(this, "BVMusicSession");
        // Reacts to focus changes for the shared player only; the session state is not updated in
        // these branches.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.i(getClass().getSimpleName(),"onAudioFocusChange = " + focusChange);
                switch (focusChange) {

                    // A transient pause is resumed here, then the volume is restored, for example
                    // from the ducked 0.1 back to 1.0.
                    case AudioManager.AUDIOFOCUS_GAIN:

                        if (mMediaPlayer != null && isTransient) {
                            mMediaPlayer.start();
                            isTransient = false;
                        }
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;


                    // reset() puts the player back in its idle state, so it must be prepared again
                    // through HandlePlay before it can play.
                    case AudioManager.AUDIOFOCUS_LOSS:

                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                        break;

                    // The flag lets the next AUDIOFOCUS_GAIN resume playback automatically; a user
                    // pause never sets it, so a user pause is not resumed.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            isTransient = true;
                        }

                        break;


                    // Ducks to 10% volume instead of pausing; the gain branch restores full
                    // volume.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.setVolume(0.1f, 0.1f);
                        }
                        break;




                }
            }
        };

        // Anonymous classes below need the service itself; inside them, this would refer to the
        // anonymous instance.
        final AutoMediaService context = this;

        final MediaSession.Callback mediaSessionCallback = new MediaSession.Callback(){
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                mNavDelegate = null;
                super.onPlayFromMediaId(mediaId, extras);
                if(mRadioHelper.isRadioListStation(mediaId)){
                    mNavDelegate = mRadioHelper;
                    MediaMetadata metadata = mRadioHelper.getRadioListStation(mediaId);
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,
                            metadata,mAllowedPlaybackActions,true);
                } else if (mRadioHelper.isStandaloneRadioStation(mediaId)){
                    MediaMetadata metadata = mRadioHelper.getStandaloneRadioStation();
                    mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,
                            metadata,mAllowedPlaybackActions,true);
                }else if(mMusicHelper.isMusicTrack(mediaId)){
                    // The music helper starts the track itself; the delegate and action mask are
                    // only assigned after playTrack returns.
                    mMusicHelper.playTrack(mediaId,context,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate  =mMusicHelper;
                    mAllowedPlaybackActions = mMusicHelper.getAllowablePlaybackActions();
                } else if(mMusicHelper2.isMusicTrack(mediaId)){
                    mMusicHelper2.playTrack(mediaId,context,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate  =mMusicHelper2;
                    mAllowedPlaybackActions = mMusicHelper2.getAllowablePlaybackActions();
                } else if(mMusicHelper3.isMusicTrack(mediaId)){
                    mMusicHelper3.playTrack(mediaId,context,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate  =mMusicHelper3;
                    mAllowedPlaybackActions = mMusicHelper3.getAllowablePlaybackActions();
                } else if(mMusicHelper4.isMusicTrack(mediaId)){
                    mMusicHelper4.playTrack(mediaId,context,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate  =mMusicHelper4;
                    mAllowedPlaybackActions = mMusicHelper4.getAllowablePlaybackActions();
                } else if(mMusicHelper5.isMusicTrack(mediaId)){
                    mMusicHelper5.playTrack(mediaId,context,mSession,mMediaPlayer,getPackageName());
                    mNavDelegate  =mMusicHelper5;
                    mAllowedPlaybackActions = mMusicHelper5.getAllowablePlaybackActions();
                }
            }


            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                Log.d("TestMediaBrowser","Search Query: " +query);
                // Locale.ENGLISH keeps case folding independent of the device locale; for example
                // " Radio One " becomes "radio one".
                String strSearchInLowerCase = query.toLowerCase(Locale.ENGLISH).trim();
                super.onPlayFromSearch(strSearchInLowerCase, extras);

                MediaMetadata metadata = mRadioHelper.performSearch(strSearchInLowerCase);
                if (metadata != null){
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                    return;
                }

                // A substring test, so "play radio now" selects the standalone station when no
                // list entry matched first.
                if (strSearchInLowerCase.contains("radio")) {
                    metadata = mRadioHelper.getStandaloneRadioStation();
                    if (metadata != null){
                        mNavDelegate = mRadioHelper;
                        mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                        MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                        return;
                    }
                }

                // Each music helper plays its own match and returns true; this method does not
                // assign the delegate or action mask on these paths.
                if (mMusicHelper.performSearch(strSearchInLowerCase,context,mSession,mMediaPlayer,getPackageName())){return;}
                if (mMusicHelper2.performSearch(strSearchInLowerCase,context,mSession,mMediaPlayer,getPackageName())){return;}
                if (mMusicHelper3.performSearch(strSearchInLowerCase,context,mSession,mMediaPlayer,getPackageName())){return;}
                if (mMusicHelper4.performSearch(strSearchInLowerCase,context,mSession,mMediaPlayer,getPackageName())){return;}
                if (mMusicHelper5.performSearch(strSearchInLowerCase,context,mSession,mMediaPlayer,getPackageName())){return;}

                //No direct match, try other options as a last resort
                metadata = mRadioHelper.performSearch("radio");
                if (metadata != null){
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                    return;
                }

                metadata = mRadioHelper.getStandaloneRadioStation();
                if (metadata != null){
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                    return;
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if(mNavDelegate == null){
                    return;
                } else {
                    MediaMetadata metadata = mNavDelegate.getNextTrack(MediaBrowserUtils.GetCurrentMedia(),context,mSession,mMediaPlayer,getPackageName());
                    if (metadata != null && metadata != MediaBrowserUtils.GetCurrentMedia()){
                        MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                    }
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if(mNavDelegate == null){
                    return;
                } else {
                    MediaMetadata metadata = mNavDelegate.getPreviousTrack(MediaBrowserUtils.GetCurrentMedia(),context,mSession,mMediaPlayer,getPackageName());
                    if (metadata != null && metadata != MediaBrowserUtils.GetCurrentMedia()){
                        MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,metadata,mAllowedPlaybackActions,true);
                    }
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPlay() {
                super.onPlay();
                if (MediaBrowserUtils.GetCurrentMedia() != null){
                    if(MediaBrowserUtils.isPrepared()){
                        //Ready to go, no need to re-prepare
                        mMediaPlayer.start();
                        mSession.setPlaybackState(MediaBrowserUtils.BuildState(mAllowedPlaybackActions,PlaybackState.STATE_PLAYING,mMediaPlayer.getCurrentPosition()));
                    } else {
                        //Prepare again
                        MediaBrowserUtils.HandlePlay(context,mSession,mMediaPlayer,MediaBrowserUtils.GetCurrentMedia(),mAllowedPlaybackActions,true);
                    }

                    am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    // API 26 and newer use AudioFocusRequest, which must be kept for abandoning;
                    // older versions use the stream-based call with the same listener.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build();

                        afRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setOnAudioFocusChangeListener(afChangeListener)
                                .build();
                        // requesting audio focus
                        am.requestAudioFocus(afRequest);
                    }else{
                        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }
                    // Stops the app's other player service so the two players do not output at
                    // once; any failure is only printed, so play still goes ahead.
                    try {
                        if (MediaPlayerService.getInstance() != null) {
                            MediaPlayerService.getInstance().stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onPause() {
                super.onPause();
                mMediaPlayer.pause();
                mSession.setPlaybackState(MediaBrowserUtils.BuildState(mAllowedPlaybackActions,PlaybackState.STATE_PAUSED,mMediaPlayer.getCurrentPosition()));
            }

            @Override
            public void onStop() {
                super.onStop();
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                mSession.setPlaybackState(MediaBrowserUtils.BuildState(mAllowedPlaybackActions,PlaybackState.STATE_STOPPED,mMediaPlayer.getCurrentPosition()));
                stopAfListener();
            }

            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                super.onCommand(command, extras, cb);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }


            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }
        };


        // At the end of a track, playback advances through onSkipToNext; with no delegate, or at
        // the end of a list, nothing further plays.
        mMediaPlayer.setOnCompletionListener(new  MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp!= null){
                    mediaSessionCallback.onSkipToNext();
                }
            }
        });

        mSession.setCallback(mediaSessionCallback);
        // The receiver gets the callback so it can drive transport actions when audio output
        // becomes noisy.
        bvNoisyAudioStreamReceiver = new BecomingNoisyReceiver(mediaSessionCallback);
        registerReceiver(bvNoisyAudioStreamReceiver, intentFilter);

        // Tells the system that this session handles media buttons and transport controls.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);

        // Clients cannot connect to the browser service until the session token has been set.
        setSessionToken(mSession.getSessionToken());
        preloadRadioStation();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, then frees the player and session
        // before the base class tears down.
        unregisterReceiver(bvNoisyAudioStreamReceiver);
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the shared player when the app's task is removed; the service itself is not
        // stopped here.
        super.onTaskRemoved(rootIntent);
        mMediaPlayer.stop();
    }

    /**
     * Prefers the radio list tab when it is present and otherwise tries the standalone station.
     * When the feature preference is off, the tab list is empty and nothing is preloaded.
     */
    private void preloadRadioStation() {
        final List<MediaBrowser.MediaItem> tabs = getTopLevelChildren();
        boolean isRadioListAvailable = false;
        for(MediaBrowser.MediaItem tab : tabs){
            if (tab.getMediaId().equals(RADIO_LIST_TAB)){
                isRadioListAvailable = true;
            }
        }

        if (isRadioListAvailable){
            preloadLastRadioStation();
        } else {
            preloadStandaloneRadioStation();
        }
    }

    /**
     * Loads the list asynchronously and prepares the station found by
     * findIndexOfLastStationPlayed. That index must fall within 0 to size-1, or get() throws. The
     * false flag differs from the true passed by user-requested plays.
     */
    private void preloadLastRadioStation(){
        final AutoMediaService context = this;
        mRadioHelper.loadRadioList(getResources(), new RadioMediaHelper.OnRadioListLoadListener() {
            @Override
            public void onRadioListLoad(List<MediaBrowser.MediaItem> mediaItems) {
                // An empty list skips preloading and leaves the delegate unset.
                if (mediaItems.size() > 0) {
                    mNavDelegate = mRadioHelper;
                    int index = mRadioHelper.findIndexOfLastStationPlayed();
                    MediaItem firstStation = mediaItems.get(index);
                    MediaMetadata metadata = mRadioHelper.getRadioListStation(firstStation.getMediaId());
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions,false);
                }
            }
        });
    }

    /**
     * Prepares the standalone station only when a tab with the standalone radio id was published.
     */
    private void preloadStandaloneRadioStation() {
        final List<MediaBrowser.MediaItem> tabs = getTopLevelChildren();
        for(MediaBrowser.MediaItem tab : tabs){
            if (tab.getMediaId().equals(RADIO_STATION_TAB)){
                MediaMetadata metadata = mRadioHelper.getStandaloneRadioStation();
                mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                MediaBrowserUtils.HandlePlay(this, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions,false);
            }
        }
    }

    /**
     * Returning null refuses the client connection, so browsing works only while the feature
     * preference is on; any client package is accepted when it is on.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (!IsAndroidAutoEnabled(this)){
            return null;
        }
        return new BrowserRoot(BROWSER_ROOT_ID,null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        if (parentId.equals(BROWSER_ROOT_ID)) {
            result.sendResult(getTopLevelChildren());
        } else if (parentId.equals(RADIO_LIST_TAB)) {
            mRadioHelper.loadRadioList(getResources(), result);
        }
        else if (parentId.equals(MUSIC_TAB) || parentId.equals(MUSIC_GRID_TAB)) {
            mMusicHelper.loadMusicList(result);
        }
        else if (parentId.equals(MUSIC_TAB_2) || parentId.equals(MUSIC_GRID_TAB_2)) {
            mMusicHelper2.loadMusicList(result);
        }
        else if (parentId.equals(MUSIC_GRID_TAB_3)) {
            mMusicHelper3.loadMusicList(result);
        }
        else if (parentId.equals(MUSIC_GRID_TAB_4)) {
            mMusicHelper4.loadMusicList(result);
        }
        else if (parentId.equals(MUSIC_GRID_TAB_5)) {
            mMusicHelper5.loadMusicList(result);
        }

        else{
            result.sendResult(new ArrayList<MediaItem>());
        }
    }


    /**
     * Builds tabs from the five id strings in resources, in resource order, except that radio tabs
     * are inserted at the front.
     */
    private List<MediaBrowser.MediaItem> getTopLevelChildren(){
        //Top Level Tabs - How To Show them in Android Auto
        //What key to track in Shared Preference to turn on/off this feature in Android Auto Setting
        List<MediaBrowser.MediaItem> tabs = new ArrayList<>();
        // Only "Y" in either case turns tabs on; a missing key counts as "N".
        String androidAutoSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_ANDROID_AUTO", "N");
        if (androidAutoSetting.equalsIgnoreCase("Y")) {
            processTab(this.getString(R.string.tab1), R.string.tab1_icon, tabs);
            processTab(this.getString(R.string.tab2), R.string.tab2_icon, tabs);
            processTab(this.getString(R.string.tab3), R.string.tab3_icon, tabs);
            processTab(this.getString(R.string.tab4), R.string.tab4_icon, tabs);
            processTab(this.getString(R.string.tab5), R.string.tab5_icon, tabs);
        }
        return tabs;
    }

    /**
     * The icon parameter is a string resource whose value names a drawable. An id with no known
     * tab, or a music tab whose feed is of type AT_MIXCLOUD, is skipped. Example: with tabs
     * [music], adding "radio" inserts at 0 and gives [radio, music].
     */
    private void processTab(String tagId, @StringRes int iconResource, List<MediaBrowser.MediaItem> tabs){
        if (tagId == null || tagId.isEmpty()) return;
        boolean isAndroidAutoEnabled = false;

        int addIndex = tabs.size();
        final MediaDescription.Builder builder = new MediaDescription.Builder();
        builder.setMediaId(tagId);


        // Radio tabs use the shared live title and a microphone default icon.
        if (tagId.equals(RADIO_STATION_TAB) || tagId.equals(RADIO_LIST_TAB)) {
            builder.setTitle(this.getString(R.string.tabLive));
            builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_microphone));
            addIndex = 0; // always at the top of the list
            isAndroidAutoEnabled = true;
        }
        if (tagId.equals(MUSIC_TAB) || tagId.equals(MUSIC_GRID_TAB)){
            if (mMusicHelper.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(this.getString(R.string.tabMusic));
                builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_music));
                isAndroidAutoEnabled = true;
            }
        }
        if (tagId.equals(MUSIC_TAB_2) || tagId.equals(MUSIC_GRID_TAB_2)){
            if (mMusicHelper2.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(this.getString(R.string.SecondMusicTabName));
                builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_music2));
                isAndroidAutoEnabled = true;
            }
        }
        if (tagId.equals(MUSIC_GRID_TAB_3)){
            if (mMusicHelper3.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(this.getString(R.string.tabMusic3));
                builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_music3));
                isAndroidAutoEnabled = true;
            }
        }
        if (tagId.equals(MUSIC_GRID_TAB_4)){
            if (mMusicHelper4.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(this.getString(R.string.tabMusic4));
                builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_music4));
                isAndroidAutoEnabled = true;
            }
        }

        if (tagId.equals(MUSIC_GRID_TAB_5)){
            if (mMusicHelper5.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                builder.setTitle(this.getString(R.string.tabMusic5));
                builder.setIconBitmap(getIconOrDefault(iconResource, R.drawable.tab_icon_music5));
                isAndroidAutoEnabled = true;
            }
        }

        if (isAndroidAutoEnabled){
            // Only the standalone radio tab plays directly; the radio list and music tabs are
            // browsable folders.
            int playable = tagId.equals(RADIO_STATION_TAB) ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE;
            tabs.add(addIndex, new MediaItem(builder.build(), playable));
        }
    }

    /**
     * An empty icon string selects the default drawable; otherwise the drawable is looked up by
     * name in this package. In night mode the bitmap is cropped by one pixel in each dimension
     * (for example 96x96 becomes 95x95) and copied as mutable ARGB_8888. It is then redrawn onto
     * itself with a white SRC_IN filter, which keeps the alpha and turns every visible pixel
     * white.
     */
    private Bitmap getIconOrDefault(@StringRes int stringIconRes, @DrawableRes int defaultDrawable) {
        String stringIcon = this.getString(stringIconRes);
        Bitmap iconBitmap;
        if (stringIcon.isEmpty()) {
            iconBitmap = BitmapFactory.decodeResource(this.getResources(),defaultDrawable);
        } else {
            int resId = getResources().getIdentifier(stringIcon, "drawable", getPackageName());
            iconBitmap = BitmapFactory.decodeResource(getResources(),resId);
        }
        boolean isNM = isNightMode();
        Log.d("AutoMediaService", "is night mode? " + isNM );
        if (isNM) {
            iconBitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth()-1, iconBitmap.getHeight()-1).copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            paint.setColorFilter(filter);

            Canvas canvas = new Canvas(iconBitmap);
            canvas.drawBitmap(iconBitmap, 0, 0, paint);
        }
        Log.d("AutoMediaService", "is night mode? " + isNightMode() );
        return iconBitmap;
    }

    /**
     * Reads only the night bits of uiMode; an undefined night mode counts as day.
     */
    private boolean isNightMode() {
        Configuration configuration = getResources().getConfiguration();
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * Shared by onGetRoot and ValidateAndroidAutoService so both read the same preference key and
     * default.
     */
    public static boolean IsAndroidAutoEnabled(Context context){
        String androidAutoSetting = PreferenceManager.getDefaultSharedPreferences(context).getString("OWNER_ANDROID_AUTO", "N");
        return (androidAutoSetting.equalsIgnoreCase("Y"));
    }

    /**
     * Enables or disables this service component to match the preference; DONT_KILL_APP keeps the
     * running app process alive while the setting changes.
     */
    public static void ValidateAndroidAutoService(Context context){
        boolean isEnabled = IsAndroidAutoEnabled(context);
        int state = isEnabled ?
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName componentName = new ComponentName(context, AutoMediaService.class);
        context.getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);

    }

    /**
     * Abandons focus the same way onPlay requested it: by request object on API 26 and newer, by
     * listener on older versions. It does nothing if onPlay never ran.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void stopAfListener() {
        if(am !=null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(afRequest != null){
                    am.abandonAudioFocusRequest(afRequest);
                }
            }else {
                if (afChangeListener != null) {
                    am.abandonAudioFocus(afChangeListener);
                }
            }
        }
    }

}
