/*
 * Starts PushService the way the launcher does: com.lorrolor.contraband.MainActivity is created
 * and its started-service intent is picked out. Before that, poll() seeds the refresh interval,
 * the registration flag and the latest blog id already seen. It then waits until the service
 * either stops itself or logs an answer. The tests check that a notification with id 118 is posted
 * only when the stored id is older and polling is on.
 */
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

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** New content on a timer: PushService as the launcher starts it, against the stand-in's newest post (118). */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	/**
	 * Set in setUp() before each test and shared with poll().
	 */
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		StandInServer.startOnce();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The service the launcher starts, run with the given settings until its first check has an answer. */
	private ServiceController<PushService> poll(String refreshHours, long latestSeen) throws Exception {
		// The refresh interval is stored as a string of hours, and LATEST_BLOG_ID holds the newest
		// post the user already has.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_REFRESH_CONTENT", refreshHours)
				.putString("PUSH_REGISTERED", "Y").putLong("LATEST_BLOG_ID", latestSeen).commit();
		// Only create() is run, which is enough for the launcher to start the service.
		Robolectric.buildActivity(com.lorrolor.contraband.MainActivity.class).create();
		Intent started;
		// Skips any other services it started; if the queue runs dry, started is null and the test
		// fails with a NullPointerException instead of looping.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!PushService.class.getName().equals(started.getComponent().getClassName()));
		// Flags 0 and start id 1 are passed to onStartCommand.
		final ServiceController<PushService> c = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		FCMIntentServiceTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait, so both the polling-off path, which stops itself,
				// and the answered path return.
				return shadowOf(c.get()).isStoppedBySelf() || ShadowLog.getLogsForTag("PushService").toString().contains("Response: 1");
			}
		});
		return c;
	}

	@Test
	public void newerPostIsAnnounced() throws Exception {
		ServiceController<PushService> c = poll("24", 117);
		// The notification is posted after the answer is logged, so this waits a second time for
		// it.
		FCMIntentServiceTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(118) != null;
			}
		});
		c.destroy();
		Notification n = shadowOf(nm).getNotification(118);
		assertEquals("Northside Tape Vol. 1 is out now", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Kilo Vance drops the first Northside tape"));
	}

	@Test
	public void seenPostOrPollingOffAnnounceNothing() throws Exception {
		// The stored id equals the newest post, so nothing is new; "0" hours turns polling off,
		// and that service stops itself.
		poll("24", 118).destroy();
		assertTrue(shadowOf(poll("0", 0).get()).isStoppedBySelf());
		// Zero notifications covers both polls together.
		assertEquals(0, shadowOf(nm).size());
	}
}
