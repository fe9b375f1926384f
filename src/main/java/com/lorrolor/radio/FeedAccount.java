/*
 * Process-wide radio state in one eagerly created instance. It holds parallel arrays of item ids,
 * titles, streams and pictures, the selected index, track arrays by key, a first-load flag, and a
 * user id and name. Static fields hold the header date, the header URL and a shared play button.
 * refreshHeaderURL builds the request for the settings feed that carries the header image and its
 * date. shouldUpdateHeader compares that date with the cached header file to decide whether the
 * image should be fetched again.
 */
package com.lorrolor.radio;

import static com.lorrolor.FeedSettings.application;
import static com.lorrolor.FeedSettings.encode;

import android.content.Context;
import android.widget.ImageButton;

import com.lorrolor.R;

import org.json.JSONArray;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    // lastupdate attribute of <radiophoto> and the cached header image it is compared with
    private static final String HEADER_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * Looked up in the app's private files folder through getFileStreamPath. Its modification time
     * stands for when the header was cached.
     */
    private static final String HEADER_CACHE_FILE = "radio_photo.jpg";

    private static String sHeaderDate = "";
    private static String sHeaderURL = "";
    private static ImageButton sRadioPlayBtn;

    private String[] itemIDArray;
    private String[] titleArray;
    private String[] streamArray;
    private String[] picArray;
    private int selectionIndex;
    /**
     * Both accessors lock on the map itself, so track arrays can be stored and read from different
     * threads.
     */
    private final Map<String, JSONArray> trackArrayDict = new HashMap<String, JSONArray>();
    /**
     * Starts true and changes only through setFirstLoad.
     */
    private boolean firstLoad = true;
    private String userID;
    private String username;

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

    public static ImageButton getRadioPlayBtn() {
        return sRadioPlayBtn;
    }

    public static void setRadioPlayBtn(ImageButton radioPlayBtn) {
        sRadioPlayBtn = radioPlayBtn;
    }

    public String[] getItemIDArray() {
        return itemIDArray;
    }

    public void setItemIDArray(String[] itemIDArray) {
        this.itemIDArray = itemIDArray;
    }

    public String[] getTitleArray() {
        return titleArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }

    public String[] getStreamArray() {
        return streamArray;
    }

    public void setStreamArray(String[] streamArray) {
        this.streamArray = streamArray;
    }

    public String[] getPicArray() {
        return picArray;
    }

    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public JSONArray getTrackArrayDict(String key) {
        synchronized (trackArrayDict) {
            return trackArrayDict.get(key);
        }
    }

    public void setTrackArrayDict(String key, JSONArray trackArray) {
        synchronized (trackArrayDict) {
            trackArrayDict.put(key, trackArray);
        }
    }

    public boolean getFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    // The radio list cache is written with openFileOutput, so it lives in the files folder
    public String getSaveFileDir() {
        Context context = application();
        // Null until the application context is available, so callers must handle a null
        // directory.
        return (context == null) ? null : context.getFilesDir().getAbsolutePath();
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // The settings feed that carries <radiophoto lastupdate="...">IMAGE_URL</radiophoto>; null = no check
    public String refreshHeaderURL() {
        Context context = application();
        // Without an application context or a user id there is nothing to request.
        if (context == null || userID == null) {
            return null;
        }
        String blogs = context.getString(R.string.url_getBlogs);
        // An empty URL resource turns the header check off.
        if (blogs.equals("")) {
            return null;
        }
        // Appends the id and username as extra query parameters, each passed through encode.
        return blogs + "&id=" + encode(userID) + "&username=" + encode(username);
    }

    // True when the header was updated after the cached header image was saved (or none is cached)
    public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
        if (lastUpdate == null) {
            // A missing date is reported as a parse failure, the same as an unparseable one, so
            // callers can handle both in one catch.
            throw new ParseException("No header date", 0);
        }
        // Locale.US lets English day and month names parse on devices set to other languages.
        Date updated = new SimpleDateFormat(HEADER_DATE_FORMAT, Locale.US).parse(lastUpdate);
        if (context == null) {
            // Without a context the cache can't be inspected, so an update is assumed.
            return true;
        }
        File cached = context.getFileStreamPath(HEADER_CACHE_FILE);
        // Compared in epoch milliseconds. A header dated one second after the file's last write
        // triggers an update, and an equal time does not.
        return !cached.exists() || updated.getTime() > cached.lastModified();
    }
}
