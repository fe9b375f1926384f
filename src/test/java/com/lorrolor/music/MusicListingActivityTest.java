package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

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
	static final String BASE = "http://localhost:18080/";

	/** Each owner source the settings feed can choose: its tracks listed, the first one opened. */
	@Test
	public void eachFeedTypeListedAndOpened() throws Exception {
		StandInServer.startOnce();
		check("6", "OWNER_AUDIOMACK", "archive", FeedAccount.AccountType.AT_AUDIOMACK, "Archive Cut 01");
		check("3", "OWNER_MUSICFEED", BASE + "spreaker/show/contraband-live/episodes/feed", FeedAccount.AccountType.AT_MUSICFEED, "Thursday Replay");
		check("7", "OWNER_MUSICFEED", BASE + "searchURL?source=classic-radio", FeedAccount.AccountType.AT_JSONFEED, "Classic Hour: 1994");
		check("1", "OWNER_SOUNDCLOUD", "contraband", FeedAccount.AccountType.AT_SOUNDCLOUD, "Contraband Radio Ep. 12");
		ListView list = check("4", "OWNER_MIXCLOUD", "contraband", FeedAccount.AccountType.AT_MIXCLOUD, "Contraband Radio Ep. 12");
		// Mixcloud plays in the full player's web widget, never in the mini player
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4, list.getAdapter().getCount());
	}

	/** An Audiomack list pages on at its end; the menu's refresh and the pull both load it anew. */
	@Test
	public void nextPageAndRefresh() throws Exception {
		StandInServer.startOnce();
		ActivityController<MusicListingActivity> c = open("6", "OWNER_AUDIOMACK", "archive");
		final ListView list = (ListView) c.get().findViewById(R.id.musicListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals("Archive Cut 22", title(list, 21));

		final JSONArray before = FeedAccount.getInstance().getAmTrackArray();
		shadowOf(c.get()).clickMenuItem(R.id.action_refresh);
		waitFor(() -> FeedAccount.getInstance().getAmTrackArray() != before);
		final JSONArray menuRefreshed = FeedAccount.getInstance().getAmTrackArray();
		assertNotSame(before, menuRefreshed);
		((MusicListingFragment) c.get().getSupportFragmentManager().getFragments().get(0)).onRefresh();
		waitFor(() -> FeedAccount.getInstance().getAmTrackArray() != menuRefreshed);
		assertNotSame(menuRefreshed, FeedAccount.getInstance().getAmTrackArray());
		c.pause().stop().destroy();
	}

	private ListView check(String source, String key, String value, FeedAccount.AccountType type, String firstTitle) throws Exception {
		ActivityController<MusicListingActivity> c = open(source, key, value);
		final ListView list = (ListView) c.get().findViewById(R.id.musicListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(type, FeedAccount.getInstance().getAcctType());
		assertEquals(firstTitle, title(list, 0));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(type, FeedAccount.getInstance().getAcctTypePlayer());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());
		c.pause().stop().destroy();
		return list;
	}

	static ActivityController<MusicListingActivity> open(String source, String key, String value) {
		FeedAccount f = FeedAccount.getInstance();
		f.setAmTrackArray(null);
		f.setScTrackArray(null);
		f.setFeedItems(null);
		f.setAmTrackArrayDict(BASE + "searchURL?source=classic-radio", null);
		f.setAmTrackArrayDict(BASE + "mixcloud/contraband/cloudcasts/", null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
				.putString("OWNER_AUDIOSOURCE", source).putString(key, value).commit();
		// as More's music row opens it
		return Robolectric.buildActivity(MusicListingActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicListingActivity.class)).setup();
	}

	static String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.titleTextView)).getText().toString();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertTrue("timed out", done.call());
	}
}
