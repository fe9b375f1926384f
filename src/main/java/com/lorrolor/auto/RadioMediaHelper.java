/*
 * Supplies an auto media service with two kinds of radio content: one standalone station read from
 * preferences, and a station list downloaded from a server. The downloaded list is kept in
 * mRadioStations, which later drives lookup, search and next/previous navigation. Every radio
 * MediaMetadata carries the is_radio marker key, and saveCurrentStation uses that key to remember
 * the last played stream URL. While a stream plays, one static Timer shared by all instances polls
 * the stream's own metadata once per second and pushes the result into the MediaSession.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.R;
import com.lorrolor.music.MetadataRetriever;
import com.lorrolor.radio.RadioListFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * "RadioMediaHelper" provides all the logic needed to properly support "Static Radio" as well as "Radio List" actions
 */
public class RadioMediaHelper implements AutoMediaService.MediaSessionNavigationDelegate {
    /**
     * used to disambiguate whether a MediaMetadata object pertains to a "standalone" radio station or one that is part of the "radio list"
     * there are no currently no other members of the MediaMetadata class that explicitly identify a media metadata as meaning XYZ so
     * we have to come up with a canary/stomp check to see what we're dealing with radio station wise
     */
    private static final String RADIO_LIST_ID_CANARY = "RADIO_LIST";
    /**
     * "standalone radio station" id
     */
    private static final String STANDALONE_RADIO_STATION_ID = "radio";
    /**
     * how often to refresh stream metadata
     */
    private static final int METADATA_INTERVAL = 1000;
    /**
     * media metadata key - dictates whether a MediaMetadata object represents a radio track
     */
    private static final String METADATA_KEY_IS_RADIO_MEDIA = "is_radio";

    /**
     * shared stream metadata provider
     */
    private static MetadataRetriever MetadataRetriever = new MetadataRetriever();
    /**
     * the timer responsible for refreshing stream metadata at (near) regular intervals
     */
    private static Timer MetadataTimer;

    /**
     * hosting service
     */
    private MediaBrowserService mService;
    /**
     * the list of radio station we present as part of the "Radio List" action
     */
    private volatile List<MediaMetadata> mRadioStations = null;

    /**
     * c-tor
     */
    public RadioMediaHelper(MediaBrowserService service) {
        mService = service;
    }

    /**
     * determines whether a stream url is part of the radio list or not
     */
    public boolean isRadioListStation(String id) {
        return id.startsWith(RADIO_LIST_ID_CANARY);
    }

    /**
     * determines whether a stream url is a stream url within our "standalone" radio station
     */
    public boolean isStandaloneRadioStation(String id) {
        // The id must equal "radio" exactly. The standalone station's metadata uses its stream URL
        // as media id, so this matches the browse id and not that metadata.
        return id.equals(STANDALONE_RADIO_STATION_ID);
    }

    /**
     * retrieve radio list metadata for a specified radio list station id
     */
    public MediaMetadata getRadioListStation(String mediaId) {
        // Strips the prefix so the id can be compared with the bare URL stored in the metadata.
        // For example, "RADIO_LISTabc" becomes "abc". This needs mRadioStations to be loaded and
        // the id to carry the prefix.
        String stationId = mediaId.substring(RADIO_LIST_ID_CANARY.length());
        for (MediaMetadata meta : mRadioStations) {
            if (meta.getDescription().getMediaId().equals(stationId)) {
                return meta;
            }
        }
        return null;
    }

