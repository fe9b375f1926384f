/*
 * Drives MusicListingActivity through shared preferences. open clears FeedAccount's cached lists,
 * writes OWNER_AUDIOSOURCE plus one owner key, and builds the activity, and waitFor then polls
 * while running the main looper until the asynchronous load shows. check asserts the account type
 * and the first title, and that a tap on row 1 hands both the type and the index to the player.
 * Other tests cover paging and refresh of an Audiomack list, and the null result of three download
 * tasks when an item lacks fields. open, title and waitFor are reused by the package's other
 * tests.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicListingActivityTest {
	/**
	 * Prefix of the feed URLs written into preferences and cleared from FeedAccount's per-URL
	 * lists.
	 */
	static final String BASE = "http://localhost:18080/";

	/** Each owner source the settings feed can choose: its tracks listed, the first one opened. */
	@Test
	public void eachFeedTypeListedAndOpened() throws Exception {
		StandInServer.startOnce();
		// Arguments are the source code, the preference key, its value, the expected account type
		// and the expected first title; source 3 with a feed URL gives AT_MUSICFEED, while source
		// 7 with a searchURL gives AT_JSONFEED.
		check("6", "OWNER_AUDIOMACK", "archive", FeedAccount.AccountType.AT_AUDIOMACK, "Archive Cut 01");
		check("3", "OWNER_MUSICFEED", BASE + "spreaker/show/contraband-live/episodes/feed", FeedAccount.AccountType.AT_MUSICFEED, "Thursday Replay");
		check("7", "OWNER_MUSICFEED", BASE + "searchURL?source=classic-radio", FeedAccount.AccountType.AT_JSONFEED, "Classic Hour: 1994");
		check("1", "OWNER_SOUNDCLOUD", "contraband", FeedAccount.AccountType.AT_SOUNDCLOUD, "Contraband Radio Ep. 12");
		// The last check's list is kept so it can be inspected after its activity has been
		// destroyed.
		ListView list = check("4", "OWNER_MIXCLOUD", "contraband", FeedAccount.AccountType.AT_MIXCLOUD, "Contraband Radio Ep. 12");
		// Mixcloud plays in the full player's web widget, never in the mini player
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4, list.getAdapter().getCount());
	}

	/** An answer whose item lacks a field is a failed load, for Audiomack, JSON feed and Mixcloud lists alike, not a half-converted list. */
	@Test
	public void itemMissingAFieldFailsTheLoad() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The same item is served under both results and data, so one answer feeds all three
		// tasks.
		server.createContext("/", exchange -> {
			// no release date, no key, and the uploader has no url_slug
			String item = "{\"id\":\"1\",\"title\":\"Untitled\",\"artist\":\"A\",\"image\":\"i\",\"uploader\":{\"image\":\"u\",\"name\":\"U\"},"
					+ "\"user\":{\"name\":\"U\",\"pictures\":{\"320wx320h\":\"p\"}}}";
			byte[] answer = ("{\"results\":[" + item + "],\"data\":[" + item + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/feed";
			Context app = RuntimeEnvironment.getApplication();
			// get() blocks until the task finishes; a null result is how these tasks report a
			// failed load, and nulls fill the constructor arguments this check does not use.
			assertNull(new MusicListingHelper.DownloadAudioMackTask(app.getResources(), FeedAccount.AccountType.AT_AUDIOMACK, 1, null, "6", null, null, null)
					.execute(url).get());
			// The URL goes both to the constructor and to execute.
			assertNull(new RetrieveJsonFeedTask(null, app, url, null, 1).execute(url).get());
			assertNull(new MusicListingHelper.DownloadMixcloudTask(app.getResources(), null).execute(url).get());
		} finally {
			server.stop(0);
		}
	}

	/** An Audiomack list pages on at its end; the menu's refresh and the pull both load it anew. */
	@Test
	public void nextPageAndRefresh() throws Exception {
		StandInServer.startOnce();
		ActivityController<MusicListingActivity> c = open("6", "OWNER_AUDIOMACK", "archive");
		final ListView list = (ListView) c.get().findViewById(R.id.musicListView);
		// The first page holds 20 rows; selecting row 19, the last, must fetch the next page,
		// which brings the count to 22, with row 21 titled Archive Cut 22.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals("Archive Cut 22", title(list, 21));

		// Refresh is detected by object identity: a reload must replace the JSONArray in
		// FeedAccount, and waitFor compares with != rather than by contents.
		final JSONArray before = FeedAccount.getInstance().getAmTrackArray();
		shadowOf(c.get()).clickMenuItem(R.id.action_refresh);
		waitFor(() -> FeedAccount.getInstance().getAmTrackArray() != before);
		final JSONArray menuRefreshed = FeedAccount.getInstance().getAmTrackArray();
		assertNotSame(before, menuRefreshed);
		((MusicListingFragment) c.get().getSupportFragmentManager().getFragments().get(0)).onRefresh();
		// Calling onRefresh on the first fragment stands for the pull gesture, separate from the
		// menu path checked above.
		waitFor(() -> FeedAccount.getInstance().getAmTrackArray() != menuRefreshed);
		assertNotSame(menuRefreshed, FeedAccount.getInstance().getAmTrackArray());
		// Destroying the activity keeps it from outliving this test.
		c.pause().stop().destroy();
	}

	private ListView check(String source, String key, String value, FeedAccount.AccountType type, String firstTitle) throws Exception {
		ActivityController<MusicListingActivity> c = open(source, key, value);
		final ListView list = (ListView) c.get().findViewById(R.id.musicListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(type, FeedAccount.getInstance().getAcctType());
		assertEquals(firstTitle, title(list, 0));
		// A tap on row 1 must set the player's selection index to 1, the row's position.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(type, FeedAccount.getInstance().getAcctTypePlayer());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());
		// Each check destroys its activity so that the next open starts from a fresh one.
		c.pause().stop().destroy();
		return list;
	}

	static ActivityController<MusicListingActivity> open(String source, String key, String value) {
		FeedAccount f = FeedAccount.getInstance();
		// Cached lists from earlier tests are cleared so that the new list must load its own; the
		// two per-URL lists are cleared by key.
		f.setAmTrackArray(null);
		f.setScTrackArray(null);
		f.setFeedItems(null);
		f.setAmTrackArrayDict(BASE + "searchURL?source=classic-radio", null);
		f.setAmTrackArrayDict(BASE + "mixcloud/contraband/cloudcasts/", null);
		// clear() drops earlier settings so only the source and this key apply, and commit writes
		// them at once, before the activity reads them during setup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
				.putString("OWNER_AUDIOSOURCE", source).putString(key, value).commit();
		// as More's music row opens it
		return Robolectric.buildActivity(MusicListingActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicListingActivity.class)).setup();
	}

	static String title(ListView list, int row) {
		// The row view is built fresh through the adapter, so the row does not have to be on
		// screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.titleTextView)).getText().toString();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 10 seconds, running posted main-looper work and sleeping 30 ms between
		// checks; the final assertion turns a timeout into a "timed out" failure.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertTrue("timed out", done.call());
	}
}
