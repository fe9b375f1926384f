package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorrolor.R;

import org.json.JSONObject;

/**
 * Plays the video chosen in the video FeedAccount: with json key "" the grid's arrays at the
 * selection index, else the item at the selection index of the array stored under that key
 * (slider, saved videos, the home slider). The video plays in a WebView on the embed page of
 * its id (R.string.url_youtubeEmbed + id).
 */
public class YoutubeActivity extends Activity
{
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_player);

		String strVideoId = null;
		String strTitle = null;
		FeedAccount account = FeedAccount.getInstance();
		int index = account.getSelectionIndex();
		try {
			String strKey = account.getJsonKey();
			if(strKey == null || strKey.equals("")) {
				strVideoId = account.getVideoIDArray()[index];
				strTitle = account.getTitleArray()[index];
			}
			else {
				JSONObject item = account.getItemArrayDict(strKey).getJSONObject(index);
				strVideoId = item.getString("videoid");
				strTitle = item.optString("title", "");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(strVideoId == null || strVideoId.equals("")) {
			Toast.makeText(this, "This video cannot be played right now.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setTitle(strTitle);

		String strURL = getResources().getString(R.string.url_youtubeEmbed) + Uri.encode(strVideoId) + "?autoplay=1";
		Log.i(getClass().getSimpleName(), "Play: " + strURL);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(strURL);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		if(webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
