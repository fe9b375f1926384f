/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), com.google.firebase.messaging
 * .FirebaseMessagingService, which no registry serves here. A real android.app.Service, started the way the
 * library's service is: an intent with action "com.google.android.c2dm.intent.RECEIVE" carries a message in
 * its extras (see RemoteMessage) and reaches onMessageReceived; an intent with action
 * "com.google.firebase.messaging.NEW_TOKEN" and the extra "token" reaches onNewToken. As in the library, the
 * callbacks run one at a time on a background thread, and the service stops itself when they are done.
 * No push service is rebuilt: nothing sends these intents but the app's host or a test.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public FirebaseMessagingService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleIntent(intent);
				} finally {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							stopSelf(startId);
						}
					});
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_NEW_TOKEN.equals(action)) {
			onNewToken(intent.getStringExtra("token"));
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		} else {
			Log.w(getClass().getSimpleName(), "Unknown intent action: " + action);
		}
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	public void onSendError(String msgId, Exception exception) {
	}
}
