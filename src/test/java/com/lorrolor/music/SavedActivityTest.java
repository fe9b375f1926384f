/*
 * Seeds the app database with the three tables SavedActivity reads: a single (trackType 0) with a
 * Downloads row and an mp3 file, and a mixtape (trackType 1) whose one song id is in Downloads. It
 * then builds SavedActivity and plays the single through MediaPlayerService. The sliding panel is
 * driven open by drawing frames, and play is toggled from the bottom bar. Finally the row's popup
 * menu deletes the single, which is checked through MusicPlayerActivityTest.isDownloaded and the
 * file.
 */
package com.lorrolor.music;

import static com.lorrolor.music.MusicPlayerActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrolor.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

	/**
	 * Saved lists the downloaded single and mixtape; a tap on the single opens the mini player,
	 * which plays the saved mp3 (play and pause from its bar, the panel open on the full player);
	 * Delete in the row's menu removes the row, the Downloads entry and the mp3.
	 */
	@Test
	public void listsSavedSongsPlaysOneInMiniPlayerAndDeletes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		// The columns must be the ones the app reads; IF NOT EXISTS avoids a failure if the tables
		// were already created.
		db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
		db.execSQL("INSERT INTO Tracks VALUES('1004', 'trending', 'Jules Okoro', 'Paper Planes Over Fifth', '', 'http://localhost/1004', 1726000000, 'http://localhost/shop/1004', 0, '')");
		db.execSQL("INSERT INTO Tracks VALUES('1001', 'mixtapes', 'Kilo Vance', 'Northside Tape Vol. 1', '', 'http://localhost/1001', 1726250400, '', 1, '')");
		db.execSQL("INSERT INTO Songs VALUES('2001', 'Intro', 1, '1001')");
		// The single's own id and the tape's song id 2001 are in Downloads, not the tape id 1001.
		db.execSQL("INSERT INTO Downloads VALUES('1004')");
		db.execSQL("INSERT INTO Downloads VALUES('2001')");
		db.close();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName());
		dir.mkdirs();
		final File mp3 = new File(dir, "1004.mp3");
		// Three bytes are enough because the shadow player uses the media info registered for this
		// path, 3000 ms long.
		Files.write(mp3.toPath(), new byte[] { 1, 2, 3 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

		final SavedActivity activity = Robolectric.buildActivity(SavedActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// Four rows for one saved single and one saved tape; row 1 is the single, as checked next.
		waitFor(new Callable<Boolean>() { public Boolean call() { return list.getAdapter() != null && list.getAdapter().getCount() == 4; } });
		// Creates the list's child views so that getChildAt returns rows.
		shadowOf(list).populateItems();
		assertEquals("Paper Planes Over Fifth", ((TextView) list.getChildAt(1).findViewById(R.id.titleTextView)).getText().toString());

		shadowOf(list).performItemClick(1);
		// Advances the looper by 300 ms so the mini player's delayed load can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final MediaPlayerService service = MediaPlayerService.getInstance();
		waitFor(new Callable<Boolean>() { public Boolean call() { return service.isPlaying(); } });
		assertEquals(mp3.getAbsolutePath(), service.getCurrentURL());
		// frames of the panel's slide (software drawing runs its scroller)
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50 && activity.mMiniPlayer.getPanelState() != PanelState.EXPANDED; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			activity.getWindow().getDecorView().draw(canvas);
		}
		assertEquals(PanelState.EXPANDED, activity.mMiniPlayer.getPanelState());
		// The title inside the expanded panel's player layout must be the single's.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playerLayout).getVisibility());
		assertEquals("Paper Planes Over Fifth", ((TextView) activity.findViewById(R.id.playerLayout).findViewById(R.id.titleTextViewPlayer)).getText().toString());

		activity.findViewById(R.id.bottombar_play).performClick();
		// The bottom bar's play button toggles between pause and play on the same service.
		assertFalse(service.isPlaying());
		activity.findViewById(R.id.bottombar_play).performClick();
		assertTrue(service.isPlaying());

		list.getChildAt(1).findViewById(R.id.moreButton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(android.R.id.list);
		// The popup's content is either a ListView itself or holds one under android.R.id.list;
		// item 0 is Delete.
		shadowOf(menu != null ? menu : (ListView) popup.getContentView()).performItemClick(0);
		// The deletion is asynchronous, so the test waits for the mp3 to disappear before checking
		// the Downloads row.
		waitFor(new Callable<Boolean>() { public Boolean call() { return !mp3.exists(); } });
		assertFalse(MusicPlayerActivityTest.isDownloaded(activity, "1004"));
	}
}