    /**
     * builds and returns radio list metadata for the standalone radio metadata
     */
    public MediaMetadata getStandaloneRadioStation() {
        // The stream URL comes from preferences and falls back to a string resource. An empty
        // value means there is no standalone station, and the method returns null.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
        String stationUrl = settings.getString("OWNER_AUDIOSTREAM", mService.getString(R.string.listenlive));

        if (stationUrl != null && !stationUrl.equalsIgnoreCase("")) {
            String stationTitle = settings.getString("OWNER_AUDIOSTREAMNAME", mService.getString(R.string.listenlivetitle));
            Bitmap iconBmp = null;
            // The icon is optional. It is read from app-private storage only if the file exists,
            // and a failed decode leaves it null.
            if (mService.getFileStreamPath("radio_photo.jpg").exists()) {
                try (FileInputStream iconStream = mService.openFileInput("radio_photo.jpg")) {
                    iconBmp = BitmapFactory.decodeStream(iconStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The stream URL becomes the media id, so saveCurrentStation later stores this URL as
            // the last played station.
            return new MediaMetadata.Builder()
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, iconBmp)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, stationTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, stationUrl)
                    .putString(RadioMediaHelper.METADATA_KEY_IS_RADIO_MEDIA, "true")
                    .build();
        }

        return null;
    }

    /**
     * caches the specified metadata as the last playd audio/radio stream
     */
    public static void saveCurrentStation(Context context, MediaMetadata metaData) {
        // Non-radio metadata, and null, are ignored, so only radio streams are ever remembered.
        if (metaData == null) {
            return;
        }

        if (metaData.containsKey(RadioMediaHelper.METADATA_KEY_IS_RADIO_MEDIA)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("LAST_PLAYED_RADIO_STATION_URL", metaData.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
            // commit writes synchronously, so findIndexOfLastStationPlayed sees the value straight
            // away.
            editor.commit();
        }
    }

    /**
     * convenience method which provides a way to receive a callback when radio stations are loaded
     */
    public void loadRadioList(Resources res, final MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
        // detach must come before this method returns, because the result is sent later from the
        // background download instead of synchronously.
        result.detach();
        loadRadioList(res, new OnRadioListLoadListener() {
            @Override
            public void onRadioListLoad(List<MediaBrowser.MediaItem> radioStations) {
                result.sendResult(radioStations);
            }
        });
    }

    /**
     * retrieves the radio station list from the server, sends a response to the specified OnRadioListLoadListener  via OnRadioListLoadListener.onRadioListLoad
     * when complete
     */
    public void loadRadioList(Resources res, OnRadioListLoadListener listener) {
        // The resource URL is a template whose USERID and USERNAME placeholders are replaced from
        // string resources.
        String radioListUrl = res.getString(R.string.url_getRadioList);
        radioListUrl = radioListUrl.replace("USERID", res.getString(R.string.userid));
        radioListUrl = radioListUrl.replace("USERNAME", res.getString(R.string.username));

        new DownloadRadioListTask(listener).execute(radioListUrl);
    }

    /**
     * searches for a station based on its name and returns the metadata for it, or null
     * if no such station was found
     */
    public MediaMetadata performSearch(String query) {
        // Returns null while the list has not been loaded. Only the station title is lowercased,
        // in the English locale; the query is compared exactly as given.
        if (mRadioStations != null) {
            for (MediaMetadata station : mRadioStations) {
                if (station.getDescription().getTitle().toString().toLowerCase(Locale.ENGLISH).contains(query)) {
                    return station;
                }
            }

            // No title matched, but an empty query or one mentioning "radio" still plays the first
            // station. It returns null when the list is empty.
            if (query.contains("radio") || query.isEmpty()) {
                return (mRadioStations.size() > 0) ? mRadioStations.get(0) : null;
            }
        }
        return null;
    }

    /**
     * (MediaSessionNavigationDelegate Impl) - returns the next radio station to play based on the specified arguments,
     * wrapping around to the first station after the last one
     */
    @Override
    public MediaMetadata getNextTrack(MediaMetadata current, Context context, MediaSession session, MediaPlayer player, String playbackState) {
        if (mRadioStations != null && current != null) {
            // indexOf uses the list's equality test. If that finds nothing, the station is looked
            // up again by media id.
            int indexNext = mRadioStations.indexOf(current);
            if (indexNext == -1) {
                indexNext = findIndexByMediaId(current);
            }

            if (indexNext != -1) {
                // Wraps past the end. With 3 stations and the current one at index 2, (2 + 1) % 3
                // gives 0, the first station. An unknown or null current station is returned
                // unchanged.
                return mRadioStations.get((indexNext + 1) % mRadioStations.size());
            }
        }

        return current;
    }

    /**
     * (MediaSessionNavigationDelegate Impl) - returns the previous radio station to play based on the specified arguments
     * <p/>
     * see getNextTrack
     */
    @Override
    public MediaMetadata getPreviousTrack(MediaMetadata current, Context context, MediaSession session, MediaPlayer player, String playbackState) {
        if (mRadioStations != null && current != null) {
            int indexPrev = mRadioStations.indexOf(current);
            if (indexPrev == -1) {
                // fall back to matching by media id
                indexPrev = findIndexByMediaId(current);
            }

            // Wraps the other way. With 3 stations, index 0 gives index 2, and index 2 gives index
            // 1. A station not found keeps the current one.
            if (indexPrev == 0) {
                // at the start, loop around and get the last track
                return mRadioStations.get(mRadioStations.size() - 1);
            } else if (indexPrev != -1) {
                return mRadioStations.get(indexPrev - 1);
            }
        }
        return current;
    }

    /**
     * finds the index of the specified metadata by its MEDIA_ID within the complete radio list
     */
    private int findIndexByMediaId(MediaMetadata current) {
        int res = -1;
        for (int ii = 0; ii < mRadioStations.size(); ii++) {
            // Compares media ids without regard to case and returns the first match. Both the list
            // entries and current must have a media id set.
            if (mRadioStations.get(ii).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString().equalsIgnoreCase(current.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString())) {
                res = ii;
                break;
            }
        }
        return res;
    }

    /**
     * Gives the list position of the URL that saveCurrentStation stored, matched without regard to
     * case. It falls back to 0, the first station, when nothing is saved or no station matches.
     * mRadioStations must already be loaded.
     */
    public int findIndexOfLastStationPlayed() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
        String lastPlayedUrl = preferences.getString("LAST_PLAYED_RADIO_STATION_URL", "");

        if (lastPlayedUrl != null && !lastPlayedUrl.equalsIgnoreCase("")) {
            for (int ii = 0; ii < mRadioStations.size(); ii++) {
                if (mRadioStations.get(ii).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString().equalsIgnoreCase(lastPlayedUrl)) {
                    return ii;
                }
            }
        }
        return 0;
    }

    /**
     * tests if the specified metadata is considered 'radio media' or not
     */
    public static boolean IsRadioMetadata(MediaMetadata metadata) {
        return metadata.containsKey(METADATA_KEY_IS_RADIO_MEDIA);
    }

    /**
     * ends the current in progress metadata refreshing task
     */
    public static synchronized void CancelMetadataRetrieverTask() {
        // Clearing the field as well lets a later start create a fresh Timer. Calling this when no
        // timer exists does nothing.
        if (MetadataTimer != null) {
            MetadataTimer.cancel();
            MetadataTimer = null;
        }
    }

    /**
     * begins the metadata refreshing task for the specified metadata receiver and refresh session
     */
    public static synchronized void StartMetadataRetrieverTask(String streamUrl, MediaSession mediaSession) {
        // Cancelling first keeps at most one refresh timer running.
        CancelMetadataRetrieverTask();

        Log.d("RadioMediaHelper", "scheduling metadata retriever task...");
        try {
            // Building the task parses the URL. If the URL is malformed, no Timer is created and
            // the field stays null after the cancel above.
            MetadataUpdaterTask updaterTask = new MetadataUpdaterTask(streamUrl, mediaSession);
            MetadataTimer = new Timer();
            // The first refresh runs after 10 ms, then every METADATA_INTERVAL (1000 ms) on the
            // Timer's own thread.
            MetadataTimer.schedule(updaterTask, 10, METADATA_INTERVAL);
        } catch (MalformedURLException e) {
            Log.e("RadioMediaHelper", "error making metadata updater task: ", e);
        }
    }

    public long getRadioListAllowedPlaybackActions() {
        // List stations also allow skipping, which getNextTrack and getPreviousTrack serve.
        return PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
    }

    public long getStanadloneRadioAllowedPlaybackActions() {
        // A single standalone station has nowhere to skip to, so only play-related actions are
        // offered.
        return PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;
    }

    /**
     * periodic updater task for metadata providers
     */
    public static class MetadataUpdaterTask extends TimerTask {
        /**
         * weak reference to the media session we refresh/report updated metadata to
         */
        private WeakReference<MediaSession> mSessionRef;
        /**
         * the url we stream from/collect metadata from
         */
        private MetadataRetriever mRetriever;

        /**
         * c-tor
         */
        public MetadataUpdaterTask(String streamUrl, MediaSession session) throws MalformedURLException {
            // A weak reference means this task does not keep the session alive after its owner
            // releases it.
            mSessionRef = new WeakReference<>(session);
            mRetriever = new MetadataRetriever();
            mRetriever.setStreamUrl(new URL(streamUrl));
        }

        /**
         * refresh body impl
         */
        @Override
        public void run() {
            MediaSession session = mSessionRef.get();
            // Once the session has been garbage collected, this task is cancelled, so the
            // polling stops on its own.
            if (session == null) {
                cancel();
                return;
            }

            try {
                mRetriever.refreshMeta();
                // Copies the current media's metadata. The station's display title moves into the
                // artist field, and the title taken from the stream replaces the title. An
                // IOException only skips this tick; the next run tries again.
                session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
                        .putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
                        .putString(MediaMetadata.METADATA_KEY_TITLE, mRetriever.getStreamTitle())
                        .build());
            } catch (IOException e) {
                Log.e("RadioMediaHelper", "Error retrieving stream metadata: ", e);
            }
        }
    }

