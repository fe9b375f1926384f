/*
 * Robolectric tests of three radio tabs hosted in MainActivity, run against the StandInServer.
 * setUp starts the server once and gives every media source a one-hour duration, so
 * MediaPlayerService can prepare and play any URL. Each test adds a fragment with show, calls
 * onPageSelected as the pager would, and polls with waitFor until background work and main-looper
 * tasks settle. Expected values come straight from the server's feeds through get and tags, or
 * from preferences. Between tests the MediaPlayerService and FeedAccount singletons carry their
 * state over, which is why some tests reset FeedAccount first.
 */
package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MetadataRetriever;
import com.lorrolor.stubs.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The radio tabs of the root MainActivity: listen live, the station list and Spreaker, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioTabsTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		StandInServer.startOnce();
		// Every data source reports a duration of 3600000 ms (one hour) and a preparation delay of
		// 0, so prepare completes for the stream URLs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Listen live: the stream plays and pauses, the title follows its ICY metadata, the header photo is fetched once and kept. */
	@Test
	public void listenLive() throws Exception {
		// Deleting the kept photo makes the first selection fetch it.
		activity.deleteFile("radio_photo.jpg");
		final RadioFragment radio = show(new RadioFragment());
		radio.onPageSelected();
		final File photo = activity.getFileStreamPath("radio_photo.jpg");
		// The progress bar is looked up as a sibling of the header image, under the image's
		// parent.
		final View photoProgress = ((View) radio.getView().findViewById(R.id.albumImageViewRadio).getParent()).findViewById(R.id.progressBar);
		waitFor(() -> photo.exists() && photoProgress.getVisibility() != View.VISIBLE);
		assertTrue(photo.exists());

		ImageButton play = radio.getView().findViewById(R.id.playPauseButtonRadio);
		play.performClick();
		waitFor(() -> MediaPlayerService.getInstance().isPlaying());
		assertTrue(MediaPlayerService.getInstance().isPlaying());
		String stream = MediaPlayerService.getInstance().getCurrentURL();
		// The played URL should be the OWNER_AUDIOSTREAM preference, or the listenlive string when
		// that preference is unset.
		assertEquals(PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_AUDIOSTREAM", activity.getString(R.string.listenlive)), stream);
		final TextView title = radio.getView().findViewById(R.id.titleTextViewPlayerRadio);
		// A separate MetadataRetriever reads the same stream's ICY title; it is refreshed on each
		// poll so the comparison tracks the current title.
		final MetadataRetriever icy = new MetadataRetriever();
		icy.setStreamUrl(new URL(stream));
		waitFor(() -> {
			icy.refreshMeta();
			return title.getText().toString().equals(icy.getStreamTitle());
		});
		assertEquals(icy.getStreamTitle(), title.getText().toString());
		assertFalse(icy.getStreamTitle().isEmpty());

		play.performClick();
		waitFor(() -> !MediaPlayerService.getInstance().isPlaying());
		assertFalse(MediaPlayerService.getInstance().isPlaying());
		// Pausing stops playback but leaves the player prepared.
		assertTrue(MediaPlayerService.getInstance().isPrepared());

		// Shown again: the kept photo is not fetched again, and a new tab shows it from the file
		long saved = photo.lastModified() - 60000;
		// Backdating by a minute means any rewrite of the file would change lastModified, which is
		// asserted unchanged below.
		photo.setLastModified(saved);
		radio.onPageSelected();
		// The progress bar shows right after selection, before the kept file is checked.
		assertEquals(View.VISIBLE, photoProgress.getVisibility());
		waitFor(() -> photoProgress.getVisibility() != View.VISIBLE);
		assertEquals(saved, photo.lastModified());
		RadioFragment again = show(new RadioFragment());
		assertNotNull(((ImageView) again.getView().findViewById(R.id.albumImageViewRadio)).getDrawable());
	}

	/** Station list: stations from the radio-list feed, cached in the files folder and shown from there, a station played in the mini player. */
	@Test
	public void stationList() throws Exception {
		// With no cached file and first load set, the list has to come from the feed.
		activity.deleteFile("radiolist.xml");
		FeedAccount.getInstance().setFirstLoad(true);
		RadioListFragment first = show(new RadioListFragment());
		first.onPageSelected();
		final ListView list = first.getView().findViewById(R.id.listView);
		// The feed URL carries USERID and USERNAME placeholders that are filled from string
		// resources.
		String feedUrl = activity.getString(R.string.url_getRadioList).replace("USERID", activity.getString(R.string.userid))
				.replace("USERNAME", activity.getString(R.string.username));
		// Station names and stream URLs are read in feed order, so index 1 of each refers to the
		// same station.
		final List<String> names = tags(get(feedUrl), "name");
		List<String> streams = tags(get(feedUrl), "streamurl");
		assertTrue(names.size() > 1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == names.size());
		assertEquals(names, rowTitles(list));
		assertTrue(new File(activity.getFilesDir(), "radiolist.xml").exists());

		// The tab made again (first load done): the list comes from the cache, with no download
		FeedAccount.getInstance().setTitleArray(null);
		// A fresh MainActivity hosts the second tab, so the list it shows can only come from the
		// cached radiolist.xml.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioListFragment cached = show(next, new RadioListFragment());
		cached.onPageSelected();
		ListView cachedList = cached.getView().findViewById(R.id.listView);
		assertNotNull(cachedList.getAdapter());
		assertEquals(names, rowTitles(cachedList));

		// Tapping row 1 should play streams.get(1), set the selection index to 1, and save that
		// URL as the last played station.
		cachedList.performItemClick(cachedList.getAdapter().getView(1, null, cachedList), 1, 1);
		waitFor(() -> MediaPlayerService.getInstance().isPlaying());
		assertEquals(streams.get(1), MediaPlayerService.getInstance().getCurrentURL());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
		assertEquals(streams.get(1), PreferenceManager.getDefaultSharedPreferences(next).getString("LAST_PLAYED_RADIO_STATION_URL", ""));
	}

	/** Spreaker: the latest episode is live, it plays with an ongoing notification and pauses; the follow button opens the show's page. */
	@Test
	public void spreakerLiveEpisode() throws Exception {
		// the settings feed, loaded by the host at start, names the show
		waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_MUSICFEED", "").isEmpty());
		// Dropping "/feed" from the saved feed address gives the episodes JSON;
		// response.pager.results[0] is the latest episode.
		String feed = PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_MUSICFEED", "");
		JSONObject episode = new JSONObject(get(feed.replace("/feed", ""))).getJSONObject("response").getJSONObject("pager")
				.getJSONArray("results").getJSONObject(0);
		// The test relies on the server's latest episode being live.
		assertEquals("LIVE", episode.getString("type"));

		SpreakerFragment spreaker = show(new SpreakerFragment());
		final View view = spreaker.getView();
		final Button listen = view.findViewById(R.id.btnListenNow);
		final TextView description = view.findViewById(R.id.titleDescWebView);
		waitFor(() -> description.getText().length() > 0);
		assertEquals(View.VISIBLE, listen.getVisibility());
		assertEquals(episode.getJSONObject("author").getString("description"), description.getText().toString());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.txtStatus).getVisibility());

		listen.performClick();
		waitFor(() -> MediaPlayerService.getInstance().isPlaying());
		assertTrue(MediaPlayerService.getInstance().getCurrentURL().contains("/episode/" + episode.getString("episode_id") + "/"));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The live notification is looked up by its fixed id and must carry the ongoing flag.
		Notification live = shadowOf(nm).getNotification(SpreakerFragment.NOTIFICATION_ID);
		assertNotNull(live);
		assertTrue((live.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(episode.getString("title"), shadowOf(live).getContentText().toString());
		assertEquals("Stop Stream", listen.getText().toString());

		listen.performClick();
		waitFor(() -> !MediaPlayerService.getInstance().isPlaying());
		// Pausing cancels the notification and resets the button label.
		assertNull(shadowOf(nm).getNotification(SpreakerFragment.NOTIFICATION_ID));
		assertEquals("Listen Now", listen.getText().toString());

		view.findViewById(R.id.btnFollow).performClick();
		Intent follow = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		// Follow opens a view intent whose address ends with the show's SpreakerID.
		assertTrue(follow.getDataString().endsWith("/follow/user/" + activity.getString(R.string.SpreakerID)));
	}

	private <T extends Fragment> T show(T fragment) {
		return show(activity, fragment);
	}

	/**
	 * commitNow adds the fragment synchronously, so its view exists as soon as this returns.
	 */
	private static <T extends Fragment> T show(MainActivity host, T fragment) {
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/**
	 * Each row is built fresh through getView with no recycled view, and its titleTextView text is
	 * collected in adapter order.
	 */
	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextView)).getText().toString());
		}
		return titles;
	}

	/**
	 * The regex matches only tags with no attributes and no nested markup, and returns the raw
	 * text between them without entity decoding.
	 */
	private static List<String> tags(String xml, String tag) {
		List<String> values = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	/**
	 * Package-visible so other tests can read a URL's whole body as UTF-8 text.
	 */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls for up to 10 s; each round advances the main looper's clock by 50 ms, so delayed posts
	 * run. A timeout returns quietly and the caller's assertions report the failure.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
