/*
 * A Robolectric test that drives the song downloader's queue from start to finish against a local
 * HTTP server. It first seeds the app database with a mixtape track, three songs and one finished
 * download, and overrides streamURL so each song id maps to a path on the server. Three
 * queueDownload calls build the queue. Then downloadQueue is called on the test thread, and the
 * test checks the requests the server saw, the queue and Downloads tables, and the files left on
 * disk. The server answers 404 for every path under /s4, so one song is expected to fail and leave
 * nothing behind.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongDownloaderTest {

	/**
	 * Queued songs are fetched in the order they were queued (saved songs left out, a re-queued
	 * song keeping its place); at the end the queue is empty, fetched songs are in Downloads with
	 * their mp3 and the mixtape artwork where the player and Saved screens look, and a song that
	 * could not be fetched is in neither table.
	 */
	@Test
	public void downloadsQueueInOrderAndEmptiesIt() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port; the real one is read back from getAddress when
		// base is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = path.equals("/art.png") ? png() : ("audio of " + path).getBytes(StandardCharsets.UTF_8);
			// Only s4 gets a 404, so it is expected to end up absent from Downloads, with neither
			// s4.mp3 nor s4.mp3.part in the folder.
			int code = path.startsWith("/s4") ? 404 : 200;
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			final String base = "http://localhost:" + server.getAddress().getPort();
			// IF NOT EXISTS keeps any schema the app already made; the test only needs these
			// columns to seed rows.
			SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.dbName), Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
			// trackType 1 with an artworkURL on the local server; the artwork is expected later as
			// m1.jpg in the app's files folder.
			db.execSQL("INSERT INTO Tracks(trackId, artworkURL, trackType) VALUES('m1', ?, 1)", new Object[] { base + "/art.png" });
			for (String song : new String[] { "s1", "s2", "s3" }) {
				db.execSQL("INSERT INTO Songs(songId, songTitle, trackId) VALUES(?, ?, 'm1')", new Object[] { song, "Song " + song });
			}
			// s1 is already saved, so queueing the mixtape must skip it.
			db.execSQL("INSERT INTO Downloads(downloadId) VALUES('s1')");
			db.close();

			// The override sends each song's audio request to the local server as /<songId>.mp3,
			// e.g. s3 becomes base + "/s3.mp3".
			SongDownloader downloader = new SongDownloader(app) {
				@Override
				String streamURL(String songId) {
					return base + "/" + songId + ".mp3";
				}
			};
			// Mixtape order is s3, s1, s2; once s1 is dropped and s4 is appended, the queue
			// asserted below is s3, s2, s4.
			JSONObject mixtape = new JSONObject().put("id", "m1").put("title", "Tape").put("tracks", new JSONArray()
					.put(song("s3")).put(song("s1")).put(song("s2")));
			downloader.queueDownload(mixtape);
			downloader.queueDownload(song("s4"));
			// Queueing s3 a second time must not add a row or move it; it keeps the first place.
			downloader.queueDownload(song("s3"));

			assertArrayEquals(new String[] { "s3", "s2", "s4" }, column(app, "SELECT downloadId FROM DownloadsQueue ORDER BY rowid"));
			// queueDownload starts SongDownloaderService; the test checks only the intent's target
			// and runs downloadQueue itself on this thread.
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SongDownloaderService.class.getName(), started.getComponent().getClassName());

			downloader.downloadQueue();

			// The art request is taken out because only the order of song fetches is asserted;
			// remove drops just its first occurrence.
			List<String> songRequests = new ArrayList<String>(requests);
			songRequests.remove("/art.png");
			assertEquals(java.util.Arrays.asList("/s3.mp3", "/s2.mp3", "/s4.mp3"), songRequests);
			assertEquals(0, column(app, "SELECT downloadId FROM DownloadsQueue").length);
			assertArrayEquals(new String[] { "s1", "s2", "s3" }, column(app, "SELECT downloadId FROM Downloads ORDER BY downloadId"));
			// After the queue is done, the shared current-download marker is expected to be back
			// to an empty string.
			assertEquals("", CommonFunctions.strCurrentDownload);

			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName());
			assertEquals("audio of /s3.mp3", new String(Files.readAllBytes(new File(dir, "s3.mp3").toPath()), StandardCharsets.UTF_8));
			assertTrue(new File(dir, "s2.mp3").exists());
			assertFalse(new File(dir, "s4.mp3").exists());
			assertFalse(new File(dir, "s4.mp3.part").exists());
			assertTrue(app.getFileStreamPath("m1.jpg").exists());
		} finally {
			server.stop(0);
		}
	}

	private static JSONObject song(String id) throws Exception {
		return new JSONObject().put("song_id", id).put("title", "Song " + id);
	}

	/**
	 * Opens the app database by name and returns column 0 of every row as a string, in the query's
	 * order, closing the cursor and the database before returning.
	 */
	private static String[] column(Context context, String sql) {
		SQLiteDatabase db = context.openOrCreateDatabase(context.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery(sql, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		db.close();
		return values.toArray(new String[0]);
	}

	/**
	 * Encodes a blank 4x4 RGB image as PNG bytes for /art.png; ImageIO's checked exceptions are
	 * rethrown unchecked.
	 */
	private static byte[] png() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
