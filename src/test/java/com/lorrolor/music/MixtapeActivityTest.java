/*
 * Walks MixtapeActivity in from the music list. MusicListingActivityTest.open sets the preferences
 * and starts the list, and a tap on the first row yields the intent from which the mixtape is
 * built. One song is then played, saved through SongDownloaderService, deleted and shared. State
 * passes through the FeedAccount singleton, the Downloads table of the app database and the public
 * Downloads directory, and saved reads that table directly. The second test reaches a tape from a
 * JSON feed and checks that MediaPlayerService plays the song that was tapped.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MixtapeActivityTest {

	/** A tape tapped in the list: its songs, one played, saved and deleted, the tape shared. */
	@Test
	public void songsPlaySaveDeleteShare() throws Exception {
		StandInServer.startOnce();
		Application app = RuntimeEnvironment.getApplication();
		MusicListingActivity listing = MusicListingActivityTest.open("6", "OWNER_AUDIOMACK", "contraband").get();
		final ListView list = (ListView) listing.findViewById(R.id.musicListView);
		// The list loads asynchronously; waitFor runs the main looper until the adapter exists and
		// holds more than one row.
		MusicListingActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The click only records the started intent, so the test builds MixtapeActivity itself
		// from that intent.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MixtapeActivity.class.getName(), intent.getComponent().getClassName());

		MixtapeActivity tape = Robolectric.buildActivity(MixtapeActivity.class, intent).setup().get();
		final ListView songs = (ListView) tape.findViewById(R.id.itemsListView);
		// Two rows come before the songs, followed by the tape's three songs; this is why the
		// first song is at adapter position 2, which its "1." track number confirms.
		assertEquals(2 + 3, songs.getAdapter().getCount());
		View first = songs.getAdapter().getView(2, null, songs);
		assertEquals("1.", ((TextView) first.findViewById(R.id.trackNumber)).getText().toString());
		assertEquals("Intro", ((TextView) first.findViewById(R.id.titleTextView)).getText().toString());

		// play: the player takes the song's place in the tape 0-based
		songs.performItemClick(first, 2, 2);
		// Adapter position 2 became track index 0, so the two leading rows are not counted in the
		// player's indexes.
		assertEquals(0, FeedAccount.getInstance().getTrackIndex());
		assertEquals(0, FeedAccount.getInstance().getSelectionIndexPlayer());

		// save: queued, then downloaded by the service
		songs.getAdapter().getView(2, null, songs).findViewById(R.id.btnSave).performClick();
		// The save click starts a service instead of downloading in place; Robolectric only
		// records that intent, so the service is created with it and given one start command
		// (flags 0, startId 1).
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SongDownloaderService.class, service).create().startCommand(0, 1);
		// the page redraws each second while songs are pending
		MusicListingActivityTest.waitFor(() -> {
			// Each pass advances the main looper by one second so the page's periodic redraw runs;
			// the button's drawable changing to trash_default shows that the row was redrawn as
			// saved.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ImageView button = (ImageView) songs.getAdapter().getView(2, null, songs).findViewById(R.id.btnSave);
			return saved("2001") && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.trash_default;
		});

		// Saved songs are kept as Downloads/<package>/<songId>.mp3, the same layout that
		// MusicPlayerActivityTest checks.
		File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName() + "/2001.mp3");
		assertTrue(mp3.exists());

		// delete: the trash button of the saved song, confirmed
		songs.getAdapter().getView(2, null, songs).findViewById(R.id.btnSave).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the deletion work posted after the confirmation, before the table row and the file
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(saved("2001"));
		assertFalse(mp3.exists());

		// share: the menu's share, by email
		shadowOf(tape).clickMenuItem(R.id.shareButtonMenu);
		// Item 0 of the share dialog is email; the send intent arrives wrapped in a chooser, with
		// the real intent in EXTRA_INTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is also the assertion message, so a failure shows the subject that was
		// actually sent.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Kilo Vance - Northside Tape Vol. 1"));
	}

	/** A tape in a JSON music feed: the mixtape lists its songs, and a song tapped plays. */
	@Test
	public void jsonFeedTapeListsAndPlaysItsSongs() throws Exception {
		StandInServer.startOnce();
		// The shadow player needs media info for the song's URL before it can prepare it: 3000 ms
		// long, with 0 ms of preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.BASE + "/audio/2002.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Source 7 with a searchURL value is the combination that MusicListingActivityTest expects
		// to give AT_JSONFEED.
		MusicListingActivity listing = MusicListingActivityTest.open("7", "OWNER_MUSICFEED", MusicListingActivityTest.BASE + "searchURL?source=mixtapes").get();
		final ListView list = (ListView) listing.findViewById(R.id.musicListView);
		MusicListingActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		MixtapeActivity tape = Robolectric.buildActivity(MixtapeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		ListView songs = (ListView) tape.findViewById(R.id.itemsListView);
		assertEquals(2 + 3, songs.getAdapter().getCount());
		// Position 3 is the tape's second song, one past the first song at position 2.
		View second = songs.getAdapter().getView(3, null, songs);
		assertEquals("Corner Store", ((TextView) second.findViewById(R.id.titleTextView)).getText().toString());
		songs.performItemClick(second, 3, 3);
		// Waits for the player to report playing and for its URL to be song 2002's; a playing
		// state alone could belong to an earlier song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the mini player loads the song after a short delay
		MusicListingActivityTest.waitFor(() -> MediaPlayerService.getInstance().isPlaying() && MediaPlayerService.getInstance().getCurrentURL().endsWith("/2002.mp3"));
	}

	/**
	 * Looks up a Downloads row by id in the database named by the dbName resource; the cursor
	 * closes first and the database is closed in finally.
	 */
	static boolean saved(String id) {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.dbName), 0, null);
		try (Cursor c = db.rawQuery("SELECT downloadId FROM Downloads WHERE downloadId = ?", new String[] { id })) {
			return c.moveToNext();
		} finally {
			db.close();
		}
	}
}
