/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), com.google.firebase.messaging.RemoteMessage,
 * which no registry serves here. Only the members the app calls. As in the library, a message is built from
 * the Bundle of the intent that delivers it: getData() holds every string extra except the reserved ones
 * (keys starting with "google." or "gcm.", and "from", "message_type", "collapse_key"); the notification part
 * comes from "gcm.notification.title" and "gcm.notification.body", and getNotification() is null when the
 * bundle has neither.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Map<String, String> data = new HashMap<String, String>();
	private final Notification notification;

	public RemoteMessage(Bundle bundle) {
		String title = null;
		String body = null;
		boolean hasNotification = false;
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				String value = bundle.getString(key);
				if (key.equals("gcm.notification.title")) {
					hasNotification = true;
					title = value;
				} else if (key.equals("gcm.notification.body")) {
					hasNotification = true;
					body = value;
				} else if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
					data.put(key, value);
				}
			}
		}
		notification = hasNotification ? new Notification(title, body) : null;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;

		private Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
