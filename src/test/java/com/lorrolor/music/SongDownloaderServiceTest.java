package com.lorrolor.music;

import static com.lorrolor.music.MusicPlayerActivityTest.isDownloaded;
import static com.lorrolor.music.MusicPlayerActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lorrolor.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongDownloaderServiceTest {

	/**
	 * A mixtape song queued as the mixtape screen queues it is fetched by the service (started as
	 * Android starts it) from the stand-in's play URL into <Downloads>/<package>/<song_id>.mp3, where
	 * the player and the Saved screens look, and recorded in Downloads.
	 */
	@Test
	public void serviceDownloadsQueuedSong() throws Exception {
		StandInServer.startOnce();
		final Application app = RuntimeEnvironment.getApplication();
		JSONObject song = new JSONObject().put("song_id", "2002").put("title", "Corner Store");
		new SongDownloader(app).queueDownload(new JSONObject().put("id", "1001").put("tracks", new JSONArray().put(song)));

		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SongDownloaderService.class, started).create().startCommand(0, 1);
		final File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName() + "/2002.mp3");
		waitFor(new Callable<Boolean>() { public Boolean call() { return isDownloaded(app, "2002"); } });
		assertTrue(mp3.exists());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/audio/tone.mp3")), Files.readAllBytes(mp3.toPath()));
	}
}
