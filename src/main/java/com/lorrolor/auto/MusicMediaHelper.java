/*
 * Bridges the app's music feeds to the Android media browser so a car or other browsing client can
 * list and play tracks from one music tab. loadMusicList parks the browser's result and starts a
 * feed load; the loader then calls back into setTrackItems for JSON track lists or setFeedItems
 * for map-based feed items, and each callback builds mTracks, stores the raw items in the shared
 * FeedAccount singleton and sends the item list. playTrack, getNextTrack, getPreviousTrack and
 * performSearch all depend on mTracks being filled first, and look up the stream data again in
 * FeedAccount by each track's stored list position. Streams are then played directly, resolved
 * from a local download, or resolved asynchronously through AudioMack or SoundCloud tasks before
 * MediaBrowserUtils.HandlePlay runs.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.GetAudioMackStreamTask;
import com.lorrolor.music.MusicListingHelper;
import com.lorrolor.music.MusicPlayerActivity;
import com.soundcloud.api.Stream;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one music tab; it is both the feed loader's listener and the media service's
 * navigation delegate, so its list state must stay in step with the FeedAccount arrays that
 * playTrack reads.
 */
public class MusicMediaHelper implements MusicListingHelper.OnFeedLoadListener, AutoMediaService.MediaSessionNavigationDelegate {

    /**
     * Tab identity; its name is the prefix of every media ID this helper creates, and ordinal()+1
     * is passed to the account-type lookup as the tab number, e.g. TAB_3 becomes 3.
     */
    public enum MusicTabNumber {
        TAB_1,
        TAB_2,
        TAB_3,
        TAB_4,
        TAB_5
    }

    /**
     * Bundle key for the track length in whole seconds; buildMediaMetadata multiplies it by 1000
     * to get milliseconds.
     */
    private static final String DURATION_KEY = "duration";
    /**
     * Bundle key for the track's position in the loaded list, used by playTrack to index the
     * matching FeedAccount array.
     */
    private static final String TRACK_INDEX_KEY = "track_index";
    private Context mContext;

    /**
     * Last map-based feed items received by setFeedItems, also pushed into FeedAccount.
     */
    private List<Map<String, String>> mMapFeedItems;
    /**
     * Last JSON track array received by setTrackItems.
     */
    private JSONArray mJSONFeedItems;
    /**
     * Fallback artwork URL, taken from the feed or from the first JSON item's user avatar when a
     * track has no artwork of its own.
     */
    private String mAlbumArtUrl = "";
    private MusicTabNumber mTabNum;
    private String mFeedTitle = "";
    private String mDictKey;
    private String mAudioSource;
    /**
     * Descriptions built by the last successful callback, in feed order; null until a load
     * completes, so playback calls made earlier exit or find nothing.
     */
    private List<MediaDescription> mTracks;
    /**
     * Detached browser result waiting for the feed callback; cleared once a list, full or empty,
     * has been sent.
     */
    private MediaBrowserService.Result<List<MediaBrowser.MediaItem>> mPendingResult;
    /**
     * Feed kind chosen at construction; it selects both where loaded items are stored and how
     * playTrack turns a track into a playable URL.
     */
    private FeedAccount.AccountType mFeedType;

