/*
 * Runs the radio tab: it builds a player screen themed from stored preferences, starts the live
 * stream through the shared MediaPlayerService singleton, and registers itself as that service's
 * delegate so the callbacks below drive the loading bar, play/pause image, title and elapsed-time
 * label. onCreateView must run first because it fills the view fields that the other methods use.
 * loadCurrentTrack creates the Handler that updateSeekBarProgress reposts itself on. On each tab
 * selection, onPageSelected starts RefreshHeaderTask, which checks in the background whether a
 * newer header image exists. On a URL it downloads the image and overwrites radio_photo.jpg, the
 * same file onCreateView shows as a cached image on the next launch.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the fragment for the Radio tab.  It displays an interface allowing 
 * the user to play or pause the radio stream.  
 */
@SuppressLint("NewApi")
public class RadioFragment extends Fragment implements MediaPlayerService.MediaPlayerServiceDelegate {

	/**
	 * Shown while a stream is being prepared; setLoading switches it between VISIBLE and INVISIBLE
	 * so the layout space stays reserved.
	 */
	private ProgressBar loadingBar;
	/**
	 * Holds the header image; onPageSelected looks it up again if it is still null, and
	 * trackStartedPlaying reads its drawable.
	 */
	private ImageView albumImageView;
	/**
	 * Also registered with FeedAccount in onCreateView; its image and enabled state are driven by
	 * setLoading and the delegate callbacks.
	 */
	private ImageButton playPauseButton;
	/**
	 * Acts as a second play/pause control; setLoading enables and disables it together with the
	 * button.
	 */
	private RelativeLayout layoutTop;
	private Tracker myTracker;
	/**
	 * Created lazily on the first onPageSelected and reused after that; onDestroy nulls it so a
	 * recreated pager builds a new one.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Only assigned in loadCurrentTrack, so elapsed-time updates can be scheduled only after a
	 * stream has been requested there.
	 */
	private Handler handler;
	/**
	 * Shown as the title whenever the service supplies no track metadata; it is refreshed from
	 * preferences on every page selection.
	 */
	private String mStreamName;

	// Notification
	public static final int NOTIFICATION_ID = 10;
	
