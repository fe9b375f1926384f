/*
 * Plays a live stream whose address comes from a string resource in a full-screen VideoView.
 * onCreate shows a non-cancelable buffering dialog, attaches a MediaController and sets the stream
 * URI. The prepared listener closes the dialog, starts playback and shows the controls; the error
 * listener closes the dialog and shows an alert whose OK button finishes the activity. onDestroy
 * stops playback.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorrolor.R;

public class VideoViewActivity extends Activity
{
	VideoView videoview;
	MediaController mediacontroller;
	ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview_main);
		
		String sUrl = this.getResources().getString(R.string.VideoLiveURL);
		Log.v(this.getClass().getSimpleName(), "Video URL: "+sUrl);
		
		pDialog = new ProgressDialog(this);
		videoview = (VideoView) findViewById(R.id.VideoView);
		pDialog.setTitle(this.getResources().getString(R.string.app_name)+" - LIVE");
		pDialog.setMessage("Buffering...");
		pDialog.setIndeterminate(false);
		// Not cancelable, so the dialog stays up until the prepared or error listener dismisses
		// it.
		pDialog.setCancelable(false);
		pDialog.show();

		try {
			// Start the MediaController
			mediacontroller = new MediaController(VideoViewActivity.this);
			mediacontroller.setAnchorView(videoview);
			// Get the URL from the VideoLiveURL resource string
			Uri video = Uri.parse(sUrl);
			videoview.setMediaController(mediacontroller);
			videoview.setVideoURI(video);

		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}

		videoview.requestFocus();
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				pDialog.dismiss();
				videoview.start();
				// 10000 ms keeps the playback controls visible for 10 seconds after playback
				// starts.
				mediacontroller.show(10000);
			}
		});
		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			 public boolean onError(MediaPlayer mp, int what,int extra) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				new AlertDialog.Builder(VideoViewActivity.this).setTitle("Error").setMessage("An error occurred.  Please try again.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
						VideoViewActivity.this.finish();
				    }
				 }).show();
				
				// Returning true marks the error as handled, so VideoView shows no dialog of its
				// own and does not call a completion listener.
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		// Any exception from stopping playback is caught and logged at debug level, so
		// super.onDestroy() still runs.
		try{if(videoview != null){videoview.stopPlayback();}}
		catch(Exception e){Log.d(this.getClass().getSimpleName(), "Error OnDestroy");}
		super.onDestroy();
	}
}
