package com.lorrolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.lorrolor.music.MediaPlayerService;

/**
 * Pauses playback when audio is about to come out of the speaker instead of the headphones or
 * Bluetooth device that just went away (ACTION_AUDIO_BECOMING_NOISY).
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			Log.i(getClass().getSimpleName(), "Audio becoming noisy: pause playback");
			MediaPlayerService.getInstance().pause();
		}
	}
}
