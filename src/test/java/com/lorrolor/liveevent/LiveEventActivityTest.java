package com.lorrolor.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveEventActivityTest {

	/**
	 * The feed's event, checked with the billing stand-in (an account that has paid for nothing):
	 * not owned, and the splash's purchase gives no launchEvent result.
	 */
	@Test
	public void liveEventRefusedWhileUnpaid() throws Exception {
		StandInServer.startOnce();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());

		AtomicReference<Map<String, String>> event = new AtomicReference<Map<String, String>>();
		String url = app.getString(R.string.url_getLiveEvents).replace("USERID", app.getString(R.string.userid))
				.replace("USERNAME", app.getString(R.string.username));
		new LiveEventTask(event::set).execute(url);
		waitFor(event);
		assertEquals("live_listening_party", event.get().get("id"));

		AtomicReference<Integer> code = new AtomicReference<Integer>();
		new QueryBillingTask((responseCode, details) -> code.set(responseCode))
				.execute(new BillingParameters(event.get().get("id"), app.getPackageName(), IInAppBillingService.Stub.asInterface(new Binder())));
		waitFor(code);
		assertEquals(0, code.get().intValue());

		Intent splash = new Intent(app, LiveEventActivity.class);
		for (Map.Entry<String, String> e : event.get().entrySet()) {
			splash.putExtra(e.getKey(), e.getValue());
		}
		LiveEventActivity activity = Robolectric.buildActivity(LiveEventActivity.class, splash).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.liveEventButton).performClick();

		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(app.getString(R.string.live_event_unavailable),
				((TextView) activity.findViewById(R.id.liveEventMessage)).getText().toString());
	}

	private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(ref.get());
	}
}
