/*
 * Plays a music or live-stream track through the shared MediaPlayerService singleton. onCreate
 * resets the radio play button and restarts the player, then reads the account type, origin and
 * track number from the intent. It picks a layout from a resource flag and the account type, and
 * tints the gradient, toolbar and status bar with the owner's primary colour. It then registers
 * itself with the service before calling loadCurrentTrack. playAudioMackStream passes a URL to the
 * service and shows an error dialog on failure, while canFit compares a dp width with the screen
 * width.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("InlinedApi") public class MusicPlayerActivity extends BVActivity  implements
		MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {

	public static final int NOTIFICATION_ID = 10;

	private WebView mWebMixcloud;

	private Tracker myTracker;
	private ProgressDialog loadingDialog;
	private String sDownloadURL;
	private String sPermalink;
	private String sTitle;
	private String sArtist;
	private String strImageURL = null;
	/**
	 * Defaults to 1 and is replaced by the "trackNum" extra, which also defaults to 1 when absent.
	 */
	private int iTrack = 1;
	private boolean bNextTrack = false;
	private boolean bIgnoreRepeat = false;
	private FeedAccount.AccountType mFeedType;
	/**
	 * Static, so one value is shared by every instance; onCreate sets it back to false each time
	 * the activity is created.
	 */
	private static boolean repeat;
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	private String sExtraOrigin = "";
	private static final int MAX_SEARCH = 5;
	private Handler handler;

	@SuppressLint("NewApi") @Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		                
		try {
			// Reset radio play image, if in history.
			if (com.lorrolor.radio.FeedAccount.getRadioPlayBtn() != null) 
				com.lorrolor.radio.FeedAccount.getRadioPlayBtn().setImageResource(R.drawable.play_flat_circle);
			
			// Release comes before init so each new activity starts with a fresh player. Any
			// exception is only printed, so creation carries on.
			MediaPlayerService.getInstance().release();
			MediaPlayerService.getInstance().initMediaPlayer();
		}
		catch (Exception error) {
			error.printStackTrace();
		}

		// Get feed from calling activity.
		String extra = null;
		// When the intent has no extras, extra stays null and the account type already held by
		// FeedAccount is used unchanged.
		if (getIntent().getExtras() != null) {
			extra = getIntent().getExtras().getString("accttype");			
			sExtraOrigin = getIntent().getExtras().getString("origin");
			iTrack = getIntent().getExtras().getInt("trackNum", 1);
		}
		if (extra != null) {
			Log.i(getClass().getSimpleName(), "Extra: " + extra);
			if (extra.equals("listenlive")) {
				// A non-empty listenlive string means the live feed is defined in resources. Track
				// index -1 marks that no list track is selected.
				if( !getResources().getString(R.string.listenlive).equals("")) {
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
					// Set listen live feed title from strings here.
					FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));		            					
					MediaPlayerService.getInstance().setTrackIndex(-1);

				}
				// Check for plugin relevance.
				else if (extra.equals("listenlive") && com.lorrolor.radio.FeedAccount.getInstance().getTitleArray() != null && com.lorrolor.radio.FeedAccount.getInstance().getStreamArray() != null) {

					// With an empty title array the account type is left as it was, but the track
					// index is still set to -1.
					if (com.lorrolor.radio.FeedAccount.getInstance().getTitleArray().length > 0) {
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
						// Set listen live feed title from selected plugin selection here.
						FeedAccount.getInstance().setFeedTitle(com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()]);
					}
					MediaPlayerService.getInstance().setTrackIndex(-1);
					
				}
			}
		}
		Log.i(getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());

		// Set account type.
		mFeedType = FeedAccount.getInstance().getAcctType();
		String colour = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
		
		if (colour == null || colour.equalsIgnoreCase("")) {
			// Fall back to the default action bar colour.
			colour = getResources().getString(R.color.action_bar_bg_color);
		}
		Log.i(getClass().getSimpleName(), "Primary Color: " + colour);		
		
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			
	        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MIXCLOUD) {
	        	setContentView(R.layout.music_player_mixcloud);
	        }
	        else {
				try {
					if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
						setContentView(R.layout.listen_live_large_with_toolbar);
					}
					else {
						setContentView(R.layout.music_player_large);
					}

					// An 8-character value is read as AARRGGBB and the alpha is dropped, so
					// "FF336699" becomes "336699" before it is parsed.
					if (colour.length() == 8) {
						colour = colour.substring(2,8);
						Log.i(getClass().getSimpleName(), "Primary Color Changed: " + colour);		
					}
					float[] hsv = new float[3];
					Color.colorToHSV(Color.parseColor("#" + colour), hsv);
					// Only brightness changes: a value of 0.8 becomes 0.4, while hue and
					// saturation stay the same, giving the lower end of the gradient.
					hsv[2] *= 0.5f; // Darken the primary color to use as bottom color for gradient background.
					int darkColor = Color.HSVToColor(hsv);

					// Render gradient background on music player.
					View viewMusicPlayerBottomSection = findViewById(R.id.player_bottom_section);
					if (viewMusicPlayerBottomSection != null) {
						GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#" +colour), darkColor});
						gd.setCornerRadius(0f);
						// setBackground exists only from API 16, so older devices use the
						// deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT >= 16) viewMusicPlayerBottomSection.setBackground(gd);
						else { viewMusicPlayerBottomSection.setBackgroundDrawable(gd); };
					}
				}
				catch (OutOfMemoryError err) {
					err.printStackTrace();
				}
				catch (Exception err) {
					err.printStackTrace();
				}

			}

		}
		else {

	        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
	        	setContentView(R.layout.listen_live);		        	
	        }
	        else {
	        	setContentView(R.layout.music_player);            		
	        }

		}

		setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
	        setTitle(bundle.getString("btnBack"));
	    }

        // The "#" is stripped first, so a colour stored with or without it parses the same way. A
        // parse failure leaves the default bar colour.
        if (colour != null && !colour.equalsIgnoreCase("")) {
	        try {
	            colour = colour.replace("#", "");
	            supportActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + colour)));
	            
	            if( Build.VERSION.SDK_INT >= 21) {
	            	getWindow().setStatusBarColor(Color.parseColor("#" + colour));
	            }
	            
	        }
	        catch (Exception error) {
	        	error.printStackTrace();
	        }
        }	

		// Load loading dialog.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");

		// Google Analytics.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        myTracker = application.getDefaultTracker();

        // Registering before loadCurrentTrack means service callbacks raised while the track loads
        // reach this instance.
        MediaPlayerService.getInstance().setDelegate(this);
        MediaPlayerService.getInstance().setActivity(this);
 	   	
        repeat = false;
        
        loadCurrentTrack();
        
	}

	private void playAudioMackStream(String path) {
		try {
			Log.i(getClass().getSimpleName(), "Load Track URL: " + path);
			// SoundCloud links without an mp3 file are streamed from the download URL.
			if (path.contains("soundcloud") && !path.contains(".mp3")) {
				path = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");
				Log.i(getClass().getSimpleName(), "New Track URL: " + path);
			}
			MediaPlayerService.getInstance().loadTrackURL(path);
			Log.i(getClass().getSimpleName(), "Auto Download: " + bAutoDownload);
			// The download starts only after the track has been handed to the player.
			if (bAutoDownload) {
				downloadSong();
			}
		}
		catch (Exception error) {
			final MusicPlayerActivity activity = this;
			// Posted to the main thread so the dialog can be shown whichever thread calls this
			// method.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
							.setTitle("Error")
							.setMessage("There was an error loading the specified track. Please try again later.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Pressing OK closes the player, since there is no track to play.
							activity.finish();
						}
					}).show();
					// The loading dialog is dismissed so it does not stay on screen over the
					// error.
					MusicPlayerActivity.this.loadingDialog.dismiss();
				}
			});
			error.printStackTrace();
		}
	}

	protected boolean canFit (int dpToFit) {
	    // Converts dp to pixels for this screen. For example, 320 dp at density 2.0 is 640 px, so
	    // the result is true when the display is at least 640 px wide.
	    int wPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpToFit, getResources().getDisplayMetrics());
	    return (getResources().getDisplayMetrics().widthPixels >= wPixels);
	}

}
