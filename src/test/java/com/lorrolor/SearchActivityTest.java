/*
 * Writes two Tracks rows, plus an empty Songs table, straight into the app's SQLite database. It
 * then types "store" into SearchActivity's SearchView. It expects exactly the matching track, read
 * back through the list adapter's JSONObject items and the row view the adapter builds.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** A word of a stored track's title finds that track, and only it. */
	@Test
	public void findsSavedTrackByAWordOfItsTitle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		// IF NOT EXISTS leaves any tables the app itself already made in this database file as
		// they are.
		db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
		// Only this title contains the query word, and it does so as "Store", so the search must
		// match regardless of case.
		db.execSQL("INSERT INTO Tracks(trackId, audioSource, artist, title, artworkURL, trackType) VALUES('t1', '1', 'Northside', 'Corner Store Blues', '', 0)");
		db.execSQL("INSERT INTO Tracks(trackId, audioSource, artist, title, artworkURL, trackType) VALUES('t2', '1', 'Southpaw', 'Summer Nights', '', 0)");
		// Closed before the activity opens the same database.
		db.close();

		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		((SearchView) activity.findViewById(R.id.searchView)).setQuery("store", false);

		// Results arrive asynchronously, so this idles the main looper for up to 10 seconds until
		// the first item is present; the assertions report the outcome either way.
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter().getItem(0) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ListAdapter adapter = list.getAdapter();
		// A count of exactly one shows that "Summer Nights" was left out.
		assertEquals(1, adapter.getCount());
		// The item's "id" key carries the trackId.
		assertEquals("t1", ((JSONObject) adapter.getItem(0)).getString("id"));
		// A null convertView makes the adapter inflate a fresh row to read the title from.
		TextView title = (TextView) adapter.getView(0, null, list).findViewById(android.R.id.text1);
		assertTrue(title.getText().toString().equals("Corner Store Blues"));
	}
}
