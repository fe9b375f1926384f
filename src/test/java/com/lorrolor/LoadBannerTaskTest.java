/*
 * Opens SavedActivity with a given AdPublisherID and checks the banner LoadBannerTask adds. With a
 * real id, one AdView is attached and follows its host's pause, resume and destroy, as seen in
 * AdView's log lines. With "0", nothing is attached or logged.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.lorrolor.music.SavedActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Banner ads in a host that runs LoadBannerTask (SavedActivity), with the publisher id the settings feed stores. */
@RunWith(RobolectricTestRunner.class)
public class LoadBannerTaskTest {

	/** Opens the host with the given publisher id and lets the task's 2 s delay pass. */
	private ActivityController<SavedActivity> host(String publisherId) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("AdPublisherID", publisherId).commit();
		ActivityController<SavedActivity> c = Robolectric.buildActivity(SavedActivity.class).setup();
		// Each of twenty rounds gives a short real sleep and 250 ms of main-looper time. That adds
		// up to 5 s of looper time, well past the task's delay.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20); // the task's background step posts the delayed banner
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		return c;
	}

	private static String adLog() {
		// Uses the log list's toString, so "[]" means no AdView entry was logged.
		return ShadowLog.getLogsForTag("AdView").toString();
	}

	@Test
	public void bannerFollowsItsHost() throws Exception {
		ActivityController<SavedActivity> c = host("ca-app-pub-1001/2002");
		RelativeLayout admob = (RelativeLayout) c.get().findViewById(R.id.admob);
		assertEquals(1, admob.getChildCount());
		assertTrue(admob.getChildAt(0) instanceof AdView);
		assertTrue(adLog(), adLog().contains("loadAd ca-app-pub-1001/2002"));
		// Each lifecycle step of the host is expected to reach the AdView, logged with its
		// publisher id.
		c.pause();
		assertTrue(adLog().contains("pause ca-app-pub-1001/2002"));
		c.resume();
		assertTrue(adLog().contains("resume ca-app-pub-1001/2002"));
		// Ending the lifecycle must destroy the AdView and remove it from the admob container.
		c.pause().stop().destroy();
		assertTrue(adLog().contains("destroy ca-app-pub-1001/2002"));
		assertEquals(0, admob.getChildCount());
	}

	@Test
	public void publisherIdZeroShowsNoBanner() throws Exception {
		ActivityController<SavedActivity> c = host("0");
		assertEquals(0, ((RelativeLayout) c.get().findViewById(R.id.admob)).getChildCount());
		assertEquals("[]", adLog());
	}
}
