/*
 * Holds process-wide photo state in one eagerly created instance. The gallery fills the photo URL
 * and title arrays, and the instance also stores a base context, a crash intent, a save directory
 * and a last-update string. The header date and URL are static, and their setters turn null into
 * "" so those fields never hold null.
 */
package com.lorrolor.photo;

import android.app.PendingIntent;
import android.content.Context;

public class FeedAccount {
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private static String sHeaderDate = "";
    private static String sHeaderURL = "";

    private Context baseContext;
    private PendingIntent crashIntent;
    private String lastUpdate;
    private String saveFileDir;
    private String[] picArray;
    private String[] titleArray;

    public static void setHeaderDate(String headerDate) {
        sHeaderDate = (headerDate == null) ? "" : headerDate;
    }

    public static void setHeaderURL(String headerURL) {
        sHeaderURL = (headerURL == null) ? "" : headerURL;
    }

    public Context getBaseContext() {
        return baseContext;
    }

    public void setBaseContext(Context baseContext) {
        this.baseContext = baseContext;
    }

    public void setCrashIntent(PendingIntent crashIntent) {
        this.crashIntent = crashIntent;
    }

    // With a context the value is also kept where MainActivity reads it back ("MyPreferences"/"lastUpdate")
    public void setLastUpdate(String lastUpdate, Context context) {
        this.lastUpdate = lastUpdate;
        // A null context updates only the in-memory value. commit writes synchronously on the
        // calling thread.
        if (context != null) {
            context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("lastUpdate", lastUpdate).commit();
        }
    }

    public void setSaveFileDir(String saveFileDir) {
        this.saveFileDir = saveFileDir;
    }

    public String[] getPicArray() {
        return picArray;
    }

    /**
     * Parallel to the title array: the gallery indexes both by page position, so they must have
     * equal length.
     */
    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }

    public String[] getTitleArray() {
        return titleArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }
}
