/*
 * A Robolectric test of the launcher's videos tab, driven by the StandInServer's 22-video owner
 * playlist. It resets FeedAccount, selects tab 2 and waits for the grid. It checks positions
 * around the slider in cells 2-3, triggers the next page by scrolling to the end, checks the
 * Videos table, and follows taps into YoutubeActivity to read the played video id. Video n
 * (1-based) sits at cell n-1 when n is 1 or 2 and at cell n+1 from n 3 on.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.contraband.MainActivity;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.StandInServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YoutubeGridFragmentTest {

	/** Launcher's videos tab: the owner's playlist in the grid with the slider in cells 2-3, the next page at the end, every video kept for search, a tap plays it. */
	@Test
	public void playlistPagedWithSliderRecordedAndPlayed() throws Exception {
		StandInServer.startOnce();
		// Clearing the channel id and setting first load means the owner's playlist is fetched
		// from scratch.
		FeedAccount.getInstance().setChannelID("");
		FeedAccount.getInstance().setFirstLoad(true);
		// the owner's playlist as the settings feed's <playlistid> leaves it: 22 videos, more than a page (20)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("OWNER_PLAYLISTID", "PLcontrabandarchive").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
		final GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// The first page of 20 videos plus the 2 slider cells makes 22 cells.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 22;
			}
		});
		assertEquals("Archive Show 01", title(grid, 0));
		// Cell 4 holds video 3 because cells 2-3 belong to the slider; likewise cell 21 holds
		// video 20.
		assertEquals("Archive Show 03", title(grid, 4));
		assertEquals("Archive Show 20", title(grid, 21));
		// Cell 2 is the slider, with 2 pages; tapping page 1's image plays vid-lowlight-03.
		ExtendedViewPager slider = (ExtendedViewPager) grid.getAdapter().getView(2, null, grid).findViewById(R.id.pagerView);
		assertEquals(2, slider.getAdapter().getCount());
		ViewGroup slide = (ViewGroup) slider.getAdapter().instantiateItem(new FrameLayout(activity), 1);
		slide.getChildAt(0).performClick();
		assertEquals("vid-lowlight-03", played(activity));

		// Selecting the last cell triggers the next page; its 2 videos bring the count from 22 to
		// 24.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 24;
			}
		});
		assertEquals("Archive Show 22", title(grid, 23));
		SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		// All 22 archive videos are expected to be kept under ChannelId 1 for search.
		assertEquals(22, DatabaseUtils.queryNumEntries(db, "Videos", "ChannelId = ? AND VideoId LIKE ?", new String[] { "1", "vid-archive-%" }));
		db.close();

		// Cell 5 is past the slider, so it holds video 4.
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		assertEquals("vid-archive-04", played(activity));
	}

	/**
	 * Builds the cell's view without a recycled one and returns its titleTextView text.
	 */
	private static String title(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.titleTextView)).getText().toString();
	}

	/** Opens the YoutubeActivity the tap started and gives the id of the video its player page loads. */
	private static String played(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Skips any other started intents until the YoutubeActivity one; a null intent would throw
		// here.
		while (!YoutubeActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(activity).getNextStartedActivity();  // past the storage permission request
		}
		YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, intent).setup().get();
		String url = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl();
		// The id is the text between the last '/' and the first '?' of the loaded URL, so the URL
		// must have a query string.
		return url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
	}

	/**
	 * Polls up to 10 s, running only tasks already due on the main looper, without moving its
	 * clock; a timeout falls through to the assertions.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}
}
