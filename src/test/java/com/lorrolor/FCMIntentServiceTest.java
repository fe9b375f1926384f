/*
 * Starts FCMIntentService with the intents the Firebase library would deliver and checks the
 * effects. Message intents must post a notification in the general channel that opens MainActivity
 * of com.lorrolor.contraband. New-token intents must, depending on PREF_REFRESH_CONTENT, send the
 * token to the collector and set PUSH_REGISTERED. The work runs off the main thread, so waitFor
 * polls the main looper, and collected reads back what the collector stored for a device id.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the Firebase service started with a message or a new token, as the library starts it. */
@RunWith(RobolectricTestRunner.class)
public class FCMIntentServiceTest {

	/**
	 * These fields are set fresh in setUp before each test. Every test uses the application's
	 * default preferences and notification manager.
	 */
	private Application app;
	private NotificationManager nm;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		StandInServer.startOnce();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Polls like the other tests' waitFor, but asserts the condition at the end, so a ten-second
	 * timeout fails right here.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertEquals(true, done.call());
	}

	private void start(Intent intent) {
		// Runs onCreate and onStartCommand with start id 1 on a service built with the given
		// intent.
		Robolectric.buildService(FCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private Callable<Boolean> posted(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(id) != null;
			}
		};
	}

	private void assertOpensApp(Notification n) {
		// Reads the intent saved in the notification's PendingIntent and checks that it targets
		// MainActivity in the contraband package.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(com.lorrolor.contraband.MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void dataMessageBecomesNotificationWithPicture() throws Exception {
		// The id extra 7 becomes the notification id, and the image address is downloaded as the
		// big picture.
		start(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "12345").putExtra("id", "7")
				.putExtra("headline", "New tape").putExtra("story", "Out now").putExtra("image", StandInServer.BASE + "/images/art-tape-1.png"));
		waitFor(posted(7));
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("New tape", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Out now", n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		assertEquals("general", n.getChannelId());
		assertNotNull(nm.getNotificationChannel("general"));
		assertOpensApp(n);
		assertEquals("Y", prefs.getString("PUSH_RECEIVED", ""));
	}

	@Test
	public void notificationMessageBecomesNotification() throws Exception {
		// A notification message without an id extra is posted under id 0.
		start(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.title", "Live now")
				.putExtra("gcm.notification.body", "Tune in"));
		waitFor(posted(0));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Live now", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tune in", n.extras.getString(Notification.EXTRA_TEXT));
		assertOpensApp(n);
	}

	/**
	 * Queries the collector for a device, using the userid and BVAPPNAME header built from the
	 * app's string resources. Returns the stored token, or null for any status other than 200.
	 */
	private String collected(String deviceId) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.url_collector_regid) + "?deviceid=" + deviceId
				+ "&userid=" + app.getString(R.string.userid)).openConnection();
		c.setRequestProperty("BVAPPNAME", app.getString(R.string.username));
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Makes the shadow TelephonyManager report deviceId and grants the phone-state permissions.
	 * Then delivers the token as a NEW_TOKEN intent and returns it unchanged.
	 */
	private String newToken(String deviceId, String token) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		start(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
		return token;
	}

	@Test
	public void newTokenIsCollectedAndRegistrationStored() throws Exception {
		prefs.edit().putString("PREF_REFRESH_CONTENT", "-1").commit(); // as MainActivity leaves it before asking for an id
		newToken("355000111222333", "token-a1");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Y".equals(prefs.getString("PUSH_REGISTERED", ""));
			}
		});
		assertEquals("token-a1", collected("355000111222333"));
	}

	@Test
	public void refreshSettingZeroRegistersNothing() throws Exception {
		prefs.edit().putString("PREF_REFRESH_CONTENT", "0").commit();
		newToken("355000999888777", "token-b2");
		// A negative check has no event to wait for, so it sleeps one second and drains the main
		// looper before asserting that nothing was registered.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(collected("355000999888777"));
		assertEquals("", prefs.getString("PUSH_REGISTERED", ""));
	}
}
