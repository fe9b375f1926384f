/*
 * Stand-in for Firebase Instance ID (firebase-iid), com.google.firebase.iid.FirebaseInstanceId, which no
 * registry serves here. Only the members the app calls. The library's getInstanceId() returns a Task whose
 * result the app never reads; here it returns the id itself: a random id made once per process. No push
 * service is rebuilt, so no token is delivered by itself (a new token reaches the app when its
 * FirebaseMessagingService is started with one, see that class).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private String id;

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getInstanceId() {
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}
}
