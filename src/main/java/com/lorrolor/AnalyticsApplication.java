/*
 * Holds one lazily built analytics Tracker for the whole app. The first getDefaultTracker call
 * creates it from the OWNER_GA preference, or from the GoogleAnalytics string resource when that
 * is empty, and later calls return the same instance. clearDefaultTracker drops it so the next
 * call rebuilds it. Both methods synchronize on the application, so concurrent callers never build
 * two trackers.
 */
package com.lorrolor;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such as the {@link Tracker}.
 */
public class AnalyticsApplication extends Application {
	private Tracker mTracker;
	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
						
			String ga = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_GA", "");
			if(ga==null || ga.equalsIgnoreCase(""))  //get default const value
				ga = getResources().getString(R.string.GoogleAnalytics);			
			Log.i(getClass().getSimpleName(), "Google Analytics: " + ga);
			
			mTracker = analytics.newTracker(ga);
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}

	synchronized public void clearDefaultTracker() {
		mTracker = null;
	}

}