	/**
	 * Initialize the view.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize FeedAccount
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		
		// Load Layout		
		final View view = inflater.inflate(R.layout.listen_live_large, container, false);
		// Captured so the anonymous click listeners can pass the fragment itself to
		// isCurrentDelegate, because inside them `this` is the listener.
		final RadioFragment fragment = this;
		
		// Get Color Filter
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		String primaryColor = appPreferences.getString("OWNER_PRIMARYCOLOR", "");
		// An empty preference means no owner colour is stored, so the app resource colour is used
		// instead. Its leading # is stripped because every later parse prepends one.
		if (primaryColor.equalsIgnoreCase("")) {
			
			primaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
			Log.v(getClass().getSimpleName(), "Use Primary Color Override: " + primaryColor);
		}
		
		// Set Background Color
		try {
			// Create Bottom Gradient
			float[] hsv = new float[3];
			// Builds a top-to-bottom gradient from the primary colour down to the same hue at half
			// brightness. For example, FF0000 has HSV value 1.0, so the lower stop becomes a red
			// near 800000. A colour string that cannot be parsed throws, the catch below skips the
			// gradient, and the layout keeps its default background.
			Color.colorToHSV(Color.parseColor("#" + primaryColor),hsv);
			hsv[2] *= 0.5f; // value component
			int color = Color.HSVToColor(hsv);
			View buttonLay = view.findViewById(R.id.player_bottom_section);
			int[] gradOneColors = {Color.parseColor("#" + primaryColor),color};
			
			GradientDrawable gradientLayout = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,gradOneColors);
			gradientLayout.setCornerRadius(0f);
			
			buttonLay.setBackground(gradientLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Get Stream Name
		mStreamName = appPreferences.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));
		
		// Set Title
		TextView titleTextView = (TextView)view.findViewById(R.id.titleTextViewPlayerRadio);
		// The title view is optional in this layout, so the stream name is only set when it
		// exists.
		if(titleTextView != null){
			titleTextView.setText(mStreamName);
		}
		
		// Initialize Tracker
		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		
		// Initialize Loading Bar
		loadingBar = (ProgressBar)view.findViewById(R.id.listProgressBarRadio);
        
		// Initialize Main Thumb Image Button
		albumImageView = (ImageView)view.findViewById(R.id.albumImageViewRadio);		
		
		// Initialize Play/Pause Button
		playPauseButton = (ImageButton)view.findViewById(R.id.playPauseButtonRadio);
		
		// Initialize Top button menu
		layoutTop = (RelativeLayout)view.findViewById(R.id.btnTopFrameRadio);
		
		FeedAccount.setRadioPlayBtn(playPauseButton);
		
		// Attempt to load Cached header photo If it exists
		File file = getActivity().getFileStreamPath("radio_photo.jpg");
		// Shows the last downloaded header straight away, so the screen is not blank while
		// RefreshHeaderTask checks for a newer one.
		if (file != null && file.exists()) {			
			FileInputStream filestream = null;
			try {
				// Load from internal storage
				filestream = getActivity().openFileInput("radio_photo.jpg");
				// OutOfMemoryError is caught below so that an oversized cached image leaves the
				// default image in place instead of ending the app.
				Bitmap bitMap = BitmapFactory.decodeStream(filestream);
				
				// Display image on main thread
				if(albumImageView != null)
					albumImageView.setImageBitmap(bitMap);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();				
			} catch(IOException io){
				io.printStackTrace();
			} finally {
				// The stream is closed whether or not decoding succeeded.
				if (filestream != null) {
					try {
						filestream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}		
        
		// Set Play/Pause Button Listener
	    playPauseButton.setOnClickListener(new View.OnClickListener() {
            // If the service has a prepared player and this fragment is its current delegate, the
            // click only toggles playback. Otherwise, for example when another screen owns the
            // player or nothing is prepared yet, the stream is reloaded from scratch and this
            // fragment becomes the delegate.
            public void onClick(View view) {
        		
            	MediaPlayerService mediaPlayer = MediaPlayerService.getInstance();
        		
        		if (mediaPlayer.isPrepared() && mediaPlayer.isCurrentDelegate(fragment)) {
	                          
	                // Play or stop current song
	                mediaPlayer.togglePlayPause();
        			
                } else { 
                	loadCurrentTrack();
                }            	
            }
        });
	    
	    // Attach a click event listener to the Top Frame
	 	layoutTop.setOnClickListener(new View.OnClickListener() {
				// Same rule as the play/pause button, so tapping the top frame behaves exactly
				// like tapping the button.
				public void onClick(View view) {
					
					MediaPlayerService mediaPlayer = MediaPlayerService.getInstance();
					
					if (mediaPlayer.isPrepared() && mediaPlayer.isCurrentDelegate(fragment)) {
		                          
		                // Play or stop current song
		                mediaPlayer.togglePlayPause();
	        			
	                } else { 
	                	loadCurrentTrack();
		            }
				}
			});
		
		return view;
	}	

	/**
	 * This is called when they user taps on the tab.  It updates the page with the content or status of the current Configuration
	 */
	public void onPageSelected() {
		// Runs on every tab selection, after onCreateView, so preferences are read again and any
		// colour or stream name that changed since creation is applied. The cast below needs the
		// host activity to be an AppCompatActivity with a support action bar.
		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		// Get Color Filter
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		
		// Get Stream Name
		mStreamName = appPreferences.getString("OWNER_AUDIOSTREAMNAME", getResources().getString(R.string.listenlivetitle));
		
		// Set Actionbar Title
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mStreamName);
		
