/*
 * Background service that polls a server on a timer and raises a notification when a newer blog
 * post appears. onCreate reads the user id, user name and two endpoint URLs from resources and
 * appends those identifiers to both URLs. onStartCommand turns the refresh preference into a
 * millisecond interval and starts the timer through pollForUpdates. Each tick fetches the latest
 * blog ID, compares it with the stored ID and the last one notified, then fetches that post's
 * title and intro and calls notifyUser. onDestroy cancels the timer.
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushService extends Service
{
	
	/**
	 * Replaced on every start command and cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	private long UPDATE_INTERVAL = 0;
	private long LATEST_BLOGID = 0;
	private String OWNER_USERNAME;
	private String OWNER_USERID;
	private String URL_LATEST_BLOGID_g;
	private String URL_BLOG_DETAILS_g;
	private SharedPreferences mPreferences;
	private NotificationManager mNotificationManager;
	/**
	 * Held only in memory, so it resets to 0 whenever the service is created again.
	 */
	private int iBlogIDNotified = 0;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		OWNER_USERID = getResources().getString(R.string.userid);
		OWNER_USERNAME = getResources().getString(R.string.username);
		
		URL_LATEST_BLOGID_g = getResources().getString(R.string.url_latest_blogid);
		URL_BLOG_DETAILS_g = getResources().getString(R.string.url_latest_blogdetails);
		
		if(URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals(""))
		{
			stopSelf();
			return;
		}
		
		// Appended with "&", so each resource URL must already carry a query string.
		URL_LATEST_BLOGID_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
		URL_BLOG_DETAILS_g += "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
		
		Log.i(getClass().getSimpleName(), "PushService Created");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		Log.i(getClass().getSimpleName(), "PushService Starting");
		
		// The preference stores hours as a string; the default "24" gives 24 * 3,600,000 =
		// 86,400,000 ms.
		UPDATE_INTERVAL = Long.parseLong(mPreferences.getString("PREF_REFRESH_CONTENT", "24")) * 1000 * 60 * 60;
		Log.i(getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);
		
		// A zero or negative interval stops the service, and START_NOT_STICKY keeps the system
		// from restarting it.
		if(UPDATE_INTERVAL > 0)
		{
			pollForUpdates();
			return START_STICKY;
		}
		
		stopSelf();
		return START_NOT_STICKY;
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(timer != null)
			timer.cancel();
		
		Log.i(getClass().getSimpleName(), "PushService Destoyed");
		
	}
	
	
	private void pollForUpdates()
	{
		
		TimerTask lookForUpdates = new TimerTask()
		{
		
			@Override
			public void run()
			{

				// Runs on the Timer's background thread, so the blocking HTTP calls do not run on
				// the main thread.
				String result = sendRequest(URL_LATEST_BLOGID_g);
				int blogID = 0;
				
				/* If we have a possible value for latest blog ID */
				if(!result.equals(""))
				{
					try
					{
						// A reply that is not a plain integer after trimming skips this tick
						// without notifying.
						blogID = Integer.parseInt(result.trim());
					}
					catch (NumberFormatException nFE)
					{
						nFE.printStackTrace();
						return;
					}
					LATEST_BLOGID = mPreferences.getLong("LATEST_BLOG_ID", 0);
					
					/* If blog ID is higher than stored vale AND it hasn't previously been notified this cycle */
					if(blogID > LATEST_BLOGID && blogID != iBlogIDNotified)
					{
						/* Retrieve details for this blog ID from Server */
						result = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + blogID);
						// "Title;;;Intro" splits into two parts; any other shape, such as
						// "Title;;;" whose trailing empty part split drops, falls back to the app
						// name and a fixed text.
						String[] values = result.split(";;;");
						String strTitle = "", strIntro = "";
						boolean vibrate = false, visNotification = false;
						
						/* Polulate values for the Blog's Title & Intro */
						if(values.length == 2)
						{
							strTitle = values[0];
							strIntro = values[1];
						}
						else
						{
							strTitle = getResources().getString(R.string.app_name);
							strIntro = "New Content Available";
						}
						
						/* Get User vibrate & visual notification preferences */
						vibrate = "1".equals(mPreferences.getString("PREF_VIBRATE", "0"));
						visNotification = "1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY", "0"));
						
						/* Notify the User */
						notifyUser(blogID, vibrate, visNotification, strTitle, strTitle, strIntro);
						
						/* Update the last blog ID we notified this cycle, this is used to prevent multiple notifications for the same blog ID */
						iBlogIDNotified = blogID;
						Log.i(getClass().getSimpleName(), "Notified User = " + blogID);
						
					}
					
				}
				
			}
		};
		
		/* Start looking for updates */
		timer.cancel();
		// A cancelled Timer cannot take new tasks, so a fresh one is made; cancelling first stops
		// the schedule from any earlier start command. The zero delay runs the first check
		// immediately.
		timer = new Timer();
		timer.scheduleAtFixedRate(lookForUpdates, 0, UPDATE_INTERVAL);
		Log.i(getClass().getSimpleName(), "Timer started.");
	}
	
	
	/**
	 * The blog ID is used as the notification ID, so a repeat for the same post replaces the
	 * earlier notification. The default flags combine bitwise, e.g. vibrate on and lights off
	 * gives DEFAULT_VIBRATE alone, and a tap opens MainActivity.
	 */
	public void notifyUser(int ID, boolean vibrate, boolean visNotification, String strTicker, String strTitle, String strContent)
	{
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification notification = null;
		
		Notification.Builder builder = new Notification.Builder(this)
			.setTicker(strTicker)
			.setSmallIcon(icon)
			.setWhen(when)
			.setContentTitle(strTitle)
			.setContentText(strContent)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.setDefaults((vibrate ? Notification.DEFAULT_VIBRATE : 0) | (visNotification ? Notification.DEFAULT_LIGHTS : 0));
		
		notification = builder.build();
		mNotificationManager.notify(ID, notification);
	}
	
	
	/**
	 * Performs a blocking GET and returns the body. BasicResponseHandler throws for any status of
	 * 300 or higher, so errors and network failures all return an empty string; the client is shut
	 * down after each call.
	 */
	private String sendRequest(String URL_g)
	{

		Log.i(getClass().getSimpleName(), "Send Request: " + URL_g);
		
		HttpClient httpClient = null;
		String responseBody = "";
		final BasicResponseHandler bRH = new BasicResponseHandler();
		
		try
		{
			
			httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(URL_g);
			responseBody = httpClient.execute(httpGet, bRH);
		}
		catch (ClientProtocolException cPE)
		{
			cPE.printStackTrace();
		}
		catch (IOException iOE)
		{
			iOE.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
		Log.i(getClass().getSimpleName(), "Response: " + responseBody);
		
		return responseBody;
	}
	
}
