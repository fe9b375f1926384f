package com.lorrolor.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.BlogsActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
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
		// Registering the BIND intent makes the app's bindService connect to the given component,
		// with a bare Binder as its service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());

		AtomicReference<Map<String, String>> event = new AtomicReference<Map<String, String>>();
		// The live events URL resource has USERID and USERNAME placeholders, which are filled from
		// string resources.
		String url = app.getString(R.string.url_getLiveEvents).replace("USERID", app.getString(R.string.userid))
				.replace("USERNAME", app.getString(R.string.username));
		// The task's callback stores the event map in the reference, which waitFor polls from the
		// test thread.
		new LiveEventTask(event::set).execute(url);
		waitFor(event);
		assertEquals("live_listening_party", event.get().get("id"));

		AtomicReference<Integer> code = new AtomicReference<Integer>();
		new QueryBillingTask((responseCode, details) -> code.set(responseCode))
				.execute(new BillingParameters(event.get().get("id"), app.getPackageName(), IInAppBillingService.Stub.asInterface(new Binder())));
		waitFor(code);
		assertEquals(0, code.get().intValue());

		Intent splash = new Intent(app, LiveEventActivity.class);
		// Every field of the event map is copied into the splash intent as a string extra.
		for (Map.Entry<String, String> e : event.get().entrySet()) {
			splash.putExtra(e.getKey(), e.getValue());
		}
		LiveEventActivity activity = Robolectric.buildActivity(LiveEventActivity.class, splash).setup().get();
		// Idling the main looper lets work the splash posted during setup run before the button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.liveEventButton).performClick();

		assertFalse(activity.isFinishing());
		// No result is set, so the result code stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(app.getString(R.string.live_event_unavailable),
				((TextView) activity.findViewById(R.id.liveEventMessage)).getText().toString());
	}

	/**
	 * The blogs list (More's "News" row) shows the feed's event with the store's details as its first row;
	 * the row opens the splash, whose purchase the store refuses while unpaid: no launchEvent result.
	 */
	@Test
	public void eventRowOpensSplashThatRefusesWhileUnpaid() throws Exception {
		Intent splash = openEventRow(new Binder());
		assertEquals("live_listening_party", splash.getStringExtra("id"));
		// The row's intent carries the store's price and no event_purchased extra when the account
		// owns nothing.
		assertEquals("$0.99", splash.getStringExtra("event_price"));
		assertEquals(null, splash.getStringExtra("event_purchased"));

		LiveEventActivity activity = Robolectric.buildActivity(LiveEventActivity.class, splash).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Button buy = (Button) activity.findViewById(R.id.liveEventButton);
		assertEquals("Buy $0.99", buy.getText().toString());
		buy.performClick();
		assertFalse(activity.isFinishing());
		assertEquals(app().getString(R.string.live_event_unavailable),
				((TextView) activity.findViewById(R.id.liveEventMessage)).getText().toString());
	}

	/** A store where the account owns the event (a test's own): the row's splash offers no purchase, it closes. */
	@Test
	public void ownedEventSplashOffersNoPurchase() throws Exception {
		// The owned SKU equals the feed event's id, so the store reports it as purchased and the
		// row passes Y.
		Intent splash = openEventRow(new OwnedEvent("live_listening_party"));
		assertEquals("Y", splash.getStringExtra("event_purchased"));

		LiveEventActivity activity = Robolectric.buildActivity(LiveEventActivity.class, splash).setup().get();
		Button button = (Button) activity.findViewById(R.id.liveEventButton);
		assertEquals(app().getString(R.string.live_event_close), button.getText().toString());
		button.performClick();
		// With the event owned, the button closes the splash instead of buying.
		assertTrue(activity.isFinishing());
	}

	/** The account of this store has paid for one product; it lists what it is asked about as the store does. */
	public static class OwnedEvent extends IInAppBillingService.Stub {
		private final String sku;
		/**
		 * A proxy over a bare Binder. The two calls passed to it answer as the unpaid store does,
		 * so only the buy-intent and purchases answers differ.
		 */
		private final IInAppBillingService store = IInAppBillingService.Stub.asInterface(new Binder());

		OwnedEvent(String sku) {
			this.sku = sku;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
			return store.isBillingSupported(apiVersion, packageName, type);
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
			return store.getSkuDetails(apiVersion, packageName, type, skus);
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 7);  // ITEM_ALREADY_OWNED
			return result;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// The three lists are parallel with one entry each: the SKU, its purchase data with
			// purchaseState 0, and a signature.
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(sku)));
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
					"{\"productId\":\"" + sku + "\",\"purchaseState\":0}")));
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("")));
			return result;
		}
	}

	/** BlogsActivity as More's "News" row opens it, the billing service answering through {@code billing}; the intent its event row starts. */
	private static Intent openEventRow(IBinder billing) throws Exception {
		StandInServer.startOnce();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// The activity is only built, never set up, so that setBlogsURL can be called before
		// BlogsActivity starts.
		Robolectric.buildActivity(MainActivity.class).get().setBlogsURL();
		// The extras match More's News row: category id 1 with the text News.
		BlogsActivity blogs = Robolectric.buildActivity(BlogsActivity.class,
				new Intent().putExtra("categoryid", "1").putExtra("categorytext", "News")).setup().get();
		ListView list = (ListView) blogs.findViewById(R.id.listView);
		long end = System.currentTimeMillis() + 10000;
		// Polls every 30 ms for up to 10 seconds until the first row is the event.
		while (!"Live Listening Party".equals(firstRowTitle(list)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		assertEquals("Live Listening Party", firstRowTitle(list));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.liveEventSecondLine)).getText().toString().startsWith("Starts: "));
		// Clicking row 0 with id 0 records the splash intent as the next started activity.
		list.performItemClick(row, 0, 0);
		Intent splash = shadowOf(blogs).getNextStartedActivity();
		assertEquals(LiveEventActivity.class.getName(), splash.getComponent().getClassName());
		return splash;
	}

	private static String firstRowTitle(ListView list) {
		// No adapter or no rows gives null, which keeps the polling loop going.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
			return null;
		}
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleTextView);
		return title == null ? null : title.getText().toString();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
		// Waits up to 10 seconds, idling the main looper every 20 ms, then fails through
		// assertNotNull if the reference is still null.
		long end = System.currentTimeMillis() + 10000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(ref.get());
	}
}
