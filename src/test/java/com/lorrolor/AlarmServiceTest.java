package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lorrolor.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** New content, one check per start: AlarmService as the tab host starts it, against the stand-in's newest post (118). */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		StandInServer.startOnce();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs the service the tab host starts, as Android does, with the given settings until it stops itself. */
	private void poll(String refreshHours, long latestSeen) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_REFRESH_CONTENT", refreshHours)
				.putString("PUSH_REGISTERED", "Y").putLong("LATEST_BLOG_ID", latestSeen).commit();
		Robolectric.buildActivity(MainActivity.class).create();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!AlarmService.class.getName().equals(started.getComponent().getClassName()));
		final AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
		// Waits without running the main looper: the tab host's own feed check posts its refresh there, and that
		// refresh would store the newest id before the service reads it.
		long end = System.currentTimeMillis() + 10000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(30);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void newerPostIsAnnounced() throws Exception {
		poll("24", 117);
		Notification n = shadowOf(nm).getNotification(118);
		assertEquals("Northside Tape Vol. 1 is out now", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Kilo Vance drops the first Northside tape"));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE); // the vibrate setting is off
	}

	@Test
	public void seenPostOrPollingOffAnnounceNothing() throws Exception {
		poll("24", 118);
		poll("-1", 0); // as MainActivity sets it when push notifications take over
		assertEquals(0, shadowOf(nm).size());
	}
}
