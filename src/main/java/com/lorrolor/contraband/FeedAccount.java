/*
 * Holds one shared, eagerly created instance that stores two JSON arrays through plain getters and
 * setters, next to five integer constants numbered one to five. Nothing is copied or checked, so
 * callers share whatever array was last set.
 */
package com.lorrolor.contraband;

import org.json.JSONArray;

public class FeedAccount {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private JSONArray mainArray;
    private JSONArray radioArray;

    public static final int SLIDE_SINGLE =                  1;
    public static final int SLIDE_MIXTAPE =                 2;
    public static final int SLIDE_VIDEO =                   3;
    public static final int SLIDE_LINK =                    4;
    public static final int SLIDE_RADIO =                   5;

    public JSONArray getMainArray() {
        return mainArray;
    }

    public void setMainArray(JSONArray mainArray) {
        this.mainArray = mainArray;
    }

    public JSONArray getRadioArray() {
        return radioArray;
    }

    public void setRadioArray(JSONArray radioArray) {
        this.radioArray = radioArray;
    }
}
