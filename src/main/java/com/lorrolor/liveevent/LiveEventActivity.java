/*
 * The live event's splash screen, started by BlogsFragment with the event's fields as extras (id =
 * its in-app product, event_name, event_desc, event_pic, event_background, event_text_color,
 * event_price, event_url, event_start, event_end, event_purchased). Its one button:
 *  - bought and live: "Listen Now", which returns RESULT_OK with function="launchEvent";
 *  - bought, not live yet: closes;
 *  - not bought: buys the product through the billing service; only a purchase the store confirms
 *    (or reports as already owned) returns function="launchEvent", anything else leaves a message.
 */
package com.lorrolor.liveevent;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LiveEventActivity extends AppCompatActivity {

	/**
	 * Request code of the purchase flow; onActivityResult ignores results carrying any other code.
	 */
	private static final int REQUEST_BUY = 1001;
	private static final int BILLING_API_VERSION = 3;
	/**
	 * Values of RESPONSE_CODE from the billing service; only these two are told apart, and every
	 * other value counts as a failure.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/**
	 * Each of these keys is copied into itemIAP, so later itemIAP.get calls on them never return
	 * null.
	 */
	private static final String[] EXTRAS = {"id", "event_name", "event_desc", "event_pic", "event_background",
			"event_text_color", "event_price", "event_url", "event_start", "event_end", "event_purchased"};

	private final Map<String, String> itemIAP = new HashMap<String, String>();
	private IInAppBillingService mService;
	/**
	 * True only when bindService succeeded, so onDestroy unbinds only a connection that was made;
	 * binding happens only on the not-bought path.
	 */
	private boolean bBound = false;
	private TextView messageView;

	/**
	 * mService stays null until the store connects and again after a disconnect; buy checks for
	 * null, so a tap before the connection is up shows the unavailable message.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_event);

		Bundle extras = getIntent().getExtras();
		for (String key : EXTRAS) {
			String value = (extras == null) ? null : extras.getString(key);
			// A missing extra, or no extras at all, becomes an empty string, so the equals calls
			// below cannot hit null.
			itemIAP.put(key, value == null ? "" : value);
		}

		// Bad or empty colour values fall back to black text on a white background.
		int textColor = parseColor(itemIAP.get("event_text_color"), Color.BLACK);
		findViewById(R.id.liveEventLayout).setBackgroundColor(parseColor(itemIAP.get("event_background"), Color.WHITE));
		showText(R.id.liveEventName, itemIAP.get("event_name"), textColor);
		showText(R.id.liveEventDescription, itemIAP.get("event_desc"), textColor);
		messageView = showText(R.id.liveEventMessage, "", textColor);

		boolean bLive = LiveEventTask.isEventLive(itemIAP);
		// Y in any case counts as bought; isEventLive is false when either date fails to parse, so
		// such an event never gets Listen Now.
		boolean bPurchased = itemIAP.get("event_purchased").equalsIgnoreCase("Y");
		// While the event is not live, the start time is shown through the live_event_starts text;
		// once it is live the row is blank.
		showText(R.id.liveEventTime, bLive ? "" : getResources().getString(R.string.live_event_starts, formatDate(itemIAP.get("event_start"))), textColor);

		if (!itemIAP.get("event_pic").equals("")) {
			new DownloadImageTask((ImageView) findViewById(R.id.liveEventImage)).execute(itemIAP.get("event_pic"));
		}

		Button button = (Button) findViewById(R.id.liveEventButton);
		if (bPurchased && bLive) {
			button.setText(R.string.live_event_listen);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnLaunchEvent();
				}
			});
		} else if (bPurchased) {
			button.setText(R.string.live_event_close);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			String price = itemIAP.get("event_price");
			// The price follows the label after one space, and only when one is present.
			button.setText(getResources().getString(R.string.live_event_buy) + (price.equals("") ? "" : " " + price));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy();
				}
			});
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// The intent is pinned to the store package; if binding fails, bBound stays false,
			// mService stays null and buy reports the event unavailable.
			bBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bBound) {
			unbindService(mServiceConn);
			bBound = false;
		}
	}

	private void buy() {
		String sku = itemIAP.get("id");
		Log.i(getClass().getSimpleName(), "Buy: " + sku);
		try {
			if (mService == null) {
				throw new Exception("No billing service");
			}
			// The product id doubles as the developer payload; inapp marks a one-time product.
			Bundle buyBundle = mService.getBuyIntent(BILLING_API_VERSION, getPackageName(), sku, "inapp", sku);
			int response = buyBundle.getInt("RESPONSE_CODE");
			PendingIntent pendingIntent = buyBundle.getParcelable("BUY_INTENT");
			// Both checks are needed: a success code without a BUY_INTENT has nothing to launch.
			if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
				startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
				return;
			}
			// An already owned product counts as bought and returns straight to the caller.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				returnLaunchEvent();
				return;
			}
			Log.i(getClass().getSimpleName(), "getBuyIntent response: " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on every failure: no service, an exception, or any other response code.
		messageView.setText(R.string.live_event_unavailable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUY) {
			return;
		}
		try {
			// A missing RESPONSE_CODE reads as -1 and fails the check, as do a cancelled flow and
			// absent data.
			if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
				JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
				// The purchase must be for this event's product and have purchaseState 0, so
				// buying some other product does not unlock this event.
				if (itemIAP.get("id").equals(purchase.optString("productId")) && purchase.optInt("purchaseState", -1) == 0) {
					Log.i(getClass().getSimpleName(), "Purchased: " + itemIAP.get("id"));
					returnLaunchEvent();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		messageView.setText(R.string.live_event_unavailable);
	}

	private void returnLaunchEvent() {
		// The caller reads the function extra of the result to start the event.
		setResult(RESULT_OK, new Intent().putExtra("function", "launchEvent"));
		finish();
	}

	private TextView showText(int id, String text, int color) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(text);
		tv.setTextColor(color);
		return tv;
	}

	private int parseColor(String hex, int fallback) {
		try {
			// Any '#' is stripped and one added back, so "FF0000" and "#FF0000" both parse; null,
			// empty or malformed values throw and give the fallback.
			return Color.parseColor("#" + hex.replace("#", ""));
		} catch (Exception e) {
			return fallback;
		}
	}

	private String formatDate(String date) {
		try {
			// Strict parsing of the feed's date format with seconds; the output drops the year and
			// uses a 12-hour clock, and a failed parse returns the text unchanged.
			SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			format.setLenient(false);
			return new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US).format(format.parse(date));
		} catch (Exception e) {
			return date;
		}
	}
}
