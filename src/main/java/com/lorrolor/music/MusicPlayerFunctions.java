/*
 * Control runs from initPlayer's button listeners and from loadCurrentTrack into
 * startCurrentTrack. That method picks a source by the player's account type and ends in play,
 * which hands a URL or saved file path to MediaPlayerService.loadTrackURL. A failure at any step
 * shows the same toast through showError. The service's callbacks may arrive off the main thread,
 * so each one is posted there through onUiThread before views change. State is shared with the
 * FeedAccount and MediaPlayerService singletons: the player selection and trackIndex live in
 * FeedAccount, and the service has one delegate at a time, which decides which player's controls
 * act and which screen shows progress.
 */
package com.lorrolor.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.soundcloud.api.Stream;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The mini player of a BVActivity: the bar at the bottom of the sliding panel (miniView) and the
 * full player inside the panel (playerLayout). It plays what FeedAccount's player fields point at
 * (account type, json key and selection index "Player", and the 0-based part of an album in
 * trackIndex) through MediaPlayerService, of which it is the delegate while it plays: a saved copy
 * under <public Downloads>/<package>/<id>.mp3 first, else the item's stream (AudioMack ids through
 * GetAudioMackStreamTask, SoundCloud through MusicPlayerActivity.SoundCloudAPIResolveTask, feeds
 * and JSON feeds directly, live radio from radio.FeedAccount with its ICY title). When a track
 * ends it moves to the next album part, then to the next item; the arrows do the same by hand.
 * Every view is looked up inside miniView or playerLayout and may be missing.
 */
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate {
	/**
	 * While playing, the seek bar and time labels are polled once per interval instead of relying
	 * only on service callbacks.
	 */
	private static final int PROGRESS_INTERVAL_MS = 1000;

	private BVActivity activity;
	/**
	 * One-shot flag: loadCurrentTrack reads it and clears it before starting a track.
	 */
	private boolean bNextTrack = false;
	/**
	 * Main-looper handler, used for progress polling and for moving service and task callbacks
	 * onto the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * URL of the artwork download in flight, so a repeated refresh does not start a second
	 * download of the same image.
	 */
	private String sImageURL = null;

	/**
	 * Reschedules itself only while the service is playing, so a pause ends the chain;
	 * updatePlayState starts it again.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			updateProgress();
			if (MediaPlayerService.getInstance().isPlaying()) {
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public MusicPlayerFunctions(BVActivity activity) {
		this.activity = activity;
	}

	/** Wires the full player's buttons and seek bar (the mini bar's button is BVActivity's). */
	public void initPlayer() {
		MediaPlayerService.getInstance().setActivity(activity);

		View playPause = playerView(R.id.playPauseButton);
		if (playPause != null) {
			playPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When this player owns a prepared track, the button toggles it; otherwise,
					// with nothing prepared or another delegate in charge, it loads and starts the
					// current selection.
					if (MediaPlayerService.getInstance().isPrepared() && MediaPlayerService.getInstance().isCurrentDelegate(MusicPlayerFunctions.this))
						MediaPlayerService.getInstance().togglePlayPause();
					else
						loadCurrentTrack();
				}
			});
		}
		View forward = playerView(R.id.fowardButton);
		if (forward != null) {
			forward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveBy(1);
				}
			});
		}
		View backward = playerView(R.id.backwardButton);
		if (backward != null) {
			backward.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveBy(-1);
				}
			});
		}
		SeekBar seekBar = (SeekBar) playerView(R.id.seekBarPlayer);
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek; updateProgress calls setProgress with fromUser false,
					// so it never feeds back into seekTo. Progress is in milliseconds because
					// updateProgress sets the maximum to the duration.
					if (fromUser && MediaPlayerService.getInstance().isCurrentDelegate(MusicPlayerFunctions.this))
						MediaPlayerService.getInstance().seekTo(progress);
				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
		}
	}

	/** true: the next loadCurrentTrack starts the current item even if it is already loaded. */
	public void setNextTrack(boolean bNextTrack) {
		this.bNextTrack = bNextTrack;
	}

	/**
	 * Shows the current item and, unless it is already this player's loaded track (and no reload
	 * was asked for), starts it.
	 */
	public void loadCurrentTrack() {
		MediaPlayerService service = MediaPlayerService.getInstance();
		// This must be read before setDelegate below, since afterwards isCurrentDelegate(this)
		// would always be true.
		boolean bLoaded = service.isCurrentDelegate(this) && (service.isPlaying() || service.isPrepared());
		service.setActivity(activity);
		service.setDelegate(this);
		service.setPlayerOpen(true);
		setPlayerContent();
		// Example: reopening the panel on the track already playing only refreshes the views,
		// while moveBy sets the flag so the new selection starts.
		if (!bNextTrack && bLoaded) {
			return;
		}
		bNextTrack = false;
		startCurrentTrack();
	}

	/** Refreshes title, artist, artwork and play state for the current item. */
	public void setPlayerContent() {
		FeedAccount.AccountType type = FeedAccount.getInstance().getAcctTypePlayer();
		if (type == null) {
			return;
		}
		// Another screen's mini player may be the delegate; this screen's one takes its place
		// (same class, so playback goes on).
		if (MediaPlayerService.getInstance().isCurrentDelegate(this)) {
			MediaPlayerService.getInstance().setDelegate(this);
		}
		String title = "";
		String artist = "";
		String imageURL = null;
		String localImageId = null;
		try {
			// Live radio takes title and picture from radio.FeedAccount by its own selection
			// index, not by the player index.
			if (type == FeedAccount.AccountType.AT_LISTENLIVE) {
				com.lorrolor.radio.FeedAccount radio = com.lorrolor.radio.FeedAccount.getInstance();
				title = entry(radio.getTitleArray(), radio.getSelectionIndex());
				artist = "Live Stream";
				imageURL = entry(radio.getPicArray(), radio.getSelectionIndex());
			} else if (isFeedType(type)) {
				Map<String, String> item = currentFeedItem();
				if (item != null) {
					title = value(item.get("title"));
					// The artist comes from itunes:author, then dc:creator, else stays empty.
					artist = item.get("itunes:author") != null ? item.get("itunes:author") : value(item.get("dc:creator"));
					// The item's own iTunes image wins; otherwise the feed-wide image is shown.
					imageURL = item.get("itunes:image:href") != null ? item.get("itunes:image:href") : FeedAccount.getInstance().getFeedImageURL();
				}
			} else {
				JSONObject track = currentJSONTrack();
				if (track != null) {
					title = track.optString("title");
					JSONObject part = currentPart(track);
					// A non-empty album part title replaces the album title.
					if (part != null && !part.optString("title").equals("")) {
						title = part.optString("title");
					}
					artist = track.optString("artist");
					// The artist falls back from artist to artist_name to the user's username.
					if (artist.equals("")) {
						artist = track.optString("artist_name");
					}
					if (artist.equals("") && track.optJSONObject("user") != null) {
						artist = track.optJSONObject("user").optString("username");
					}
					imageURL = track.optString("artwork_url");
					if (imageURL.equals("") && track.optJSONObject("user") != null) {
						imageURL = track.optJSONObject("user").optString("avatar_url");
					}
					// The track id lets showArtwork look for a saved <id>.jpg before using the
					// URL.
					localImageId = track.optString("id");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After an exception above, whatever was filled so far is still shown and missing values
		// stay empty.
		setText(miniView(R.id.titleTextView), title);
		setText(miniView(R.id.artistTextView), artist);
		setText(playerView(R.id.titleTextViewPlayer), title);
		setText(playerView(R.id.artistTextView), artist);
		showArtwork(imageURL, localImageId);
		updatePlayState();
	}

	/** Hides the panel; playback is left as it is. */
	public void closeMiniPlayer() {
		// Stops progress ticks while the panel is hidden.
		handler.removeCallbacks(progressRunnable);
		if (activity.mMiniPlayer != null) {
			activity.mMiniPlayer.setPanelState(PanelState.HIDDEN);
		}
	}

	/**
	 * true (panel collapsed): the mini bar is shown and the full player hidden behind it; false
	 * (panel open): the other way round.
	 */
	public void moveToolbar(boolean bCollapsed) {
		View mini = activity.findViewById(R.id.miniView);
		View player = activity.findViewById(R.id.playerLayout);
		if (mini != null) {
			mini.setVisibility(bCollapsed ? View.VISIBLE : View.GONE);
			if (bCollapsed) {
				mini.bringToFront();
			}
		}
		if (player != null) {
			// INVISIBLE keeps the full player laid out while the mini bar covers it.
			player.setVisibility(bCollapsed ? View.INVISIBLE : View.VISIBLE);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Choosing and starting the track

	private void startCurrentTrack() {
		FeedAccount.AccountType type = FeedAccount.getInstance().getAcctTypePlayer();
		if (type == null) {
			return;
		}
		// Metadata fetching is on only for live radio, and is set before the stream loads so it
		// matches that stream.
		MediaPlayerService.getInstance().retreiveMetadata(type == FeedAccount.AccountType.AT_LISTENLIVE);
		try {
			switch (type) {
			case AT_LISTENLIVE: {
				com.lorrolor.radio.FeedAccount radio = com.lorrolor.radio.FeedAccount.getInstance();
				// entry gives null for a bad index, and play then shows the error toast.
				play(entry(radio.getStreamArray(), radio.getSelectionIndex()));
				break;
			}
			case AT_MUSICFEED:
			case AT_MUSICFEED2:
			case AT_BLOGTALK: {
				Map<String, String> item = currentFeedItem();
				play(item == null ? null : item.get("media:url"));
				break;
			}
			case AT_MIXCLOUD:
				// The Mixcloud widget needs the full-screen player.
				FeedAccount.getInstance().setAcctType(type);
				// The player's type and index are copied into FeedAccount's general fields before
				// the full-screen activity starts.
				FeedAccount.getInstance().setSelectionIndex(FeedAccount.getInstance().getSelectionIndexPlayer());
				closeMiniPlayer();
				activity.startActivity(new Intent(activity, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("origin", activity.getClass().getSimpleName()));
				break;
			default:
				// Every remaining type, SoundCloud included, is read from the JSON array that
				// currentArray picks.
				startJSONTrack(type, currentJSONTrack());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showError();
		}
	}

	private void startJSONTrack(FeedAccount.AccountType type, JSONObject track) throws Exception {
		if (track == null) {
			showError();
			return;
		}
		// For an album, only the part's song_id is used: a saved copy first, else AudioMack; the
		// album's own id and stream are ignored.
		JSONObject part = currentPart(track);
		if (part != null) {
			String songId = part.optString("song_id");
			if (!playSaved(songId)) {
				playAudioMack(songId);
			}
			return;
		}
		String id = track.optString("id");
		if (playSaved(id)) {
			return;
		}
		String streamingURL = track.optString("streaming_url");
		if (type == FeedAccount.AccountType.AT_SOUNDCLOUD) {
			resolveSoundCloud(track.optString("stream_url"));
		} else if (type == FeedAccount.AccountType.AT_JSONFEED) {
			play(streamingURL);
		} else if (type == FeedAccount.AccountType.AT_AUDIOMACK_DICT && !streamingURL.equals("") && !track.optString("audioSource", "6").equals("6")) {
			// Saved or searched items from other sources carry their own stream.
			play(streamingURL);
		} else {
			playAudioMack(id);
		}
	}

	private void play(String url) {
		// Every resolver ends here, so an empty result such as the "" from a failed AudioMack
		// request becomes the error toast.
		if (url == null || url.equals("")) {
			showError();
			return;
		}
		try {
			Log.i(getClass().getSimpleName(), "Load Track URL: " + url);
			// The delegate is claimed again at load time, since play may run later from a task
			// callback.
			MediaPlayerService.getInstance().setDelegate(this);
			MediaPlayerService.getInstance().loadTrackURL(url);
		} catch (Exception e) {
			e.printStackTrace();
			showError();
		}
	}

	/** Plays the saved copy of id when Downloads lists it and its file is there. */
	private boolean playSaved(String id) {
		// The database row is checked first; a listed id whose file is gone also falls through to
		// streaming.
		if (id == null || id.equals("") || !isDownloaded(id)) {
			return false;
		}
		File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + "/" + id + ".mp3");
		if (!mp3.exists()) {
			return false;
		}
		play(mp3.getAbsolutePath());
		return true;
	}

	private void playAudioMack(String id) {
		if (id == null || id.equals("")) {
			showError();
			return;
		}
		// The request runs in the background and the delegate is called in onPostExecute, so play
		// runs on the UI thread.
		new GetAudioMackStreamTask(new GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate() {
			public void playAudioMackStream(String trackURL) {
				play(trackURL);
			}
		}, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM)).execute(id);
	}

	private void resolveSoundCloud(String streamURL) {
		if (streamURL == null || streamURL.equals("")) {
			showError();
			return;
		}
		new MusicPlayerActivity.SoundCloudAPIResolveTask(new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
			public void resolveResult(Stream stream) {
				play(stream == null ? null : stream.streamUrl);
			}

			public void resolveError(Exception error) {
				// The error is posted to the main handler so the toast and view updates run on the
				// UI thread.
				handler.post(new Runnable() {
					public void run() {
						showError();
					}
				});
			}
		}).execute(streamURL);
	}

	/**
	 * Steps one track forward (1) or back (-1): through the parts of an album first, then through
	 * the items. At either end of the list nothing changes.
	 */
	private void moveBy(int step) {
		FeedAccount account = FeedAccount.getInstance();
		FeedAccount.AccountType type = account.getAcctTypePlayer();
		if (type == null || type == FeedAccount.AccountType.AT_LISTENLIVE || type == FeedAccount.AccountType.AT_MIXCLOUD) {
			return;
		}
		JSONObject track = isFeedType(type) ? null : currentJSONTrack();
		// Only JSON items can carry album parts, so feed types step straight through items.
		JSONArray parts = track == null ? null : track.optJSONArray("tracks");
		if (parts != null && parts.length() > 0) {
			// Example: with a 3-part album on part 2, step 1 gives 3, which is out of range, so
			// the code moves on to the next item.
			int part = partNumber(parts) + step;
			if (part >= 0 && part < parts.length()) {
				account.setTrackIndex(part);
				setNextTrack(true);
				loadCurrentTrack();
				return;
			}
		}
		int index = account.getSelectionIndexPlayer() + step;
		// At either end nothing changes, so when the last track ends, playback just stops.
		if (index < 0 || index >= itemCount(type)) {
			return;
		}
		account.setSelectionIndexPlayer(index);
		JSONArray items = isFeedType(type) ? null : currentArray(type);
		JSONObject next = items == null ? null : items.optJSONObject(index);
		JSONArray nextParts = next == null ? null : next.optJSONArray("tracks");
		// Going back lands on the last part of the previous album, going on on its first part.
		account.setTrackIndex(step < 0 && nextParts != null ? nextParts.length() - 1 : 0);
		setNextTrack(true);
		loadCurrentTrack();
	}

	// ----------------------------------------------------------------------------------------
	// The current item

	private static boolean isFeedType(FeedAccount.AccountType type) {
		return type == FeedAccount.AccountType.AT_MUSICFEED || type == FeedAccount.AccountType.AT_MUSICFEED2 || type == FeedAccount.AccountType.AT_BLOGTALK;
	}

	private Map<String, String> currentFeedItem() {
		// AT_MUSICFEED2 reads the second item list, while the other feed types share the first.
		List<Map<String, String>> items = FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2
				? FeedAccount.getInstance().getFeedItems2() : FeedAccount.getInstance().getFeedItems();
		int index = FeedAccount.getInstance().getSelectionIndexPlayer();
		return (items != null && index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	private JSONArray currentArray(FeedAccount.AccountType type) {
		FeedAccount account = FeedAccount.getInstance();
		switch (type) {
		case AT_AUDIOMACK:
			return account.getAmTrackArray();
		case AT_AUDIOMACK2:
			return account.getAmTrackArray2();
		case AT_AUDIOMACK3:
			return account.getAmTrackArray3();
		case AT_AUDIOMACK4:
			return account.getAmTrackArray4();
		case AT_AUDIOMACK5:
			return account.getAmTrackArray5();
		case AT_AUDIOMACK_DICT:
			// Dictionary items are keyed by the player's json key, and JSON feed and Mixcloud
			// items by the feed URL.
			return account.getAmTrackArrayDict(account.getJsonKeyPlayer());
		case AT_JSONFEED:
		case AT_MIXCLOUD:
			return account.getAmTrackArrayDict(account.getFeedURL());
		default:
			return account.getScTrackArray();
		}
	}

	private JSONObject currentJSONTrack() {
		JSONArray items = currentArray(FeedAccount.getInstance().getAcctTypePlayer());
		// optJSONObject gives null for an out-of-range index or a non-object entry.
		return items == null ? null : items.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
	}

	/** The album part being played (trackIndex, 0-based, kept within the album), or null for a single. */
	private JSONObject currentPart(JSONObject track) {
		JSONArray parts = track.optJSONArray("tracks");
		if (parts == null || parts.length() == 0) {
			return null;
		}
		return parts.optJSONObject(partNumber(parts));
	}

	private static int partNumber(JSONArray parts) {
		int part = FeedAccount.getInstance().getTrackIndex();
		// Clamps a stale index into the album: with 4 parts, 7 becomes 3 and -1 becomes 0.
		return Math.max(0, Math.min(parts.length() - 1, part));
	}

	private int itemCount(FeedAccount.AccountType type) {
		if (isFeedType(type)) {
			// This must choose the same list as currentFeedItem so that moveBy's bounds match what
			// is played.
			List<Map<String, String>> items = type == FeedAccount.AccountType.AT_MUSICFEED2 ? FeedAccount.getInstance().getFeedItems2() : FeedAccount.getInstance().getFeedItems();
			return items == null ? 0 : items.size();
		}
		JSONArray items = currentArray(type);
		return items == null ? 0 : items.length();
	}

	private boolean isDownloaded(String id) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			// The database is opened and closed on each check; the finally block closes both the
			// cursor and the database.
			db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			c = db.rawQuery("SELECT downloadId FROM Downloads WHERE downloadId = ?", new String[] { id });
			// True only when a row with this id exists.
			return c.moveToFirst();
		} catch (Exception e) {
			// No Downloads table yet: nothing saved.
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private static String entry(String[] array, int index) {
		// Null for a missing array or an index outside it.
		return (array != null && index >= 0 && index < array.length) ? array[index] : null;
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	// ----------------------------------------------------------------------------------------
	// Views

	private View miniView(int id) {
		View mini = activity.findViewById(R.id.miniView);
		return mini == null ? null : mini.findViewById(id);
	}

	private View playerView(int id) {
		View player = activity.findViewById(R.id.playerLayout);
		return player == null ? null : player.findViewById(id);
	}

	private static void setText(View view, String text) {
		// instanceof is false for null, so a missing view is skipped.
		if (view instanceof TextView) {
			((TextView) view).setText(text == null ? "" : text);
		}
	}

	/** A saved <id>.jpg first, then the image cache, then the network. */
	private void showArtwork(String imageURL, String localImageId) {
		final ImageView mini = (ImageView) miniView(R.id.thumbImageView);
		final ImageView full = (ImageView) playerView(R.id.albumImageView);
		if (mini == null && full == null) {
			return;
		}
		Bitmap bitmap = null;
		if (localImageId != null && !localImageId.equals("")) {
			// Looks in the app's private files directory.
			File jpg = activity.getFileStreamPath(localImageId + ".jpg");
			if (jpg.exists()) {
				bitmap = BitmapFactory.decodeFile(jpg.getAbsolutePath());
			}
		}
		if (bitmap == null && imageURL != null && !imageURL.equals("")) {
			bitmap = FeedAccount.getInstance().getImage(imageURL);
		}
		if (bitmap != null) {
			setImage(mini, full, bitmap);
			return;
		}
		// With no bitmap, nothing is fetched when there is no URL or the same URL is already
		// downloading.
		if (imageURL == null || imageURL.equals("") || imageURL.equals(sImageURL)) {
			return;
		}
		sImageURL = imageURL;
		final String url = imageURL;
		new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
			public void imageDownloadFinished(ImageView view, Bitmap image) {
				// Cleared whether or not the download worked, so a failed URL can be tried again
				// on the next refresh.
				sImageURL = null;
				if (image != null) {
					FeedAccount.getInstance().cacheImage(url, image);
					setImage(mini, full, image);
				}
			}
		}).execute(url);
	}

	private static void setImage(ImageView mini, ImageView full, Bitmap bitmap) {
		if (mini != null) {
			mini.setImageBitmap(bitmap);
		}
		if (full != null) {
			full.setImageBitmap(bitmap);
		}
	}

	private void updatePlayState() {
		// Playback counts only when this player is the delegate, so another player's track shows
		// as paused here.
		boolean bPlaying = MediaPlayerService.getInstance().isCurrentDelegate(this) && MediaPlayerService.getInstance().isPlaying();
		View mini = activity.findViewById(R.id.bottombar_play);
		// The mini bar's button is looked up in the whole activity, not inside miniView.
		if (mini instanceof PlayPauseView) {
			((PlayPauseView) mini).setPlaying(bPlaying);
		}
		View full = playerView(R.id.playPauseButton);
		if (full instanceof ImageButton) {
			((ImageButton) full).setImageResource(bPlaying ? R.drawable.pause_flat : R.drawable.play_flat);
		}
		// Removing first keeps a single tick chain running.
		handler.removeCallbacks(progressRunnable);
		updateProgress();
		if (bPlaying) {
			handler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
		}
	}

	private void updateProgress() {
		// Another delegate's position is not shown.
		if (!MediaPlayerService.getInstance().isCurrentDelegate(this)) {
			return;
		}
		long position = Math.max(0, MediaPlayerService.getInstance().getCurrentPosition());
		long duration = MediaPlayerService.getInstance().getDuration();
		SeekBar seekBar = (SeekBar) playerView(R.id.seekBarPlayer);
		if (seekBar != null && duration > 0) {
			// Duration in milliseconds becomes the maximum, so progress and seekTo share that
			// unit.
			seekBar.setMax((int) duration);
			seekBar.setProgress((int) position);
		}
		setText(playerView(R.id.timeElapsedTextView), formatTime(position));
		// Example: duration 200000 and position 65000 show "-2:15".
		setText(playerView(R.id.timeLeftTextView), duration > 0 ? "-" + formatTime(duration - position) : "");
	}

	private static String formatTime(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		// Example: 125000 ms gives 125 s, shown as "2:05".
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}

	private void showError() {
		Toast.makeText(activity, "This track can't be played right now. Please try again later.", Toast.LENGTH_SHORT).show();
		// Also resets the buttons to the play state after a failure.
		updatePlayState();
	}

	private void onUiThread(Runnable r) {
		// Runs at once on the main thread; from any other thread it is posted to the handler.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			handler.post(r);
	}

	// ----------------------------------------------------------------------------------------
	// MediaPlayerService.MediaPlayerServiceDelegate

	public void trackStartedPlaying() {
		onUiThread(new Runnable() {
			public void run() {
				updatePlayState();
			}
		});
	}

	public void trackStartedLoading() {
		onUiThread(new Runnable() {
			public void run() {
				updatePlayState();
			}
		});
	}

	public void trackEndedPlaying() {
		onUiThread(new Runnable() {
			public void run() {
				updatePlayState();
				// Advances to the next part or item; at the end of the list nothing starts.
				moveBy(1);
			}
		});
	}

	public void trackPaused() {
		onUiThread(new Runnable() {
			public void run() {
				updatePlayState();
			}
		});
	}

	public void trackStopped() {
		onUiThread(new Runnable() {
			public void run() {
				updatePlayState();
			}
		});
	}

	public void trackError(int type, int rendererIndex, final String eMessage) {
		Log.e(getClass().getSimpleName(), "trackError " + type + "/" + rendererIndex + ": " + eMessage);
		onUiThread(new Runnable() {
			public void run() {
				showError();
			}
		});
	}

	public void trackUpdated(final int progress) {
		onUiThread(new Runnable() {
			public void run() {
				SeekBar seekBar = (SeekBar) playerView(R.id.seekBarPlayer);
				if (seekBar != null) {
					// progress is a buffered percentage: a maximum of 200000 with progress 50
					// gives 100000.
					seekBar.setSecondaryProgress(seekBar.getMax() * progress / 100);
				}
			}
		});
	}

	public void updateDuration(final long duration) {
		onUiThread(new Runnable() {
			public void run() {
				SeekBar seekBar = (SeekBar) playerView(R.id.seekBarPlayer);
				if (seekBar != null && duration > 0) {
					// A zero or negative duration leaves the maximum unchanged.
					seekBar.setMax((int) duration);
				}
			}
		});
	}

	/** The live stream's ICY title replaces the item title while it plays. */
	public void updateMetadata(final String metadata) {
		// An empty title keeps the item's own title.
		if (metadata == null || metadata.equals("")) {
			return;
		}
		onUiThread(new Runnable() {
			public void run() {
				setText(miniView(R.id.titleTextView), metadata);
				setText(playerView(R.id.titleTextViewPlayer), metadata);
			}
		});
	}
}