    /**
     * Resolves this tab's feed kind, dictionary key and audio source once, so later loads reuse
     * them without rereading resources.
     */
    public MusicMediaHelper(Context context, MusicTabNumber tabNum) {
        mContext = context;
        mTabNum = tabNum;

        // Sets the account user ID and username on the shared FeedAccount singleton from resources
        // before any feed lookup runs.
        FeedAccount.getInstance().setBVUserID(context.getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(context.getResources().getString(R.string.username));

        String name = null;
        String browseNodeID = null;
        MusicListingHelper.AcctTypePayload feedTypePayload;
        // TAB_1 matches no case and passes null name and source; TAB_2 supplies only a source and
        // is flagged separately through the boolean argument below.
        switch(tabNum) {
            case TAB_2:
                browseNodeID = context.getString(R.string.SecondMusicTabSource);
                break;
            case TAB_3:
                name = context.getString(R.string.tabMusicType3);
                browseNodeID = context.getString(R.string.tabMusicSource3);
                break;
            case TAB_4:
                name = context.getString(R.string.tabMusicType4);
                browseNodeID = context.getString(R.string.tabMusicSource4);
                break;
            case TAB_5:
                name = context.getString(R.string.tabMusicType5);
                browseNodeID = context.getString(R.string.tabMusicSource5);
                break;
        }

        feedTypePayload = MusicListingHelper.GetAcctType(context, tabNum == MusicTabNumber.TAB_2, tabNum.ordinal() + 1, name, browseNodeID, null, null);

        mFeedType = feedTypePayload.feedType;
        mDictKey = feedTypePayload.dictKey;
        mAudioSource = feedTypePayload.audioSource;
    }

    /**
     * Tells whether a media ID belongs to this tab by its prefix, e.g. "TAB_2Song" matches TAB_2
     * because IDs are built as tab name plus title.
     */
    public boolean isMusicTrack(String mediaId) {
        return mediaId.startsWith(mTabNum.toString());
    }

    /**
     * Starts an asynchronous list load; the result is answered later by setTrackItems or
     * setFeedItems, not by this method.
     */
    public void loadMusicList(MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
        // A different request still waiting gets an empty list here so it is answered before being
        // replaced.
        if (mPendingResult != null && mPendingResult != result)
            mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());

        mPendingResult = result;
        // detach() lets the browser service return while the list is delivered later through
        // sendResult.
        mPendingResult.detach();

        // Loads page 1 of this tab's feed with this helper as the listener that receives the
        // items.
        MusicListingHelper.LoadData(mContext, mFeedType, false, 1, mDictKey, null, mAudioSource, this, null, null, null);
    }

    /**
     * Plays a track by media ID, first publishing buffering state and display metadata, then
     * finding the stream by feed kind. Some branches finish synchronously and others hand off to
     * background tasks whose delegates call HandlePlay later, so the method may return before
     * playback starts.
     */
    public void playTrack(String mediaId, Context context, MediaSession mediaSession, MediaPlayer player, String downloadFolder) {
        // Nothing can be played before a list load has built mTracks.
        if (mTracks == null) {
            Log.e("MusicMediaHelper", "error playing media (" + mediaId + "), null tracks");

            return;
        }

        Resources res = context.getResources();
        // The same action mask is reused for every playback state this call publishes, including
        // those set from async delegates.
        final long allowablePlaybackActions = getAllowablePlaybackActions();
        // An unknown media ID returns -1 and leads straight to the error state.
        int mediaDescriptionIndex = getMediaDescriptionIndex(mediaId);

        // Early exit for invalid media descriptions
        if (mediaDescriptionIndex == -1) {
            mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_ERROR, 0));

