/*
 * Drives AutoMediaService from two sides, as a car would: a real MediaBrowser connected through
 * Robolectric's bind registry browses it, and the session's callback, pulled out by reflection,
 * sends it transport commands. setUp must run first: it loads the owner's settings feed, makes
 * every media source a 180 s track, creates the service and waits for the browser to connect. The
 * tests then read private fields (session, player, playback state, focus listener, noisy receiver)
 * to check what the service did. children, waitPlaying and waitFor poll the main looper, because
 * subscriptions, connection and playback all finish on it.
 */
package com.lorrolor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.lorrolor.BlogsFragment;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Android Auto: AutoMediaService driven as a media browser client (MediaBrowser) and the car's transport controls would. */
@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {
	private Application app;
	private ServiceController<AutoMediaService> controller;
	private AutoMediaService service;
	private MediaBrowser browser;

	@Before
	public void setUp() throws Exception {
		StandInServer.startOnce();
		app = RuntimeEnvironment.getApplication();
		// The app has loaded the owner's settings feed once (it switches Auto on and names the sources)
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new BlogsFragment(false).parseXML(get(app.getString(R.string.url_getBlogs) + "&id=" + app.getString(R.string.userid)
				+ "&username=" + app.getString(R.string.username)), activity);
		// Each data source reports a 180000 ms duration and a 0 ms prepare delay, so tracks start
		// at once and one ends after 180 s of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		controller = Robolectric.buildService(AutoMediaService.class).create();
		service = controller.get();
		ComponentName name = new ComponentName(app, AutoMediaService.class);
		// Without this, Robolectric's bindService has no binder to hand back; registering the
		// service's onBind result for its component lets MediaBrowser connect to this in-process
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
		// A one-element array because the anonymous callback can only capture effectively final
		// locals.
		final boolean[] connected = new boolean[1];
		browser = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {
			@Override
			public void onConnected() {
				connected[0] = true;
			}
		}, null);
		browser.connect();
		// connect() finishes on the main looper; if onConnected never fires, waitFor gives up
		// after 10 s and the tests fail later instead.
		waitFor(() -> connected[0]);
	}

	/** Root tabs, a tab's tracks from its feed, play from id and from search, next, previous, pause, the becoming-noisy pause. */
	@Test
	public void browseAndPlayAsCarWould() throws Exception {
		List<MediaBrowser.MediaItem> tabs = children(browser.getRoot());
		// The order matters: tabs.get(0) and tabs.get(1) below rely on it.
		assertEquals("[Live Radio, Trending, Singles, Tapes, Hip Hop]", titles(tabs).toString());
		assertTrue(tabs.get(0).isPlayable());
		assertTrue(tabs.get(1).isBrowsable());

		List<MediaBrowser.MediaItem> tracks = children("musicgrid3");
		JSONArray feed = FeedAccount.getInstance().getAmTrackArray3();
		// At least three tracks are needed because the skip checks below use indices 0, 1 and 2.
		assertTrue(feed.length() > 2);
		assertEquals(feed.length(), tracks.size());
		for (int i = 0; i < feed.length(); i++) {
			assertEquals(feed.getJSONObject(i).getString("title"), tracks.get(i).getDescription().getTitle().toString());
		}

		MediaSession.Callback car = callback();
		car.onPlayFromMediaId(tracks.get(1).getMediaId(), null);
		waitPlaying(titleOf(tracks, 1));
		car.onSkipToNext();
		waitPlaying(titleOf(tracks, 2));
		car.onSkipToPrevious();
		waitPlaying(titleOf(tracks, 1));
		// Two previous skips from track 1 reach track 0, then wrap round to the last track.
		car.onSkipToPrevious();
		waitPlaying(titleOf(tracks, 0));
		car.onSkipToPrevious();
		waitPlaying(titleOf(tracks, tracks.size() - 1));

		String searched = titleOf(tracks, 2);
		// The query is upper-cased, so a match must ignore case.
		car.onPlayFromSearch(searched.toUpperCase(), null);
		waitPlaying(searched);
		car.onPlayFromSearch("play the radio", null);
		// The radio's title is whatever the preferences hold under OWNER_AUDIOSTREAMNAME, or "" if
		// it is unset.
		waitPlaying(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("OWNER_AUDIOSTREAMNAME", ""));
		assertTrue(MediaBrowserUtils.GetCurrentMedia().getDescription().getMediaId().endsWith("/stream/contraband-fm"));

		car.onPause();
		// Pause is checked without waiting, so it must take effect within the callback call.
		assertEquals(PlaybackState.STATE_PAUSED, state());
		assertFalse(player().isPlaying());

		car.onPlayFromMediaId(tracks.get(0).getMediaId(), null);
		waitPlaying(titleOf(tracks, 0));
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlaybackState.STATE_PAUSED, state());
		assertFalse(player().isPlaying());
	}

	/** Singles, Tapes and Hip Hop list their own sources, as the phone's tabs do; a search finds and plays a track of any of them. */
	@Test
	public void eachTabListsItsOwnSource() throws Exception {
		assertEquals("[Paper Planes Over Fifth, Slow Burn, Basement Tapes]", titles(children("musicgrid4")).toString());
		assertEquals("[Northside Tape Vol. 1, Lowlight Sessions, Concrete Summer]", titles(children("musicgrid5")).toString());
		assertEquals("[Northside Tape Vol. 1, Concrete Summer, Paper Planes Over Fifth, Basement Tapes]", titles(children("musicgrid2")).toString());
		// Each title is searched in lower case and must play, one per tab source.
		for (String title : new String[] { "Basement Tapes", "Slow Burn", "Lowlight Sessions" }) {
			callback().onPlayFromSearch(title.toLowerCase(), null);
			waitPlaying(title);
		}
	}

	/** A track's end plays the next; focus back after ducking restores the volume; lost focus or a stop halts playback; destroy lets go. */
	@Test
	public void playbackFollowsTrackEndFocusStopAndDestroy() throws Exception {
		List<MediaBrowser.MediaItem> tracks = children("musicgrid3");
		MediaSession.Callback car = callback();
		car.onPlayFromMediaId(tracks.get(0).getMediaId(), null);
		waitPlaying(titleOf(tracks, 0));
		// Advancing 181 s of looper time passes the 180 s duration set in setUp, so the completion
		// fires and the next track must start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		waitPlaying(titleOf(tracks, 1));

		AudioManager.OnAudioFocusChangeListener focus = ReflectionHelpers.getField(service, "afChangeListener");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the left volume to 0.1; AUDIOFOCUS_GAIN then restores it to 1.0.
		assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(player().isPlaying());

		car.onPlayFromMediaId(tracks.get(0).getMediaId(), null);
		waitPlaying(titleOf(tracks, 0));
		car.onStop();
		assertEquals(PlaybackState.STATE_STOPPED, state());
		assertFalse(player().isPlaying());

		MediaSession session = session();
		// The session and the receiver are taken before destroy so they can still be checked after
		// it.
		Object noisy = ReflectionHelpers.getField(service, "bvNoisyAudioStreamReceiver");
		controller.destroy();
		// END is the shadow player's state after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).contains(noisy));
		// After destroy, the session no longer holds a callback.
		assertNull(ReflectionHelpers.getField(session, "mCallback"));
	}

	/**
	 * Subscribes, waits for the first onChildrenLoaded, then unsubscribes, so each call gets its
	 * own fresh load; if nothing loads within 10 s it returns an empty list.
	 */
	private List<MediaBrowser.MediaItem> children(String parentId) throws Exception {
		final List<MediaBrowser.MediaItem> items = new ArrayList<>();
		final boolean[] loaded = new boolean[1];
		browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
				items.addAll(children);
				loaded[0] = true;
			}
		});
		waitFor(() -> loaded[0]);
		browser.unsubscribe(parentId);
		return items;
	}

	private static List<String> titles(List<MediaBrowser.MediaItem> items) {
		List<String> titles = new ArrayList<>();
		for (MediaBrowser.MediaItem item : items) {
			titles.add(item.getDescription().getTitle().toString());
		}
		return titles;
	}

	private static String titleOf(List<MediaBrowser.MediaItem> items, int i) {
		return items.get(i).getDescription().getTitle().toString();
	}

	private MediaSession session() {
		return ReflectionHelpers.getField(service, "mSession");
	}

	/**
	 * The session's mCallback field holds a wrapper, and that wrapper's own mCallback is the
	 * MediaSession.Callback the service set.
	 */
	private MediaSession.Callback callback() {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mCallback"), "mCallback");
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(service, "mMediaPlayer");
	}

	private int state() {
		PlaybackState state = ReflectionHelpers.getField(session(), "mPlaybackState");
		// -1 stands for no playback state set yet and matches none of the states the tests expect.
		return state == null ? -1 : state.getState();
	}

	/**
	 * Polls for all three conditions together, then asserts each one, so a timeout shows which one
	 * failed; String.valueOf turns a null title into "null" rather than throwing.
	 */
	private void waitPlaying(final String title) throws Exception {
		waitFor(() -> state() == PlaybackState.STATE_PLAYING && MediaBrowserUtils.GetCurrentMedia() != null
				&& title.equals(String.valueOf(MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())));
		assertEquals(title, String.valueOf(MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle()));
		assertEquals(PlaybackState.STATE_PLAYING, state());
		assertTrue(player().isPlaying());
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body as UTF-8; the stream is closed by try-with-resources.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls up to 10 s, running due main-looper work every 20 ms; it returns quietly on timeout,
	 * so the caller's assertions must catch failure.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
