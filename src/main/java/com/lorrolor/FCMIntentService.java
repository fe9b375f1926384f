/*
 * Turns Firebase Cloud Messaging pushes into system notifications and sends token updates to a
 * collector server. onMessageReceived takes the headline, story, image and id from the data
 * payload, or falls back to the notification payload. createNotification then makes sure the
 * channel exists and optionally downloads the image, and showNotification posts a notification
 * that opens the app's launch activity. onNewToken hands the token to onRegistered, which works out
 * a device id and posts it with the token through postData. Flags for registration and receipt go
 * to default shared preferences through savePref.
 */
package com.lorrolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FCMIntentService extends FirebaseMessagingService {

	/**
	 * Channel names appear to users in system settings, while the ids are the keys the system
	 * stores channels under.
	 */
	public static final String CHANNEL_NAME_GENERAL = "General Notifications";
	public static final String CHANNEL_NAME_MUSICPLAYER = "Music Player";

	public static final String NOTIFICATION_CHANNEL_ID_GENERAL = "general";
	public static final String NOTIFICATION_CHANNEL_ID_MUSICPLAYER = "musicplayer";

	/**
	 * Reassigned on every savePref and onRegistered call rather than set once.
	 */
	private SharedPreferences mPreferences;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Launch notification
		String strCustomNotificationHeadline = "New Content Available";
		String strCustomNotificationStory = getResources().getString(R.string.app_name);
		String strCustomImageUrl = "";

		// Without a data "id", every notification uses id 0, so each new one replaces the last one
		// shown.
		int iNotificationID = 0;

		// A data payload is used only when it has an "id", and that value must be a decimal
		// integer string or parseInt throws. A missing "headline", "story" or "image" key gives
		// null.
		if(remoteMessage!=null && remoteMessage.getData()!=null && remoteMessage.getData().get("id")!=null) {
			iNotificationID = Integer.parseInt(remoteMessage.getData().get("id"));
			strCustomNotificationHeadline = remoteMessage.getData().get("headline");
			strCustomNotificationStory = remoteMessage.getData().get("story");
			strCustomImageUrl = remoteMessage.getData().get("image");
		} else if(remoteMessage!=null && remoteMessage.getNotification()!=null) {
			strCustomNotificationHeadline = remoteMessage.getNotification().getTitle();
			strCustomNotificationStory = remoteMessage.getNotification().getBody();
		}

		createNotification(iNotificationID, strCustomNotificationHeadline, strCustomNotificationStory, strCustomImageUrl);

    }

	@Override
	public void onNewToken(String s) {

		Log.d(getClass().getSimpleName(), "Refreshed token received");

		// The device id falls back in order: telephony device id, then Build.SERIAL, then the
		// Wi-Fi MAC address. The telephony call is wrapped in a try because it can throw, for
		// example without phone-state permission.
		TelephonyManager mTelephonyMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		try {
			deviceId = mTelephonyMngr.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(deviceId==null || deviceId.equals("") ) {
			deviceId = android.os.Build.SERIAL;
		}
		if(deviceId==null || deviceId.equals("") ) {
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			deviceId = wifiInf.getMacAddress();
		}

		// The new token is registered on the calling thread: onRegistered posts it and saves the flag.
		onRegistered(this, s);

	}

	/**
	 * Not an override; onNewToken calls it. It registers the given regId with the collector unless
	 * PREF_REFRESH_CONTENT is "0", then records PUSH_REGISTERED as "Y".
	 */
	public void onRegistered(Context context, String regId) {
		Log.v(getClass().getSimpleName(), "onRegistered");
		Log.v(getClass().getSimpleName(), "regId received");


		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String strRefresh = mPreferences.getString("PREF_REFRESH_CONTENT", "");

		// A stored "0" opts out completely: nothing is posted and PUSH_REGISTERED is left
		// unchanged.
		if (strRefresh.equalsIgnoreCase("0")) {
			// Don't register
			return;
		}

		TelephonyManager mTelephonyMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;

        // Attempt to get the device id from the telephony manager
        try {
            deviceId = mTelephonyMngr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If there is no device id from the telephony manager, try the "android" serial
        if(deviceId==null || deviceId.equals("") ) {
            deviceId = Build.SERIAL;
        }

        // If we still don't have a device id, try the wifi mac address
        if(deviceId==null || deviceId.equals("") ) {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiMan!=null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                deviceId = wifiInf.getMacAddress();
            }
        }

		// postData swallows its own errors, so the flag below is saved even when the post failed.
		postData(getResources().getString(R.string.url_collector_regid), deviceId, regId);

		// Save setting in Shared Preferences
		savePref("PUSH_REGISTERED", "Y");
	}


	@Override
	public void onSendError(String msgId, Exception ex) {
		Log.v(getClass().getSimpleName(), "onSendError");
	}


	/**
	 * apply writes asynchronously, so this returns before the value reaches disk.
	 */
	private void savePref(String strKeyName, String strKeyValue) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString(strKeyName, strKeyValue);
		mEditor.apply();
	}



	/**
	 * The channel must exist before posting, because on Android 8 and later a notification for an
	 * unknown channel is not shown. With an image URL, the notification is posted from the
	 * download callback, possibly with a null bitmap; without one, it is posted at once.
	 */
	private void createNotification(final int iID, final String notificationHeadline, final String notificationStory, final String strImageUrl) {

		// Create notification channel first
		createNotificationChannel(this, NOTIFICATION_CHANNEL_ID_GENERAL, CHANNEL_NAME_GENERAL, true);

		if(strImageUrl!=null && !strImageUrl.equalsIgnoreCase("")) {
			DownloadImageTask iconUpdateTask = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView view, Bitmap bitmap) {
					showNotification(iID, notificationHeadline, notificationStory, bitmap);
				}
			});
			iconUpdateTask.execute(strImageUrl);
		} else {
			showNotification(iID, notificationHeadline, notificationStory, null);
		}

	}

	private void showNotification(int iID, String notificationHeadline, String notificationStory, Bitmap bitmapImage) {

		final int icon = R.drawable.ic_launcher;

		long when = System.currentTimeMillis();

		String packageName = getPackageName();

		// The notification opens the app's launcher activity, found by its class name. If the
		// package has no launch intent or the class cannot be loaded, MainActivity is used.
		Intent myIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		String strActivity = "SplashActivity.java";
		if(myIntent!=null && myIntent.getComponent()!=null) {
			strActivity = myIntent.getComponent().getClassName();
		}

		Class cls = null;
		try {
			cls = Class.forName(strActivity);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Intent notificationIntent = null;
		if(cls!=null) {
			notificationIntent = new Intent(this, cls);
		} else {
			notificationIntent = new Intent(this, MainActivity.class);
		}

		NotificationManager mQueue = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Without a NotificationManager nothing is posted, and PUSH_RECEIVED is not saved.
		if(mQueue==null) {
			return;
		}


		// Request code 0 and flags 0 mean every notification reuses the same PendingIntent
		// identity. Auto-cancel removes the notification when it is tapped, and only the default
		// vibration is requested.
		Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID_GENERAL)
				.setTicker(notificationHeadline)
				.setSmallIcon(icon)
				.setWhen(when)
				.setContentTitle(notificationHeadline)
				.setContentText(notificationStory)
				.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_VIBRATE);

		// When the notification is expanded, the picture fills the big style and
		// bigLargeIcon(null) hides the thumbnail. When it is collapsed, setLargeIcon shows the
		// same bitmap as the icon.
		if(bitmapImage!=null) {
			notificationBuilder.setStyle(new Notification.BigPictureStyle()
					.bigPicture(bitmapImage)
					.bigLargeIcon((Bitmap) null)
					.setBigContentTitle(notificationHeadline));
			notificationBuilder.setLargeIcon(bitmapImage);
		}


		Notification notification = notificationBuilder.build();
		mQueue.notify(iID, notification);

		// Set only after notify succeeds; repeated pushes just write "Y" again.
		savePref("PUSH_RECEIVED", "Y");

	}


    /**
     * Sends the HTTP POST synchronously on the caller's thread, with the deviceid, regid and
     * userid form fields and the BVAPPNAME header. Any exception, such as a failed connection, is
     * printed and ignored, and the response is never read.
     */
    private void postData(String strUrl, String deviceID, String regID) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(strUrl);
			httpPost.addHeader("BVAPPNAME", getResources().getString(R.string.username));
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair("deviceid", deviceID));
            nameValuePairs.add(new BasicNameValuePair("regid", regID));
			nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.userid)));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpClient.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }


	// Creating channel for notifications started in Oreo and greater
	public static void createNotificationChannel(Context context, String channelID, String channelName, boolean addLights) {

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Default importance lets the notification make a sound without popping up over the
			// current screen.
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);

			if(addLights) {
				channel.enableLights(true);
				channel.enableVibration(true);
				// autoAccent must be a color string that parseColor accepts, or this throws out of
				// the method before the channel is registered.
				int color = Color.parseColor(context.getResources().getString(R.color.autoAccent));
				channel.setLightColor(color);
				// The pattern starts with an off period: wait 500 ms, then vibrate for 500 ms.
				channel.setVibrationPattern(new long[]{500, 500});
			}

			// Public visibility shows the full notification content on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The method is static and takes any context, so it can be called without this service
			// running.
			if(notificationManager!=null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

	}

}
