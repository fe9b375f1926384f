/*
 * Stand-in for Google Analytics (play-services-analytics), com.google.android.gms.analytics.Tracker,
 * which no registry serves here. Only the members the app calls. A hit is not sent anywhere: the tracker
 * merges it with the values set on the tracker (as the library does: screen name "&cd") and its tracking id
 * ("&tid"), and logs it with android.util.Log (tag "Tracker").
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private boolean advertisingIdCollection = false;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	/** Sets the screen name ("&cd") sent with every later hit; null clears it. */
	public synchronized void setScreenName(String screenName) {
		if (screenName == null) {
			params.remove("&cd");
		} else {
			params.put("&cd", screenName);
		}
	}

	/** Logs the hit, merged with the tracker's values. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> merged = new LinkedHashMap<String, String>();
		merged.put("&tid", trackingId);
		merged.putAll(params);
		if (hit != null) {
			merged.putAll(hit);
		}
		Log.i(getClass().getSimpleName(), "hit " + merged + (advertisingIdCollection ? " (advertising id collection on)" : ""));
	}
}
