/*
 * Holds process-wide state for the music screens together with the HTTP calls they make. Plain
 * fields hold the account type, JSON key and selection for the list and, separately, for the
 * player, plus feed URLs, feed items and fetched track arrays. The keyed track arrays, page
 * numbers and image cache are maps, each locked on itself. loginSoundCloud should run first: until
 * scToken is set, apiURL appends the client id and open sends no Authorization header. Response
 * bodies go through readResponse, which rejects non-2xx answers, and the header date and URL are
 * static strings apart from the instance.
 */
package com.lorrolor.music;

import static com.lorrolor.FeedSettings.setting;
import static com.lorrolor.FeedSettings.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorrolor.R;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    /**
     * The list and the player each keep their own value of this type, in acctType and
     * acctTypePlayer.
     */
    public enum AccountType {
        AT_SOUNDCLOUD, AT_BLOGTALK, AT_MUSICFEED, AT_MUSICFEED2, AT_MIXCLOUD,
        AT_AUDIOMACK, AT_AUDIOMACK2, AT_AUDIOMACK3, AT_AUDIOMACK4, AT_AUDIOMACK5, AT_AUDIOMACK_DICT,
        AT_JSONFEED, AT_LISTENLIVE
    }

    // lastupdate attribute of <musicheader> and the cached header image it is compared with
    private static final String HEADER_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * Looked up with getFileStreamPath in the app's files directory; its modification time is what
     * shouldUpdateHeader compares against.
     */
    private static final String HEADER_CACHE_FILE = "feed_header_music.jpg";
    /**
     * Used for both the connect and read timeouts in open, as 20 × 1000 = 20000 ms.
     */
    private static final int TIMEOUT_SECONDS = 20;

    /**
     * Static and shared by every caller; the setters turn null into an empty string, so the
     * getters never return null.
     */
    private static String sHeaderDate = "";
    private static String sHeaderURL = "";

    private AccountType acctType;
    /**
     * Player counterparts of acctType, jsonKey and selectionIndex, kept apart so the list values
     * can change without altering these.
     */
    private AccountType acctTypePlayer;
    private String jsonKey;
    private String jsonKeyPlayer;
    private int selectionIndex;
    private int selectionIndexPlayer;
    /**
     * No range checks: trackIndex and trackLength hold whatever the caller sets.
     */
    private int trackIndex;
    private int trackLength;

    private String feedURL;
    private String feedURL2;
    /**
     * feedTitle starts empty, while the other feed strings and lists start null.
     */
    private String feedTitle = "";
    private String feedImageURL;
    private List<Map<String, String>> feedItems;
    private List<Map<String, String>> feedItems2;

    private String scTrackListURL;
    private String amTrackListURL;
    private String audioMack;
    private String audioMack2;
    private String audioMack3;
    private String audioMack4;
    private String audioMack5;

    private JSONArray scTrackArray;
    private JSONArray amTrackArray;
    private JSONArray amTrackArray2;
    private JSONArray amTrackArray3;
    private JSONArray amTrackArray4;
    private JSONArray amTrackArray5;
    private final Map<String, JSONArray> amTrackArrayDict = new HashMap<String, JSONArray>();
    /**
     * Page reached per key; getPageForDict supplies the default for keys never set.
     */
    private final Map<String, Integer> pageForDict = new HashMap<String, Integer>();
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    private String bvUserID;
    private String bvUsername;
    private Token scToken;

    public static String getHeaderDate() {
        return sHeaderDate;
    }

    public static void setHeaderDate(String headerDate) {
        sHeaderDate = (headerDate == null) ? "" : headerDate;
    }

    public static String getHeaderURL() {
        return sHeaderURL;
    }

    public static void setHeaderURL(String headerURL) {
        sHeaderURL = (headerURL == null) ? "" : headerURL;
    }

    public AccountType getAcctType() {
        return acctType;
    }

    public void setAcctType(AccountType acctType) {
        this.acctType = acctType;
    }

    public AccountType getAcctTypePlayer() {
        return acctTypePlayer;
    }

    public void setAcctTypePlayer(AccountType acctTypePlayer) {
        this.acctTypePlayer = acctTypePlayer;
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public void setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    public String getJsonKeyPlayer() {
        return jsonKeyPlayer;
    }

    public void setJsonKeyPlayer(String jsonKeyPlayer) {
        this.jsonKeyPlayer = jsonKeyPlayer;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public int getSelectionIndexPlayer() {
        return selectionIndexPlayer;
    }

    public void setSelectionIndexPlayer(int selectionIndexPlayer) {
        this.selectionIndexPlayer = selectionIndexPlayer;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getTrackLength() {
        return trackLength;
    }

    public void setTrackLength(int trackLength) {
        this.trackLength = trackLength;
    }

    public String getFeedURL() {
        return feedURL;
    }

    public void setFeedURL(String feedURL) {
        this.feedURL = feedURL;
    }

    public String getFeedURL2() {
        return feedURL2;
    }

    public void setFeedURL2(String feedURL2) {
        this.feedURL2 = feedURL2;
    }

    public String getFeedTitle() {
        return feedTitle;
    }

    public void setFeedTitle(String feedTitle) {
        this.feedTitle = feedTitle;
    }

    public String getFeedImageURL() {
        return feedImageURL;
    }

    public void setFeedImageURL(String feedImageURL) {
        this.feedImageURL = feedImageURL;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }

    public List<Map<String, String>> getFeedItems2() {
        return feedItems2;
    }

    public void setFeedItems2(List<Map<String, String>> feedItems2) {
        this.feedItems2 = feedItems2;
    }

    public String getScTrackListURL() {
        return scTrackListURL;
    }

    public void setScTrackListURL(String scTrackListURL) {
        this.scTrackListURL = scTrackListURL;
    }

    public void setAmTrackListURL(String amTrackListURL) {
        this.amTrackListURL = amTrackListURL;
    }

    // The callers read these slugs as getAudiomack* and write them as setAudioMack*
    public String getAudiomack() {
        return audioMack;
    }

    public void setAudioMack(String audioMack) {
        this.audioMack = audioMack;
    }

    public String getAudiomack2() {
        return audioMack2;
    }

    public void setAudioMack2(String audioMack2) {
        this.audioMack2 = audioMack2;
    }

    public String getAudiomack3() {
        return audioMack3;
    }

    public void setAudioMack3(String audioMack3) {
        this.audioMack3 = audioMack3;
    }

    public String getAudiomack4() {
        return audioMack4;
    }

    public void setAudioMack4(String audioMack4) {
        this.audioMack4 = audioMack4;
    }

    public String getAudiomack5() {
        return audioMack5;
    }

    public void setAudioMack5(String audioMack5) {
        this.audioMack5 = audioMack5;
    }

    public JSONArray getScTrackArray() {
        return scTrackArray;
    }

    public void setScTrackArray(JSONArray scTrackArray) {
        this.scTrackArray = scTrackArray;
    }

    public JSONArray getAmTrackArray() {
        return amTrackArray;
    }

    public void setAmTrackArray(JSONArray amTrackArray) {
        this.amTrackArray = amTrackArray;
    }

    public JSONArray getAmTrackArray2() {
        return amTrackArray2;
    }

    public void setAmTrackArray2(JSONArray amTrackArray2) {
        this.amTrackArray2 = amTrackArray2;
    }

    public JSONArray getAmTrackArray3() {
        return amTrackArray3;
    }

    public void setAmTrackArray3(JSONArray amTrackArray3) {
        this.amTrackArray3 = amTrackArray3;
    }

    public JSONArray getAmTrackArray4() {
        return amTrackArray4;
    }

    public void setAmTrackArray4(JSONArray amTrackArray4) {
        this.amTrackArray4 = amTrackArray4;
    }

    public JSONArray getAmTrackArray5() {
        return amTrackArray5;
    }

    public void setAmTrackArray5(JSONArray amTrackArray5) {
        this.amTrackArray5 = amTrackArray5;
    }

    // Keys may be null (slider key, feed URL); arrays are stored from worker threads too
    public JSONArray getAmTrackArrayDict(String key) {
        synchronized (amTrackArrayDict) {
            return amTrackArrayDict.get(key);
        }
    }

    public void setAmTrackArrayDict(String key, JSONArray trackArray) {
        synchronized (amTrackArrayDict) {
            amTrackArrayDict.put(key, trackArray);
        }
    }

    public int getPageForDict(String key) {
        synchronized (pageForDict) {
            Integer page = pageForDict.get(key);
            // A key never set reads as page 1; after setPageForDict(key, 3) it reads 3.
            return (page == null) ? 1 : page;
        }
    }

    public void setPageForDict(String key, int page) {
        synchronized (pageForDict) {
            pageForDict.put(key, page);
        }
    }

    public Bitmap getImage(String url) {
        synchronized (imageCache) {
            return imageCache.get(url);
        }
    }

    public void cacheImage(String url, Bitmap bitmap) {
        // A null url or bitmap is ignored, so getImage returning null can only mean the url is not
        // cached.
        if (url == null || bitmap == null) {
            return;
        }
        synchronized (imageCache) {
            imageCache.put(url, bitmap);
        }
    }

    public void setBVUserID(String bvUserID) {
        this.bvUserID = bvUserID;
    }

    public void setBVUsername(String bvUsername) {
        this.bvUsername = bvUsername;
    }

    // Track list of an AudioMack-style account; the answer is {"results":[...]}, empty at the last page
    public String getAudioMackTracksURL(String slug, int page) {
        // Any %2F that encode yields is turned back into a slash, so a slug with slashes keeps its
        // path segments; page 2 ends the URL with uploads?page=2.
        return setting(R.string.url_audiomackAPI) + "artist/" + encode(slug).replace("%2F", "/") + "/uploads?page=" + page;
    }

    // Posted with OAuth by the player; the answer is the playable URL
    public String getAudioMackPlayURL(String id) {
        // Unlike the slug above, the id keeps whatever escaping encode gives, with no %2F
        // restored.
        return setting(R.string.url_audiomackAPI) + "music/play/" + encode(id);
    }

    public Token getScToken() {
        return scToken;
    }

    // Client-credentials grant; the token then signs preformRequest/preformResolve/preformStreamResolve
    public void loginSoundCloud() throws IOException {
        // Form body of the grant; each credential is URL-encoded.
        String body = "grant_type=client_credentials"
                + "&client_id=" + encode(setting(R.string.soundcloud_clientID))
                + "&client_secret=" + encode(setting(R.string.soundcloud_clientSecret));
        // open sets the timeouts here as well, and adds an Authorization header only if a token
        // already exists.
        HttpURLConnection connection = open(setting(R.string.url_soundcloudAPI) + "oauth2/token");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "application/json");
        // The stream is closed in finally even when the write fails.
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // readResponse throws on a non-2xx answer, so a rejected login leaves scToken as it was.
        String response = readResponse(connection);
        try {
            scToken = new Token(new JSONObject(response));
        } catch (JSONException e) {
            // A parse failure is rethrown as IOException so callers handle one exception type;
            // scToken is left unchanged.
            throw new IOException("SoundCloud login answer is not a token: " + e.getMessage());
        }
        Log.i(getClass().getSimpleName(), "SoundCloud token: " + scToken);
    }

    // GET of an API path such as "/users/<id>/tracks?limit=<n>"; returns the body
    public String preformRequest(String path) throws IOException {
        // open adds the OAuth header once a token exists; otherwise apiURL has already put the
        // client id in the query.
        HttpURLConnection connection = open(apiURL(path));
        return readResponse(connection);
    }

    // Resolves a profile URL such as "http://soundcloud.com/<owner>" to its id (-1 when the answer has none)
    public long preformResolve(String url) throws IOException {
        // The profile URL is encoded into the query; a body that is not a JSON object becomes an
        // IOException.
        String response = preformRequest("/resolve?url=" + encode(url));
        try {
            return new JSONObject(response).optLong("id", -1);
        } catch (JSONException e) {
            throw new IOException("SoundCloud resolve answer is not an object: " + e.getMessage());
        }
    }

    // Follows a track's stream_url one step: the redirect target is the playable URL
    public Stream preformStreamResolve(String url) throws IOException {
        HttpURLConnection connection = open(url);
        // Redirects are not followed, so the Location header can be read, and HEAD fetches no
        // body.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("HEAD");
        try {
            int code = connection.getResponseCode();
            String streamUrl;
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                // A relative Location is resolved against the requested URL.
                streamUrl = new URL(new URL(url), connection.getHeaderField("Location")).toString();
            } else if (code >= 200 && code < 300) {
                // A 2xx answer means the URL needs no redirect and plays as given.
                streamUrl = url;
            } else {
                throw new IOException("SoundCloud stream resolve failed: HTTP " + code);
            }
            // The stream expires DEFAULT_URL_LIFETIME milliseconds after now.
            return new Stream(url, streamUrl, connection.getHeaderField("ETag"), -1, -1, -1, -1,
                    System.currentTimeMillis() + Stream.DEFAULT_URL_LIFETIME);
        } finally {
            // Disconnects on success and on the thrown error alike.
            connection.disconnect();
        }
    }

    // The settings feed that carries <musicheader lastupdate="...">IMAGE_URL</musicheader>; null = no check
    public String refreshHeaderURL() {
        String blogs = setting(R.string.url_getBlogs);
        // Null when no blogs feed is set or no user id is stored; a missing username is sent as
        // empty.
        if (blogs.equals("") || bvUserID == null) {
            return null;
        }
        return blogs + "&id=" + encode(bvUserID) + "&username=" + encode(bvUsername == null ? "" : bvUsername);
    }

    // True when the header was updated after the cached header image was saved (or none is cached)
    public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
        if (lastUpdate == null) {
            // A null or unparseable date throws before the context is looked at, so even a null
            // context fails on a bad date.
            throw new ParseException("No header date", 0);
        }
        Date updated = new SimpleDateFormat(HEADER_DATE_FORMAT, Locale.US).parse(lastUpdate);
        if (context == null) {
            // Without a context the cached file can't be checked, so the header is treated as
            // changed.
            return true;
        }
        File cached = context.getFileStreamPath(HEADER_CACHE_FILE);
        // Both sides are epoch milliseconds: a header one second newer than the file returns true,
        // and an equal time returns false.
        return !cached.exists() || updated.getTime() > cached.lastModified();
    }

    private String apiURL(String path) {
        String base = setting(R.string.url_soundcloudAPI);
        // A leading slash is dropped, so "/resolve?url=..." and "resolve?url=..." give the same
        // URL.
        String url = base + (path.startsWith("/") ? path.substring(1) : path);
        if (scToken == null) {
            // The separator depends on the path: "/users/1/tracks?limit=5" gets "&client_id=",
            // while "/me" gets "?client_id=".
            url += (url.contains("?") ? "&" : "?") + "client_id=" + encode(setting(R.string.soundcloud_clientID));
        }
        return url;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_SECONDS * 1000);
        connection.setReadTimeout(TIMEOUT_SECONDS * 1000);
        // The header is added only when the token carries an access string.
        if (scToken != null && scToken.access != null) {
            connection.setRequestProperty("Authorization", "OAuth " + scToken.access);
        }
        return connection;
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Non-2xx codes throw before the body is read, with the code and URL in the message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is re-terminated with a newline, so a non-empty body always ends with
                // one.
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            // Disconnects whether the body was read or an exception was thrown.
            connection.disconnect();
        }
    }
}
