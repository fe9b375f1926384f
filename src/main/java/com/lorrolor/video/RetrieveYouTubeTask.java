package com.lorrolor.video;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Background task that loads a YouTube playlist-items page for one key (e.g. the grid's slider).
 * It keeps the raw answer as the private file videos_<key>.xml (read back by the caller's cache
 * loader), turns the items into {title, videoid, description, imageUrl} objects, records them in
 * the Videos table under the given channel id, and hands the key and the items to the delegate
 * (null on failure). With a page token the items are appended to the current array; maxItems > 0
 * limits how many are kept.
 */
public class RetrieveYouTubeTask extends AsyncTask<String, Void, JSONArray> {
	public interface RetrieveYouTubeDelegate {
		public void youTubeComplete(String strKey, JSONArray results);
	}

	private static final int TIMEOUT_MS = 30000;

	private RetrieveYouTubeDelegate delegate;
	private Activity activity;
	private String strKey;
	private String channelId;
	private JSONArray aCurrent;
	private String pageToken = "";
	private int maxItems = 0;

	public RetrieveYouTubeTask() {
	}

	public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Activity activity, String strKey, String channelId, JSONArray aCurrent, String pageToken, int maxItems) {
		this.delegate = delegate;
		this.activity = activity;
		this.strKey = strKey;
		this.channelId = channelId;
		this.aCurrent = aCurrent;
		this.pageToken = pageToken == null ? "" : pageToken;
		this.maxItems = maxItems;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		if (activity == null || !Connectivity.isNetworkOnline(activity)) {
			return null;
		}
		InputStream is = null;
		try {
			Log.i(getClass().getSimpleName(), "Load YouTube URL: " + urls[0]);
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line).append('\n');
			}
			reader.close();

			// Only the first page is cached; it is what the screen shows before the network answers.
			if (pageToken.equals("")) {
				FileOutputStream fos = activity.openFileOutput("videos_" + strKey + ".xml", Context.MODE_PRIVATE);
				try {
					fos.write(json.toString().getBytes("UTF-8"));
				} finally {
					fos.close();
				}
			}

			JSONArray items = parseJSON(json.toString(), false);
			if (items == null) {
				return null;
			}
			JSONArray result = new JSONArray();
			if (aCurrent != null && !pageToken.equals("")) {
				for (int i = 0; i < aCurrent.length(); i++) {
					result.put(aCurrent.get(i));
				}
			}
			for (int i = 0; i < items.length(); i++) {
				result.put(items.get(i));
			}
			if (maxItems > 0 && result.length() > maxItems) {
				JSONArray limited = new JSONArray();
				for (int i = 0; i < maxItems; i++) {
					limited.put(result.get(i));
				}
				result = limited;
			}
			return result;
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "YouTube list not loaded: " + e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		if (delegate != null) {
			delegate.youTubeComplete(strKey, result);
		}
	}

	/**
	 * Items of a playlistItems answer as {title, videoid, description, imageUrl}; null when the
	 * text is not such an answer. Items read from the network (not the cache) are also written to
	 * the Videos table.
	 */
	public JSONArray parseJSON(String json, boolean fromCache) {
		SQLiteDatabase db = null;
		try {
			JSONArray itemsArray = new JSONObject(json).getJSONArray("items");
			JSONArray result = new JSONArray();
			if (!fromCache && activity != null) {
				db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
			}
			for (int i = 0; i < itemsArray.length(); i++) {
				JSONObject snippet = itemsArray.getJSONObject(i).optJSONObject("snippet");
				if (snippet == null || snippet.optJSONObject("resourceId") == null) {
					continue;
				}
				JSONObject item = new JSONObject();
				item.put("title", snippet.optString("title"));
				item.put("videoid", snippet.getJSONObject("resourceId").optString("videoId"));
				item.put("description", snippet.optString("description"));
				String imageUrl = thumbnail(snippet.optJSONObject("thumbnails"));
				if (imageUrl != null) {
					item.put("imageUrl", imageUrl);
				}
				result.put(item);

				if (db != null) {
					db.execSQL("INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) VALUES(?,?,?,?,?);",
							new Object[] { item.getString("videoid"), channelId, item.getString("title"), item.getString("description"),
									publishedTime(snippet.optString("publishedAt")) });
				}
			}
			return result;
		} catch (JSONException e) {
			Log.w(getClass().getSimpleName(), "Not a YouTube list: " + e);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** The largest thumbnail offered: the slider shows it across the whole grid width. */
	private static String thumbnail(JSONObject thumbnails) {
		if (thumbnails == null) {
			return null;
		}
		for (String size : new String[] { "high", "medium", "default" }) {
			JSONObject t = thumbnails.optJSONObject(size);
			if (t != null && !t.optString("url").equals("")) {
				return t.optString("url");
			}
		}
		return null;
	}

	/** publishedAt (ISO 8601 UTC, with or without milliseconds) in epoch milliseconds; now if unreadable. */
	private static long publishedTime(String publishedAt) {
		for (String pattern : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(publishedAt).getTime();
			} catch (ParseException e) {
				// try the next form
			}
		}
		return new Date().getTime();
	}
}
