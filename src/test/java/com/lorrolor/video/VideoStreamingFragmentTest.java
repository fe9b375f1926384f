/*
 * Robolectric tests of the live-video and embedded-video tabs, each placed in a minimal AppCompat
 * host with a toolbar. Owner settings are written to default preferences before the host is built.
 * Each test then calls onPageSelected to set the title and content. The live test follows Play
 * into VideoViewActivity and plays the video by hand through the shadow's prepared listener; the
 * embed test reads the HTML loaded into the WebView.
 */
package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrolor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamingFragmentTest {

	/** Stands in for MainActivity: a toolbar and the tab's fragment, selected. */
	public static class Host extends AppCompatActivity {
		/**
		 * Set by host() before the activity is built; onCreate adds whatever fragment it holds.
		 */
		static Fragment tab;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The AppCompat theme is set before super.onCreate so that the toolbar layout can be
			// inflated.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_with_toolbar);
			setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
			// commitNow makes the fragment's views exist by the time setup() returns.
			getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, tab).commitNow();
		}
	}

	/** Live video tab: the owner's description, Play opens VideoViewActivity, which plays VideoLiveURL once prepared. */
	@Test
	public void liveVideoPlays() throws Exception {
		// commit writes at once, so the fragment reads the description when the tab is selected.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("OWNER_DESCRIPTION", "Contraband live from the studio").commit();
		VideoStreamingFragment tab = new VideoStreamingFragment();
		Host host = host(tab);
		// Title and description are filled on selection, as the pager would trigger it.
		tab.onPageSelected();
		assertEquals("Live Video", host.getSupportActionBar().getTitle());
		assertEquals("Contraband live from the studio", ((TextView) host.findViewById(R.id.titleDescWebView)).getText().toString());

		host.findViewById(R.id.playButton).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.VideoView);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(player.getString(R.string.VideoLiveURL), shadow.getVideoURIString());
		// A progress dialog is expected to be showing until the video is prepared.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		player.mediacontroller.setMediaPlayer(video);  // what VideoView does on a device once its player is open (not under Robolectric)
		// Firing the prepared listener by hand should start playback and dismiss the dialog.
		shadow.getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Embedded video tab: the owner's embed address in a full-size iframe, the stream's name as title. */
	@Test
	public void embeddedVideoShown() throws Exception {
		// The embed address is the url_youtubeEmbed prefix followed by a video id.
		String embed = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.url_youtubeEmbed) + "vid-studio-01";
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("OWNER_VIDEO_STREAM_EMBED", embed).putString("OWNER_VIDEO_STREAM_NAME", "Contraband TV").commit();
		VideoEmbedFragment tab = new VideoEmbedFragment();
		Host host = host(tab);
		tab.onPageSelected();
		assertEquals("Contraband TV", host.getSupportActionBar().getTitle());
		// The tab loads generated HTML, so the test searches the last loadDataWithBaseURL data for
		// the iframe.
		String html = shadowOf((WebView) host.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<iframe src=\"" + embed + "\""));
	}

	/**
	 * Stores the tab in the static field first, then builds the host, whose onCreate reads it.
	 */
	private static Host host(Fragment tab) {
		Host.tab = tab;
		return Robolectric.buildActivity(Host.class).setup().get();
	}
}
