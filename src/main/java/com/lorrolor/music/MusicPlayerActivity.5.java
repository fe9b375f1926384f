/*
 * Runs the download and delete controls of a music player screen. One button switches between
 * downloading the current track and deleting a saved copy, and a progress bar takes its place
 * while work runs. A download takes the stream URL from MediaPlayerService and copies it in the
 * background into a package-named folder under the public Downloads directory. It saves the shown
 * album art as <id>.jpg in app-private storage and, on success, records the id in the Downloads
 * SQLite table. Deleting removes that row and both files, then closes the screen or reloads the
 * track; currentTrackId is the key all these steps share.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;

@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements
		MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
	
	/**
	 * Key for the Downloads row, the <id>.mp3 file and the <id>.jpg artwork that deleteItem
	 * removes.
	 */
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	/**
	 * When this equals "SavedActivity", deleteItem closes the screen after deleting instead of
	 * reloading the track.
	 */
	private String sExtraOrigin = "";
	/**
	 * Shown by downloadAgain, so it must be created before that method runs.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Used from the download task's background thread to send an event, so it must be set before
	 * any download completes.
	 */
	private Tracker myTracker;
	
	

	/**
	 * Errors from the database or file steps are only printed, and the database is closed in
	 * finally either way. The follow-up step (finish or reload) runs even when deletion failed.
	 */
	private void deleteItem()
	{
		SQLiteDatabase db = null;
		try {
			Toast.makeText(MusicPlayerActivity.this, "Deleting song...", Toast.LENGTH_SHORT).show();
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);

			String sSQL = "DELETE FROM  Downloads where downloadId = '" + currentTrackId + "';";
			Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
			// The bound parameter carries the id, and the concatenated string above is only
			// logged.
			db.execSQL("DELETE FROM  Downloads where downloadId = ?;", new Object[]{currentTrackId});

			// This path is Downloads/<package>/<id>.mp3, which matches what DownloadFileTask
			// writes only when the file was named by its id.
			String theFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + 
					getPackageName() + "/" + currentTrackId + ".mp3";
			File theMP3 = new File(theFile);

			if (theMP3.exists())
			{
				Log.v(this.getClass().getSimpleName(), "Deleted File: " + theMP3.toString());
				theMP3.delete();
			}
			
			// getFileStreamPath resolves in the app's private files directory, where
			// DownloadFileTask wrote the artwork.
			File theJPG = getFileStreamPath(currentTrackId + ".jpg");
			if (theJPG.exists())
			{
				theJPG.delete();
			}
		}
		catch (SQLException sex) {
			sex.printStackTrace();
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (db != null) {
				db.close();
			}
		}
		
		if (sExtraOrigin != null && sExtraOrigin.equals("SavedActivity"))
		{
			// Finishing is posted to the main looper 1000 ms later, so the screen stays open
			// briefly after the "Deleting song..." toast.
			new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {@Override public void run() { MusicPlayerActivity.this.finish(); } }, 1000);
		}
		else
		{
			loadCurrentTrack();
		}
	}

	/**
	 * With showProgressBar true, the button hides, the bar shows, and newImage is ignored
	 * (DownloadFileTask passes 0). With it false, newImage sets both icon and action:
	 * download_default wires downloadSong and trash_default wires promptDelete. Any other id only
	 * changes the image and keeps the old listener. Missing views make this a no-op.
	 */
	private void toggleDownloadProgress(boolean showProgressBar, int newImage)
	{
		try
		{
			ProgressBar p2 = (ProgressBar) findViewById(R.id.progressBarDownload);
			
			if (p2 != null)
			{
				ImageButton b = (ImageButton) findViewById(R.id.buyDownloadImageButton);
				if (b != null)
				{
					if (showProgressBar)
					{
						b.setVisibility(View.INVISIBLE);
						p2.setVisibility(View.VISIBLE);
					}
					else
					{
						p2.setVisibility(View.INVISIBLE);
						b.setVisibility(View.VISIBLE);
					
						if (newImage == R.drawable.download_default)
						{
							b.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {downloadSong();} });
						}
						else if (newImage == R.drawable.trash_default)
						{
							b.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {promptDelete();} });
						}
						
						b.setImageResource(newImage);
					}
				}
			}
		} catch (Exception e) {  e.printStackTrace();}	
	}
	
	/**
	 * Sets the flag and has GetAudioMackStreamTask resolve currentTrackId, whose result is handed
	 * to playAudioMackStream.
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		bAutoDownload = true;
		
		GetAudioMackStreamTask mTask = new GetAudioMackStreamTask(MusicPlayerActivity.this);
		mTask.execute(currentTrackId);		
		
	}
	
	/**
	 * Needs a current URL from MediaPlayerService and external storage in state MEDIA_MOUNTED;
	 * otherwise it shows a toast and returns without starting a task.
	 */
	private void downloadSong()
	{			
		String sURL = MediaPlayerService.getInstance().getCurrentURL();
		
		if (sURL == null)
		{
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
				
		// For example, MEDIA_MOUNTED_READ_ONLY leaves available true but writeable false, so the
		// storage toast shows and nothing downloads.
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try
		{
			Toast.makeText(MusicPlayerActivity.this, "Downloading current track in background", Toast.LENGTH_SHORT).show();
			// Constructing the task already swaps the button for the progress bar before execute
			// starts the background work.
			new DownloadFileTask(MusicPlayerActivity.this).execute(sURL);						
		}
		catch (Exception exClient) {
				Toast.makeText(MusicPlayerActivity.this, "Failed to download track", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void updateMetadata(String newMetadata)
	{
		// Null or empty metadata falls back to the feed title. For example, "" shows FeedAccount's
		// title, while "Song A" shows as given. The view update goes through runOnUiThread, so
		// this callback may be called from any thread.
		final String titleFinal = newMetadata == null || newMetadata.equalsIgnoreCase("") ? FeedAccount.getInstance().getFeedTitle() : newMetadata;
			
		runOnUiThread( new Runnable() {
				
				@Override
				public void run() {

					TextView tv = (TextView) findViewById(R.id.titleTextViewPlayer);

					if (tv != null)
					{
						tv.setText(titleFinal);
					}
				}
		});
		
	}
	
//ASYNCTASKS
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {

		/**
		 * Callbacks for a stream lookup. resolveError runs on the background thread, while
		 * resolveResult runs on the UI thread through onPostExecute.
		 */
		public interface SoundCloudAPIResolveStreamDelegate {
			void resolveResult(Stream stream);

			void resolveError(Exception error);
		}

		private SoundCloudAPIResolveStreamDelegate delegate;

		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate del) {
			delegate = del;
		}

		@Override
		protected Stream doInBackground(String... params) {

			try {
				Stream r = FeedAccount.getInstance().preformStreamResolve(params[0]);

				Log.i(this.getClass().getSimpleName(), "Stream URL Returned: " + r);

				return r;

			} catch (IOException e) {
				// After an error the task returns null, so onPostExecute skips resolveResult; a
				// null result from preformStreamResolve also fires neither callback.
				delegate.resolveError(e);

				return null;
			}
		}

		@Override
		protected void onPostExecute(Stream result) {

			if (result != null)
				delegate.resolveResult(result);
		}

	}

	/**
	 * Fetches a playable URL for an AudioMack track id and passes it to the activity's
	 * playAudioMackStream on the UI thread.
	 */
	public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {

		private MusicPlayerActivity activity;

		public GetAudioMackStreamTask(MusicPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {

			String sResult = "";
			
			String audioMackID = params[0];
			try {
				Log.i(this.getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + audioMackID);

				String audioMackOEMBedURL = FeedAccount.getInstance().getAudioMackPlayURL(audioMackID);

				// The play URL is requested with a POST signed by the client id and secret read
				// from resources.
				OAuthRequest request = new OAuthRequest(audioMackOEMBedURL, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM), "");
				request.setRequestMethod("POST");
				
				sResult = request.sendRequest();
				
				// Unescapes JSON slashes and strips all double quotes, so a reply of "a\/b" with
				// its quotes becomes a/b.
				sResult = sResult.replace("\\/", "/");
				sResult = sResult.replace("\"", "");

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			

			// On any exception this stays "", and that empty string is still passed to
			// playAudioMackStream.
			return sResult;
		}

		@Override
		protected void onPostExecute(String result) {
			activity.playAudioMackStream(result);
		}
	}

	
	/**
	 * Saves the stream at the given URL as an mp3 and, when saving succeeds, records downloadId in
	 * the database and turns the button into a delete control.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

		private Activity activity;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		private String downloadId;
		
		public DownloadFileTask(Activity act)
		{
			this.activity = act;
			
			toggleDownloadProgress(true, 0);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			
			String sURL = params[0];
    		
    		try {

    		    InputStream in = new BufferedInputStream(new URL(sURL).openStream());
    			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName();
    		    File dir = new File(path);
    		    dir.mkdirs();

    		    Log.i(this.getClass().getSimpleName(), "Download Path: " + path);

    			
    			// The selection index points into whichever track list matches the account type,
    			// so both title and id come from the same item.
    			int index = FeedAccount.getInstance().getSelectionIndex();
    			String trackTitle;
    			
    			// Each account type keeps its tracks in a different structure; any type not listed
    			// reads the SoundCloud track array.
    			switch( FeedAccount.getInstance().getAcctType() )
    			{
	    			case AT_MUSICFEED:
	    			case AT_BLOGTALK:
	    				trackTitle = ((Map<String, String>) FeedAccount.getInstance().getFeedItems().get(index)).get("title");
	    				downloadId = ((Map<String, String>) FeedAccount.getInstance().getFeedItems().get(index)).get("id");
	    				break;
	    				
	    			case AT_MUSICFEED2:
	    				trackTitle = ((Map<String, String>) FeedAccount.getInstance().getFeedItems2().get(index)).get("title");
	    				downloadId = ((Map<String, String>) FeedAccount.getInstance().getFeedItems2().get(index)).get("id");
	    				break;
	    						
	    			case AT_AUDIOMACK:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("id");
	    				break;
	    				
	    				
					case AT_AUDIOMACK2:
						trackTitle = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("id");
						break;
	    				
	    			case AT_AUDIOMACK3:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("id");
	    				break;

					case AT_AUDIOMACK4:
						trackTitle = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("id");
						break;

					case AT_AUDIOMACK5:
						trackTitle = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("id");
						break;
						
					// The dictionary variant is keyed by the account's JSON key, whereas
					// AT_JSONFEED below uses the feed URL as the key.
					case AT_AUDIOMACK_DICT:
						trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("id");
	    				break;
	    						
	    			case AT_JSONFEED:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("id");
	    				break;

					default:
	    				trackTitle = (String)
	    					FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("title");
	    				downloadId = (String) FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("id");
    			}

    			
    			// Allows save song on download button
    			if (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
				{
					// With allowSaved set to "Y", the file is named by its id, which is the name
					// deleteItem later looks for.
					trackTitle = downloadId;
				}
				else
				{
					if (trackTitle == null || trackTitle.length()==0)
					{
						// For example, index 3 with an empty title gives track_3.mp3.
						trackTitle = "track_" + index;
					}
				}

    			File f = new File(dir, trackTitle + ".mp3");
    			OutputStream out = null;

    			// A failure while saving only shows a message; the task still reports completion
    			try {
    				// Rejects names whose canonical path falls outside the download folder, for
    				// example a title containing "../". The IOException lands in the catch below.
    				if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
    					throw new IOException("Invalid file name: " + trackTitle);
    				}
    				out = new FileOutputStream(f);
    		    
    		    // Copies in 8 KB chunks until read returns -1 at end of stream.
    		    byte[] buffer = new byte[8192];
    		    int len = 0;
    		    while ((len = in.read(buffer)) != -1){
    		        out.write(buffer, 0, len);
    		    }

				//Grab album artwork
				if (activity.findViewById(R.id.albumImageView) != null) {
					// Artwork is whatever bitmap the album view shows at this moment. An old
					// <id>.jpg is removed first, then the bitmap is written as JPEG at quality
					// 100.
					BitmapDrawable albumArt = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.albumImageView)).getDrawable();
					if (albumArt != null)
					{
						Bitmap albumArtPic = albumArt.getBitmap();
						File fAlbumArtPic = getFileStreamPath(downloadId + ".jpg");
						if (fAlbumArtPic.exists())
						{
							fAlbumArtPic.delete();
						}

						FileOutputStream albumFileOutputStream = null;

						try {
							albumFileOutputStream = new FileOutputStream(fAlbumArtPic);
							albumArtPic.compress(Bitmap.CompressFormat.JPEG, 100, albumFileOutputStream);
							albumFileOutputStream.flush();

						} catch (Exception excep) {
							excep.printStackTrace();
						} finally {
							if (albumFileOutputStream != null) {
								try {
									albumFileOutputStream.close();
								} catch (IOException exio) {
									exio.printStackTrace();
								}
							}
						}
					}
				}
    		    
    		    Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, " + trackTitle);
    		    // Sends an analytics event labeled with the saved file's base name.
    		    myTracker.send(new HitBuilders.EventBuilder()
    		    				.setCategory(getResources().getString(R.string.app_name))
    		    				.setAction("Download Song")
    		    				.setLabel(trackTitle)
    		    				.build());
    			} catch (IOException e) {
    				activity.runOnUiThread(new Runnable() {				
    					@Override
    					public void run() {
    						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
    					}
    				});
    			} finally {
    				if (out != null) {
    					out.close();
    				}
    				// An IOException thrown while closing escapes to the outer catch, so the task
    				// then returns false.
    				in.close();
    			}
    		    
    		    return true;
    		} catch (IOException e) {
    			// Only an IOException raised outside the inner try (opening the URL or closing
    			// streams) produces false.
    			return false;		    	 
    		}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			
			// Runs on the UI thread. The table is created if absent, and INSERT OR REPLACE on the
			// primary key keeps a single row when the same id is downloaded again.
			if (result)
			{
				
				SQLiteDatabase db = null;
				try {

					db = activity
							.openOrCreateDatabase(activity.getResources()
									.getString(R.string.dbName), MODE_PRIVATE,
									null);


					String createDownloadsTable = "CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);";
					db.execSQL(createDownloadsTable);

					String sSQL = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES('"
							+ downloadId + "')";
					Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sSQL);
					db.execSQL("INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)", new Object[]{downloadId});
				} catch (SQLException sex) {
					sex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					if (db != null) {
						db.close();
					}
				}
				
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();	
						// Success switches the button to the trash icon and promptDelete, while
						// failure restores the download icon and downloadSong.
						toggleDownloadProgress(false, R.drawable.trash_default);
					}
				});
				
			}
			else 
			{
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();	
						toggleDownloadProgress(false, R.drawable.download_default);
					}
				});
								
			}
						    		
		}
	}

	//MISC INTERFACE METHODS
	@Override
	public void trackStartedLoading() {
		
	}

	/**
	 * Like trackStartedLoading, this delegate callback is empty, so search results and load-start
	 * events are ignored by this screen.
	 */
	@Override
	public void searchVideosComplete(JSONArray results, String searchTerms) {
		
	}

	
}
