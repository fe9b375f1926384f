/*
 * Process-wide singleton holding the video screens' shared state: the chosen channel and playlist,
 * the paging token, the grid's parallel title, ID and description arrays, JSON item arrays by key,
 * and the selection index and key that YoutubeActivity reads. It also holds a first-load flag and
 * a bitmap cache by URL. One screen writes the selection and the next one reads it back, so the
 * setters must run before the other activity starts. The item-array map and the image cache are
 * read and written under locks on the maps themselves. youtubeJSONURL builds the playlistItems
 * request from the stored playlist and page token.
 */
package com.lorrolor.video;

import static com.lorrolor.FeedSettings.application;
import static com.lorrolor.FeedSettings.encode;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrolor.R;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAccount {
    /**
     * Created eagerly when the class loads; nothing resets it, so its state lasts as long as the
     * process.
     */
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    // Videos per page of the main grid
    private static final int MAX_RESULTS = 20;

    private static String sHeaderDate = "";
    private static String sHeaderURL = "";

    private String userID;
    private String username;
    private String youtube = "";
    private String playlistId = "";
    // Callers compare these with == "" / != "", so they start as the literal ""
    private String channelID = "";
    private String channelName = "";
    /**
     * "" means the first page; youtubeJSONURL then sends no pageToken parameter.
     */
    private String nextPageToken = "";
    private List<Map<String, String>> feedItems;
    private String[] titleArray;
    private String[] videoIDArray;
    private String[] descriptionArray;
    /**
     * Holds item arrays by key. With a non-empty jsonKey, YoutubeActivity plays the item at
     * selectionIndex of the array stored under that key.
     */
    private final Map<String, JSONArray> itemArrayDict = new HashMap<String, JSONArray>();
    /**
     * When null or "", YoutubeActivity takes the video from videoIDArray and titleArray instead of
     * from itemArrayDict.
     */
    private String jsonKey;
    private int selectionIndex;
    /**
     * Starts true; YoutubeListActivity sets it back to true when it creates its fragment and when
     * it is destroyed.
     */
    private boolean firstLoad = true;
    /**
     * Grows with each distinct URL; no code here removes entries.
     */
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    public static void setHeaderDate(String headerDate) {
        // null becomes "", so readers of the header values never see null.
        sHeaderDate = (headerDate == null) ? "" : headerDate;
    }

    public static void setHeaderURL(String headerURL) {
        sHeaderURL = (headerURL == null) ? "" : headerURL;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = (youtube == null) ? "" : youtube;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getChannelID() {
        return channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = (nextPageToken == null) ? "" : nextPageToken;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }

    public String[] getTitleArray() {
        return titleArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }

    public void setVideoIDArray(String[] videoIDArray) {
        this.videoIDArray = videoIDArray;
    }

    public void setDescriptionArray(String[] descriptionArray) {
        this.descriptionArray = descriptionArray;
    }

    public JSONArray getItemArrayDict(String key) {
        synchronized (itemArrayDict) {
            return itemArrayDict.get(key);
        }
    }

    public void setItemArrayDict(String key, JSONArray itemArray) {
        synchronized (itemArrayDict) {
            itemArrayDict.put(key, itemArray);
        }
    }

    public void setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public String[] getVideoIDArray() {
        return videoIDArray;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public boolean getFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public Bitmap getImage(String url) {
        synchronized (imageCache) {
            return imageCache.get(url);
        }
    }

    /**
     * A null URL or bitmap is ignored, so the cache never maps a key to null. A second bitmap for
     * the same URL replaces the first.
     */
    public void cacheImage(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        synchronized (imageCache) {
            imageCache.put(url, bitmap);
        }
    }

    // Next page of the account's playlist (the page token is "" for the first page)
    public String youtubeJSONURL() {
        // Example: playlist "PLa" on the first page gives a request with maxResults=20 and no
        // pageToken.
        return youtubeJSONURL(playlistId, nextPageToken, MAX_RESULTS);
    }

    // playlistItems of one playlist: {"nextPageToken":..., "items":[{"snippet":{...}}]}
    public String youtubeJSONURL(String sourcePlaylist, String pageToken, int maxResults) {
        Context context = application();
        // With no application context, base and key are both "", so the result begins with
        // "playlistItems?".
        String base = (context == null) ? "" : context.getString(R.string.url_youtubeAPI);
        String key = (context == null) ? "" : context.getString(R.string.youtubeAPIKey);
        // Each value goes through encode before it is added. Example: playlist "PLa" with token ""
        // gives base + "playlistItems?part=snippet&maxResults=20&playlistId=PLa&key=" + the
        // encoded key.
        String url = base + "playlistItems?part=snippet&maxResults=" + maxResults
                + "&playlistId=" + encode(sourcePlaylist) + "&key=" + encode(key);
        // A null or "" token means the first page, so the parameter is left out.
        if (pageToken != null && !pageToken.equals("")) {
            url += "&pageToken=" + encode(pageToken);
        }
        return url;
    }
}
