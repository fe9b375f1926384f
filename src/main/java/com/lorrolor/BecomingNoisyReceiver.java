package com.lorrolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.util.Log;

import com.lorrolor.music.MediaPlayerService;

/**
 * Pauses playback when audio is about to come out of the speaker instead of the headphones or
 * Bluetooth device that just went away (ACTION_AUDIO_BECOMING_NOISY). Declared in the manifest it
 * pauses the app's player; registered by a media session's service (Android Auto) it pauses that
 * session through its callback.
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {
	private final MediaSession.Callback sessionCallback;

	public BecomingNoisyReceiver() {
		this(null);
	}

	public BecomingNoisyReceiver(MediaSession.Callback sessionCallback) {
		this.sessionCallback = sessionCallback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			Log.i(getClass().getSimpleName(), "Audio becoming noisy: pause playback");
			if (sessionCallback != null) {
				sessionCallback.onPause();
			} else {
				MediaPlayerService.getInstance().pause();
			}
		}
	}
}
