/*
 * Checks that AnalyticsApplication hands out one cached Tracker whose hits carry the
 * GoogleAnalytics string resource as tracking id. Storing OWNER_GA alone leaves that instance in
 * place. Only after clearDefaultTracker does the next getDefaultTracker build a new tracker, which
 * uses the stored OWNER_GA.
 */
package com.lorrolor;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's one tracker: from the GoogleAnalytics setting, then from the feed's OWNER_GA after it is cleared. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {

	/**
	 * Sends an empty screen view and returns the newest log message under the "Tracker" tag, which
	 * the assertions expect to hold the hit's parameters. With no such entry, get(-1) throws.
	 */
	private static String lastHit(Tracker tracker) {
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		return ShadowLog.getLogsForTag("Tracker").get(ShadowLog.getLogsForTag("Tracker").size() - 1).msg;
	}

	@Test
	public void oneTrackerRebuiltAfterClearing() {
		AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
		Tracker first = app.getDefaultTracker();
		assertSame(first, app.getDefaultTracker());
		assertTrue(lastHit(first).contains("&tid=" + app.getString(R.string.GoogleAnalytics)));

		// as BlogsFragment does when the settings feed brings another id
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("OWNER_GA", "UA-1001-7").commit();
		assertSame(first, app.getDefaultTracker());
		app.clearDefaultTracker();
		Tracker second = app.getDefaultTracker();
		assertNotSame(first, second);
		assertTrue(lastHit(second).contains("&tid=UA-1001-7"));
	}
}
