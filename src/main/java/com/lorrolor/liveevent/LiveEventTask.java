/*
 * Reads the live-event feed (BlogsFragment's live event) off the main thread and hands the first
 * event that has not ended to the delegate as a map of its fields. The feed is XML, one <item>
 * per event, each child element a field:
 *   <liveevents><item><id>sku</id><event_name/><event_desc/><event_pic/><event_background/>
 *   <event_text_color/><event_url/><event_start/><event_end/></item></liveevents>
 * id is the event's in-app product; dates are "EEE, d MMM yyyy HH:mm:ss z". The delegate is not
 * called when the feed holds no such event or can't be read.
 */
package com.lorrolor.liveevent;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LiveEventTask extends AsyncTask<String, Void, Map<String, String>> {

	public interface LiveEventDelegate {
		void retrieveIAP(Map<String, String> itemIAP);
	}

	private static final int timeoutSeconds = 20;

	private LiveEventDelegate delegate;

	public LiveEventTask(LiveEventDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected Map<String, String> doInBackground(String... urls) {
		InputStream in = null;
		try {
			Log.i(getClass().getSimpleName(), "Retrieve URL: " + urls[0]);
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			in = connection.getInputStream();

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Map<String, String> item = null;
			String field = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("item")) {
						item = new HashMap<String, String>();
					} else if (item != null) {
						field = parser.getName();
						item.put(field, "");
					}
				} else if (event == XmlPullParser.TEXT && item != null && field != null) {
					item.put(field, item.get(field) + parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (parser.getName().equals("item")) {
						if (item.get("id") != null && !item.get("id").trim().equals("") && !hasEventEnded(item)) {
							for (Map.Entry<String, String> e : item.entrySet()) {
								e.setValue(e.getValue().trim());
							}
							return item;
						}
						item = null;
					}
					field = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Map<String, String> itemIAP) {
		if (itemIAP == null) {
			Log.i(getClass().getSimpleName(), "No live event");
			return;
		}
		if (delegate != null) {
			delegate.retrieveIAP(itemIAP);
		}
	}

	/** true from event_start until event_end */
	public static boolean isEventLive(Map<String, String> itemIAP) {
		Date start = parseDate(itemIAP, "event_start");
		Date end = parseDate(itemIAP, "event_end");
		if (start == null || end == null) {
			return false;
		}
		Date now = new Date();
		return !now.before(start) && now.before(end);
	}

	/** true once event_end has passed */
	public static boolean hasEventEnded(Map<String, String> itemIAP) {
		Date end = parseDate(itemIAP, "event_end");
		return end != null && !new Date().before(end);
	}

	private static Date parseDate(Map<String, String> itemIAP, String key) {
		if (itemIAP == null || itemIAP.get(key) == null) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			format.setLenient(false);
			return format.parse(itemIAP.get(key).trim());
		} catch (Exception e) {
			Log.i(LiveEventTask.class.getSimpleName(), "Bad date " + key + ": " + itemIAP.get(key));
			return null;
		}
	}
}
