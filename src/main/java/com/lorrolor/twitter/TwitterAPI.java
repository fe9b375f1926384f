package com.lorrolor.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

/**
 * The owner's Twitter account: its handle (pref OWNER_TWITTER, else R.string.twitter), its
 * profile page, and its timeline, read with an OAuth-signed GET.
 */
public class TwitterAPI {

	public static String getTwitterHandle(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String strHandle = prefs.getString("OWNER_TWITTER", "");
		if(strHandle == null || strHandle.equalsIgnoreCase("")) {
			strHandle = context.getResources().getString(R.string.twitter);
		}
		return strHandle.replace("@", "").trim();
	}

	public static void openTwitterProfilePage(Activity activity) {
		String strURL = "https://twitter.com/" + Uri.encode(getTwitterHandle(activity));
		Log.i(TwitterAPI.class.getSimpleName(), "Open: " + strURL);
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The account's tweets, newest first: a JSON array of {"created_at", "text", ...}; "" on error
	public static String getUserTimeline(Context context) {
		String strURL = context.getResources().getString(R.string.url_getTwitterTimeline) + "?screen_name=" + Uri.encode(getTwitterHandle(context));
		OAuthRequest request = new OAuthRequest(strURL,
				context.getResources().getString(R.string.twitterConsumerKey),
				context.getResources().getString(R.string.twitterConsumerSecret), "");
		return request.sendRequest();
	}
}
