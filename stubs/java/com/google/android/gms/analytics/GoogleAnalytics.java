/*
 * Stand-in for Google Analytics (play-services-analytics), com.google.android.gms.analytics.GoogleAnalytics,
 * which no registry serves here. Only the members the app calls: the per-process instance and newTracker.
 * The analytics service itself is not rebuilt: the trackers it hands out log each hit (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/** One instance per process, as in the library. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** A new tracker sending to the given tracking id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
