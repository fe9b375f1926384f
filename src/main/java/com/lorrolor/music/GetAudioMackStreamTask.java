package com.lorrolor.music;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;

/**
 * Fetches a playable URL for an AudioMack track or song id (a POST to FeedAccount's play URL,
 * signed with the client id and secret) and hands it to the delegate on the UI thread; the URL
 * is "" when the request failed.
 */
public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {
	public interface GetAudioMackStreamTaskDelegate {
		public void playAudioMackStream(String trackURL);
	}

	private GetAudioMackStreamTaskDelegate delegate;
	private String clientID;
	private String clientSecret;

	public GetAudioMackStreamTask(GetAudioMackStreamTaskDelegate delegate, String clientID, String clientSecret) {
		this.delegate = delegate;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
	}

	@Override
	protected String doInBackground(String... params) {
		return retrieveStreamURL(params[0], clientID, clientSecret);
	}

	@Override
	protected void onPostExecute(String result) {
		if (delegate != null) {
			delegate.playAudioMackStream(result);
		}
	}

	/** The request itself, also made by SongDownloader on its own thread. */
	static String retrieveStreamURL(String audioMackID, String clientID, String clientSecret) {
		String sResult = "";
		try {
			Log.i(GetAudioMackStreamTask.class.getSimpleName(), "Retreiving URL from AudioMack for ID: " + audioMackID);
			String audioMackPlayURL = FeedAccount.getInstance().getAudioMackPlayURL(audioMackID);
			OAuthRequest request = new OAuthRequest(audioMackPlayURL, clientID, clientSecret, "");
			request.setRequestMethod("POST");
			sResult = request.sendRequest();
			// The answer may be a JSON string: "https:\/\/host\/a.mp3" becomes https://host/a.mp3.
			sResult = sResult.replace("\\/", "/");
			sResult = sResult.replace("\"", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult == null ? "" : sResult.trim();
	}
}
