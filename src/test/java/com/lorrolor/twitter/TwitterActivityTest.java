/*
 * A Robolectric test of the Twitter timeline screen against the StandInServer: it waits for the
 * list's adapter, fetches the timeline again through TwitterAPI, and checks the row count, the
 * text and date of the first row, and the handle in the action bar.
 */
package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

	/** More's twitter row: the account's timeline from the signed request, one tweet a row with its date. */
	@Test
	public void timelineFromFeed() throws Exception {
		StandInServer.startOnce();
		TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Polls up to 10 s, idling the main looper between short sleeps, until the timeline has
		// been loaded into the list.
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The same API call the screen uses supplies the expected statuses.
		JSONArray statuses = new JSONArray(TwitterAPI.getUserTimeline(activity));
		assertTrue(statuses.length() > 0);
		assertEquals(statuses.length(), list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Row views use the platform two-line ids: text1 holds the tweet text and text2 its raw
		// created_at value.
		assertEquals(statuses.getJSONObject(0).getString("text"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(statuses.getJSONObject(0).getString("created_at"), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("@" + TwitterAPI.getTwitterHandle(activity), activity.getSupportActionBar().getTitle().toString());
	}
}