    /**
     * radio station load callback
     */
    public interface OnRadioListLoadListener {
        void onRadioListLoad(List<MediaBrowser.MediaItem> radioStations);
    }

    /**
     * internal impl of radio list download/parser
     */
    private class DownloadRadioListTask extends RadioListFragment.DownloadRSSTask {
        /**
         * destination for the response (as it were)
         */
        private OnRadioListLoadListener mLoadListener;

        /**
         * c-tor
         */
        public DownloadRadioListTask(OnRadioListLoadListener loadListener) {
            // The listener passed to the superclass is null because results go to mLoadListener
            // from doInBackground instead.
            super(null);
            mLoadListener = loadListener;
        }

        /**
         * overridden so we may set our own callback after the superclass is stuffed with all the station records
         */
        @Override
        protected List<Map<String, String>> doInBackground(String... params) {
            List<Map<String, String>> res = super.doInBackground(params);
            // A new list is built and then replaces the old one, so a failed download leaves an
            // empty list rather than the previous stations.
            List<MediaMetadata> stations = new ArrayList<>();

            List<MediaBrowser.MediaItem> radioStations = new ArrayList<>();
            if (res == null) {
                // The listener is called on the background thread, with an empty list when nothing
                // was parsed.
                mRadioStations = stations;
                mLoadListener.onRadioListLoad(radioStations);
                return null;
            }

            for (Map<String, String> radioStationInfoMap : res) {
                Bundle extras = new Bundle();
                extras.putString("testExtra", "testValue");

                // The browse item's id gets the list prefix so isRadioListStation can recognise
                // it, while its media URI is the plain stream URL.
                MediaDescription desc = new MediaDescription.Builder()
                        .setTitle(radioStationInfoMap.get("name"))
                        .setIconUri(Uri.parse(radioStationInfoMap.get("pic")))
                        .setMediaId(RADIO_LIST_ID_CANARY + radioStationInfoMap.get("streamurl"))
                        .setMediaUri(Uri.parse(radioStationInfoMap.get("streamurl")))
                        .build();
                MediaMetadata meta = new MediaMetadata.Builder()
                        .putText(MediaMetadata.METADATA_KEY_TITLE, desc.getTitle())
                        .putText(MediaMetadata.METADATA_KEY_ARTIST, "")
                        .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, desc.getIconUri().toString())
                        .putText(MediaMetadata.METADATA_KEY_MEDIA_ID, radioStationInfoMap.get("streamurl"))
                        .putString(RadioMediaHelper.METADATA_KEY_IS_RADIO_MEDIA, "true")
                        .build();
                // The two lists are filled in the same order, so a station's position in
                // mRadioStations matches its position in the browse results.
                stations.add(meta);
                radioStations.add(new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }

            mRadioStations = stations;
            mLoadListener.onRadioListLoad(radioStations);
            return res;
        }

        /**
         * overridden to ensure it doesn't do anything funky for us
         */
        @Override
        protected void onPostExecute(List<Map<String, String>> values) {
        }
    }
}
