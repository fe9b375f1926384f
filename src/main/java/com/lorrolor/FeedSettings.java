/*
 * Settings (string resources) and URL parts for the FeedAccount singletons: no Context reaches their
 * getInstance(), so they read the running application's resources.
 */
package com.lorrolor;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedSettings {

    public static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(FeedSettings.class.getSimpleName(), "No application to read settings from", e);
            return null;
        }
    }

    // The setting's value, or "" with no application
    public static String setting(int id) {
        Context context = application();
        return (context == null) ? "" : context.getString(id);
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