		// Update Background color and Title
		if (this.getView() != null) {
			TextView titleTextView = (TextView)this.getView().findViewById(R.id.titleTextViewPlayerRadio);
			// The title is only replaced when it is empty, so metadata already shown by
			// updateMetadata survives a tab switch.
			String cTitle = (String) titleTextView.getText();
			
			// Only Reset if no song is alerady loaded
			if(cTitle.equalsIgnoreCase(""))
				titleTextView.setText(mStreamName);
			
			// The header progress bar is looked up through the image's parent. It is shown here
			// and hidden again by RefreshHeaderTask once the check or the download ends.
			View parentView = (View) this.getView().findViewById(R.id.albumImageViewRadio).getParent();
			if(parentView != null){
				ProgressBar pBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
				if(pBar != null){
					pBar.setVisibility(View.VISIBLE);
				}
			}
			
			String primaryColor = appPreferences.getString("OWNER_PRIMARYCOLOR", "");
			if (primaryColor.equalsIgnoreCase("")) {
			
				primaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
				Log.v(getClass().getSimpleName(), "Use Primary Color Override: " + primaryColor);
			}
			
			// Set Background Color
			try {
				int color;
				int color1;
				// Black needs its own case: halving the brightness of black gives black again, so
				// both gradient stops would be equal. Instead a 232323 to 000000 gradient is used.
				// Matching "black" here also keeps that word from reaching the "#" + colour parse
				// below, which would throw.
				if (primaryColor.equalsIgnoreCase("000000") || primaryColor.equalsIgnoreCase("black")) {
					
					// Black theme case
					color1 = Color.parseColor("#232323");
					color = Color.parseColor("#000000");
				} else {
					
					// All others
					float[] hsv = new float[3];
					Color.colorToHSV(Color.parseColor("#" + primaryColor),hsv);
					hsv[2] *= 0.5f; // value component
					color = Color.HSVToColor(hsv);
					
					// Set Second Color
					color1 = Color.parseColor("#" + primaryColor);
				}
				View buttonLay = this.getView().findViewById(R.id.player_bottom_section);
				int[] gradOneColors = {color1,color};
				
				GradientDrawable gradientLayout = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,gradOneColors);
				gradientLayout.setCornerRadius(0f);
				
				buttonLay.setBackground(gradientLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Black theme: give the album image a dark gray background
			if (primaryColor.equalsIgnoreCase("000000") || primaryColor.equalsIgnoreCase("black")) {
				
				// The field can still be null if this runs before onCreateView has assigned it, so
				// it is looked up from the current view.
				if(albumImageView == null)
					albumImageView = (ImageView)this.getView().findViewById(R.id.albumImageViewRadio);
				
				albumImageView.setBackgroundColor(Color.DKGRAY);
			}		
		}
		
		// Update Image
		new RefreshHeaderTask(this).execute();	
		
		// The first selection creates and starts the banner task; later selections only make sure
		// the existing ad view is visible.
		if(bannerAd == null){
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		} else {
			bannerAd.makeSureAdViewIsVisible();
		}
		
		// Set Tracker screen name
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Update appearance of the radio player depending on whether the player is loading, playing or on stand by.
	 *  
	 * @param loading 
	 */
	public void setLoading(boolean loading) {
		
		// Show/hide loading bar
		if(loadingBar != null){
			// INVISIBLE rather than GONE, so hiding the bar does not shift the other views.
			if(loading)
				loadingBar.setVisibility(View.VISIBLE);
			else
				loadingBar.setVisibility(View.INVISIBLE);
		}
		
		// Show the play button and enlable the top layout if not loading
		if(playPauseButton != null){			
			// This branch also assumes layoutTop was set, since onCreateView assigns it in the
			// same pass as the button. While loading, both controls stop taking clicks and focus,
			// and the pause image is drawn at alpha 170 of 255, about two thirds opacity. When not
			// loading, everything is enabled again with the play image at full alpha.
			if (loading) {
				
				// Disable Layout Button
				layoutTop.setClickable(false);
				layoutTop.setFocusable(false);
				layoutTop.setEnabled(false);
				
				// Disable PlayPause Button
				playPauseButton.setClickable(false);
				playPauseButton.setFocusable(false);
				playPauseButton.setEnabled(false);
				playPauseButton.setImageAlpha(170);
				playPauseButton.setImageResource(R.drawable.btn_pause_radio);
				
			} else {
				
				// Enable Layout Button
				layoutTop.setClickable(true);
				layoutTop.setFocusable(true);
				layoutTop.setEnabled(true);
				
				// Enable PlayPause Button
				playPauseButton.setClickable(true);
				playPauseButton.setFocusable(true);
				playPauseButton.setEnabled(true);
				playPauseButton.setImageAlpha(255);
				playPauseButton.setImageResource(R.drawable.btn_play_radio);
			}
		}
	}
	
	/**
	 * Load the stream URL from the preferences into the media player.
	 */
	public void loadCurrentTrack() {	
		
		// Show Loading Bar
		this.setLoading(true);		
		
		// Hide Minip Player
		BVActivity bvActivity = (BVActivity)getActivity();
		// The mini player is only unloaded when the bMiniPlayer resource is "Y". A failure there
		// is logged and does not stop the stream from loading.
		if (bvActivity != null) {
			if (bvActivity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
				try {					
					bvActivity.unloadMiniPlayer();
					MediaPlayerService.getInstance().setPlayerOpen(false);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}		
		
		// Send mediaplayer handle to this fragment
		MediaPlayerService.getInstance().setDelegate(this);		
    	
		// Set activity in service
        MediaPlayerService.getInstance().setActivity(getActivity());
        
        // Created here, on the thread that requested playback (the click handlers run on the main
        // thread); updateSeekBarProgress posts its one-second repeats through it.
        handler = new Handler();
	
		// Get stream
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Falls back to the listenlive string resource when no owner stream URL is stored.
		String stream = appPreferences.getString("OWNER_AUDIOSTREAM",getResources().getString(R.string.listenlive));
		Log.i(getClass().getSimpleName(), "Load Stream: " + stream);
		
		// Set track
		try {	
			
			// Analytics
			myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(mStreamName).build());
			
			// Initialize/Prepare Mediaplayer
			try {				
				// The order matters: the old player is released, a new one is initialised,
				// metadata retrieval is switched on, and only then is the URL loaded. Progress
				// then arrives through the delegate callbacks, such as trackStartedPlaying.
				MediaPlayerService.getInstance().release();
				MediaPlayerService.getInstance().initMediaPlayer();
				MediaPlayerService.getInstance().retreiveMetadata(true);
				
				// Load the current track
				MediaPlayerService.getInstance().loadTrackURL(stream);				
			} catch (Exception e) {				
				
				// Reset loading bar
				setLoading(false);
				
				// A failure while preparing the player resets the controls and shows a "loading"
				// error dialog on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						AlertDialog.Builder dlgAlert;
				        if (Build.VERSION.SDK_INT >= 21) {
				            dlgAlert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				        } else {
				            dlgAlert = new AlertDialog.Builder(getActivity());
				        }				        
						dlgAlert.setTitle("Error");				        
						dlgAlert.setMessage("There was an error loading the stream. Please try again later.");					
						dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						  
							public void onClick(DialogInterface dialog, int which) { }
						});					
						dlgAlert.create().show();
					}
				});			
					
				
            	e.printStackTrace();
            }
			
		
        } catch (Exception e) {
        	
        	// Reset loading bar
			setLoading(false);
			
			// Failures outside the inner block, for example while building or sending the
			// analytics event, lead to a "playing" error dialog instead.
			getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
					
					AlertDialog.Builder dlgAlert;
			        if (Build.VERSION.SDK_INT >= 21) {
			            dlgAlert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
			        } else {
			            dlgAlert = new AlertDialog.Builder(getActivity());
			        }				        
						dlgAlert.setTitle("Error");				        
					dlgAlert.setMessage("There was an error playing the stream. Please try again later.");					
					dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					  
						public void onClick(DialogInterface dialog, int which) { }
					});					
					dlgAlert.create().show();
				}
			});			
        	
        	
        	e.printStackTrace();
        }
	}	
	
	@Override
	public void onResume() {
		
		// Forwards the lifecycle to the banner task, if one has been created, before the
		// superclass call.
		if(bannerAd != null)
			bannerAd.onResume();
		
		super.onResume();
	}

	@Override
	public void onPause() {
		
		if(bannerAd != null)
			bannerAd.onPause();	  	  
		
	  super.onPause();
	}
	  
	@Override
    public void onStop()
    {
        super.onStop();		
    }	
	
	@Override
	public void onDestroy() {
		// Tearing down the fragment cancels the player notification, resets the player only while
		// it is playing, and unbinds from the service.
		Log.i(getClass().getSimpleName(), "onDestroy()");
		
		if(bannerAd != null){
			bannerAd.onDestroy();
			
			// Set to null so it does not get reused on next pager reload (which causes destroyed adview)
			bannerAd = null;
		}	
		
		// Kill Notification
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
		
		if(MediaPlayerService.getInstance().isPlaying()){
			MediaPlayerService.getInstance().reset();
		}
		
		// Unbind from service
        if (MediaPlayerService.mBound) {
        	// The shared flag is cleared before unbinding, so a later onDestroy skips the unbind.
        	MediaPlayerService.mBound = false;
        	getActivity().unbindService(MediaPlayerService.mConnection);
        }
		
		super.onDestroy();
	}
	
	/**
	 * Update the elapsed time of the current track.
	 */
	public void updateSeekBarProgress() {
				
		Runnable update;
		
		// Repeats itself every 1000 ms for as long as the service reports playing, and the chain
		// stops on the first call that finds it not playing. The time is whole minutes and
		// zero-padded seconds. For example, 125300 ms gives 125 s, which is shown as 2:05. Minutes
		// are not rolled into hours, so 3725000 ms shows as 62:05.
		if(MediaPlayerService.getInstance().isPlaying()){
			try {
				long currentPositionMilliseconds = MediaPlayerService.getInstance().getCurrentPosition();
				
				long currentDuration = currentPositionMilliseconds / 1000;
				long minutes = currentDuration / 60;
	            long seconds = currentDuration % 60;
	            
	            if(this.getView() != null){
	            	TextView timeElapsedTextView = (TextView)this.getView().findViewById(R.id.timeElapsedTextViewRadio);
	            	if(timeElapsedTextView != null)
	            		timeElapsedTextView.setText(minutes + ":" + (seconds < 10 ? "0"+seconds : seconds));
	            }
			    
			    update = new Runnable() {
					public void run() {
						updateSeekBarProgress();
					}
				};
				 
				// If handler has not been created yet, this post throws inside the try, the
				// exception is logged, and no further update is scheduled.
				handler.postDelayed(update, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void trackStartedLoading() {
		setLoading(true);
	}	
	
	@Override
	public void trackStartedPlaying() {
		
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		try {	
			setLoading(false);					
			
        	if(this.getView() != null){
        		ImageButton playPauseButton = (ImageButton)this.getView().findViewById(R.id.playPauseButtonRadio);
        		// The bMusicPlayerLarge resource chooses between the large and the flat pause
        		// image.
        		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {					
    				playPauseButton.setImageResource(R.drawable.btn_pause_radio);
    			} else {					
    				playPauseButton.setImageResource(R.drawable.pause_flat);									
    			}
        		
        		TextView titleTextView = (TextView)this.getView().findViewById(R.id.titleTextViewPlayerRadio);
            	if(titleTextView != null){
            		String cTitle = (String) titleTextView.getText();
            	}
        	}        	
        	
        	// Builds a 100 by 100 copy of the current album image, scaled without filtering. When
        	// there is no image, it falls back to the launcher icon, and it stops early when the
        	// fragment is no longer attached.
        	Bitmap largeIconBitmap = null;        	
			if(albumImageView != null){
				BitmapDrawable imageBMD = (BitmapDrawable) albumImageView.getDrawable();
				if(imageBMD != null){
					// Create a resized Bitmap for this required usage
					largeIconBitmap = Bitmap.createScaledBitmap(imageBMD.getBitmap(), 100, 100, false);
				}	
			}
        	
        	FragmentActivity ctx = getActivity();
            if(ctx == null){
            	return;
            }
            
            if (largeIconBitmap == null){
            	try {
					largeIconBitmap = ((BitmapDrawable) ContextCompat.getDrawable(ctx, R.drawable.ic_launcher)).getBitmap();
				} catch (Exception e) {			
					e.printStackTrace();
				}
            }
        } catch (Exception e) {
			e.printStackTrace();
		}    	
        
        // Starts the elapsed-time loop even if the UI updates above failed.
        updateSeekBarProgress();
	}
	
	@Override
	public void trackPaused() {

		// Pausing swaps back to the play image and removes the player notification. The activity
		// check keeps a detached fragment from failing here.
		if(playPauseButton != null)
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		
		// Cancel existing notifications
        if (getActivity() != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.cancel(NOTIFICATION_ID);
        }
	}
	
	@Override
	public void trackEndedPlaying() {

		// Playback ending restores the play image, removes the notification and re-enables the
		// controls through setLoading(false).
		Log.i(getClass().getSimpleName(), "trackEndedPlaying");
		
		if(playPauseButton != null)
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		
		// Cancel existing notifications
        if (getActivity() != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.cancel(NOTIFICATION_ID);
        }
        
        // Set button to stopped
        setLoading(false);
	}
	
	@Override
	public void trackError(final int extra, int extra2, String trackTitle) {		
		
		// Reset notifications
		try {
	    	if (getActivity() != null) {
	            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	            if(notificationManager != null)
	                notificationManager.cancel(NOTIFICATION_ID);
	        }
	    	
	    	AlertDialog.Builder dlgAlert;
	        if (Build.VERSION.SDK_INT >= 21) {
	            dlgAlert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
	        } else {
	            dlgAlert = new AlertDialog.Builder(getActivity());
	        }
			dlgAlert.setTitle("Error");
			dlgAlert.setMessage("There was an error playing the specified audio (" + extra + "/" + extra2 + "/" + trackTitle + "). \n\nPlease try again later.");					
			dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) { }
			});					
			dlgAlert.create().show();
		} catch (Exception e) { }
	    
	    //Reset UI
		setLoading(false);
		if(playPauseButton != null)
			playPauseButton.setImageResource(R.drawable.btn_play_radio);
		
		// No Active Concurrent track during error
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}
	
	@Override
    public void trackStopped() {
		
		// Unlike the other callbacks, this one calls getActivity without a null check, so it
		// expects the fragment to still be attached.
		Log.i(getClass().getSimpleName(), "trackStopped()");
		
		if(playPauseButton != null)
            playPauseButton.setImageResource(R.drawable.btn_play_radio);

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);        
    }
	
	/**
	 * When the user taps on the top frame, forward the click to the play/pause button
	 */
	public void btnTopFrame_onClick(View view){
		
		// Forwards to the play/pause button's listener through callOnClick, so both paths share
		// the prepared-and-delegate check.
		ImageButton playButton = (ImageButton)this.getView().findViewById(R.id.playPauseButtonRadio);
		playButton.callOnClick();
	}		
	
	@Override
	public void updateMetadata(String trackTitle) {
		
		// Metadata can arrive after the fragment has detached; in that case it is dropped.
		if (getActivity() == null) {
			return;
		}
		
		final String titleFinal;
		// A null or empty title falls back to the stream name. The text is set through
		// runOnUiThread because this callback is not assumed to arrive on the main thread.
		if(trackTitle != null && !trackTitle.equalsIgnoreCase(""))
			titleFinal = trackTitle;
		else
			titleFinal = mStreamName;
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (getView() != null) {					
					
					TextView titleTextView = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
					if(titleTextView != null)
						titleTextView.setText(titleFinal);
				}
			}
		});			
	}	
	
	/**
	 * Return the current metadata being displayed on the Title TextView
	 * 
	 * @return String Current meta data
	 */
	public String getCurrentTitle() {
		
		// Reads the title view, or returns the stream name when the view has no title view.
		// getView must not be null here.
		String currentTitle;
		TextView titleTextView = (TextView)getView().findViewById(R.id.titleTextViewPlayerRadio);
		if(titleTextView != null)
			currentTitle = (String) titleTextView.getText();
		else {
			currentTitle = mStreamName;
		}	
	
		return currentTitle;
	}
	
	@Override
	public void updateDuration(long duration) {
		// No Use with streams
	}
	
	@Override
	public void trackUpdated(int trackIndex) {
		// No Use with streams
	}	
	
	// Classes
	
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {	
		
		/**
		 * The argument is not stored; the task reaches the fragment's getView and getActivity
		 * through its link as an inner class.
		 */
		public RefreshHeaderTask(RadioFragment radioFragment) {
		
		}
		
		/**
		 * Returns the header image URL to download, or null when nothing needs updating. When the
		 * stored header date or URL is empty, it fetches the refresh-check document and parses it.
		 * Otherwise it compares only the stored date, through shouldUpdateHeader.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			
			// Connect and read timeout for the header check, in seconds
			final int timeoutSeconds = 20;		
			InputStream stream = null;
			String returnURL = null;
		
			Log.v(this.getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());
			
			// Initialize the data to be an empty String
			String data = "";				
			// Both stored values must be present to skip the network check; if either is empty,
			// the document is fetched.
			if(FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")){
				
				// First Initialize Dates to update values					
				String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
				
				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
				
				// With no check URL there is nothing to fetch, so the result is null and the
				// progress bar is hidden.
				if(refreshCheckURL == null)
					return returnURL;
				
				try {
					// Initialize a new url String
					URL url = new URL(refreshCheckURL);
					
					// Create the urlConnection
					URLConnection urlConnection = url.openConnection();						
		
					// Set the timeout
					urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					// Both limits are 20 s, which is 20000 ms, so a stalled server ends the check
					// with an exception instead of blocking the task.
					urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));		
		
					stream = urlConnection.getInputStream();
			            		
					BufferedReader br = new BufferedReader(new InputStreamReader(stream));
					String line;
						
					// Read in the account details
					while ((line = br.readLine()) != null) {
						// Lines are joined without separators. The XML parser does not need line
						// breaks between tags.
						data += line;
					}
					br.close();
					
					// Parse
					returnURL = parseHeaderURL(data);
				
				} catch (Exception e) {
					// Any network or parse error leaves returnURL null, which onPostExecute treats
					// as no update.
					e.printStackTrace();
				} finally {
		
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				return returnURL;
			}
		
			// Otherwise, use Stored Values to Check
			Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
			
			try {
				// A date that cannot be parsed throws ParseException, which is logged and leads to
				// the null result below.
				if(FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())){
					Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
					return FeedAccount.getHeaderURL();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
			return returnURL;
		}
		
		/**
		 * Walks the XML for a radiophoto element. If its lastupdate attribute is present and
		 * shouldUpdateHeader rejects it, null is returned at once. Otherwise the first
		 * non-whitespace text read while the last tag name was radiophoto is returned as the URL.
		 * For example, <radiophoto lastupdate=D>U</radiophoto> returns U when D is newer, and the
		 * end of the document without such text returns null.
		 */
		private String parseHeaderURL(String xmlString) throws Exception{
			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");
			
			// Initialize the XmlPullParser which will handle the parsing
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    XmlPullParser xpp = factory.newPullParser();  
		    // Namespace processing is off, so attributes are looked up by plain name with a null
		    // namespace.
		    xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    
		    xpp.setInput(new StringReader(xmlString));
		    
		    // Get the initial event type of the element
		    int eventType = xpp.getEventType();	
		    
		    // No tag has been read in yet
		    String currentTag = "";		    
		    
		   // Parse xml until we have reached the end of the document
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	
		    	// If xpp.getName() is not null it's name will be inserted into tagName, 
		    	// otherwise it will retain the name from the previous loop
		    	if(xpp.getName() != null){
		    		// TEXT events have no name, so currentTag keeps the name of the most recent
		    		// start or end tag.
		    		currentTag = xpp.getName();		        	
		        }			        		    
			    
			    if (eventType == XmlPullParser.START_DOCUMENT){
			    	
			        // Reached the start of the document.
			    	
			    } else if (eventType == XmlPullParser.START_TAG) {
			    	
			    	// We have reached the start of an element (Start Tag)
			        if(currentTag.equalsIgnoreCase("radiophoto")){
						
			        	// Stop if the lastupdate attribute shows no newer header is available
			        	for(int i = 0; i<xpp.getAttributeCount();i++){
			        							        		
			        		String attr = xpp.getAttributeName(i);	
			        		if(attr.equalsIgnoreCase("lastupdate")){
			    				// shouldUpdateHeader may throw, and the exception goes to the
			    				// caller, where the catch in doInBackground turns it into a null
			    				// result.
			    				String attrUpdateDate = xpp.getAttributeValue(null,attr);
			    				
			    				if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), attrUpdateDate)){
			        				Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
			        				return null;
			        			}			    				
			    			}
						}    			
			         }
			    } else if (eventType == XmlPullParser.END_TAG){
			    	
			         // Reached the closing tag of an element (End Tag)
			        
			        
			    } else if (eventType == XmlPullParser.TEXT){
			    	
			    	// Got a string of text
			    	if(currentTag.equalsIgnoreCase("radiophoto")){				
						
						// Make sure there is text between tags
						if (!xpp.isWhitespace()) {
							Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
							
							String attrURLHeader = xpp.getText();
							return attrURLHeader;
						}
			        }
			    }
		        
		        // Tells the parser to move to the next element, if one exists
		        eventType = xpp.next();    
		    }
		    
		    Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
	    	return null;
		}	
		
		@Override
		protected void onPostExecute(String result) {
			
			// The fragment's view can be gone by the time the background work finishes, so nothing
			// is updated then.
			if(getView() == null){
				return;
			}
			
			if(result == null){
				// With no URL to load, the header progress bar shown by onPageSelected is hidden
				// and the current image stays.
				View parentView = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
				if(parentView != null){
					ProgressBar pBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
					if(pBar != null){
						pBar.setVisibility(View.INVISIBLE);
					}
				}
				return;
			}
			
			// Set stream thumb
			DownloadImageTask imgTask = new DownloadImageTask((ImageView)getView().findViewById(R.id.albumImageViewRadio), new DownloadImageTask.DownloadImageDelegate(){
				
				@Override
				public void imageDownloadFinished(ImageView iv, Bitmap bitmap) {
					// The download can also finish after the view is gone. A null bitmap only
					// hides the progress bar; DownloadImageTask is handed the ImageView and is not
					// assumed to have kept the old image.
					if(getView() == null){
						return;
					}
			        
					View parentView = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
					if(bitmap == null){
						if(parentView != null){
							ProgressBar pBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
							if(pBar != null){
								pBar.setVisibility(View.INVISIBLE);
							}
						}
						return;
					}
					
					// Save bitmap internally for faster reloading
					File fileCheck = getActivity().getFileStreamPath("radio_photo.jpg");							
					if(fileCheck != null && fileCheck.exists()){								
		        		fileCheck.delete();
		        	}
					FileOutputStream out = null;
					try {
						out = getActivity().openFileOutput("radio_photo.jpg", Context.MODE_PRIVATE);
					    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); 
					    out.flush();
					} catch (Exception e) {
					    e.printStackTrace();
					} finally {
					    try {
					        if (out != null) {
					            out.close();
					        }
					    } catch (IOException e) {
					        e.printStackTrace();
					    }
					}
					
					// Hide Progress Bar
					if(parentView != null){
						ProgressBar pBar = (ProgressBar)parentView.findViewById(R.id.progressBar);
						if(pBar != null){
							pBar.setVisibility(View.INVISIBLE);
						}
					}
				}
	
			});
			
			// The URL from doInBackground is passed to the download task as its single parameter.
			imgTask.execute(result);
		}	
	}
}
