/*
 * Downloads a JSON feed on a background thread, reduces it to an array of track objects,
 * optionally stores tracks and their songs in a local SQLite database, and hands the array to a
 * delegate. The constructor fixes the delegate, context, key, earlier list, page and item limit.
 * doInBackground fetches, parses, reshapes items per the configured username and saves rows.
 * onPostExecute then passes the outcome back. Every failure path yields a null result rather than
 * an exception.
 */
package com.lorrolor.music;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RetrieveJsonFeedTask extends AsyncTask<String, Void, JSONArray> {

	/**
	 * Callback for the finished load; result is null when there was no network, no URL, an
	 * unrecognised shape or any caught error.
	 */
	public interface RetrieveJsonFeedDelegate {
		public void jsonFeedComplete(String strKey, JSONArray result, String sTitle);
    }
	
	private RetrieveJsonFeedDelegate delegate = null; 
	private static final int timeoutSeconds = 30; 
	private Context activity;

	/**
	 * Items from earlier pages; for pages above 1 new items are appended onto this same array
	 * object.
	 */
	private JSONArray aCurrent = null;
	private int iPage;

	/**
	 * Zero means no limit; otherwise only feed indexes below this value are read.
	 */
	private int maxItems = 0;

	private String strKey;

	private String sTitle;

	
	private String audioSource = "6";
	
	public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate d, Context act, String key, JSONArray aCurrentList, int page) {
		this.delegate = d;
		this.activity = act;
		this.iPage = page;
		this.aCurrent = aCurrentList;
		this.strKey = key;
	}

	public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate d, Context act, String key, JSONArray aCurrentList, int page, int max) {
		this.delegate = d;
		this.activity = act;
		this.iPage = page;
		this.aCurrent = aCurrentList;
		this.strKey = key;
		this.maxItems = max;
	}

	
	// Hand the result to the delegate
    @Override
    protected void onPostExecute(JSONArray result) {
    	// Runs on the UI thread after doInBackground, so the delegate may touch views.
    	if (this.delegate != null) {
    		this.delegate.jsonFeedComplete(this.strKey, result, this.sTitle);
    	}
    }


	
	/**
	 * Expects the feed URL as the first argument; later arguments are ignored.
	 */
	@Override
	protected JSONArray doInBackground(String... uri) {
		
		// If no connection, return
		if (!Connectivity.isNetworkOnline(this.activity)) {
	    	Log.i(this.getClass().getSimpleName(),"No Connection");
			return null;
		}  
	
		String jsonUrl = uri[0];
		JSONArray jsonFeed = null;
		
		if (jsonUrl == null || jsonUrl.equalsIgnoreCase("")) {
	    	Log.i(this.getClass().getSimpleName(),"No JSON Feed URL");
			return null;
		}
		
    	Log.i(this.getClass().getSimpleName(),"Load JSON Feed URL: " + jsonUrl);

		
		InputStream in = null;
		SQLiteDatabase db = null;
		
		try {
			
			URL url = new URL(jsonUrl);
			URLConnection conn = url.openConnection();
			// Thirty seconds becomes 30000 ms, used for both connecting and reading.
			int timeoutMS = (int)TimeUnit.SECONDS.toMillis(timeoutSeconds);
		    conn.setConnectTimeout(timeoutMS);
		    conn.setReadTimeout(timeoutMS);
			in = conn.getInputStream();   
			
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			String strJson = "";
			// Lines are joined without separators, which JSON parsing tolerates.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			strJson += sb.toString();
			
			reader.close();
			in.close();
			
			if (strJson != null && strJson!="") {
				
				strJson = Http.formatJSON(strJson);
				
				Object jObj = new JSONTokener(strJson).nextValue();
				
				// Accepts either a bare array or an object wrapping the array under "results";
				// anything else yields null.
				if (jObj instanceof JSONArray) {

					jsonFeed = (JSONArray) jObj;

				} else if (jObj instanceof JSONObject && ((JSONObject) jObj).has("results")) {

					jsonFeed = ((JSONObject) jObj).getJSONArray("results");
					
				} else {
					
					return null;
					
				}
				
				JSONArray aNew = new JSONArray();
				
				// If paging, get the existing array
				if (this.aCurrent != null && this.iPage > 1) { // Loading feed so append new array with current array
					// On page 1, or with no earlier list, a fresh array is used so earlier results
					// are dropped.
					aNew = this.aCurrent;
				}
				
				// Save Song and Tracks to Local Database
				if (this.activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || this.activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
					// The database is opened when saving or searching is enabled, but rows are
					// only written when saving is enabled, so db is non-null whenever it is used
					// below.
					db = this.activity.openOrCreateDatabase(this.activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
					
					String sqlTracks = "CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);";
					db.execSQL(sqlTracks);
					
					String sqlSongs = "CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);";
					db.execSQL(sqlSongs);
					
				}
				
				for (int i = 0; i < jsonFeed.length(); i++) {
					
					// The limit counts feed positions, not kept items: with maxItems 10 the loop
					// stops at index 10 even if some earlier items were discarded.
					if (this.maxItems != 0 && this.maxItems <= i) {						
						break;	
					}

					JSONObject j = jsonFeed.getJSONObject(i);

					
					// Format JSON for Contraband:
					if (this.activity.getResources().getString(R.string.username).equalsIgnoreCase("contraband")) {
						// Each formatter reads the original item from jsonFeed, not the current j.
						j = this.formatJson_contraband(jsonFeed.getJSONObject(i));
					}
										
					// Format JSON for dougstewartshow:
					if (this.activity.getResources().getString(R.string.username).equalsIgnoreCase("dougstewartshow")) {
						j = this.formatJson_dougstewartshow(jsonFeed.getJSONObject(i));
					}
					
					
					// Check if allowSaved, if so save Track and Song information to database
					if (j != null && this.activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
						
						// A missing or non-numeric "released" value throws and, through the
						// catches below, makes the whole result null.
						long released = Long.parseLong(j.getString("released"));
						
						boolean tracksExist = false;
						
						if (j.has("tracks")) {
							tracksExist = true;
						}
						
						// Feed values are bound as arguments so quotes in them can't break the statement
						String sqlTrack = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl) "
								+ " VALUES(?,?,?,?,?,?," + released + ",?,"+ (tracksExist ? 1 : 0) +", '');";
						// Only the date and the track flag are concatenated into the SQL; they are
						// a parsed long and 0 or 1, so they cannot alter the statement.
						Object[] trackArgs = new Object[] { j.getString("id"), this.audioSource, j.getString("artist"), j.getString("title"), j.getString("artwork_url"), j.getString("permalink_url"), j.getString("buy_link") };
						// Add tracks to db
						
			    		Log.i(this.getClass().getSimpleName(),"SQL: " + sqlTrack);

						
						// INSERT OR REPLACE keyed on trackId, so reloading a feed overwrites
						// earlier rows instead of failing on duplicates.
						db.execSQL(sqlTrack, trackArgs);
						
					
						if (tracksExist) {
							
							JSONArray songs = j.getJSONArray("tracks");
							
							for (int s = 0;  s < songs.length(); s++) {
								
								JSONObject song = songs.optJSONObject(s);
								
								String songId = song.getString("song_id");
								String songTitle = song.getString("title");
								// Song numbers are 1-based positions in the "tracks" array, e.g.
								// the third entry is stored as 3.
								int songNum = s + 1;								
								
								String sqlSong = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) "
										+ " VALUES(?,?," + songNum + ",?);";
								 
								

					    		Log.i(this.getClass().getSimpleName(),"SQL: " + sqlSong);

								
								db.execSQL(sqlSong, new Object[] { songId, songTitle, j.getString("id") });
							}
						
					

						}
					}
					
					// Items the formatter rejected come back as null and are left out of the
					// result.
					if (j != null) {
						aNew.put(j);
					}
				}
				
				jsonFeed = aNew;
			}

		} catch (JSONException e) {
			   // Any exception here discards even the items already appended, so the delegate gets
			   // null.
			   e.printStackTrace();
			   jsonFeed = null;
		} catch (SQLException e) {
			   e.printStackTrace();
			   jsonFeed = null;
	    } catch (OutOfMemoryError e) {
	    	e.printStackTrace();
	    	jsonFeed = null;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	jsonFeed = null;
	    } finally {
	    	
	    	// Runs on success and failure alike, so the database and stream are released on every
	    	// path.
	    	if (db != null) {
	    		db.close();
	    	}
	    	
	    	if (in != null) { // Close the stream if it was opened
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	
		return jsonFeed;
	}
	
	/**
	 * Copies feed-specific keys onto the names the rest of this task reads, editing the given
	 * object in place and keeping the old keys. A JSON error stops the copying and returns the
	 * partly updated object.
	 */
	private JSONObject formatJson_contraband(JSONObject j) {
		
		try {

			if (j.has("track_id")) {
				j.put("id", j.getString("track_id"));
			}

			if (j.has("artist")) {
				j.put("artist_name", j.getString("artist"));
			}
			
			if (j.has("image_url")) {
				j.put("artwork_url", j.getString("image_url"));
			}
			
			if (j.has("buy_link")) {
				j.put("purchase_url", j.getString("buy_link"));
			}
			
			
						
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return j;
	}
	
	/**
	 * Builds a new object from a WordPress-style post, returning null when there is no "id" or no
	 * "meta.audio_file". Other fields are copied only when present.
	 */
	private JSONObject formatJson_dougstewartshow(JSONObject j) {
		
		JSONObject jJson = new JSONObject();
		
		try {

			if (j.has("id")) {
				jJson.put("id", j.getString("id"));
			} else {
				return null;
			}

			if (j.optJSONObject("title") != null && j.getJSONObject("title").has("rendered")) {
				jJson.put("title", j.getJSONObject("title").getString("rendered"));
			}
			
			if (j.has("link")) {
				jJson.put("permalink_url", j.getString("link"));
			}
			
			if (j.optJSONObject("meta") != null && j.getJSONObject("meta").has("duration")) {
				jJson.put("song_duration", j.getJSONObject("meta").getString("duration"));
			}
			
			if (j.optJSONObject("meta") != null && j.getJSONObject("meta").has("audio_file")) {
				jJson.put("streaming_url", j.getJSONObject("meta").getString("audio_file"));
			} else {
				return null;
			}

			// Fallback artwork used when the post has no usable featured image.
			String img = "https://www.blackvibes.com/images/bvc/140/29290-radio-tab-photo-doug-.jpg";
				
			// The featured image replaces the fallback only if it is marked as an image and has a
			// non-empty source_url.
			if (j.optJSONObject("better_featured_image") != null 
					&& j.optJSONObject("better_featured_image").has("media_type") 
					&& j.optJSONObject("better_featured_image").getString("media_type").equalsIgnoreCase("image")
					&& j.optJSONObject("better_featured_image").optJSONObject("media_details") != null
					&& j.optJSONObject("better_featured_image").optJSONObject("media_details").has("source_url")
					&& !j.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url").equalsIgnoreCase("")) {
					
					img = j.optJSONObject("better_featured_image").optJSONObject("media_details").getString("source_url");
				
			}
			
			if (j.has("artist")) {
				jJson.put("artist", j.getString("artist"));
			}
			
			jJson.put("artwork_url", img);
						
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// After a caught exception this is whatever fields were set before the failure, not null.
		return jJson;
	}
	
}
