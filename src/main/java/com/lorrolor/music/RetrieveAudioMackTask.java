package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ----------------------------------------------------------------------
/**
 * Background task to load the audiomack tracks list
 */
//  To restrict loading, the calling process must provide a maxItems value
public class RetrieveAudioMackTask extends AsyncTask<String,Void,JSONArray> {
   public interface RetrieveAudioMackDelegate {
      public void audioMackComplete(String strKey, JSONArray results, String sTitle);
   }


   private RetrieveAudioMackDelegate delegate;
   private String strKey;
   private String audioSource;
   private String sTitle;
   private Activity activity;
   private JSONArray aCurrent = null;
   private int iPage;
   private int maxItems = 0;					//If doesn't get set, then no limit to how many tracks to load

   public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String strKey, String audioSource, JSONArray aCurrent, int iPage) {
      this.delegate = delegate;
      this.activity = activity;
      this.iPage = iPage;
      this.aCurrent = aCurrent;
      this.strKey = strKey;
      this.audioSource = audioSource;
   }

   public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String strKey, String audioSource, JSONArray aCurrent, int iPage, int maxItems) {
      this.delegate = delegate;
      this.activity = activity;
      this.iPage = iPage;
      this.aCurrent = aCurrent;
      this.strKey = strKey;
      this.audioSource = audioSource;
      this.maxItems = maxItems;
   }


   @Override
   protected JSONArray doInBackground(String... params) {
      if (!Connectivity.isNetworkOnline(activity)) {
         return null;
      }
      JSONArray aList = null;
      JSONArray aNew;
      JSONObject json;

      String url = params[0];


      Log.i(getClass().getSimpleName(), "Load AudioMack URL: " + url);

      SQLiteDatabase db = null;

      try {
         OAuthRequest request = new OAuthRequest(url, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM), "");
        request.setRequestMethod("GET");
        String json_response = request.sendRequest();
        if(json_response != null && !json_response.isEmpty()) {
           String json_str = Http.formatJSON(json_response);
           Log.i(getClass().getSimpleName(), "json="+json_str);
           json = new JSONObject(json_str);

            aList = json.getJSONArray("results");

            //If empty, then return null
            if (aList.length() <= 0) {
               return null;
            }

            // Sync up the SC JSON with AM structure, because avatar is outside loop
            // Store the uploader avatar and name

            // need to remove slashes in image URL
            String sCover = aList.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/", "/");
            aList.getJSONObject(0).put("user", new JSONObject().put("avatar_url", sCover));

            sTitle = aList.getJSONObject(0).getJSONObject("uploader").getString("name");

            //Allocate aNew before inserting results, appending to aCurrent when loading a later page
            aNew = new JSONArray();
            if (aCurrent != null && iPage > 1) {
               aNew = aCurrent;
            }

            // now loop through and sync up the keys
            db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

            // create the tracks table if doesn't already exist
            String sCreate = "CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);";
            db.execSQL(sCreate);

            // now create the songs table
            sCreate = "CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);";
            db.execSQL(sCreate);

            for (int i = 0; i < aList.length() && (maxItems > i || maxItems == 0); i++) {
               JSONObject jAudioItem = aList.getJSONObject(i);

               // skip soundcloud streaming urls
               if (jAudioItem.has("streaming_url") && jAudioItem.getString("streaming_url").contains("soundcloud") && jAudioItem.getString("download_url").equalsIgnoreCase(""))
                  continue;

               double duration = 0d;
               long trackDate;
               String sUrl = "https://www.audiomack.com/song/" + jAudioItem.getJSONObject("uploader").getString("url_slug") + "/" + jAudioItem.getString("url_slug");
               String sArtwork = jAudioItem.getString("image").replace("\\/", "/");

               // duration comes in seconds, store it in milliseconds
               if (jAudioItem.has("duration")) {
                  String strDuration = jAudioItem.getString("duration");
                  if (strDuration != null && !strDuration.equalsIgnoreCase("")) {
                     duration = Double.parseDouble(jAudioItem.getString("duration")) * 1000d;
                  }
               }

               // loop thru the images
               if (jAudioItem.optJSONObject("images") != null) {
                  if (jAudioItem.getJSONObject("images").optJSONObject("song") != null) {
                     sArtwork = jAudioItem.getJSONObject("images").getJSONObject("song").getString("filename");
                  } else if (jAudioItem.getJSONObject("images").optJSONObject("original") != null) {
                     sArtwork = jAudioItem.getJSONObject("images").getJSONObject("original").getString("filename");
                  } else if (jAudioItem.getJSONObject("images").optJSONObject("playlist") != null) {
                     sArtwork = jAudioItem.getJSONObject("images").getJSONObject("playlist").getString("filename");
                  }
                  // must remove slashes
                  sArtwork = sArtwork.replace("\\/", "/");
               }

               jAudioItem.put("id", jAudioItem.getString("id"));
               jAudioItem.put("title", jAudioItem.getString("title"));
               jAudioItem.put("duration", duration);
               jAudioItem.put("permalink_url", sUrl);
               jAudioItem.put("artist_name", jAudioItem.getString("artist"));
               jAudioItem.put("artwork_url", sArtwork);
               jAudioItem.put("artwork_url_large", sArtwork);
               aNew.put(jAudioItem);

               // take the released date first
               trackDate = jAudioItem.optLong("released");

               // if released is blank then look at updated tag
               if (trackDate == 0) {
                  trackDate = jAudioItem.optLong("updated");
               }

               // if updated is blank then look at uploaded tag
               if (trackDate == 0) {
                  trackDate = jAudioItem.optLong("uploaded");
               }

               // if still empty then use the current time
               if (trackDate == 0) {
                  trackDate = System.currentTimeMillis();
               }

               // put the track info into the Tracks table so that we can constrain the list of songs faster
               String sSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?,?,?,?,'');";
               Log.i(getClass().getSimpleName(), "SQL: " + sSQL);
               db.execSQL(sSQL, new Object[]{jAudioItem.getString("id"), audioSource, jAudioItem.getString("artist"), jAudioItem.getString("title"), jAudioItem.getString("artwork_url"), jAudioItem.getString("permalink_url"), trackDate, jAudioItem.getString("buy_link"), (jAudioItem.has("tracks") ? 1 : 0)});

               // create and save any songs
               if (jAudioItem.has("tracks")) {
                  JSONArray aSongs = jAudioItem.getJSONArray("tracks");
                  JSONObject jSong;

                  // loop thru the songs and store each one with its position
                  for (int s = 0; s < aSongs.length(); s++) {
                     jSong = aSongs.optJSONObject(s);

                     // create a song record
                     sSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId)  VALUES(?,?,?,?);";
                     Log.i(getClass().getSimpleName(), "SQL: " + sSQL);
                     db.execSQL(sSQL, new Object[]{jSong.getString("song_id"), jSong.getString("title"), (s + 1), jAudioItem.getString("id")});
                  }
               }
            }
            return aNew;
         }

      } catch (JSONException e) {
         e.printStackTrace();
      } catch (SQLException e) {
         e.printStackTrace();
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (db != null) {
            db.close();
         }
      }

      return null;
   }

   @Override
   protected void onPostExecute(JSONArray results) {
      if (delegate != null) {
         delegate.audioMackComplete(strKey, results, sTitle);
      }
   }
}
