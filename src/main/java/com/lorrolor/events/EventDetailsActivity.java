/*
 * Details of the event tapped in EventListFragment, which leaves the events array in FeedAccount
 * under its json key together with the tapped position: picture, title, date, location, phone and
 * description of that event.
 */
package com.lorrolor.events;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventDetailsActivity extends BVActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getResources().getString(R.string.event_details_title));

		// The array is looked up under the key the list set last; a key with no stored array
		// yields null.
		JSONArray events = FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().getJsonKey());
		// optJSONObject gives null for an index outside the array or for an entry that is not an
		// object, so a stale selection index reaches the check below instead of throwing.
		JSONObject event = (events == null) ? null : events.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
		if (event == null) {
			Log.i(getClass().getSimpleName(), "No event selected");
			// Without the return, onCreate would go on to read fields from a null event.
			finish();
			return;
		}

		// optString returns an empty string for a missing field, and setText then hides that view.
		setText(R.id.eventTitle, event.optString("event_title"));
		setText(R.id.eventDate, formatDate(event.optString("event_start")));
		setText(R.id.eventLocation, event.optString("event_location"));
		setText(R.id.eventPhone, event.optString("event_phone"));
		setText(R.id.eventDescription, event.optString("event_desc"));

		ImageView imageView = (ImageView) findViewById(R.id.eventImage);
		String image = event.optString("event_image");
		// An event without a picture hides the image view instead of starting a download.
		if (image.equals("")) {
			imageView.setVisibility(View.GONE);
		} else {
			new DownloadImageTask(imageView).execute(image);
		}
	}

	private void setText(int id, String text) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(text);
		// Empty text hides the view, so a missing field leaves no blank row; callers pass only
		// optString or formatDate results, which are never null.
		tv.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
	}

	// the feed's dates read as EventListFragment reads them; anything else is shown as sent
	private String formatDate(String start) {
		try {
			// Parsing is lenient and expects no seconds; the result uses the device's time zone
			// with full day and month names and a 12-hour clock, and any parse failure, empty
			// input included, returns the text unchanged.
			Date date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US).parse(start);
			return new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a", Locale.US).format(date);
		} catch (Exception e) {
			return start;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
