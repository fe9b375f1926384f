/*
 * Seeds the events FeedAccount with a two-event array under a key and selects index 1. It then
 * starts EventDetailsActivity and checks that its four text views show that event's fields.
 */
package com.lorrolor.events;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

	/** The event at the selection index of the array under the json key, as EventListFragment leaves them. */
	@Test
	public void showsTheSelectedEvent() throws Exception {
		// The first event has no location, phone or description, so showing index 0 instead of 1
		// would fail the checks below.
		JSONArray events = new JSONArray()
				.put(new JSONObject().put("event_title", "Block Party").put("event_start", "Sat, 4 Jul 2026 16:00 GMT"))
				.put(new JSONObject().put("event_title", "Open Mic Night").put("event_start", "Fri, 10 Jul 2026 20:30 GMT")
						.put("event_location", "The Basement").put("event_phone", "555-0101")
						.put("event_desc", "Ten spots, sign up at the door."));
		FeedAccount.getInstance().setItemArrayDict("events-key", events);
		FeedAccount.getInstance().setJsonKey("events-key");
		// Key and index are both set; together they pick Open Mic Night from the array.
		FeedAccount.getInstance().setSelectionIndex(1);

		EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class).setup().get();

		assertEquals("Open Mic Night", text(activity, R.id.eventTitle));
		assertEquals("The Basement", text(activity, R.id.eventLocation));
		assertEquals("555-0101", text(activity, R.id.eventPhone));
		assertEquals("Ten spots, sign up at the door.", text(activity, R.id.eventDescription));
	}

	private static String text(EventDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
