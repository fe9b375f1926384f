/*
 * Checks that YoutubeListActivity shows a playlist as one-column rows: it starts the activity with
 * empty channel settings, waits until the grid's adapter holds rows, then fetches the same feed
 * itself and compares the first two row titles with the items' snippet titles.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeListActivityTest {

	/** More's videos row: the owner's playlist from the feed, one video a row, in feed order. */
	@Test
	public void playlistShownAsList() throws Exception {
		StandInServer.startOnce();
		FeedAccount.getInstance().setChannelID("");
		FeedAccount.getInstance().setChannelName("");
		YoutubeListActivity activity = Robolectric.buildActivity(YoutubeListActivity.class).setup().get();
		final GridView list = (GridView) activity.findViewById(R.id.gridView);
		// Waits for at least one row, since reading the adapter earlier could find it null or
		// empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});

		JSONArray items = new JSONObject(get(FeedAccount.getInstance().youtubeJSONURL(activity.getString(R.string.playlistid), "", 2))).getJSONArray("items");
		assertEquals(1, list.getNumColumns());
		// Row i is checked against item i, so rows must keep feed order.
		for (int i = 0; i < 2; i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView);
			assertEquals(items.getJSONObject(i).getJSONObject("snippet").getString("title"), title.getText().toString());
		}
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns once the condition holds or 10000 ms pass; a timeout doesn't throw, so the
	 * assertions that follow report it.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			// Runs pending main-Looper work so results posted there reach the grid.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
