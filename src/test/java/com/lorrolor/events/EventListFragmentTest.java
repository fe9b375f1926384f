package com.lorrolor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {

	/** MainActivity's Events item (no events tab): the feed's events listed, kept as events.xml, shown from it next time; a tap opens the details. */
	@Test
	public void eventsFromFeedCachedAndDetailsOpened() throws Exception {
		StandInServer.startOnce();
		// Marking this as the first load makes the first list screen fetch the feed; the second
		// screen below relies on that load being done.
		FeedAccount.getInstance().setFirstLoad(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the started-activity queue, so the intent read after the menu click is the one
		// the click started.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// what MainActivity started on its own (the storage permission request)
		}
		Menu menu = shadowOf(main).getOptionsMenu();
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// Only top-level items with a submenu are searched for an Events entry; a later match
			// replaces an earlier one.
			MenuItem sub = menu.getItem(i).hasSubMenu() ? find(menu.getItem(i).getSubMenu(), "Events") : null;
			item = sub != null ? sub : item;
		}
		shadowOf(main).clickMenuItem(item.getItemId());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), intent.getComponent().getClassName());

		EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		ListView list = awaitList(activity);
		// the feed as downloaded is kept in events.xml; the rows show its events (the feed's upcoming ones, soonest first)
		String kept = new String(Files.readAllBytes(activity.getFileStreamPath("events.xml").toPath()), StandardCharsets.UTF_8);
		// The kept file holds a response object with its events array; rows 0 and 1 are checked
		// against its first two entries.
		JSONArray events = new JSONObject(kept).getJSONObject("response").getJSONArray("events");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Block Party", events.getJSONObject(0).getString("event_title"));
		assertRow(list, 0, events.getJSONObject(0));
		assertRow(list, 1, events.getJSONObject(1));
		assertEquals("Events", activity.getSupportActionBar().getTitle());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Tapping row 1 must store index 1 as the selection, with the json key pointing at the
		// array that holds Open Mic Night.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(EventDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertEquals("Open Mic Night", FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().getJsonKey()).getJSONObject(1).getString("event_title"));

		// the next screen shows the kept copy (the first load is done, so nothing is downloaded)
		FeedAccount.getInstance().setItemArrayDict(FeedAccount.getInstance().eventsJSONURL(), null);
		EventListActivity again = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		assertRow(awaitList(again), 1, events.getJSONObject(1));
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// String.valueOf turns a null title into the text null, so such items never match.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private static void assertRow(ListView list, int position, JSONObject event) throws Exception {
		View row = list.getAdapter().getView(position, null, list);
		// The start field is parsed with a US-locale pattern matching the feed's format; month and
		// day are then formatted in the JVM's default time zone.
		Date start = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US).parse(event.getString("event_start"));
		assertEquals(event.getString("event_title"), text(row, R.id.titleTextView));
		assertEquals(event.getString("event_location"), text(row, R.id.locationTextView));
		assertEquals(new SimpleDateFormat("MMM", Locale.US).format(start), text(row, R.id.monthTextView));
		assertEquals(new SimpleDateFormat("d", Locale.US).format(start), text(row, R.id.dayTextView));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView awaitList(EventListActivity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// Polls the main looper every 30 ms for up to 10 seconds until the adapter has at least
		// two rows. It returns the list either way and leaves the count to the caller's asserts.
		long end = System.currentTimeMillis() + 10000;
		while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		return list;
	}
}
