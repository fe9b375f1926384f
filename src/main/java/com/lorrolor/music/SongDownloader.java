package com.lorrolor.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The song download queue. queueDownload puts song ids at the end of the DownloadsQueue table (a
 * whole mixtape's "tracks", or one song), leaving out songs already in Downloads and keeping the
 * place of songs already queued, then wakes SongDownloaderService. The service's thread runs
 * downloadQueue, which takes the songs oldest first: it asks AudioMack for the song's stream,
 * saves it as <public Downloads>/<package>/<song_id>.mp3 and the mixtape's artwork as the private
 * file <mixtape id>.jpg (where the player and the Saved screens look for them), then moves the id
 * from DownloadsQueue to Downloads. A song that can't be fetched leaves the queue without a
 * Downloads row. CommonFunctions.strCurrentDownload names the song being fetched, "" otherwise.
 */
public class SongDownloader {
	private static final int TIMEOUT_MS = 30000;

	private Context context;

	public SongDownloader(Context context) {
		this.context = context;
	}

	public void queueDownload(JSONObject item) {
		List<String> songIds = new ArrayList<String>();
		if (item == null) {
			return;
		}
		JSONArray tracks = item.optJSONArray("tracks");
		if (tracks != null) {
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject song = tracks.optJSONObject(i);
				if (song != null && !song.optString("song_id").equals("")) {
					songIds.add(song.optString("song_id"));
				}
			}
		} else if (!item.optString("song_id").equals("")) {
			songIds.add(item.optString("song_id"));
		}
		if (songIds.isEmpty()) {
			Log.w(getClass().getSimpleName(), "Nothing to queue: no song_id");
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			for (String songId : songIds) {
				if (isDownloaded(db, songId)) {
					Log.i(getClass().getSimpleName(), "Already saved: " + songId);
					continue;
				}
				Log.i(getClass().getSimpleName(), "Queue song: " + songId);
				db.execSQL("INSERT OR IGNORE INTO DownloadsQueue(downloadId) VALUES(?);", new Object[] { songId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		context.startService(new Intent(context, SongDownloaderService.class));
	}

	/**
	 * Downloads queued songs until the queue is empty. Without a network it returns at once and
	 * the queue waits for the next start of the service.
	 */
	void downloadQueue() {
		String songId;
		String previousId = null;
		while (Connectivity.isNetworkOnline(context) && (songId = nextQueued()) != null) {
			if (songId.equals(previousId)) {
				// finishSong could not take it off the queue (database error): stop rather than loop.
				break;
			}
			previousId = songId;
			CommonFunctions.strCurrentDownload = songId;
			File mp3 = null;
			try {
				mp3 = downloadSong(songId);
			} catch (Exception e) {
				Log.w(getClass().getSimpleName(), "Download failed: " + songId + " (" + e + ")");
			}
			finishSong(songId, mp3);
			CommonFunctions.strCurrentDownload = "";
		}
	}

	/** True while DownloadsQueue holds a song. */
	boolean hasQueued() {
		return nextQueued() != null;
	}

	private String nextQueued() {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openDatabase();
			c = db.rawQuery("SELECT downloadId FROM DownloadsQueue ORDER BY rowid LIMIT 1", null);
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/** Where the song's audio is, as the player would ask AudioMack for it. */
	String streamURL(String songId) {
		return GetAudioMackStreamTask.retrieveStreamURL(songId, context.getString(R.string.clientID_AM), context.getString(R.string.clientSecret_AM));
	}

	/** Saves the song's mp3 (and the mixtape artwork once); answers the mp3 file. */
	private File downloadSong(String songId) throws IOException {
		String streamURL = streamURL(songId);
		if (streamURL == null || streamURL.equals("")) {
			throw new IOException("No stream URL");
		}
		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getPackageName());
		directory.mkdirs();
		File mp3 = new File(directory, songId + ".mp3");
		if (!mp3.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid song id: " + songId);
		}
		File part = new File(directory, songId + ".mp3.part");
		copyURL(streamURL, part);
		if (mp3.exists()) {
			mp3.delete();
		}
		if (!part.renameTo(mp3)) {
			part.delete();
			throw new IOException("Could not save " + mp3);
		}
		Log.i(getClass().getSimpleName(), "Saved " + mp3);
		saveArtwork(songId);
		return mp3;
	}

	/** The artwork of the song's mixtape, from Tracks through Songs, as <trackId>.jpg. */
	private void saveArtwork(String songId) {
		String trackId = null;
		String artworkURL = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openDatabase();
			c = db.rawQuery("SELECT Tracks.trackId, Tracks.artworkURL FROM Songs JOIN Tracks ON Tracks.trackId = Songs.trackId WHERE Songs.songId = ?", new String[] { songId });
			if (c.moveToFirst()) {
				trackId = c.getString(0);
				artworkURL = c.getString(1);
			}
		} catch (Exception e) {
			// No Songs or Tracks table yet: no artwork to save.
			Log.i(getClass().getSimpleName(), "No artwork for " + songId + " (" + e + ")");
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		if (trackId == null || artworkURL == null || artworkURL.equals("")) {
			return;
		}
		File jpg = context.getFileStreamPath(trackId + ".jpg");
		if (jpg.exists()) {
			return;
		}
		File part = context.getFileStreamPath(trackId + ".jpg.part");
		try {
			copyURL(artworkURL, part);
			Bitmap bitmap = BitmapFactory.decodeFile(part.getAbsolutePath());
			if (bitmap != null) {
				FileOutputStream out = new FileOutputStream(jpg);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Artwork not saved: " + artworkURL + " (" + e + ")");
		} finally {
			part.delete();
		}
	}

	/**
	 * Moves a downloaded song from the queue to Downloads. A song whose row left the queue while it
	 * was downloading was cancelled: its file is removed instead. A failed song just leaves the
	 * queue.
	 */
	private void finishSong(String songId, File mp3) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = openDatabase();
			db.beginTransaction();
			try {
				c = db.rawQuery("SELECT downloadId FROM DownloadsQueue WHERE downloadId = ?", new String[] { songId });
				boolean bStillQueued = c.moveToFirst();
				c.close();
				if (mp3 != null && bStillQueued) {
					db.execSQL("INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);", new Object[] { songId });
				} else if (mp3 != null) {
					Log.i(getClass().getSimpleName(), "Cancelled while downloading: " + songId);
					mp3.delete();
				}
				db.execSQL("DELETE FROM DownloadsQueue WHERE downloadId = ?;", new Object[] { songId });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private SQLiteDatabase openDatabase() {
		SQLiteDatabase db = context.openOrCreateDatabase(context.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
		db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
		return db;
	}

	private static boolean isDownloaded(SQLiteDatabase db, String songId) {
		Cursor c = db.rawQuery("SELECT downloadId FROM Downloads WHERE downloadId = ?", new String[] { songId });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private static void copyURL(String address, File target) throws IOException {
		URL url = new URL(address);
		HttpURLConnection connection = null;
		// HttpURLConnection does not follow redirects between http and https by itself.
		for (int i = 0; i < 5; i++) {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(false);
			int code = connection.getResponseCode();
			if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
				url = new URL(url, connection.getHeaderField("Location"));
				connection.disconnect();
				continue;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + url);
			}
			break;
		}
		InputStream in = connection.getInputStream();
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
			connection.disconnect();
		}
	}
}
