/*
 * Polls a server once per start for the newest content id and posts a notification when it is
 * newer than the id stored in preferences. onCreate builds both request URLs from string resources
 * plus owner id and username parameters, and stops the service if either URL resource is empty.
 * onStartCommand reads the refresh interval preference and stops when it is zero or less;
 * otherwise it runs pollForUpdates on a thread of its own (no network on the main thread), which
 * always ends with stopSelf.
 */
package com.lorrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AlarmService extends Service {
	private NotificationManager mNotificationManager;
	private SharedPreferences mPreferences;
	/**
	 * Set in onStartCommand, in milliseconds.
	 */
	private long UPDATE_INTERVAL = 0;
	private long LATEST_BLOGID = 0;
	private String URL_LATEST_BLOGID_g;
	private String URL_BLOG_DETAILS_g;
	/**
	 * Id last notified by this service instance, so the same id is not announced twice while the
	 * instance lives.
	 */
	private int iBlogIDNotified = 0;
	private String OWNER_USERID, OWNER_USERNAME;

	@Override
	public void onCreate() {
		Log.i(getClass().getSimpleName(), "AlarmService Created");
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		OWNER_USERID = getResources().getString(R.string.userid);
		OWNER_USERNAME = getResources().getString(R.string.username);
		URL_LATEST_BLOGID_g = getResources().getString(R.string.url_latest_blogid);
		URL_BLOG_DETAILS_g = getResources().getString(R.string.url_latest_blogdetails);

		if(URL_LATEST_BLOGID_g.equals("")||URL_BLOG_DETAILS_g.equals("")){
			stopSelf();
			return;
		}

		// The parameters are appended with "&", so the resource URLs are used as though they
		// already hold a query part.
		URL_LATEST_BLOGID_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
		URL_BLOG_DETAILS_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Bind");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(getClass().getSimpleName(), "AlarmService Destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(getClass().getSimpleName(), "AlarmService Started");
		// The preference is in hours: the default "24" gives 24*1000*60*60 = 86,400,000 ms. The
		// product is long because Long.parseLong returns long, and a non-numeric preference throws
		// NumberFormatException.
		UPDATE_INTERVAL = Long.parseLong(mPreferences.getString("PREF_REFRESH_CONTENT", "24")) * 1000 * 60 * 60; // units in milliseconds
		Log.i(getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);
		// A value of "0" or below turns polling off.
		if ((UPDATE_INTERVAL <= 0)) {
			stopSelf();
			return START_NOT_STICKY;
		}		
		//poll for updates, off the main thread where Android allows no network
		new Thread(new Runnable() {
			public void run() {
				pollForUpdates();
			}
		}).start();
		return START_NOT_STICKY;
	}
	
	private void pollForUpdates(){
		String response = sendRequest(URL_LATEST_BLOGID_g).trim();
		// sendRequest returns "" on any failure, so a network error skips the check. A non-numeric
		// body is logged and also skips the check.
		if(!response.equals("")){
			int iLatestBlog;
			try{
				iLatestBlog = Integer.parseInt(response);
			}
			catch(NumberFormatException ex){
				ex.printStackTrace();
				stopSelf();
				return;
			}
			LATEST_BLOGID = mPreferences.getLong("LATEST_BLOG_ID", 0);
			// The id must be strictly newer than the stored one and not already notified. With
			// stored 40, a server id of 42 notifies and 40 does nothing.
			if(iLatestBlog>LATEST_BLOGID && iLatestBlog!=iBlogIDNotified){
				String details = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + iLatestBlog);
				// Details are read as "title;;;text". Any other split, such as no separator or the
				// "" from a failed request, falls back to the app name and a generic line.
				String[] parts = details.split(";;;");
				String title = "", text = "";
				if(parts.length==2){
					title = parts[0];
					text = parts[1];
				}
				else{
					title = getResources().getString(R.string.app_name);
					text = "New Content Available";
				}
				// Both flags count as on only when the preference is "1", and the title doubles as
				// the ticker text.
				notifyUser(iLatestBlog, mPreferences.getString("PREF_VIBRATE", "0").equalsIgnoreCase("1"),
						mPreferences.getString("PREF_VISUAL_NOTIFY", "0").equalsIgnoreCase("1"), title, title, 
						text);

				iBlogIDNotified = iLatestBlog;
				Log.i(getClass().getSimpleName(), "Notified User = " + iLatestBlog);
			}
		}
		stopSelf();
	}
	
	public void notifyUser(int id, boolean vibrate, boolean visualNotify, String tickerMsg, String title, String text){
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis(); // notification time
		Intent notificationIntent = new Intent(this, MainActivity.class); //just launch MainActivity if not running
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification notification = new Notification.Builder(this)
		.setTicker(tickerMsg)
		.setSmallIcon(icon)
		.setWhen(when)
		.setContentTitle(title)
		.setContentText(text)
		.setContentIntent(intent)
		.setAutoCancel(true)
		.setDefaults((vibrate ? Notification.DEFAULT_VIBRATE : 0) | (visualNotify ? Notification.DEFAULT_LIGHTS : 0))
		.build();
		// The content id is the notification id, so each new id gets its own notification and a
		// repeated id replaces the old one.
		mNotificationManager.notify(id, notification);
	}
	
	private String sendRequest(String url){
		Log.i(getClass().getSimpleName(), "Send Request: " + url);
		String response = "";
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);
			getRequest.addHeader("BVAPPNAME", getResources().getString(R.string.username));
			ResponseHandler<String> handler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for 2xx responses and throws a
			// ClientProtocolException subtype otherwise. That is caught below, so the method
			// returns "".
			response = client.execute(getRequest, handler);
			client.getConnectionManager().shutdown();
		}
		catch(ClientProtocolException ex){
			//catch ClientProtocolException
			ex.printStackTrace();
		}
		catch(IOException ex){
			//network connection unavailable
			ex.printStackTrace();
		}
		catch(Exception ex) {
			//catch all
			ex.printStackTrace();
		}
		Log.i(getClass().getSimpleName(), "Response: " + response);
		return response;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Unbind");
		return super.onUnbind(intent);
	}
}
