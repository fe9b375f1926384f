/*
 * Tests MusicPlayerActivity opened the way a list opens it. openPlayer puts Audiomack tracks into
 * FeedAccount with selection 0 and builds the activity, and waitForPlaying polls the
 * MediaPlayerService singleton for the expected song URL. setUp starts StandInServer and registers
 * ShadowMediaPlayer media info for three song URLs, so the shadow player can prepare them. One
 * test goes through the player's controls, and the other runs with NotSaved resources.
 * isDownloaded and waitFor are also used by SavedActivityTest.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.OneStringResources;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

	@Before
	public void setUp() {
		StandInServer.startOnce();
		// Each of the three songs is 3000 ms long with no preparation delay; the seek and repeat
		// checks depend on that length.
		for (String id : new String[] { "1004", "1005", "1006" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.BASE + "/audio/" + id + ".mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	/**
	 * Opened from the music list on a single, the player plays it (MediaPlayerService reports it
	 * playing); pause and play, seek, next, the thumbnail strip, repeat at the end of the list,
	 * download and delete of the current track and share work from its controls.
	 */
	@Test
	public void playsTrackFromListWithItsControls() throws Exception {
		final FeedAccount account = FeedAccount.getInstance();
		// Selection index 0 makes 1004 the first song played, followed by 1005 and 1006.
		final MusicPlayerActivity activity = openPlayer(new JSONArray().put(track("1004")).put(track("1005")).put(track("1006")));
		final MediaPlayerService service = MediaPlayerService.getInstance();
		waitForPlaying("1004");
		assertTrue(service.isCurrentSelectionPlaying());
		assertEquals("Song 1004", ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).getText().toString());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under the activity's NOTIFICATION_ID carries the current song's
		// title.
		assertEquals("Song 1004", shadowOf(nm).getNotification(MusicPlayerActivity.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));

		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(service.isCurrentSelectionPaused());
		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(service.isPlaying());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
		// Progress counts as a percentage of the duration when fromUser is true: 50 of 3000 ms
		// gives 1500 ms, which is checked to within 100 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true); // per cent
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getCurrentPosition(), 100);

		activity.findViewById(R.id.fowardButton).performClick();
		waitForPlaying("1005");
		assertEquals(1, account.getSelectionIndex());
		assertEquals("Song 1005", ((TextView) activity.findViewById(R.id.titleTextViewPlayer)).getText().toString());

		// repeat on the last item: at its end the list starts again
		activity.findViewById(R.id.fowardButton).performClick();
		waitForPlaying("1006");
		// Repeat is turned on while 1006, the last item, plays; idling for 4 seconds runs the
		// clock past its 3000 ms end, so the list must restart at index 0 with 1004.
		activity.findViewById(R.id.repeatButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitForPlaying("1004");
		assertEquals(0, account.getSelectionIndex());

		// the strip shows the items after this one; a tap plays one
		final ViewGroup strip = (ViewGroup) activity.findViewById(R.id.layoutSearch);
		// Thumbnails appear only once loaded; with 1004 playing, child 0 is the next item, 1005,
		// which the tap must then play.
		waitFor(new Callable<Boolean>() { public Boolean call() { return strip.getChildAt(0) instanceof ImageView; } });
		strip.getChildAt(0).performClick();
		waitForPlaying("1005");
		downloadsThenDeletes(activity, "1005");

		shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
		waitFor(new Callable<Boolean>() { public Boolean call() { return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); } });
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the share dialog is SMS, and its body must carry the permalink_url of the
		// current track, 1005.
		shadowOf(share.getListView()).performItemClick(1);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertTrue(sms.getStringExtra("sms_body").contains("http://localhost/song/1005"));
	}

	/** Resources of a build without a Saved list (allowSaved N); nothing else differs. */
	@Implements(Resources.class)
	public static class NotSaved extends OneStringResources {
		/**
		 * Resources in which only allowSaved is replaced, here with "N".
		 */
		public NotSaved() {
			super(R.string.allowSaved, "N");
		}
	}

	/** Without a Saved list, a track with a download link is still saved under its id, where playback and delete look for it. */
	@Test
	@Config(shadows = NotSaved.class)
	public void downloadLinkSavesUnderTheTrackId() throws Exception {
		// Only this test gives the track a download_url, which is the link the save is made from.
		MusicPlayerActivity activity = openPlayer(new JSONArray().put(track("1005").put("download_url", StandInServer.BASE + "/audio/1005.mp3")));
		waitForPlaying("1005");
		downloadsThenDeletes(activity, "1005");
	}

	private static JSONObject track(String id) throws Exception {
		// Builds a track with the fields the player reads; its duration matches the registered
		// media info, and permalink_url is what sharing sends.
		return new JSONObject().put("id", id).put("title", "Song " + id).put("artist", "Artist " + id)
				.put("artwork_url", StandInServer.BASE + "/images/art-single-1.png").put("duration", 3000d)
				.put("permalink_url", "http://localhost/song/" + id);
	}

	/** Opens the player on the first of these Audiomack tracks, as the music list does. */
	private static MusicPlayerActivity openPlayer(JSONArray tracks) {
		// The account type and selection index tell the player to read the Audiomack track array
		// at index 0.
		FeedAccount account = FeedAccount.getInstance();
		account.setAmTrackArray(tracks);
		account.setSelectionIndex(0);
		account.setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
		return Robolectric.buildActivity(MusicPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), MusicPlayerActivity.class)
				.putExtra("accttype", "").putExtra("btnBack", "Music").putExtra("origin", "MusicListingFragment")).setup().get();
	}

	/** The download control saves the playing track as Downloads/<package>/<id>.mp3; the delete control then removes it. */
	private static void downloadsThenDeletes(final MusicPlayerActivity activity, final String id) throws Exception {
		// The download is expected at Downloads/<package>/<id>.mp3.
		File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + "/" + id + ".mp3");
		// The shadow environment is set to report external storage as mounted before the download
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.buyDownloadButton).performClick();
		// The Downloads row can appear before or after the file has been written, so the non-empty
		// file is checked once the row is seen.
		waitFor(new Callable<Boolean>() { public Boolean call() { return isDownloaded(activity, id); } });
		assertTrue(mp3.length() > 0);
		// Runs the UI updates posted after the download before the delete control is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.buyDownloadImageButton).performClick();
		// The delete asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(isDownloaded(activity, id));
		assertFalse(mp3.exists());
	}

	private static void waitForPlaying(final String id) throws Exception {
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return MediaPlayerService.getInstance().isPlaying() && MediaPlayerService.getInstance().getCurrentURL().endsWith("/" + id + ".mp3"); } });
	}

	static boolean isDownloaded(Context context, String id) {
		// Counts Downloads rows for the id; an SQLiteException, such as one thrown when the table
		// does not exist yet, counts as not downloaded.
		SQLiteDatabase db = context.openOrCreateDatabase(context.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		try {
			return android.database.DatabaseUtils.longForQuery(db, "SELECT count(*) FROM Downloads WHERE downloadId = ?", new String[] { id }) > 0;
		} catch (android.database.sqlite.SQLiteException e) {
			return false;
		} finally {
			db.close();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Same polling as MusicListingActivityTest.waitFor but with a 20 ms pause; it also gives
		// up after 10 seconds and fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
