/*
 * Shared store for the events screens, created once at class load. Fetched events arrays are kept
 * by key, alongside the current key and selected position that EventDetailsActivity reads back to
 * pick one event. The array map and the image cache are each locked on the map itself, while the
 * other fields are plain and unlocked. eventsJSONURL builds the feed address from the stored user
 * fields.
 */
package com.lorrolor.events;

import static com.lorrolor.FeedSettings.application;
import static com.lorrolor.FeedSettings.encode;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrolor.R;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class FeedAccount {
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private String userID;
    private String username;
    private boolean firstLoad = true;
    private final Map<String, JSONArray> itemArrayDict = new HashMap<String, JSONArray>();
    /**
     * jsonKey and selectionIndex must both be set before the details screen starts, since it reads
     * them in onCreate.
     */
    private String jsonKey;
    private int selectionIndex;
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    // The account's events feed: {"response":{"events":[...]}}; also the key of its array
    public String eventsJSONURL() {
        Context context = application();
        String url = (context == null) ? "" : context.getString(R.string.url_getEvents);
        // With no application context the template is empty, so the result is empty too; replace
        // swaps every USERID and USERNAME placeholder for the encoded value.
        return url.replace("USERID", encode(userID)).replace("USERNAME", encode(username));
    }

    public boolean getFirstLoad() {
        return firstLoad;
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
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

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public void cacheImage(String url, Bitmap bitmap) {
        // Nulls are skipped so the cache never maps a key to null; nothing in this class removes
        // entries.
        if (url == null || bitmap == null) {
            return;
        }
        synchronized (imageCache) {
            imageCache.put(url, bitmap);
        }
    }
}