            return;
        }

        mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_BUFFERING, 0));

        MediaDescription item = mTracks.get(mediaDescriptionIndex);
        // Metadata with an empty path is set first so the client can show title, artist and art
        // while the stream is still being found.
        MediaMetadata metaData = buildMediaMetadata(item, "");
        mediaSession.setMetadata(metaData);

        // Position stored at list-build time; it indexes the FeedAccount array that holds the same
        // items in the same order.
        int index = item.getExtras().getInt(TRACK_INDEX_KEY);

        Log.d("MusicMediaHelper", "Playing track '" + item.getTitle() + "'; mediaId = " + mediaId + ", feedType = " + mFeedType);

        switch (mFeedType) {
            case AT_BLOGTALK:
            case AT_MUSICFEED:
            case AT_MUSICFEED2: {
               // Map feeds carry the stream URL directly under "media:url", so playback starts at
               // once; the second feed kind reads the second stored list.
               List<Map<String, String>> feed = mFeedType == FeedAccount.AccountType.AT_MUSICFEED2 ? FeedAccount.getInstance().getFeedItems2() : FeedAccount.getInstance().getFeedItems();
               String streamUrl = feed.get(index).get("media:url");
               metaData = buildMediaMetadata(item, streamUrl);

               MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

               break;
            }

            case AT_SOUNDCLOUD:
            case AT_AUDIOMACK:
            case AT_AUDIOMACK2:
            case AT_AUDIOMACK3:
            case AT_AUDIOMACK4:
            case AT_AUDIOMACK5:
            case AT_AUDIOMACK_DICT:
            case AT_JSONFEED: {
                try {
                    JSONObject trackItem;
                    // Chooses the stored JSON array matching the feed kind; the dictionary and
                    // JSON-feed kinds look theirs up by a string key.
                    if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK)
                        trackItem = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index);
                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2)
                        trackItem = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index);
                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3)
                        trackItem = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index);
                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4)
                        trackItem = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index);
                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5)
                        trackItem = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index);
                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
                        trackItem = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index);
                    else if(mFeedType == FeedAccount.AccountType.AT_JSONFEED)
                        trackItem = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index);
                    else
                        trackItem = FeedAccount.getInstance().getScTrackArray().optJSONObject(index);

                    // A non-empty "downloadId" whose file exists in the public Downloads folder is
                    // played locally instead of streamed.
                    if (trackItem.has("downloadId")) {
                        try {
                            String downloadID = trackItem.getString("downloadId");
                            if (downloadID != null && !downloadID.equalsIgnoreCase("")) {
                                File temp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                                // Local path pattern: Downloads/<downloadFolder>/<downloadId>.mp3,
                                // e.g. Downloads/music/abc.mp3.
                                String fullFileName = temp.getAbsolutePath() + "/" + downloadFolder + "/" + downloadID + ".mp3";
                                File audio = new File(fullFileName);

                                if (audio.exists()) {
                                    metaData = buildMediaMetadata(item, fullFileName);

                                    MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                                    // This break leaves the whole switch, skipping the streaming
                                    // code below once the local file is playing.
                                    break;
                                }
                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // AudioMack kinds resolve a stream URL through GetAudioMackStreamTask;
                    // SoundCloud and JSON-feed kinds go to the else branch.
                    if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK ||
                            mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                            mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3 ||
                            mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                            mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                            mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                        // An item with a "tracks" array is treated as a multi-track entry: only
                        // its first track is played here, and FeedAccount records the track count
                        // and resets the position to 0.
                        if(trackItem.has("tracks")){
                            JSONArray trackList = trackItem.getJSONArray("tracks");
                            JSONObject amTrackObject = trackList.optJSONObject(0);
                            FeedAccount.getInstance().setTrackLength(trackList.length());
                            FeedAccount.getInstance().setTrackIndex(0);
                            // The nested track is played only if it has "song_id"; its own
                            // downloaded file is tried first and ends the method with return when
                            // found.
                            if (amTrackObject.has("song_id")) {
                                if (amTrackObject.has("downloadId")) {
                                    try {
                                        String downloadID = amTrackObject.getString("downloadId");
                                        if (downloadID != null && !downloadID.equalsIgnoreCase("")) {
                                            File temp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                                            String fullFileName = temp.getAbsolutePath() + "/" + downloadFolder + "/" + downloadID + ".mp3";
                                            File audio = new File(fullFileName);

                                            if (audio.exists()) {
                                                metaData = buildMediaMetadata(item, fullFileName);

                                                MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                                                return;
                                            }
                                        }
                                    }
                                    catch(JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // AudioMack client credentials come from resources and are passed
                                // to the stream task.
                                String clientID = res.getString(R.string.clientID_AM);
                                String clientSecret = res.getString(R.string.clientSecret_AM);
                                // The delegate runs when the task delivers a URL, building fresh
                                // metadata with that URL and starting playback.
                                GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate delegate = new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate() {
                                    @Override
                                    public void playAudioMackStream(String trackURL) {

                                        MediaMetadata metaData = buildMediaMetadata(item, trackURL);

                                        MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                                    }
                                };
                                GetAudioMackStreamTask audioMackSongStreamURLTask = new GetAudioMackStreamTask(delegate, clientID, clientSecret);
                                audioMackSongStreamURLTask.execute(amTrackObject.getString("song_id"));
                            }
                        }
                        else {
                            // A single AudioMack item resolves by its "id"; without one, nothing
                            // is played and the state stays buffering.
                            if (trackItem.has("id")) {
                                String clientID = res.getString(R.string.clientID_AM);
                                String clientSecret = res.getString(R.string.clientSecret_AM);

                                GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate delegate = new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate() {
                                    @Override
                                    public void playAudioMackStream(String trackURL){

                                        MediaMetadata metaData = buildMediaMetadata(item, trackURL);

                                        MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                                    }
                                };
                                GetAudioMackStreamTask audioMackSongStreamURLTask = new GetAudioMackStreamTask(delegate, clientID, clientSecret);
                                audioMackSongStreamURLTask.execute(trackItem.getString("id"));
                            }
                            // Single items record a track length of 1, in contrast to the
                            // multi-track branch above.
                            FeedAccount.getInstance().setTrackLength(1);
                        }
                    } else {

                        // JSON-feed items hold a ready "streaming_url" and play at once.
                        if(mFeedType == FeedAccount.AccountType.AT_JSONFEED){
                            String audioURL = trackItem.getString("streaming_url");
                            // On QNX systems or Amazon devices the URL is downgraded from https to
                            // http before use; the same rewrite is applied to SoundCloud URLs
                            // below.
                            if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")){
                                audioURL = audioURL.replace("https://", "http://");
                            }
                            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + audioURL);

                            metaData = buildMediaMetadata(item, audioURL);

                            MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                        }else {

                            // Remaining kind is SoundCloud, whose "stream_url" must be resolved
                            // through the API before it is playable.
                            String track_stream_url = trackItem.getString("stream_url");

                            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + track_stream_url);
                            if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                track_stream_url = track_stream_url.replace("https://", "http://");
                                Log.i(this.getClass().getSimpleName(), "Changed Track URL: " + track_stream_url);
                            }

                            FeedAccount.getInstance();
                            // The consumer key is appended as a query parameter to form the URL
                            // passed to the resolve task.
                            String audioURL = track_stream_url + "?consumer_key=YOUR_SOUNDCLOUD_CLIENT_ID";

                            // Resolution is asynchronous; a resolve failure or any exception while
                            // starting playback sets the error state instead of playing.
                            MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate delegate = new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
                                @Override
                                public void resolveError(Exception ex) {
                                    Log.e("MusicMediaHelper", "error playing soundcloud track: ", ex);

                                    mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_ERROR, 0));
                                }

                                @Override
                                public void resolveResult(Stream stream) {
                                    String songURL = stream.streamUrl;
                                    try {
                                        Log.i(this.getClass().getSimpleName(), "Load Track URL: " + songURL);

                                        MediaMetadata metaData = buildMediaMetadata(item, songURL);

                                        MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);

                                    } catch (Exception ex) {
                                        resolveError(ex);
                                    }
                                }
                            };

                            // The task resolves the stream off the calling thread and reports back
                            // through the delegate above.
                            MusicPlayerActivity.SoundCloudAPIResolveTask resolveTask = new MusicPlayerActivity.SoundCloudAPIResolveTask(delegate);
                            resolveTask.execute(audioURL);

                        }
                    } //End Else -> non Audiomack
                } catch (Exception ex) {
                    // Any exception in this block, such as a missing JSON field, or a null track
                    // object from optJSONObject when the index is out of range, is logged and
                    // turned into the error state.
                    Log.e("MusicMediaHelper", "error playing soundcloud track: ", ex);

                    mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_ERROR, 0));
                }

                break;
            }

            // Live radio ignores the selected track's data and plays the stream at the radio
            // FeedAccount's current selection index.
            case AT_LISTENLIVE: {
                try {
                    String url = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
                    metaData = buildMediaMetadata(item, url);

                    MediaBrowserUtils.HandlePlay(context, mediaSession, player, metaData, allowablePlaybackActions, true);
                }
                catch(Exception ex) {
                    Log.e("MusicMediaHelper", "error playing listenlive track: ", ex);

                    mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_ERROR, 0));
                }

                break;
            }

            // Mixcloud playback is not handled here; the session is put straight into the error
            // state.
            case AT_MIXCLOUD: {
                mediaSession.setPlaybackState(MediaBrowserUtils.BuildState(allowablePlaybackActions, PlaybackState.STATE_ERROR, 0));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds session metadata from a description; the path is stored as the media ID key, so it is
     * the URL or file that HandlePlay receives. The duration extra is in seconds and is turned
     * into milliseconds, e.g. 215 becomes 215000, and a missing extra gives 0.
     */
    private MediaMetadata buildMediaMetadata(MediaDescription description, String path) {
        MediaMetadata metaData = new MediaMetadata.Builder()
                .putText(MediaMetadata.METADATA_KEY_TITLE, description.getTitle())
                .putText(MediaMetadata.METADATA_KEY_ARTIST, description.getSubtitle())
                .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, description.getIconUri().toString())
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, path)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, description.getExtras().getInt(DURATION_KEY) * 1000)
                .build();

        return metaData;
    }

    /**
     * Callback for JSON track lists: builds descriptions and browser items, stores the array in
     * FeedAccount for playTrack, and answers the pending result.
     */
    @Override
    public void setTrackItems(JSONArray items) {
        // A null list answers the pending request with an empty list.
        if (items == null) {
            mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
            mPendingResult = null;

            return;
        }

        // A late callback with no request waiting is ignored.
        if (mPendingResult == null)
            return;

        Log.d("MusicMediaHelper", "MusicMediaHelper setTrackItems called!");

        setFeedTitle(FeedAccount.getInstance().getFeedTitle());
        mJSONFeedItems = items;

        final List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        mTracks = new ArrayList<>();
        try {
            // The first item's "user" avatar becomes the fallback art for items lacking
            // "artwork_url".
            if(items.length() > 0) {
                if (items.getJSONObject(0).optJSONObject("user") != null) {
                    mAlbumArtUrl = items.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                }
            }
            for(int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String title = item.has("title") ? item.getString("title") : "";
                String icon = item.has("artwork_url") ? item.getString("artwork_url") : mAlbumArtUrl;
                String artist = item.has("artist") ? item.getString("artist") : "";
                Bundle bundle = new Bundle();
                // The loop index is the track's position, matching its position in the array
                // stored in FeedAccount below.
                bundle.putInt(TRACK_INDEX_KEY, i);

                try {
                    // "duration" is read as milliseconds and stored as whole seconds, e.g. 215400
                    // becomes 215; otherwise "song_duration" is parsed as HH:mm:ss.
                    if(item.has("duration") && !item.getString("duration").isEmpty()) {
                        bundle.putInt(DURATION_KEY, item.getInt("duration") / 1000);
                    }
                    else if(item.has("song_duration")) {
                        // Parsed fields are summed into seconds, e.g. "01:02:03" gives 3600 + 120
                        // + 3 = 3723.
                        Date date = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(item.getString("song_duration"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        bundle.putInt(DURATION_KEY, cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND));
                    }
                }
                catch(Exception ex) {
                    // A bad duration only drops the extra; the track is still listed and reads as
                    // 0 seconds later.
                    Log.e("MusicMediaHelper", "error getting track duration: ", ex);
                }

                Log.d("MusicMediaHelper", "track " + title + "; " + bundle.getInt(DURATION_KEY) + " s");

                Uri iconUri = Uri.parse(icon);
                // Media ID is tab name plus title, e.g. "TAB_4My Song"; tracks sharing a title
                // share an ID, and lookups find the first one.
                final MediaDescription description =
                        new MediaDescription.Builder()
                                .setTitle(title)
                                .setSubtitle(artist)
                                .setIconUri(iconUri)
                                .setMediaId(mTabNum.toString() + title)
                                .setExtras(bundle)
                                .build();

                mTracks.add(description);
                mediaItems.add(new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }
        catch (JSONException ex) {
            // A JSON error anywhere in the list discards all items built so far and answers with
            // an empty list.
            Log.e("MusicMediaHElper", "Music MediaHElper setTrackItems error: ", ex);

            //Unable to get details. Send back empty list;
            mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
            mPendingResult = null;

            return;
        }

        // Stores the raw array where playTrack will look for this feed kind; kinds not listed here
        // are not stored by this method.
        switch(mFeedType) {
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(items);
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(items);
                break;
            case AT_AUDIOMACK2:
                FeedAccount.getInstance().setAmTrackArray2(items);
                break;
            case AT_AUDIOMACK3:
                FeedAccount.getInstance().setAmTrackArray3(items);
                break;
            case AT_AUDIOMACK4:
                FeedAccount.getInstance().setAmTrackArray4(items);
                break;
            case AT_AUDIOMACK5:
                FeedAccount.getInstance().setAmTrackArray5(items);
                break;
            case AT_AUDIOMACK_DICT:
                FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), items);
                break;
        }

        // The pending request is answered only after the FeedAccount array is stored, so a play
        // request for a listed item finds its data.
        mPendingResult.sendResult(mediaItems);
        mPendingResult = null;
    }

    /**
     * Callback for map-based feeds: stores the items and artwork in FeedAccount, builds
     * descriptions, and answers the pending result.
     */
    @Override
    public void setFeedItems(List<Map<String, String>> items, String albumArtUrl, FeedAccount.AccountType accountType) {
        // Unlike setTrackItems, the waiting request is checked before the null list, so a null
        // list with no request waiting is ignored.
        if (mPendingResult == null)
            return;

        if (items == null) {
            mPendingResult.sendResult(new ArrayList<MediaBrowser.MediaItem>());
            mPendingResult = null;

            return;
        }

        mMapFeedItems = items;
        mAlbumArtUrl = albumArtUrl;

        // The second music feed kind writes to its own stored list, matching the list playTrack
        // reads for that kind.
        if(accountType == FeedAccount.AccountType.AT_MUSICFEED2) {
            FeedAccount.getInstance().setFeedItems2(mMapFeedItems);
            FeedAccount.getInstance().setFeedImageURL(albumArtUrl);
        }
        else {
            FeedAccount.getInstance().setFeedItems(mMapFeedItems);
            FeedAccount.getInstance().setFeedImageURL(albumArtUrl);
        }

        final List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        mTracks = new ArrayList<>();

        for(int i = 0; i < items.size(); i++) {
            Map<String, String> item = items.get(i);
            // Per-item artwork comes from "itunes:image:href", falling back to the feed's album
            // art.
            String iconUrl = item.get("itunes:image:href");

            //If no song image, use album art instead
            if(iconUrl == null)
                iconUrl = albumArtUrl;
            // A "1400x1400" size in the URL is swapped for "320x240", e.g. ".../1400x1400.jpg"
            // becomes ".../320x240.jpg".
            if(iconUrl != null)
                iconUrl = iconUrl.replace("1400x1400", "320x240");

            //Get and parse track duration
            Bundle bundle = new Bundle();
            bundle.putInt(TRACK_INDEX_KEY, i);

            try {
                // A missing "itunes:duration" leaves the extra unset, which later reads as 0
                // seconds.
                String originalDuration = item.get("itunes:duration");

                if(originalDuration != null) {
                    // Podomatic and Spreaker feeds give the duration in plain seconds
                    if(FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker") ){
                        bundle.putInt(DURATION_KEY, Integer.parseInt(originalDuration));
                    }else {
                        // Other feeds are parsed as HH:mm:ss, e.g. "00:45:30" gives 2730 seconds;
                        // a value the parser rejects is logged and left unset.
                        Date date = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(originalDuration);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        bundle.putInt(DURATION_KEY, cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND));
                    }
                }
            }
            catch(Exception ex) {
                Log.e("MusicMediaHelper", "error getting song duration: ", ex);
            }

            Log.d("MusicMediaHelper", "track " + item.get("title") + "; " + bundle.getInt(DURATION_KEY) + " s");

            // Without any artwork URL, Uri.EMPTY is used so buildMediaMetadata still gets a
            // non-null icon URI.
            Uri iconUri = iconUrl != null ? Uri.parse(iconUrl) : Uri.EMPTY;
            final MediaDescription description =
                    new MediaDescription.Builder()
                            .setTitle(item.get("title"))
                            .setSubtitle(item.get("artist"))
                            .setIconUri(iconUri)
                            .setMediaId(mTabNum.toString() + item.get("title"))
                            .setExtras(bundle)
                            .build();

            // mTracks and mediaItems are filled in the same order, so each track's index extra
            // matches its position in both.
            mTracks.add(description);
            mediaItems.add(new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }

        mPendingResult.sendResult(mediaItems);
        mPendingResult = null;
    }

    @Override
    public void setFeedTitle(String title) {
        mFeedTitle = title;
    }

    /**
     * Plays the next track and always returns null; the media ID is rebuilt from the current
     * title, so the title must match a listed track.
     */
    @Override
    public MediaMetadata getNextTrack(MediaMetadata metaData, Context context, MediaSession mediaSession, MediaPlayer player, String downloadFolder) {
        String mediaID = mTabNum.toString() + metaData.getDescription().getTitle();
        int i = getMediaDescriptionIndex(mediaID);

        // Wraps around to the first track; an unknown title gives -1 and so also plays index 0.
        // For 5 tracks, index 4 moves to 0.
        i = (i + 1) % mTracks.size();
        playTrack(mTracks.get(i).getMediaId(), context, mediaSession, player, downloadFolder);

        return null;
    }

    /**
     * Plays the previous track and returns null, rebuilding the media ID from the current title as
     * getNextTrack does.
     */
    @Override
    public MediaMetadata getPreviousTrack(MediaMetadata metaData, Context context, MediaSession mediaSession, MediaPlayer player, String downloadFolder) {
        String mediaID = mTabNum.toString() + metaData.getDescription().getTitle();

        int i = getMediaDescriptionIndex(mediaID);
        // The first track, or an unknown one (-1), wraps to the last: i becomes the size, then one
        // less. For 5 tracks, 0 becomes 4.
        if(i <= 0)
            i = mTracks.size();

        i = i - 1;
        playTrack(mTracks.get(i).getMediaId(), context, mediaSession, player, downloadFolder);

        return null;
    }

    /**
     * Plays the first track whose title contains the search text, ignoring case, and returns
     * whether one was found; false if no list has loaded yet.
     */
    public boolean performSearch(String searchString, Context context, MediaSession mediaSession, MediaPlayer player, String downloadFolder) {
        boolean loaded = false;

        if(mTracks != null) {
            for (final MediaDescription description : mTracks) {
                // Both sides are lowercased with an English locale, so "rain" matches "Purple
                // Rain".
                if (description.getTitle().toString().toLowerCase(Locale.ENGLISH).contains(searchString.toLowerCase(Locale.ENGLISH))) {
                    this.playTrack(description.getMediaId(), context, mediaSession, player, downloadFolder);
                    loaded = true;
                    break;
                }
            }
        }

        return loaded;
    }

    public FeedAccount.AccountType getFeedType() {
        return mFeedType;
    }

    /**
     * Linear search over mTracks for an exact media ID, returning the first match's position or -1
     * when there is none.
     */
    private int getMediaDescriptionIndex(String id) {
        int i = 0;
        for (MediaDescription description : mTracks) {
            if (description.getMediaId().equals(id)) {
                return i;
            }

            Log.d("MusicMediaHelper", description.getMediaId() + " != " + id);
            i++;
        }

        return -1;
    }

    /**
     * One fixed mask of play, play/pause, skip next, skip previous and play-from-media-ID, used
     * for every state this helper publishes.
     */
    public long getAllowablePlaybackActions() {
        return PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;
    }
}
