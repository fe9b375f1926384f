/*
 * A Robolectric test of going from the video channel list to one channel's videos, using the
 * StandInServer and the get and waitFor helpers of YoutubeListActivityTest. It waits for the
 * channel list, checks that row 0 matches the first channel of the feed, and taps it. It then
 * builds the started YoutubeListActivity from that intent and checks that the grid's first title
 * and the action bar match the channel's playlist and name.
 */
package com.lorrolor.video;

import static com.lorrolor.video.YoutubeListActivityTest.get;
import static com.lorrolor.video.YoutubeListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelsListActivityTest {

	/** The channels from their feed; the first one tapped opens the list of its own videos under its name. */
	@Test
	public void channelChosenAndItsVideosListed() throws Exception {
		StandInServer.startOnce();
		VideoChannelsListActivity channels = Robolectric.buildActivity(VideoChannelsListActivity.class).setup().get();
		final ListView list = (ListView) channels.findViewById(R.id.listView);
		// Waits until the channel feed has filled the list with at least one row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		JSONObject channel = new JSONObject(get(channels.getString(R.string.url_getVideoChannels))).getJSONArray("channels").getJSONObject(0);
		// The list adapter's items are the channel titles themselves.
		assertEquals(channel.getString("title"), list.getAdapter().getItem(0));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The tap is expected to start YoutubeListActivity; the intent is captured rather than
		// followed automatically.
		Intent started = shadowOf(channels).getNextStartedActivity();
		assertEquals(YoutubeListActivity.class.getName(), started.getComponent().getClassName());

		// Building the activity from the captured intent carries over whatever extras the tap put
		// in it.
		YoutubeListActivity videos = Robolectric.buildActivity(YoutubeListActivity.class, started).setup().get();
		final GridView grid = (GridView) videos.findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
			}
		});
		// Expected videos come from page 1 of the channel's playlist URL, built by FeedAccount
		// with an empty second argument.
		JSONArray items = new JSONObject(get(FeedAccount.getInstance().youtubeJSONURL(channel.getString("playlistId"), "", 1))).getJSONArray("items");
		TextView title = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.titleTextView);
		assertEquals(items.getJSONObject(0).getJSONObject("snippet").getString("title"), title.getText().toString());
		// The video list's action bar shows the chosen channel's title.
		assertEquals(channel.getString("title"), videos.getSupportActionBar().getTitle().toString());
	}
}
