/*
 * Plays a music or live-stream track through the shared MediaPlayerService singleton. onCreate
 * resets the radio play button and restarts the player, then reads the account type, origin and
 * track number from the intent. It picks a layout from a resource flag and the account type, and
 * tints the gradient, toolbar and status bar with the owner's primary colour. It then registers
 * itself with the service before calling loadCurrentTrack. playAudioMackStream passes a URL to the
 * service and shows an error dialog on failure, while canFit compares a dp width with the screen
 * width.
 *
 * Shows and plays the item chosen in the shared FeedAccount, whose account type picks the source:
 * feed entry maps, JSON track arrays, a live stream, or an embedded web widget. loadCurrentTrack
 * is the entry point. If MediaPlayerService already has this selection playing or paused and no
 * next-track reload is pending, it only repaints the screen; otherwise it repaints and starts
 * audio from a local file, a direct URL, or a resolving task. It then wires the play, skip, repeat
 * and buy, download or delete controls. SoundCloudAPIResolveTask resolves a stream URL off the UI
 * thread and answers through its delegate.
 *
 * Plays the tracks of whatever feed FeedAccount currently holds, using the shared
 * MediaPlayerService singleton for playback. The position is FeedAccount's selection index plus
 * iTrack, a 1-based part counter within one selection. nextTrack and previousTrack move that
 * position, refresh the arrow images and call loadCurrentTrack. The service reports back through
 * the delegate callbacks: trackStartedPlaying dismisses the loading dialog and starts the
 * once-a-second seek bar loop, trackEndedPlaying advances automatically, and trackError resets
 * playback. Every navigation method works out the track count from the account type with the same
 * switch, so a new account type must be added to each of those switches.
 *
 * Runs the music player screen: it reacts to playback stopping, shares the current song or
 * mixtape, and shows a strip of up to five track thumbnails that switch playback when tapped. Most
 * of its state lives in the FeedAccount singleton, which holds the account type, selection index
 * and track arrays that this screen reads and rewrites. Search results arrive through
 * searchMusicComplete, are optionally merged with tracks that follow the current selection, and
 * each becomes a thumbnail via addThumbnail. Artwork for sharing and thumbnails is taken from what
 * is already shown or cached, and downloaded only as a fallback.
 *
 * Runs the download and delete controls of a music player screen. One button switches between
 * downloading the current track and deleting a saved copy, and a progress bar takes its place
 * while work runs. A download takes the stream URL from MediaPlayerService and copies it in the
 * background into a package-named folder under the public Downloads directory. It saves the shown
 * album art as <id>.jpg in app-private storage and, on success, records the id in the Downloads
 * SQLite table. Deleting removes that row and both files, then closes the screen or reloads the
 * track; currentTrackId is the key all these steps share.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player screen that is also the delegate for MediaPlayerService and SearchTask. Its fields keep
 * the metadata of the item on screen (artist, title, permalink, download URL, artwork URL), so
 * code that runs after loadCurrentTrack can read what the last load found. loadingDialog and
 * myTracker must be set up before the first call, because every branch of loadCurrentTrack uses
 * them without creating them.
 *
 * Acts as the delegate for both media service and SearchTask callbacks. Playback state that
 * outlives this screen lives in the FeedAccount and MediaPlayerService singletons, not in fields
 * of this instance.
 */
@SuppressLint("InlinedApi") public class MusicPlayerActivity extends BVActivity  implements
		MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {

	public static final int NOTIFICATION_ID = 10;

	private FeedAccount.AccountType mFeedType;
	/**
	 * Static, so one value is shared by every instance; onCreate sets it back to false each time
	 * the activity is created.
	 */
	private static boolean repeat;
	private static final int MAX_SEARCH = 5;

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
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) viewMusicPlayerBottomSection.setBackground(gd);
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
	            
	            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

    //Album Data Objects
    /**
     * Metadata of the item on screen, overwritten on each load. sDownloadURL is only assigned for
     * JSON tracks that carry a download_url key, so for other tracks it keeps whatever the
     * previous track left there.
     */
    private String sArtist, sPermalink, sTitle, sDownloadURL;
    /**
     * Last artwork URL handed to DownloadImageTask, or the large artwork of the web widget item.
     * It stays null until some branch sets it and is never cleared between loads.
     */
    private String strImageURL = null;
    /**
     * When true, loadCurrentTrack reloads the item even if the service reports the current
     * selection as playing or paused. Every fresh load clears it again, so it affects exactly one
     * call.
     */
    private boolean bNextTrack = false;
    /**
     * Set by the forward button just before nextTrack() is called. It is cleared at the start of
     * every fresh load, together with bNextTrack.
     */
    private boolean bIgnoreRepeat = false;
    /**
     * Id used with isDownloaded to choose between a Download and a Delete button. For album
     * entries it holds the song_id of the chosen album track rather than the album id. The
     * refresh-only branch never updates it, so there it keeps the value from the last fresh load.
     */
    private String currentTrackId = "";
    /**
     * Reset to false at the start of every loadCurrentTrack call, whichever branch is taken.
     */
    private boolean bAutoDownload = false;

    /**
     * Shown while a new track loads and dismissed on every error path. loadCurrentTrack never
     * creates it, so it must exist before the first call.
     */
    private ProgressDialog loadingDialog;

    /**
     * WebView that hosts the embedded player page for the AT_MIXCLOUD account type. It is looked
     * up and configured on each load of that type.
     */
    private WebView mWebMixcloud;

    /**
     * Analytics tracker that receives a Songs, Listen Live or Buy Song event. It must be set
     * before loadCurrentTrack runs, because every successful branch sends through it.
     */
    private Tracker myTracker;


    /**
     * Shows the item at FeedAccount's selection index and, when needed, starts its playback. Two
     * things choose the branch: whether the service already has this selection playing or paused
     * with no reload requested (refresh only), and the account type. Every caught failure shows an
     * alert, dismisses loadingDialog and returns early, which also skips the control wiring at the
     * end. The play button calls back into this method when the service is not prepared.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void loadCurrentTrack() {
        try {
            Log.i(this.getClass().getSimpleName(), "loadCurrentTrack()");

            // Read once up front because the download delegate created in the load branch captures
            // it, which needs an effectively final local. The resource value "y" in any letter
            // case turns on the blurred backdrop.
            boolean bBlurredBackground = getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y");

            // Shared text for the generic catch blocks. It is effectively final, so the
            // runOnUiThread runnables in the load branch can capture it.
            String strErrMsg = "There was an error playing the specified track. Please try again later.";

            // Without an account type there is nothing to show. The alert's OK button closes the
            // activity, and the early return means none of the controls are wired.
            if (FeedAccount.getInstance().getAcctType() == null) {

                // The Material alert theme is passed only on Lollipop and later; older devices get
                // the default dialog theme.
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);

                builder.setTitle("Error")
                        .setMessage("Please reload the track.")
                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();

                loadingDialog.dismiss();
                return;
            }

            // The dark theme paints the description frame black. Some layouts have no such frame,
            // hence the null check.
            if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                Log.v(this.getClass().getSimpleName(), "Set Dark Theme");

                LinearLayout ll = (LinearLayout)findViewById(R.id.descFrame);
                if (ll != null) {
                    ll.setBackgroundColor(Color.BLACK);
                }
            }

            // Index into whichever list or array the account type uses below. It is not checked
            // against that list's size here.
            int iIndex = FeedAccount.getInstance().getSelectionIndex();
            handler = new Handler();

            // Cleared on every call, so no earlier auto-download request carries over to a new
            // item.
            bAutoDownload = false;

            // Refresh-only branch. It is taken when no next-track reload was requested and the
            // service reports this selection as playing or paused, so the audio is left alone and
            // only the labels, artwork and description are rebuilt.
            if (!bNextTrack && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
                Log.v(this.getClass().getSimpleName(), "Track Currently Playing or Paused");

                switch (FeedAccount.getInstance().getAcctType()) {
                    case AT_MUSICFEED:
                    case AT_MUSICFEED2:
                    case AT_BLOGTALK:
                        List<Map<String, String>> feedEntries;
                        String strFeedURL;

                        // The second music feed keeps its own entries and URL. AT_MUSICFEED and
                        // AT_BLOGTALK both read the first feed.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            feedEntries = FeedAccount.getInstance().getFeedItems2();
                            strFeedURL = FeedAccount.getInstance().getFeedURL2();
                        }
                        else {
                            feedEntries = FeedAccount.getInstance().getFeedItems();
                            strFeedURL = FeedAccount.getInstance().getFeedURL();
                        }


                        // This lookup sits outside the inner try. An out-of-range index is
                        // therefore not turned into an error alert; it goes to the outer Throwable
                        // handler at the end of the method.
                        Map<String, String> m = (feedEntries.get(iIndex));

                        String strTitle = m.get("title");

                        TextView tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(strTitle);

                        ImageView imageView;

                        try {
                            // Per-item artwork comes first, then the feed-level image. When
                            // neither exists, the default album drawable is shown and no download
                            // starts.
                            String strHref = m.get("itunes:image:href");

                            if (strHref == null) {
                                strHref = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strHref != null) {
                                // Asks for a smaller image by rewriting the size token, so
                                // .../1400x1400bb.jpg becomes .../320x240bb.jpg. URLs without the
                                // token pass through unchanged.
                                strHref = strHref.replace("1400x1400", "320x240");

                                // For the large player and URLs on the artwork host in the
                                // condition, dropping the -s suffix asks for the full-size file,
                                // so cover-s.jpg becomes cover.jpg.
                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strHref.contains("artwork-host.example")) {
                                    strHref = strHref.replace("-s.jpg", ".jpg");
                                }

                                strImageURL = strHref;

                                // Loads the bitmap asynchronously into the album view. The null
                                // second argument means no completion callback, so no square
                                // resize or blur happens for feed items.
                                new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strHref);
                            }
                            else {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            // The artist falls back to the musictitle resource and then to the app
                            // name. The label is blank only if the feed field and both resources
                            // are empty.
                            sArtist = m.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText(sArtist);

                            SimpleDateFormat tempDateFormat = new SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                            String duration = m.get("itunes:duration");
                            if (duration != null && !duration.equals("")) {
                                // Feeds whose URL names either of these two hosts give the
                                // duration as plain seconds. For 245, mins is 4 and secs is
                                // round(245 - 240) = 5, shown as 4:05. A non-numeric value makes
                                // parseInt throw, which ends in the generic error alert.
                                if (strFeedURL.contains("podomatic") || strFeedURL.contains("spreaker")) {
                                    int tot = Integer.parseInt(duration);
                                    int mins = tot / 60;
                                    float secs = Math.round(Float.parseFloat(duration) - (mins * 60));
                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + (int) secs : (int) secs).toString());
                                } else {
                                    // Other feeds use HH:mm:ss. This branch shows only minutes and
                                    // seconds, so 01:02:03 appears as 2:03, while the load branch
                                    // folds the hours into the minutes. A value that does not
                                    // parse throws into the error alert.
                                    Date alarmDate = tempDateFormat.parse(duration);
                                    Calendar calendar = Calendar.getInstance();

                                    calendar.setTime(alarmDate);

                                    int seconds = calendar.get(Calendar.SECOND);
                                    seconds = seconds % 60;
                                    int minutes = calendar.get(Calendar.MINUTE);

                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(minutes).append(":").append((seconds < 10) ? "0" + seconds : seconds).toString());
                                }
                            }

                            String inputDate = m.get("pubDate");

                            // pubDate must match a weekday, day, month name, year, time and zone
                            // pattern. A missing or differently shaped date throws, and the
                            // refresh ends in the error alert even though the title, art and
                            // duration were already set.
                            SimpleDateFormat formatter = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);
                            Date pubDate = formatter.parse(inputDate);

                            tvTitle = ((TextView)findViewById(R.id.dateTextView));
                            java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);
                            // android.text.format.DateFormat formats the date with the
                            // SimpleDateFormat's pattern string, giving a month abbreviation, a
                            // two-digit day and a four-digit year.
                            tvTitle.setText(DateFormat.format(sdf.toPattern(), pubDate).toString());

                            String strDesc = m.get("itunes:summary");
                            if (strDesc != null) {
                                Log.v(this.getClass().getSimpleName(), "Desc 1: " + strDesc);

                                // Newlines become <br/> because the text is rendered as HTML in a
                                // WebView, where raw newlines would collapse into spaces.
                                strDesc = strDesc.replace("\n", "<br/>");

                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    // The dark theme prepends a link to a stylesheet bundled in
                                    // the app's drawable resources, so the WebView text fits the
                                    // black frame.
                                    strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                }

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            // In this refresh branch, feed entries take their permalink from guid;
                            // the load branch uses link instead.
                            sPermalink = m.get("guid");
                            sTitle = m.get("title");
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + strTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(strTitle).build());

                        } catch (OutOfMemoryError oom) {
                            // Decoding artwork or building views can run out of memory. The user
                            // is told, the dialog is dismissed, and OK closes the activity.
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            // Any parse or lookup failure in the block above ends here: alert,
                            // dismiss, return. Because of the return, the controls after the
                            // switch are not wired for this call.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage(strErrMsg)
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_AUDIOMACK:
                    case AT_AUDIOMACK2:
                    case AT_AUDIOMACK3:
                    case AT_AUDIOMACK4:
                    case AT_AUDIOMACK5:
                    case AT_AUDIOMACK_DICT:
                    case AT_SOUNDCLOUD:
                    case AT_JSONFEED:
                        // All JSON-backed types share one path: pick the account's track array,
                        // then take the object at the selection index.
                        JSONObject track = null;
                        JSONArray tracks = null;

                        try {

                            // Each account type keeps its own array in FeedAccount. The dictionary
                            // type looks its array up by the JSON key, AT_JSONFEED by its feed
                            // URL, and the remaining case, AT_SOUNDCLOUD, uses getScTrackArray.
                            // optJSONObject yields null for an out-of-range index, so the first
                            // track.has below throws and the error alert is shown.
                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                                tracks = FeedAccount.getInstance().getAmTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                                tracks = FeedAccount.getInstance().getAmTrackArray2();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                                tracks = FeedAccount.getInstance().getAmTrackArray3();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                                tracks = FeedAccount.getInstance().getAmTrackArray4();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                                tracks = FeedAccount.getInstance().getAmTrackArray5();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                                track = tracks.optJSONObject(iIndex);
                            } else {
                                tracks = FeedAccount.getInstance().getScTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            }

                            String artwork_url = null;
                            if (track.has("artwork_url")) {
                                artwork_url = track.getString("artwork_url");
                            }

                            // getString throws when id is missing, which ends in the error alert.
                            // The id also names the cached artwork file.
                            String trackId = track.getString("id");

                            imageView = ((ImageView)findViewById(R.id.albumImageView));

                            //check if jpg exists:
                            boolean bDownloadImage = true;
                            // getFileStreamPath points into the app's private files directory.
                            // Artwork saved there as <id>.jpg is shown without a network request.
                            File file = getFileStreamPath(trackId + ".jpg");

                            if (file.exists()) {
                                FileInputStream fin = null;
                                try {
                                    fin = new FileInputStream(file);
                                    Bitmap bm = BitmapFactory.decodeStream(fin);

                                    imageView.setImageBitmap(bm);
                                    // Only a completed decode skips the download. An I/O or memory
                                    // error leaves bDownloadImage true, so the remote artwork is
                                    // fetched instead.
                                    bDownloadImage = false;
                                } catch (OutOfMemoryError oom) {
                                    //we've run out of memory to load the bitmap
                                    oom.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The stream is closed in finally, so it is released on every
                                    // path, including an OutOfMemoryError thrown while decoding.
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (bDownloadImage) {
                                //artwork_url
                                if (artwork_url == null || artwork_url.equals("null")) {
                                    artwork_url = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                                }

                                if (artwork_url != null) {
                                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                        // The large player asks for a bigger size by rewriting the
                                        // size token, so abc-large.jpg becomes abc-t500x500.jpg.
                                        artwork_url = artwork_url.replace("-large", "-t500x500");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + artwork_url);
                                    strImageURL = artwork_url;
                                    new DownloadImageTask(imageView, null).execute(artwork_url);
                                }
                            }

                            // Title and artist default to empty strings when their keys are
                            // absent. The labels are then cleared instead of keeping the previous
                            // track's text.
                            sTitle = "";
                            if (track.has("title")) {
                                sTitle = track.getString("title");
                            }
                            tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                            tvTitle.setText(sTitle);

                            sArtist = "";
                            if (track.has("artist")) {
                                sArtist = track.getString("artist");
                            }
                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            // Some layouts have no artist label, hence the null check.
                            if (tvTitle != null) {
                                tvTitle.setText(sArtist);
                            }

                            // Duration, date and description views are only filled for the
                            // non-large layout; the large player skips all three.
                            if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                if (track.has("duration")) {
                                    // duration is in milliseconds. For 245000 that is 245 s, so
                                    // secs is 5 and mins is 4, shown as 4:05; seconds under ten
                                    // get a leading zero.
                                    int duration = track.getInt("duration");
                                    int seconds = duration / 1000;
                                    long secs = seconds % 60;
                                    long mins = (duration / 1000) / 60;

                                    TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));

                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + secs : secs).toString());
                                }

                                if (track.has("created_at")) {
                                    String strDate = track.getString("created_at");

                                    // created_at is parsed as year/month/day, 24-hour time and a
                                    // numeric zone offset such as +0000. Other shapes throw and
                                    // end in the error alert.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                                    Date date = formatter.parse(strDate);

                                    tvTitle = ((TextView) findViewById(R.id.dateTextView));
                                    java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);
                                    tvTitle.setText(DateFormat.format(sdf.toPattern(), date).toString());
                                }

                                if (track.has("description")) {
                                    String strDesc = track.getString("description");
                                    // The literal "null" is how a JSON null reads through
                                    // getString, so it is treated the same as having no
                                    // description.
                                    if (strDesc != null && !strDesc.equals("null")) {
                                        Log.v(this.getClass().getSimpleName(), "Desc 2: " + strDesc);

                                        strDesc = strDesc.replace("\n", "<br/>");

                                        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                            strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                        }

                                        WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                        descTextView.setWebChromeClient(new WebChromeClient());

                                        // lock to portrait
                                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                                    }
                                }
                            }

                            // The permalink and download URL are only overwritten when present, so
                            // a track that lacks them keeps the previous values.
                            if (track.has("permalink_url")) {
                                sPermalink = track.getString("permalink_url");
                            }
                            if (track.has("download_url")) {
                                sDownloadURL = track.getString("download_url");
                            }

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage(strErrMsg)
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }

                        break;
                    case AT_MIXCLOUD:

                        // No screen refresh is done for the widget type. Execution continues to
                        // the resume and progress step after the switch.
                        break;
                    case AT_LISTENLIVE:
                        // Live streams show the feed title and a fixed "Live Stream" subtitle
                        // instead of track metadata.
                        tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(FeedAccount.getInstance().getFeedTitle());

                        try {
                            imageView = ((ImageView)findViewById(R.id.albumImageView));

                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                imageView.setImageResource(R.drawable.listenlive_large);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText("Live Stream");

                            // The description and permalink for the live stream come from default
                            // shared preferences under OWNER_DESCRIPTION and OWNER_SITE, each read
                            // with an empty-string default.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                            String strDesc = prefs.getString("OWNER_DESCRIPTION", "");
                            if (strDesc != null) {
                                strDesc = strDesc.replace("\n", "<br/>");

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);
                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            sPermalink = prefs.getString("OWNER_SITE", "");
                            sTitle = FeedAccount.getInstance().getFeedTitle();
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            // Unlike the track errors, stream errors leave the activity open,
                            // because the OK button has no action.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage("There was an error playing the stream. Please try again later.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }
                        break;
                }

                // A paused selection is resumed. A playing one only has updateSeekBarProgress
                // called.
                if (MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
                    MediaPlayerService.getInstance().play();
                }
                else {
                    updateSeekBarProgress();
                }

                // Either way the item is now playing, so the button shows the pause icon that
                // matches the layout size.
                ImageButton playPauseBtn = (ImageButton)findViewById(R.id.playPauseButton);
                if (playPauseBtn != null) {
                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        playPauseBtn.setImageResource(R.drawable.pause_flat_circle);
                    }
                    else {
                        playPauseBtn.setImageResource(R.drawable.pause_flat);
                    }
                }
            }
            else {
                // Clearing both flags means the next call without a new request takes the refresh
                // branch again, as long as the service is still on this selection.
                bNextTrack = false;
                bIgnoreRepeat = false;

                switch (FeedAccount.getInstance().getAcctType()) {
                    case AT_MUSICFEED:
                    case AT_MUSICFEED2:
                    case AT_BLOGTALK:
                        // Shown before any work starts; every failure path in this case dismisses
                        // it.
                        loadingDialog.show();

                        List<Map<String, String>> feedEntries;
                        String strFeedURL;

                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            feedEntries = FeedAccount.getInstance().getFeedItems2();
                            strFeedURL = FeedAccount.getInstance().getFeedURL2();
                        }
                        else {
                            feedEntries = FeedAccount.getInstance().getFeedItems();
                            strFeedURL = FeedAccount.getInstance().getFeedURL();
                        }

                        // As in the refresh branch, this index lookup is outside the inner try, so
                        // a bad index goes to the outer handler.
                        Map<String, String> m = (feedEntries.get(iIndex));

                        String strTitle = m.get("title");

                        TextView tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(strTitle);

                        ImageView imageView;

                        try {
                            String strHref = m.get("itunes:image:href");

                            if (strHref == null) {
                                strHref = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strHref != null) {
                                strHref = strHref.replace("1400x1400", "320x240");

                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strHref.contains("artwork-host.example")) {
                                    strHref = strHref.replace("-s.jpg", ".jpg");
                                }

                                strImageURL = strHref;

                                new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strHref);
                            }
                            else {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            sArtist = m.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText(sArtist);

                            SimpleDateFormat tempDateFormat = new SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                            String duration = m.get("itunes:duration");
                            if (duration != null && !duration.equals("")) {
                                // Besides the two named hosts, any all-digit value is treated as
                                // seconds here. For 3600, mins is 60 and secs is round(3600 -
                                // 3600) = 0, shown as 60:00.
                                if (strFeedURL.contains("podomatic") || strFeedURL.contains("spreaker") || TextUtils.isDigitsOnly(duration)) {
                                    int tot = Integer.parseInt(duration);
                                    int mins = tot / 60;
                                    float secs = Math.round(Float.parseFloat(duration) - (mins * 60));
                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + (int) secs : (int) secs).toString());
                                } else {
                                    try {
                                        // HH:mm:ss values fold the hours into the minutes:
                                        // 01:02:03 gives 2 + 1*60 = 62 minutes and 3 seconds,
                                        // shown as 62:03. A parse failure is only logged and
                                        // leaves the label as it was.
                                        Date alarmDate = tempDateFormat.parse(duration);
                                        Calendar calendar = Calendar.getInstance();

                                        calendar.setTime(alarmDate);

                                        int seconds = calendar.get(Calendar.SECOND);
                                        seconds = seconds % 60;
                                        int minutes = calendar.get(Calendar.MINUTE);
                                        int hrs = calendar.get(Calendar.HOUR_OF_DAY);
                                        minutes = minutes + (hrs * 60);

                                        TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));
                                        tvCurrentTime.setText(new StringBuilder().append(minutes).append(":").append((seconds < 10) ? "0" + seconds : seconds).toString());
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            String inputDate = m.get("pubDate");

                            // Same date shape as in the refresh branch. EEE and ccc both match
                            // abbreviated weekday names in the US locale.
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", java.util.Locale.US);
                            Date pubDate = formatter.parse(inputDate);

                            java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);

                            tvTitle = ((TextView)findViewById(R.id.dateTextView));
                            tvTitle.setText(DateFormat.format(sdf.toPattern(), pubDate).toString());

                            String strDesc = m.get("itunes:summary");
                            if (strDesc != null) {

                                Log.v(this.getClass().getSimpleName(), "Desc 3: " + strDesc);

                                strDesc = strDesc.replace("\n", "<br/>");

                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                }

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            // The load branch takes the permalink from link rather than guid.
                            sPermalink = m.get("link");
                            sTitle = m.get("title");
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + strTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(strTitle).build());

                            // The seek bar is reset to zero before a new track is handed to the
                            // service.
                            SeekBar seekBarPlayer = ((SeekBar)findViewById(R.id.seekBarPlayer));
                            seekBarPlayer.setProgress(0);

                            // The audio comes from the media:url entry. A failure inside
                            // loadTrackURL is caught just below and gets its own "error loading"
                            // alert.
                            final String strURL = m.get("media:url");

                            // Captured for the Runnable, where this would refer to the Runnable
                            // instead of the activity.
                            final MusicPlayerActivity activity = this;
                            try {
                                MediaPlayerService.getInstance().loadTrackURL(strURL);
                            } catch (Exception ex) {
                                // runOnUiThread lets the alert be shown whichever thread this
                                // method is running on.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        builder.setTitle("Error")
                                                .setMessage("There was an error loading the specified track. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                ex.printStackTrace();
                                return;
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    builder.setTitle("Error")
                                            .setMessage(strErrMsg)
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();
                                }
                            });
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_SOUNDCLOUD:
                    case AT_AUDIOMACK:
                    case AT_AUDIOMACK2:
                    case AT_AUDIOMACK3:
                    case AT_AUDIOMACK4:
                    case AT_AUDIOMACK5:
                    case AT_AUDIOMACK_DICT:
                    case AT_JSONFEED:
                        // JSON-backed load path. It resolves the track as in the refresh branch,
                        // fills the metadata, and then starts audio from a saved file, a direct
                        // streaming URL, or a stream-resolving task, depending on the account
                        // type.
                        JSONObject track = null;
                        JSONArray tracks = null;

                        try {

                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                                tracks = FeedAccount.getInstance().getAmTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                                tracks = FeedAccount.getInstance().getAmTrackArray2();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                                tracks = FeedAccount.getInstance().getAmTrackArray3();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                                tracks = FeedAccount.getInstance().getAmTrackArray4();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                                tracks = FeedAccount.getInstance().getAmTrackArray5();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                                track = tracks.optJSONObject(iIndex);
                            } else {
                                tracks = FeedAccount.getInstance().getScTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            }


                            // Starts as null here, so a missing artwork_url key goes straight to
                            // the avatar fallback.
                            String artwork_url = null;
                            if (track.has("artwork_url")) {
                                artwork_url = track.getString("artwork_url");
                            }

                            String trackId = track.getString("id");
                            imageView = ((ImageView) findViewById(R.id.albumImageView));

                            Log.i(this.getClass().getSimpleName(), "trackId = " + trackId);
                            boolean bDownloadImage = true;

                            // A track already saved locally can start without the network, so the
                            // loading dialog is shown only for tracks that have to be streamed.
                            boolean bDownloaded = isDownloaded(trackId);
                            if (!bDownloaded) {
                                loadingDialog.show();
                            }

                            File file = getFileStreamPath(trackId + ".jpg");
                            if (file.exists()) {
                                FileInputStream fin = null;
                                try {
                                    fin = new FileInputStream(file);
                                    final Bitmap bm = BitmapFactory.decodeStream(fin);

                                    imageView.setImageBitmap(bm);

                                    //check if musicplayer has id of 'musicPlayer'
                                    LinearLayout ll = (LinearLayout) findViewById(R.id.musicPlayer);

                                    Log.i(this.getClass().getSimpleName(), "musicPlayer: " + ll);

                                    // The blurred backdrop is built from the same cached bitmap,
                                    // so no download is needed for it.
                                    if (bBlurredBackground) {
                                        setBlurredBackground(bm);
                                    }
                                    bDownloadImage = false;
                                } catch (OutOfMemoryError oom) {
                                    //we've run out of memory to load the bitmap
                                    oom.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (bDownloadImage) {
                                //artwork_url
                                if (artwork_url == null || artwork_url.equals("null")) {
                                    // As in the refresh branch, the fallback uses the avatar of
                                    // the first track's user in the array.
                                    artwork_url = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                                }

                                if (artwork_url != null) {
                                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                        artwork_url = artwork_url.replace("-large", "-t500x500");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + artwork_url);
                                    strImageURL = artwork_url;

                                    //inline class for blurred background
                                    new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                        // Runs once the artwork download ends. It squares the
                                        // album view and, when enabled, blurs the downloaded
                                        // bitmap into the background, which the plain
                                        // DownloadImageTask used for feed items does not do.
                                        @Override
                                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                            //find the height of the imageview and set it accordingly
                                            final ImageView imv = (ImageView) findViewById(R.id.albumImageView);

                                            // Setting the height to the current width makes the
                                            // artwork square; a view 1080 px wide becomes 1080 px
                                            // tall. The width is read at callback time, after
                                            // layout.
                                            imv.getLayoutParams().height = imv.getWidth();

                                            //check if musicplayer has id of 'musicPlayer'
                                            LinearLayout ll = (LinearLayout) findViewById(R.id.musicPlayer);

                                            // Inside the delegate, this is the anonymous delegate
                                            // object, so the log tag is its class name rather than
                                            // the activity's.
                                            Log.i(this.getClass().getSimpleName(), "musicPlayer: " + ll);

                                            if (bBlurredBackground) {
                                                setBlurredBackground(bitmap);
                                            }
                                        }
                                    }).execute(artwork_url);
                                }
                            }

                            // songTitle becomes the analytics label. The title view is only
                            // changed when the key exists, so a track without a title keeps the
                            // previous label.
                            String songTitle = "";
                            if (track.has("title")) {
                                songTitle = track.getString("title");
                                tvTitle = ((TextView) findViewById(R.id.titleTextViewPlayer));
                                tvTitle.setText(songTitle);
                            }

                            sArtist = "";
                            if (track.has("artist")) {
                                sArtist = track.getString("artist");

                                tvTitle = ((TextView) findViewById(R.id.artistTextView));
                                if (tvTitle != null) {
                                    tvTitle.setText(sArtist);
                                }
                            }

                            // In the non-large layout the artist label is replaced by the
                            // musictitle resource, or by the app name when that resource is empty.
                            // sArtist changes with it, so the related search below uses that text
                            // as the artist.
                            if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                sArtist = getResources().getString(R.string.musictitle);
                                if (sArtist.equals("")) {
                                    sArtist = getResources().getString(R.string.app_name);
                                }

                                tvTitle = ((TextView) findViewById(R.id.artistTextView));
                                tvTitle.setText(sArtist);

                                // These reads have no has() checks. A track without duration,
                                // created_at or description throws and ends in the generic error
                                // alert.
                                int duration = track.getInt("duration");
                                // The milliseconds math is the same as in the refresh branch:
                                // 245000 gives 245 s and is shown as 4:05.
                                int seconds = duration;
                                seconds = seconds / 1000;
                                long secs = seconds % 60;
                                long mins = seconds / 60;

                                TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));
                                tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + secs : secs).toString());

                                String strDate = track.getString("created_at");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", java.util.Locale.US);
                                Date date = formatter.parse(strDate);

                                java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);

                                tvTitle = ((TextView) findViewById(R.id.dateTextView));
                                tvTitle.setText(DateFormat.format(sdf.toPattern(), date).toString());

                                String strDesc = track.getString("description");
                                if (strDesc != null && !strDesc.equals("null")) {
                                    Log.v(this.getClass().getSimpleName(), "Desc 4: " + strDesc);

                                    strDesc = strDesc.replace("\n", "<br/>");

                                    if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                        // The dark theme here injects an inline style with a black
                                        // background and white text instead of linking the bundled
                                        // stylesheet.
                                        strDesc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + strDesc;
                                    }

                                    WebView descTextView = (WebView) findViewById(R.id.descTextView);

                                    descTextView.setWebChromeClient(new WebChromeClient());

                                    // lock to portrait
                                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                                }
                            }

                            if (track.has("permalink_url")) {
                                sPermalink = track.getString("permalink_url");
                            }
                            if (track.has("title")) {
                                sTitle = track.getString("title");
                            }
                            if (track.has("download_url")) {
                                sDownloadURL = track.getString("download_url");
                            }

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + songTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(songTitle).build());

                            SeekBar seekBarPlayer = ((SeekBar) findViewById(R.id.seekBarPlayer));
                            seekBarPlayer.setProgress(0);

                            //add album art modules
                            if (findViewById(R.id.layoutSearch) != null) {
                                // When the layout has a search strip, it is cleared and filled
                                // with one row sized for cover art. A SearchTask then looks up
                                // related music for this artist, and its results come back through
                                // the SearchTaskDelegate methods of this activity.
                                LinearLayout ll = (LinearLayout) findViewById(R.id.layoutSearch);
                                ll.removeAllViews();

                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                                // Sized for five covers across: a 1080 px screen gives 216 px per
                                // slot, and 216 * 0.92 = 198 px for the square row.
                                int width = displaymetrics.widthPixels / 5; //5 covers
                                int artWidth = (int) (width * 0.92);

                                LinearLayout row = new LinearLayout(this);
                                row.setLayoutParams(new LinearLayout.LayoutParams(artWidth, artWidth));

                                ll.addView(row);

                                String artistName = sArtist;
                                String trackId2 = track.getString("id");

                                // For the "search" JSON key, the artist text is cut at the first
                                // hyphen and trimmed, so "Artist - Song" searches for "Artist".
                                if (FeedAccount.getInstance().getJsonKey() != null) {
                                    if (FeedAccount.getInstance().getJsonKey().equalsIgnoreCase("search")) {
                                        String[] arrTitle = sArtist.split("-");
                                        if (arrTitle != null && arrTitle.length > 0) {
                                            artistName = arrTitle[0].trim();
                                        }
                                    }
                                }

                                // When present, trackid replaces id as the id handed to the
                                // search, which receives it together with the limit of 50.
                                if (track.has("trackid")) {
                                    trackId2 = track.getString("trackid");
                                }

                                SearchTask asyncSearch = new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, artistName, 50, trackId2);
                                asyncSearch.execute("");
                            }

                            // A saved single track (an entry without a tracks array) plays from
                            // <Downloads>/<package name>/<id>.mp3 on external storage. The break
                            // leaves the whole switch and skips all streaming code, but the
                            // controls after the switch are still wired.
                            if (bDownloaded && !track.has("tracks")) {
                                //play mp3 from local drive
                                try {
                                    String downloadId = track.getString("id");
                                    Log.i(this.getClass().getSimpleName(), "downloadId: " + downloadId);
                                    if (downloadId != null && !downloadId.equalsIgnoreCase("")) {
                                        currentTrackId = downloadId;
                                        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/";
                                        String fileLocation = dir + downloadId + ".mp3";

                                        File fileTest = new File(fileLocation);

                                        // If the track is recorded as downloaded but the file is
                                        // gone, the user chooses between deleteItem and
                                        // downloadAgain. No audio is loaded in that case, and the
                                        // loading dialog was never shown because the track counted
                                        // as downloaded.
                                        if (fileTest.exists()) {
                                            MediaPlayerService.getInstance().loadTrackURL(fileLocation);
                                            break;
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                            builder.setTitle("File Not Available")
                                                    .setMessage("The local verison of this file is not available.")
                                                    .setPositiveButton("Delete", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            deleteItem();
                                                        }
                                                    })
                                                    .setNegativeButton("Download Again", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            downloadAgain();
                                                        }
                                                    })
                                                    .show();

                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A failure in the local-file step is only logged. Execution
                                    // continues to the streaming path, so the track is streamed
                                    // instead.
                                    ex.printStackTrace();
                                }
                            }

                            // Account types that can hold albums. An entry with a tracks array is
                            // an album; any other entry is a single track.
                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {

                                if (track.has("tracks")) {
                                    //album: play the track at iTrack (1-based)
                                    int tracki = iTrack - 1;

                                    // With iTrack 3, tracki is 2 and the third album entry is
                                    // used. An index past the end makes optJSONObject return null,
                                    // and the next has() throws into the error alert.
                                    JSONArray arr = track.getJSONArray("tracks");
                                    JSONObject objTrack = arr.optJSONObject(tracki);

                                    if (objTrack.has("title")) {
                                        String strSongTitle = objTrack.getString("title");
                                        TextView tvTitle2 = ((TextView) findViewById(R.id.titleTextViewPlayer));
                                        tvTitle2.setText(strSongTitle);
                                    }

                                    // The album length and the zero-based position are stored on
                                    // the shared FeedAccount, where code outside this method can
                                    // read them.
                                    FeedAccount.getInstance().setTrackLength(arr.length());
                                    FeedAccount.getInstance().setTrackIndex(tracki);

                                    // Playback of an album entry needs song_id. A saved copy named
                                    // by downloadId is preferred when its file exists; otherwise
                                    // the id goes to the stream task.
                                    if (objTrack.has("song_id")) {
                                        currentTrackId = objTrack.getString("song_id");

                                        if (objTrack.has("downloadId")) {
                                            try {
                                                String downloadId = objTrack.getString("downloadId");
                                                if (downloadId != null && !downloadId.equalsIgnoreCase("")) {
                                                    //play mp3 from local drive
                                                    String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/";
                                                    String fileLocation = dir + objTrack.getString("downloadId") + ".mp3";

                                                    File fileTest = new File(fileLocation);

                                                    if (fileTest.exists()) {
                                                        MediaPlayerService.getInstance().loadTrackURL(fileLocation);
                                                        // The break leaves the whole switch, so the stream
                                                        // task below is not started for a saved album track.
                                                        break;
                                                    }
                                                }
                                            } catch (JSONException jex) {
                                                jex.printStackTrace();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        //get audiomacl streamurl
                                        GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                        // No usable local file, so GetAudioMackStreamTask, created
                                        // with this activity, resolves song_id to a stream.
                                        getStream.execute(objTrack.getString("song_id"));
                                    }
                                    // Album entries always end the switch here, so the length of 1
                                    // that is set for single tracks further down is never applied
                                    // to them.
                                    break;
                                }

                                if (track.has("id")) {
                                    currentTrackId = track.getString("id");

                                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                        // Dictionary tracks with an audioSource other than "6" may
                                        // carry a ready streaming_url, which is then played
                                        // directly. Without one, or without an audioSource, or
                                        // when it is "6", the id is resolved by
                                        // GetAudioMackStreamTask.
                                        if (track.has("audioSource") && !track.getString("audioSource").equals("6")) {
                                            //check if stream_url available
                                            if (track.has("streaming_url") && !track.getString("streaming_url").equals("")) {

                                                String streamingURL = track.getString("streaming_url");
                                                // On devices where os.name is qnx, or whose
                                                // manufacturer matches the string in the condition,
                                                // https streams are requested over http. Only the
                                                // scheme prefix of the URL changes.
                                                if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                                    streamingURL = streamingURL.replace("https://", "http://");
                                                }

                                                Log.i(this.getClass().getSimpleName(), "Load Track URL: " + streamingURL);
                                                MediaPlayerService.getInstance().loadTrackURL(streamingURL);
                                            }
                                            else {
                                                //get audiomacl streamurl
                                                GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                                getStream.execute(track.getString("id"));
                                            }
                                        }
                                        else {
                                            //get audiomacl streamurl
                                            GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                            getStream.execute(track.getString("id"));
                                        }
                                    }
                                    else {
                                        //get audiomacl streamurl
                                        GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                        getStream.execute(track.getString("id"));
                                    }
                                }

                                // Single tracks report a track length of 1.
                                FeedAccount.getInstance().setTrackLength(1);
                            }
                            else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                // AT_JSONFEED tracks play only from streaming_url; without that
                                // key, no load is started here.
                                if (track.has("streaming_url")) {
                                    String streamingURL = track.getString("streaming_url");
                                    if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                        streamingURL = streamingURL.replace("https://", "http://");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Load Track URL: " + streamingURL);
                                    MediaPlayerService.getInstance().loadTrackURL(streamingURL);
                                }
                            }
                            else {
                                //Load track via SoundCloudAPIResolve Task
                                currentTrackId = track.getString("id");
                                // getString throws when stream_url is missing, which ends in the
                                // generic error alert.
                                String strURL = track.getString("stream_url");

                                Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strURL);
                                if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                    strURL = strURL.replace("https://", "http://");

                                    Log.i(this.getClass().getSimpleName(), "Changed Track URL: " + strURL);
                                }

                                // The client key is appended to stream_url as a consumer_key query
                                // parameter before the URL is resolved.
                                String scURL = strURL + "?consumer_key=YOUR_SOUNDCLOUD_CLIENT_ID";

                                final MusicPlayerActivity activity = this;
                                // The resolution runs off the UI thread. resolveResult is
                                // delivered from onPostExecute on the UI thread, so its alert is
                                // built directly. resolveError arrives on the worker thread, so it
                                // posts its alert through runOnUiThread.
                                SoundCloudAPIResolveTask getSCURL = new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
                                    @Override
                                    public void resolveResult(Stream stream) {
                                        // The streamURL is available,  play it with MediaPlayer
                                        final String strStreamURL = stream.streamUrl;
                                        try {
                                            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strStreamURL);

                                            MediaPlayerService.getInstance().loadTrackURL(strStreamURL);
                                        } catch (Exception ex) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                            builder.setTitle("Error")
                                                    .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [3]:" + ex.getMessage())
                                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                                    .show();

                                            loadingDialog.dismiss();
                                            ex.printStackTrace();
                                            return;
                                        }
                                    }

                                    @Override
                                    public void resolveError(Exception error) {
                                        //resolved with an error.
                                        final String strErrMsg2 = error.getMessage();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);

                                                builder.setTitle("Error")
                                                        .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [4]:" + strErrMsg2)
                                                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        })
                                                        .show();

                                                loadingDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                                // Starts the resolution. This method continues without waiting, so
                                // the controls below are wired before the stream URL is known.
                                getSCURL.execute(scURL);
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                    builder.setTitle("Error")
                                            .setMessage(strErrMsg)
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();

                                }
                            });
                            ex.printStackTrace();
                            return;
                        }

                        break;
                    case AT_LISTENLIVE:
                        // The live stream is loaded through the same dialog-first pattern as the
                        // other types.
                        loadingDialog.show();

                        tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(FeedAccount.getInstance().getFeedTitle());

                        try {
                            // Picture and stream URLs come from the arrays of the radio package's
                            // FeedAccount, indexed by that account's own selection index rather
                            // than this one's. An empty picture string keeps the bundled
                            // live-stream image.
                            String strPicURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.listenlive_large);

                                if (!strPicURL.equalsIgnoreCase("")) {
                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + strPicURL);
                                    strImageURL = strPicURL;
                                    new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strPicURL);
                                }
                            }

                            sPermalink = getResources().getString(R.string.site);
                            sTitle = FeedAccount.getInstance().getFeedTitle();

                            tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                            tvTitle.setText(sTitle);
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

                            String strStreamURL = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

                            final MusicPlayerActivity activity = this;

                            try {
                                // retreiveMetadata(true) is called on the service before the
                                // stream URL is handed to it.
                                MediaPlayerService.getInstance().retreiveMetadata(true);
                                MediaPlayerService.getInstance().loadTrackURL(strStreamURL);
                            } catch (Exception ex) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                        builder.setTitle("Error")
                                                .setMessage("There was an error loading the stream. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                ex.printStackTrace();
                                return;
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                    builder.setTitle("Error")
                                            .setMessage("There was an error playing the stream. Please try again later.")
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();
                                }
                            });
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_MIXCLOUD:
                        // The widget type does not use MediaPlayerService. It embeds a player page
                        // in a WebView, built from the item's user name and slug.
                        loadingDialog.show();

                        String strMixcloudName = "";
                        String strMixcloudTrack = "";

                        // The item comes from the array keyed by the feed URL. A JSON failure is
                        // only logged, which leaves the name and slug empty, and the widget page
                        // is still built.
                        try {
                            String strTracksAccount = FeedAccount.getInstance().getFeedURL();

                            JSONArray trackList = FeedAccount.getInstance().getAmTrackArrayDict(strTracksAccount);
                            JSONObject obj = trackList.optJSONObject(iIndex);

                            JSONObject userObj = obj.getJSONObject("user");

                            strMixcloudName = userObj.getString("username");
                            strMixcloudTrack = obj.getString("slug");
                            sPermalink = obj.getString("permalink_url");
                            sTitle = obj.getString("name");
                            strImageURL = obj.getString("artwork_url_large");

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());

                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }

                        // When offline, the user gets an alert, the dialog is dismissed and the
                        // retry button appears. The return comes before the WebView is configured
                        // and before the controls are wired.
                        if (!Connectivity.isNetworkOnline(this)) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        builder.setTitle("Error")
                                                .setMessage("No Internet Connection. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle("Error")
                                                .setMessage("No Internet Connection. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                    }

                                    loadingDialog.dismiss();

                                    Button retryButton = (Button) findViewById(R.id.retryButton);
                                    retryButton.setVisibility(View.VISIBLE);
                                }
                            });

                            return;
                        }

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        int height = displaymetrics.heightPixels;
                        int width = displaymetrics.widthPixels;
                        float density = displaymetrics.density;

                        // The viewport width is in density-independent pixels: 1080 px at density
                        // 3.0 gives 360.
                        int intWidth = (int)(width / density);
                        int intHeight = (int)(height / density);

                        Log.i(this.getClass().getSimpleName(), "Width = " + intWidth + ". Height = " + intHeight);

                        // A full-height page with hidden overflow whose only content is the widget
                        // iframe. The feed path joins the user name and slug with %2F, the
                        // URL-encoded slash, so the path stays one query value.
                        String strHTML = "<html><head>"
                                + "<style>"
                                + "*{margin:0;padding:0} "
                                + "html, body {height:100%;width:100%;overflow:hidden} "
                                + "table {height:100%;width:100%;table-layout:static;border-collapse:collapse} "
                                + "iframe {height:100%;width:100%} "
                                + ".header {border-bottom:1px solid #000} "
                                + ".content {height:100%}"
                                + "</style>"
                                + "<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + intWidth + "\"/>"
                                + "</head><body style=\"background:#000000;margin-top:0px;margin-left:0px\">"
                                + "<center><iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + strMixcloudName + "%2F" + strMixcloudTrack + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe></center></body></html>";

                        // Captured for the SSL handler, which opens this permalink outside the
                        // app.
                        final String strMixcloudURL = sPermalink;
                        mWebMixcloud = (WebView)findViewById(R.id.webView);

                        mWebMixcloud.setWebViewClient(new WebViewClient() {
                            // On an SSL error the load is cancelled, the permalink opens in a
                            // browser app through ACTION_VIEW, and this activity closes.
                            @Override
                            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(strMixcloudURL));
                                startActivity(browserIntent);
                                handler.cancel();

                                finish();
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                // Other load errors are only logged. The loading dialog is
                                // dismissed only when progress reaches 100.
                                Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
                            }
                        });

                        mWebMixcloud.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int progress) {
                                Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);
                                // Only full progress dismisses the loading dialog.
                                if (progress == 100) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });

                        // JavaScript and DOM storage are enabled for the embedded widget.
                        // Universal access from file URLs is turned off.
                        mWebMixcloud.getSettings().setJavaScriptEnabled(true);
                        mWebMixcloud.setVerticalScrollBarEnabled(false);
                        mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
                        mWebMixcloud.getSettings().setDomStorageEnabled(true);
                        mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(false);
                        // Loads the inline HTML with an empty base URL; the iframe inside loads
                        // its player over https.
                        mWebMixcloud.loadDataWithBaseURL("", strHTML, "text/html", "utf-8", null);
                        break;
                }
            }

            // The widget has its own controls, so the native buttons are wired only for the other
            // account types.
            if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                ((ImageButton) findViewById(R.id.playPauseButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.i(this.getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
                        // When the service has no prepared track, a tap calls loadCurrentTrack
                        // again instead of toggling play and pause.
                        if (MediaPlayerService.getInstance().isPrepared()) {
                            MediaPlayerService.getInstance().togglePlayPause();
                        } else {
                            loadCurrentTrack();
                        }
                    }
                });

                // The optional top frame forwards its taps to the play button.
                RelativeLayout clickFrame = (RelativeLayout) findViewById(R.id.btnTopFrame);
                if (clickFrame != null) {
                    clickFrame.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((ImageButton) findViewById(R.id.playPauseButton)).callOnClick();
                        }
                    });
                }

                // Live streams have no next, previous, repeat or download actions, so wiring stops
                // here.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                    return;
                }

                ((ImageButton) findViewById(R.id.fowardButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Flagged before nextTrack() runs; the next fresh load clears the flag
                        // again.
                        bIgnoreRepeat = true;
                        nextTrack();
                    }
                });

                ((ImageButton) findViewById(R.id.backwardButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        previousTrack();
                    }
                });

                ((ImageButton) findViewById(R.id.repeatButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // repeat is static, so the choice is shared by all instances of this
                        // activity and survives recreation while the process lives. The icon is
                        // switched to match the new value.
                        repeat = !repeat;

                        if (repeat) {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                        } else {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                        }

                        updatePreviousForwardButtons();
                    }
                });

                //Download Code:
                String strBuyLink = null;
                // These three flags choose the icon of the image button at the end. bBuy wins over
                // bDelete, which wins over bSaveBtn; if none holds, the icon is blank.
                boolean bSaveBtn = true;
                boolean bDelete = false;
                boolean bBuy = false;
                // When allowSaved is on, tracks of the JSON types can be saved whether or not they
                // have a download link, and buy links are not offered.
                boolean allowSaved = getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");

                // Only these JSON types are checked here. AT_JSONFEED, AT_BLOGTALK and the widget
                // type reach the final else and get no save button.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_SOUNDCLOUD || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {

                    try {
                        boolean bHasDownloadURL = false;
                        JSONObject track;
                        // Each branch reads buy_link and download_url from the selected track; the
                        // last branch reads purchase_url and the downloadable flag instead.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                            track = FeedAccount.getInstance().getAmTrackArray().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                // A download_url that is present but empty does not count.
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                            track = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                            track = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                            track = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                            track = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            track = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else {
                            track = FeedAccount.getInstance().getScTrackArray().optJSONObject(iIndex);

                            if (track.has("purchase_url")) {
                                strBuyLink = track.getString("purchase_url");
                            }

                            if (track.has("downloadable")) {
                                bHasDownloadURL = track.getBoolean("downloadable");
                            }
                        }

                        // A buy link must be longer than four characters. That rules out an empty
                        // string and the text "null", which is exactly four.
                        if ((strBuyLink != null && strBuyLink.length() > 4) && !allowSaved) {
                            bSaveBtn = false;
                            bBuy = true;

                            try {
                                // A layout has either a text button or an image button for this
                                // action; whichever exists gets the listener.
                                View v = findViewById(R.id.buyDownloadButton);
                                if (v == null) {
                                    v = findViewById(R.id.buyDownloadImageButton);
                                }
                                if (v != null) {

                                    //grab purchase link and add sid to it:
                                    final String purchaseURL = strBuyLink;

                                    v.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            String strURL = purchaseURL;

                                            Log.v(this.getClass().getSimpleName(), "Purchase URL: " + purchaseURL);

                                            // Purchase links on the first store get an affiliate
                                            // parameter. A URL that already has a query gets it
                                            // right after the ?, so ...?id=1 becomes
                                            // ...?at=<token>&id=1; a URL without a query gets it
                                            // appended.
                                            if (strURL.contains("itunes.apple.com")) {
                                                if (strURL.contains("?")) {
                                                    strURL = strURL.replace("?", "?at=YOUR_ITUNES_AFFILIATE_TOKEN&");
                                                } else {
                                                    strURL = strURL + "?at=YOUR_ITUNES_AFFILIATE_TOKEN";
                                                }
                                            } else if (strURL.contains("amazon.com")) {
                                                // For the second store, an existing tag= parameter
                                                // is left alone. Otherwise a tag is added to the
                                                // existing query, or a new query is started with
                                                // linkCode and tag.
                                                if (strURL.contains("?")) {
                                                    if (!strURL.contains("tag=")) {
                                                        strURL = strURL.replace("?", "?tag=YOUR_AMAZON_ASSOCIATE_TAG&");
                                                    }
                                                } else {
                                                    strURL = strURL + "?linkCode=as2&tag=YOUR_AMAZON_ASSOCIATE_TAG";
                                                }
                                            }

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse(strURL));
                                            startActivity(browserIntent);

                                            //GOOGLE ANALYTICS EVENT
                                            Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + strURL);
                                            // Build and send an Event.
                                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(strURL).build());
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (bHasDownloadURL || allowSaved) {
                            View v = findViewById(R.id.buyDownloadButton);
                            if (v == null) {
                                v = findViewById(R.id.buyDownloadImageButton);
                            }
                            if (v != null) {
                                // currentTrackId, set during the load, decides whether the button
                                // deletes the saved copy or downloads one.
                                if (isDownloaded(currentTrackId)) {
                                    bDelete = true;

                                    try {
                                        // The cast assumes the text button. In a layout without
                                        // one, setText throws and the catch clears bSaveBtn.
                                        Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                        btn.setText("Delete");
                                        Log.d(this.getClass().getSimpleName(), "Set Button Text: Delete");
                                        v.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                promptDelete();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        bSaveBtn = false;
                                    }
                                } else {
                                    try {
                                        Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                        btn.setText("Download");
                                        Log.d(this.getClass().getSimpleName(), "Set Button Text: Download");
                                        v.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                downloadSong();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        bSaveBtn = false;
                                    }
                                }
                            }
                        } else {
                            bSaveBtn = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bSaveBtn = false;
                    }
                } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    List<Map<String, String>> items;

                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                        items = FeedAccount.getInstance().getFeedItems2();
                    } else {
                        items = FeedAccount.getInstance().getFeedItems();
                    }
                    Map<String, String> item = items.get(iIndex);

                    try {
                        // For feed items, purchase:href holds the buy link, download:url a
                        // dedicated download and media:url the playable audio.
                        final String purchaseURL = item.get("purchase:href");

                        String download_url = item.get("download:url");
                        String media_url = item.get("media:url");

                        // Without a valid buy link the button stays unused, unless there is a
                        // download URL, or saving is allowed and a media URL exists.
                        if (purchaseURL == null || purchaseURL.length() <= 4) {
                            if ((download_url == null || download_url.equals("")) && (!allowSaved || media_url.equals(""))) {
                                bSaveBtn = false;
                            } else {
                                Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                if (btn != null) {
                                    try {
                                        btn.setVisibility(View.VISIBLE);
                                        btn.setText(getString(R.string.lblDownloadButton));

                                        final String downloadURL = download_url;
                                        final String mediaURL = media_url;
                                        final MusicPlayerActivity activity = this;

                                        btn.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                //check if external storage is available
                                                String state = Environment.getExternalStorageState();

                                                // Saving needs mounted, writable external storage. A
                                                // read-only mount counts as unavailable, and only a
                                                // toast is shown.
                                                boolean mExternalStorageAvailable = false;
                                                boolean mExternalStorageWriteable = false;

                                                if (Environment.MEDIA_MOUNTED.equals(state)) {
                                                    // We can read and write the media
                                                    mExternalStorageAvailable = mExternalStorageWriteable = true;
                                                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                                                    // We can only read the media
                                                    mExternalStorageAvailable = true;
                                                    mExternalStorageWriteable = false;
                                                } else {
                                                    // Something else is wrong. It may be one of many other states, but all we need
                                                    //  to know is we can neither read nor write
                                                    mExternalStorageAvailable = mExternalStorageWriteable = false;
                                                }

                                                if (!(mExternalStorageAvailable && mExternalStorageWriteable)) {
                                                    Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                try {
                                                    Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();

                                                    // download:url is preferred and the media:url stream
                                                    // is the fallback. DownloadFileTask fetches the file
                                                    // in the background.
                                                    if (downloadURL != null && !downloadURL.equals("")) {
                                                        DownloadFileTask task = new DownloadFileTask(activity);
                                                        task.execute(downloadURL);
                                                    } else {
                                                        DownloadFileTask task = new DownloadFileTask(activity);
                                                        task.execute(mediaURL);
                                                    }
                                                } catch (Exception ex) {
                                                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                                    } catch (Exception ex) {
                                        bSaveBtn = false;
                                    }
                                }
                            }
                        } else {
                            // A valid buy link replaces saving: the button opens the purchase URL
                            // in a browser app and sends a Buy Song event.
                            bSaveBtn = false;
                            bBuy = true;

                            try {
                                Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(purchaseURL));
                                        startActivity(browserIntent);

                                        //GOOGLE ANALYTICS EVENT
                                        Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
                                        // Build and send an Event.
                                        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(purchaseURL).build());
                                    }
                                });
                            } catch (Exception ex) {
                                // the buy icon is still shown
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the item hides the save option.
                        bSaveBtn = false;
                    }
                } else {
                    bSaveBtn = false;
                }

                // Only layouts that have the image button get an icon here; the text button's
                // label was set above.
                ImageButton buyDownloadImageButton = (ImageButton)findViewById(R.id.buyDownloadImageButton);

                if (buyDownloadImageButton != null) {
                    if (bBuy) {
                        buyDownloadImageButton.setImageResource(R.drawable.buy_default);
                    } else if (bDelete) {
                        buyDownloadImageButton.setImageResource(R.drawable.trash_default);
                    } else if (bSaveBtn) {
                        buyDownloadImageButton.setImageResource(R.drawable.download_default);
                    } else {
                        buyDownloadImageButton.setImageResource(R.drawable.blank_image);
                    }
                }


                if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                    updatePreviousForwardButtons();
                }
            }
        } catch (Throwable t) {
            // Any Throwable not handled above, such as a failed index lookup outside the inner try
            // blocks, is passed to rethrow, and the result is thrown.
            throw rethrow(t);
        }
    }

    /**
     * Throws t unchanged when it is already unchecked (a RuntimeException or an Error) and
     * wraps any other Throwable in a RuntimeException. It returns the exception only so that a
     * caller can write "throw rethrow(t);" and the compiler sees the method end there.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    /**
     * Background task that turns one track URL into a Stream through
     * FeedAccount.preformStreamResolve. A result goes to resolveResult on the UI thread. An
     * IOException goes to resolveError from the worker thread, after which null is returned and
     * onPostExecute does nothing. Each run thus calls exactly one delegate method for these two
     * outcomes.
     */
    public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
        /**
         * Receives one callback per run, for either a resolved stream or an IOException.
         */
        private SoundCloudAPIResolveStreamDelegate delegate;

        // The delegate receives both the resolved streamURL or any error that occurs
        public interface SoundCloudAPIResolveStreamDelegate {
            void resolveError(Exception error);
            void resolveResult(Stream stream);
        }

        public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Stream doInBackground(String... tracks) {
            try {
                // Only the first URL argument is used; any further arguments are ignored.
                Stream result = FeedAccount.getInstance().preformStreamResolve(tracks[0]);
                Log.i(this.getClass().getSimpleName(), "Stream URL Returned: " + result);
                return result;
            } catch (IOException e) {
                // Called on the background thread, so an implementation that touches views must
                // post to the UI thread, as the one in loadCurrentTrack does.
                delegate.resolveError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Stream result) {
            // errors were already passed to the delegate in doInBackground
            if (result != null) {
                // A null result means the error was already reported, so only real results reach
                // the delegate here.
                delegate.resolveResult(result);
            }
        }
    }

    /**
     * Starts at 1. nextTrack compares it with the account's track length to choose between the
     * next part and the next selection. previousTrack only leaves the current selection once this
     * is back at 1.
     */
    private int iTrack = 1;                 // current track/part being played (within container)

    public void onStop() {
        super.onStop();
    }

    /**
     * Tears down in order: the web player, the loading dialog, the notification with id 10, then
     * stops and resets the shared player so audio does not go on after this screen is gone. Id 10
     * is the same notification id cancelled in trackPaused, trackEndedPlaying and trackError.
     */
    public void onDestroy() {
        Log.i(this.getClass().getSimpleName(), "onDestroy()");

        super.onDestroy();

        if (mWebMixcloud != null) {
            mWebMixcloud.destroy();
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        MediaPlayerService.getInstance().stop();
        MediaPlayerService.getInstance().reset();
    }

    /**
     * Sends a screen view under the app's name on every resume; it is skipped while no tracker is
     * set.
     */
    public void onResume() {
        super.onResume();

        if (myTracker != null) {
            myTracker.setScreenName(getResources().getString(R.string.app_name));
            myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * updateSeekBarProgress posts its next run here, so it must be set before playback reports a
     * start.
     */
    private Handler handler;

    /**
     * Advances playback. It moves to the next part of the current selection while parts remain,
     * otherwise to another selection. With repeat on it wraps to the first selection; with repeat
     * off it returns without any change at the end of the list.
     */
    public void nextTrack() {
        int iNumTracks = 0;
        // The part count defaults to 1, so feed and SoundCloud-style accounts, which set no part
        // count here, always move on to another selection.
        int iMaxTracks = 1;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        bNextTrack = true;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // The current selection has no parts left once iTrack reaches the track length, for
        // example iTrack 3 of 3, or 1 under the default of 1. With repeat on, not ignored, and a
        // selection other than the last, the first branch sets iTrack back to 1 and keeps the same
        // index, so the same selection plays again from its first part.
        if (iMaxTracks <= iTrack) {
            // no more parts
            if (!(bIgnoreRepeat) && !(flatIndex == iNumTracks - 1) && repeat) {
                // repeat first part
                iTrack = 1;

                if (iMaxTracks > 0) {
                    bNextTrack = true;
                }
            } else {
                // This is reached when the selection is the last one, repeat is off, or repeat is
                // ignored. With 5 selections, index 4 with repeat off returns, index 4 with repeat
                // on wraps to 0, and index 2 moves to index 3 at part 1.
                if (!(flatIndex == iNumTracks - 1) || !repeat) {
                    if ((flatIndex == iNumTracks - 1 && !repeat)) {
                        return; // end of tracks
                    } else if (flatIndex < iNumTracks) {
                        flatIndex++;
                        iTrack = 1;
                    }
                } else {
                    // play first track
                    flatIndex = 0;
                    iTrack = 1;
                }
            }
        } else {
            // Parts remain, so the selection stays the same and only the part moves on; for
            // example, part 1 of 3 becomes part 2.
            iTrack++;
            bNextTrack = true;
        }

        // updatePreviousForwardButtons reads the index back from FeedAccount, so the new index has
        // to be stored before it runs.
        FeedAccount.getInstance().setSelectionIndex(flatIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Works like nextTrack in reverse. It steps back one part while iTrack is above 1, otherwise
     * to the previous selection. At index 0 it returns, unless repeat is on, in which case it
     * wraps to the last selection. No part count is read here, because stepping back never goes
     * below part 1.
     */
    public void previousTrack() {
        int iNumTracks = 0;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        bNextTrack = true;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // For example, part 3 becomes part 2 and the selection index stays unchanged.
        if (iTrack > 1) {
            // go back one part
            iTrack--;
            bNextTrack = true;
        } else {
            // at start
            if (!(flatIndex == 0) || !repeat) {
                if ((flatIndex == 0 && !repeat)) {
                    return; // start of list
                } else if (flatIndex > 0) {
                    flatIndex--;
                }
            } else {
                // go to last track
                flatIndex = iNumTracks - 1;
            }
        }

        FeedAccount.getInstance().setSelectionIndex(flatIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Shows the dimmed arrow images in exactly the cases where the matching navigation method
     * would return without moving. Only the images change; taps on the buttons are not blocked
     * here.
     */
    public void updatePreviousForwardButtons() {
        int iNumTracks = 0;
        int iMaxTracks = 1;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // Forward is dimmed only on the last part of the last selection with repeat off, for
        // example index 4 of 5 at part 1 of 1, which is the case where nextTrack returns.
        if ((flatIndex == iNumTracks - 1 && iTrack >= iMaxTracks && !repeat))
            ((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
        else
            ((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);

        // Back is dimmed only at index 0, part 1, with repeat off, which is the same case where
        // previousTrack returns.
        if ((flatIndex == 0 && iTrack == 1 && !repeat))
            ((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
        else
            ((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
    }

    /**
     * Turns the player position into a 0-100 seek bar value and an m:ss elapsed label, then posts
     * itself again one second later. The loop ends the first time the player reports not playing,
     * so trackStartedPlaying or a seek has to call this again to restart it.
     */
    public void updateSeekBarProgress() {
        if (MediaPlayerService.getInstance().isPlaying()) {
            long currentPositionSeconds = MediaPlayerService.getInstance().getCurrentPosition() / 1000;
            long minutes = currentPositionSeconds / 60;

            // Both position and duration are cut to whole seconds first. For example, 90 s into a
            // 240 s track gives 90/240*100 = 37.5, which becomes 37.
            int progress = (int) (((double) currentPositionSeconds / (double) (MediaPlayerService.getInstance().getDuration() / 1000)) * 100);

            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            if (seekBar != null) {
                seekBar.setProgress(progress);
            }

            // The seconds are zero-padded, so 65 s is shown as 1:05 rather than 1:5.
            long seconds = currentPositionSeconds % 60;
            TextView timeElapsedTextView = (TextView) findViewById(R.id.timeElapsedTextView);
            timeElapsedTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

            Runnable runnable = new Runnable() {
                public void run() {
                    updateSeekBarProgress();
                }
            };
            // Every call posts its own follow-up run on handler.
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Called by the service when playback begins. It clears the loading dialog, shows the pause
     * image, reads a title for the current entry, shows the duration, starts the progress loop and
     * attaches the seek listener.
     */
    @Override
    public void trackStartedPlaying() {
        Log.println(Log.INFO, getClass().getSimpleName(), "trackStatedPlaying()");

        loadingDialog.dismiss();

        ImageButton imageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (imageButton != null) {
            // A bMusicPlayerLarge value of Y selects the circular image set; the same check
            // appears wherever the play or pause image is set.
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                imageButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                imageButton.setImageResource(R.drawable.pause_flat);
            }
        }

        // bSkipNotification ends up true when no title can be read for the selected entry, and the
        // notification step below is then skipped.
        String trackTitle = "";
        boolean bSkipNotification = false;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                trackTitle = FeedAccount.getInstance().getFeedItems().get(FeedAccount.getInstance().getSelectionIndex()).get("title");
                break;
            case AT_MUSICFEED2:
                trackTitle = FeedAccount.getInstance().getFeedItems2().get(FeedAccount.getInstance().getSelectionIndex()).get("title");
                break;
            case AT_AUDIOMACK:
                // The flag is set first and cleared only after the title is read. A missing entry,
                // for which optJSONObject gives null, or a missing title therefore leaves it set.
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            case AT_AUDIOMACK2:
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            case AT_AUDIOMACK3:
                bSkipNotification = true;

                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            // Because of the fall-through, the title that remains is the one read from
            // getAmTrackArray5 at the same index, and a failure in either lookup sets
            // bSkipNotification.
            case AT_AUDIOMACK4: {
                JSONObject trackObject = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(FeedAccount.getInstance().getSelectionIndex());
                try {
                    trackTitle = trackObject.getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
            }
            // falls through to the AT_AUDIOMACK5 lookup
            case AT_AUDIOMACK5:
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
                break;
            case AT_AUDIOMACK_DICT:
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            // The title is fixed as Listen Live whether or not the lookup succeeds; only the skip
            // flag depends on the lookup.
            case AT_JSONFEED:
                bSkipNotification = true;
                try {
                    // only checks that the entry has a title; the display title stays "Listen Live"
                    FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                    trackTitle = "Listen Live";
                } catch (Exception e) {
                    trackTitle = "Listen Live";
                }
                break;
            case AT_SOUNDCLOUD: {
                JSONObject trackObject = FeedAccount.getInstance().getScTrackArray().optJSONObject(FeedAccount.getInstance().getSelectionIndex());
                try {
                    trackTitle = trackObject.getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
                break;
            }
            // Listen live and Mixcloud use fixed labels and never set the skip flag.
            case AT_LISTENLIVE:
                trackTitle = "Listen Live";
                break;
            case AT_MIXCLOUD:
                trackTitle = "Mixes";
                break;
        }

        Log.i(this.getClass().getSimpleName(), "Track Duration: " + MediaPlayerService.getInstance().getDuration());
        // updateDuration ignores durations of zero or less, so the time-left label keeps its
        // earlier text when the length is not known.
        updateDuration(MediaPlayerService.getInstance().getDuration());

        if (!(bSkipNotification)) {
            ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
            // Without the album view the method returns here, which also skips the progress loop
            // and the seek listener set up below.
            if (albumImageView == null) {
                return;
            }

            // build notification
            Bitmap bm = ((BitmapDrawable) albumImageView.getDrawable()).getBitmap();
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                bm = Bitmap.createScaledBitmap(bm, 100, 100, false);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(bm)
                            .setContentTitle(trackTitle)
                            .setContentText(getResources().getString(R.string.app_name))
                            .setOngoing(true);
            // Tapping the notification opens MainActivity with the same action and category a
            // launcher uses.
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        // Starts the once-a-second progress loop for the track that has just started.
        updateSeekBarProgress();

        // Listen live streams get no seek listener.
        if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Seeks only once the service reports that it is prepared.
                        if (MediaPlayerService.getInstance().isPrepared()) {
                            // Maps the 0-100 bar position back to milliseconds; for example, 50 on
                            // a 240000 ms track seeks to 120000.
                            int newSeekTime = (int) (((float) progress / 100) * MediaPlayerService.getInstance().getDuration());
                            MediaPlayerService.getInstance().seekTo(newSeekTime);
                            updateSeekBarProgress();
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // If playback has already stopped by the time this runs, the button goes back to the play
        // image.
        if (!(MediaPlayerService.getInstance().isPlaying())) {
            if (imageButton != null) {
                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                    imageButton.setImageResource(R.drawable.play_flat_circle);
                } else {
                    imageButton.setImageResource(R.drawable.play_flat);
                }
            }
        }
    }

    /**
     * Shows the play image and removes notification 10. It also replaces the seek listener with
     * one whose guard accepts a paused current selection as well as a playing one, so the user can
     * still seek while paused. The progress loop stops by itself because the player is no longer
     * playing.
     */
    @Override
    public void trackPaused() {
        ImageButton playPauseImageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseImageButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseImageButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar == null) {
            return;
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
                        int newSeekTime = (int) (((float) progress / 100) * MediaPlayerService.getInstance().getDuration());
                        MediaPlayerService.getInstance().seekTo(newSeekTime);
                        updateSeekBarProgress();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The buffering percent from the service is shown as the seek bar's secondary progress, on the
     * same 0-100 scale used for playback progress.
     */
    public void trackUpdated(int percent) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setSecondaryProgress(percent);
        }
    }

    /**
     * Writes the total length, given in milliseconds, as m:ss; for example, 245000 ms is 245 s and
     * is shown as 4:05.
     */
    public void updateDuration(long duration) {
        if (duration <= 0) {
            return;
        }

        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;

        long minutes = durationSeconds / 60;

        if (findViewById(R.id.timeLeftTextView) != null)
            ((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
    }

    /**
     * Returns at once when the service's track index is negative, which trackError sets to -1, so
     * an end event after an error does not advance. Otherwise it resets the play image, removes
     * notification 10 and moves on through nextTrack.
     */
    @Override
    public void trackEndedPlaying() {
        if (MediaPlayerService.getInstance().getTrackIndex() < 0) {
            return;
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            imageButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            imageButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        int flatIndex = FeedAccount.getInstance().getSelectionIndex();
        int iNumTracks = 0;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // At the last selection with repeat off, nextTrack returns without loading anything, so
        // the bar is reset to 0 here to show that playback has finished.
        if ((flatIndex == iNumTracks - 1 && !repeat)) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            seekBar.setProgress(0);
        }

        nextTrack();
    }

    /**
     * Cancels notification 10, resets the player and shows the what, extra and extra2 values in an
     * alert. After that it dismisses the loading dialog and sets the service's track index to -1.
     */
    @Override
    public void trackError(int what, int extra, String extra2) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        try {
            MediaPlayerService.getInstance().reset();
            final MusicPlayerActivity activity = this;
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + extra2 + "). \n\nPlease try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the alert finishes the screen for every account type except
                            // listen live, which stays open.
                            if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog.dismiss();
        // A value of -1 makes trackEndedPlaying ignore end events until a new track index is set.
        MediaPlayerService.getInstance().setTrackIndex(-1);
    }

    /**
     * Starts empty, so searchMusicComplete ignores search results and only backfills until this
     * equals "SavedActivity".
     */
    private String sExtraOrigin = "";

    @Override
    public void trackStopped() {
        Log.i(getClass().getSimpleName(), "trackStopped()");

        ImageButton btnPlayPause = (ImageButton)this.findViewById(R.id.playPauseButton);

        // The resource flag picks between the large circular icon and the flat icon, so the reset
        // matches the layout in use.
        if (this.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            btnPlayPause.setImageResource(R.drawable.play_flat_circle);
        } else {
            btnPlayPause.setImageResource(R.drawable.play_flat);
        }

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Removes the playback notification posted under id 10; the id must match the one used
            // when posting, or the notification stays visible.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }

        SeekBar sbPlayer = (SeekBar)this.findViewById(R.id.seekBarPlayer);

        if (sbPlayer != null) {
            // Detaches the seek bar listener so dragging it while stopped does not try to seek in
            // a stopped track.
            sbPlayer.setOnSeekBarChangeListener(null);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.music_player_menu, menu);
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(getClass().getSimpleName(), "Menu Pressed:"+item.getItemId());
	    if (item.getItemId() == android.R.id.home) {
	    	// The home item finishes the activity, but the method still falls through to
	    	// super.onOptionsItemSelected.
	    	finish();
	    }
        
		if (item.getItemId() == R.id.shareButtonMenu) {
			//specify the text to share
			
			//on mixtape apps, we may want to share the song or entire mixtape
			final MusicPlayerActivity activity = this;
			
			// The song-or-mixtape dialog appears only on mixtape-list builds where the track
			// length exceeds iTrack; every other case shares directly in the else branch.
			if (this.getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") && FeedAccount.getInstance().getTrackLength() > iTrack) {
				AlertDialog.Builder builder;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(this);
				}

				builder.setTitle("Share Options")
						.setMessage("Would you like to share this song or the entire mixtape?")
						.setNegativeButton("Song",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							String sShareText;
							// The Song option takes its title from the on-screen title view, which
							// is the current song, not from the sTitle field.
							String sTitle = (String)((TextView)findViewById(R.id.titleTextViewPlayer)).getText();
							
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sTitle;
							} else {
								sShareText = sTitle;
							}
							
							Bitmap bmpImage = null;
						
							// If the album view holds a drawable that is not a BitmapDrawable, the
							// cast throws and is caught here, leaving bmpImage null so the URL
							// fallback below is used.
							try {
								ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
								if (albumImageView != null) {
									BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
									if (d != null) {
										bmpImage = d.getBitmap();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
														
							// A download happens only when no bitmap was found and a non-empty URL
							// exists; sharing then waits for the download callback, otherwise it
							// runs right away, possibly with a null image.
							if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
								new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(
											ImageView result, Bitmap bmpImage) {
										
										ShareItem shareItem = new ShareItem(activity);
										shareItem.setArtist(sArtist);
										shareItem.setSong(sTitle);
										// Only the Song option applies the custom caption and its
										// maximum length from resources; the Mixtape and default
										// paths share without it.
										shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
										shareItem.Share(sShareText, sPermalink, bmpImage);
									}
								}).execute(new String[] {strImageURL});
							} else {
								ShareItem shareItem = new ShareItem(activity);
								shareItem.setArtist(sArtist);
								shareItem.setSong(sTitle);
								shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
								shareItem.Share(sShareText, sPermalink, bmpImage);
							}
						}
					}).setPositiveButton("Mixtape",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Mixtape option uses the sTitle field instead of the on-screen title,
						// prefixed with "artist - " when an artist is set.
						String   sShareText = sTitle;
							
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							
							Bitmap bmpImage = null;
							
							try {
								ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
								if (albumImageView != null) {
									BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
									if (d != null) {
										bmpImage = d.getBitmap();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
														
							if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
								// Copied into a final local because the anonymous callback cannot
								// capture the reassigned sShareText.
								final String sShareTextFinal = sShareText;
								new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(
											ImageView result, Bitmap bmpImage) {
										
										ShareItem shareItem = new ShareItem(activity);
										shareItem.setArtist(sArtist);
										shareItem.setSong(sTitle);
										shareItem.Share(sShareTextFinal, sPermalink, bmpImage);
									}
								}).execute(new String[] {strImageURL});
							} else {
								ShareItem shareItem = new ShareItem(activity);
								shareItem.setArtist(sArtist);
								shareItem.setSong(sTitle);
								shareItem.Share(sShareText, sPermalink, bmpImage);
							}
					}
				});
				
				builder.show();
			} else {
				String sShareText = sTitle;
				
				if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
					sShareText = sArtist + " - " + sShareText;
				}
				
				// For live-stream accounts the text is rebuilt from the title view; when it
				// differs from sTitle it becomes, for example, "#np Song A on Station" for title
				// "Song A" and sTitle "Station".
				if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
					TextView title = (TextView)this.findViewById(R.id.titleTextViewPlayer);
					if (title != null) {
						sShareText = (String)title.getText();
						
						if (!sShareText.equalsIgnoreCase(sTitle)) {
							sShareText = "#np " + (String)title.getText() + " on " + sTitle;
						}
					}
				}
					
				Bitmap bmpImage = null;
				
				try {
					ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
					if (albumImageView != null) {
						BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
						if (d != null) {
							bmpImage = d.getBitmap();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
											
				if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
					final String sShareTextFinal = sShareText;
					new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
						@Override
						public void imageDownloadFinished(
								ImageView result, Bitmap bmpImage) {
							
							ShareItem shareItem = new ShareItem(activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.Share(sShareTextFinal, sPermalink, bmpImage);
						}
					}).execute(new String[] {strImageURL});
				} else {
					ShareItem shareItem = new ShareItem(activity);
					shareItem.setArtist(sArtist);
					shareItem.setSong(sTitle);
					shareItem.Share(sShareText, sPermalink, bmpImage);
				}
			}
		}
		
	    return super.onOptionsItemSelected(item);
	}
		
	@Override
	public void onBackPressed() {
        Log.i(getClass().getSimpleName(), "onBackPressed()");
        
        super.onBackPressed();
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
	 * when the resource id is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0) {
			result = this.getResources().getDimensionPixelSize(resourceId);
		}
		
	    return result;
	}
	
	
	/**
	 * Hides the retry button before reloading the track, so it is not pressed again while the load
	 * runs.
	 */
	public void retryButton_onclick(View view) {
		Button retryButton = (Button)this.findViewById(R.id.retryButton);
		
		retryButton.setVisibility(View.INVISIBLE);
		
		loadCurrentTrack();
	}
	
	/**
	 * Builds one square thumbnail, adds it to the search strip, and fills it from the cached file
	 * or by download; if "artwork_url" or "id" is missing, getString throws before any view is
	 * added and the outer catch skips the track.
	 */
	private void addThumbnail(JSONObject trackObject,final int searchIndex,final JSONArray searchArray) {
		try {
			String sArtworkURL = trackObject.getString("artwork_url");
			String trackId = trackObject.getString("id");
			
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Each of five slots gets a fifth of the screen width; on a 1080-pixel screen the slot
			// is 216, padding is (int)17.28 = 17 and the image size is (int)198.72 = 198.
			int thumbSpace = dm.widthPixels / 5;
			int iPadding = (int)((double)thumbSpace * 0.08);
			int iThumbSize = (int)((double)thumbSpace * 0.92);
			
			Log.i(this.getClass().getSimpleName(), "Screen Width: " + dm.widthPixels);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Image Width: " + iThumbSize);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Padding Width: " + iPadding);
			
			ImageView thumbnailImageView = new ImageView(this);
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					iThumbSize, iThumbSize);
			thumbnailImageView.setLayoutParams(params);
			// The horizontal padding lies inside the square layout size, so the visible image is
			// narrower than iThumbSize.
			thumbnailImageView.setPadding(iPadding, 0, iPadding, 0);
			
			int identifier = R.drawable.default_album;
			
			// A default album drawable is shown as a placeholder until the cached or downloaded
			// artwork replaces it.
			thumbnailImageView.setImageDrawable(ContextCompat.getDrawable(this, identifier));
			
			thumbnailImageView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// A tap points FeedAccount at the tapped item's array under the
					// "search_player" key with the item's index, so the next load plays from that
					// array instead of the original feed.
					Log.i(getClass().getSimpleName(), "Image Clicked: " + trackId);
					
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", searchArray);
					FeedAccount.getInstance().setSelectionIndex(searchIndex);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						
					bNextTrack = true;
					loadCurrentTrack();
				}
			});
			
			LinearLayout searchLayout = (LinearLayout)findViewById(R.id.layoutSearch);
			searchLayout.addView(thumbnailImageView);
			
			// use the cached artwork if present, otherwise download it
			File imgFile = getFileStreamPath(trackId + ".jpg");
			boolean bFileLoaded = false;
			
			if(imgFile.exists()) {
				FileInputStream inputStream = null;
				
				try{
					inputStream = new FileInputStream(imgFile);
					Bitmap bm = BitmapFactory.decodeStream(inputStream);
					thumbnailImageView.setImageBitmap(bm);
					bFileLoaded = true;
				} catch(OutOfMemoryError e) {
		            e.printStackTrace();
		        } catch (IOException e1) {
					e1.printStackTrace();
				}
				finally
				{ 
						if(inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
		        }
			}
			
			// The delegate callback is empty, so the download task is relied on to place the
			// bitmap into the passed image view.
			if (!bFileLoaded) {
				new DownloadImageTask(thumbnailImageView,new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView result,
							Bitmap bitmap) {
					}					
				}).execute(new String[] {sArtworkURL});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	public void searchMusicComplete(JSONArray search_array,String search_query) {
		if (search_array == null) {
			return;
		}
		
		LinearLayout searchLayout = (LinearLayout)findViewById(R.id.layoutSearch);
		searchLayout.removeAllViews();
		
		int iThumbCount;
		
		// Search results are used only when opened from SavedActivity and the network is online;
		// otherwise the array is replaced with an empty one so only backfilled tracks are shown.
		if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(this)) {
			// iThumbCount advances even for items missing "id" or "artwork_url", so skipped
			// results still use up one of the five slots.
			for(iThumbCount = 0; iThumbCount < search_array.length() && iThumbCount < 5; iThumbCount++) {
				try {
					JSONObject trackObject = search_array.getJSONObject(iThumbCount);
					
					if (trackObject.has("id") && trackObject.has("artwork_url")) {
						addThumbnail(trackObject,iThumbCount,search_array);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			search_array = new JSONArray();
			iThumbCount = 0;
		}
		
		//backfill with current items
		if (iThumbCount < 5) {			
			int searchIndex = FeedAccount.getInstance().getSelectionIndex();
			
			JSONArray jsonArray = this.getCurrentTrackArray();

			// Account types with no track array (getCurrentTrackArray returns null) end the
			// backfill, leaving only the search thumbnails.
			if (jsonArray == null) {
				return;
			}
			
			for(; iThumbCount < 5; iThumbCount++) {
				searchIndex++;
				
				try {
					if (searchIndex >= jsonArray.length()) {
						searchIndex = 0;
					}
					
					JSONObject trackObject = jsonArray.getJSONObject(searchIndex);
					
					if (trackObject.has("id") && trackObject.has("artwork_url")) {
						// Tracks already in the strip are skipped but still use up a slot, so a
						// short track list can show fewer than five thumbnails.
						if (!this.isTrackIncluded(trackObject, search_array)) {
							search_array.put(trackObject);
							// The index passed is the track's position in the combined array,
							// which is the array a tap hands to FeedAccount.
							addThumbnail(trackObject,search_array.length() - 1,search_array);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Compares "id" values case-insensitively and stops at the first match; any JSON error,
	 * including a missing "id" on either side, ends the search and returns whatever was found
	 * before it, normally false.
	 */
	public boolean isTrackIncluded(JSONObject object,JSONArray objects) {
		if (object == null || objects == null) {
			return false;
		}
		
		boolean bResult = false;
		
		try {
			String sTrackId = object.getString("id");
			
			if (sTrackId != null) {
				for(int i = 0; i < objects.length(); i++) {
					JSONObject currentObject = objects.getJSONObject(i);
					
					if (currentObject != null) {
						if (sTrackId.equalsIgnoreCase(currentObject.getString("id"))) {
							bResult = true;
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Maps the current account type to its track array in FeedAccount; types not listed, such as
	 * live streams, give null.
	 */
	private JSONArray getCurrentTrackArray() {
		JSONArray returnArray = null;
		
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_AUDIOMACK:
				returnArray = FeedAccount.getInstance().getAmTrackArray();
			
				break;
			case AT_AUDIOMACK2:
				returnArray = FeedAccount.getInstance().getAmTrackArray2();
				
				break;
			case AT_AUDIOMACK3:
				returnArray = FeedAccount.getInstance().getAmTrackArray3();
				
				break;
			case AT_AUDIOMACK4:
				returnArray = FeedAccount.getInstance().getAmTrackArray4();
				
				break;
			case AT_AUDIOMACK5:
				returnArray = FeedAccount.getInstance().getAmTrackArray5();
				
				break;
			case AT_SOUNDCLOUD:
				returnArray = FeedAccount.getInstance().getScTrackArray();
	
				break; 
			case AT_AUDIOMACK_DICT:
				String sSavedKey = FeedAccount.getInstance().getJsonKey();
				returnArray = FeedAccount.getInstance().getAmTrackArrayDict(sSavedKey);
				
				break;
			// JSON-feed tracks are kept in the same dictionary store as AT_AUDIOMACK_DICT, keyed
			// by the feed URL instead of a saved key.
			case AT_JSONFEED:
				String sFeedUrl = FeedAccount.getInstance().getFeedURL();
				returnArray = FeedAccount.getInstance().getAmTrackArrayDict(sFeedUrl);
				
				break;	
		}
		
		return returnArray;
	}
	
	/**
	 * Checks whether a Downloads row exists for the id, using currentTrackId when the argument is
	 * null or empty.
	 */
	private boolean isDownloaded(String sTrackId) {		
		if (sTrackId == null || sTrackId.equalsIgnoreCase("")) {
			sTrackId = currentTrackId;
		}
		
		boolean bDownloaded = false;
		SQLiteDatabase mydatabase = null;

		try {
			// The database is opened per call and closed in the finally block, so no handle is
			// kept between checks.
			mydatabase = this.openOrCreateDatabase(this.getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String strSQL = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(this.getClass().getSimpleName(),"SQL: " + strSQL);
			// The id is passed as a bound argument rather than concatenated into the SQL string.
			Cursor c = mydatabase.rawQuery(strSQL, new String[] {String.valueOf(sTrackId)});

			// Any matching row counts as downloaded; failures of any kind are caught and logged,
			// and the method then returns false.
			if (c != null && c.getCount() > 0) {
				bDownloaded = true; 
			}
			
			if (!c.isClosed()) {
				c.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mydatabase != null) {
				mydatabase.close();
			}			
		}
		
		Log.i(this.getClass().getSimpleName(), "isDownloaded (trackid = " + sTrackId + "): " + bDownloaded);
		
		return bDownloaded;
	}
	
	/**
	 * Asks for confirmation first; only the Delete button calls deleteItem, and Cancel just closes
	 * the dialog.
	 */
	private void promptDelete() {
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Delete Song")
				.setMessage("Are you sure you want to delete this song?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) { 
		    	    	deleteItem();
		    	    }
		    	})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) { 
		    	    }
		    	}).show();
	}

	/**
	 * Errors from the database or file steps are only printed, and the database is closed in
	 * finally either way. The follow-up step (finish or reload) runs even when deletion failed.
	 */
	private void deleteItem()
	{
		SQLiteDatabase db = null;
		try {
			Toast.makeText(MusicPlayerActivity.this, "Deleting song...", Toast.LENGTH_SHORT).show();
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);

			String sSQL = "DELETE FROM  Downloads where downloadId = '" + currentTrackId + "';";
			Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
			// The bound parameter carries the id, and the concatenated string above is only
			// logged.
			db.execSQL("DELETE FROM  Downloads where downloadId = ?;", new Object[]{currentTrackId});

			// This path is Downloads/<package>/<id>.mp3, which DownloadFileTask writes for a
			// track with an id.
			String theFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + 
					getPackageName() + "/" + currentTrackId + ".mp3";
			File theMP3 = new File(theFile);

			if (theMP3.exists())
			{
				Log.v(this.getClass().getSimpleName(), "Deleted File: " + theMP3.toString());
				theMP3.delete();
			}
			
			// getFileStreamPath resolves in the app's private files directory, where
			// DownloadFileTask wrote the artwork.
			File theJPG = getFileStreamPath(currentTrackId + ".jpg");
			if (theJPG.exists())
			{
				theJPG.delete();
			}
		}
		catch (SQLException sex) {
			sex.printStackTrace();
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (db != null) {
				db.close();
			}
		}
		
		if (sExtraOrigin != null && sExtraOrigin.equals("SavedActivity"))
		{
			// Finishing is posted to the main looper 1000 ms later, so the screen stays open
			// briefly after the "Deleting song..." toast.
			new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {@Override public void run() { MusicPlayerActivity.this.finish(); } }, 1000);
		}
		else
		{
			loadCurrentTrack();
		}
	}

	/**
	 * With showProgressBar true, the button hides, the bar shows, and newImage is ignored
	 * (DownloadFileTask passes 0). With it false, newImage sets both icon and action:
	 * download_default wires downloadSong and trash_default wires promptDelete. Any other id only
	 * changes the image and keeps the old listener. Missing views make this a no-op.
	 */
	private void toggleDownloadProgress(boolean showProgressBar, int newImage)
	{
		try
		{
			ProgressBar downloadProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
			
			if (downloadProgressBar != null)
			{
				ImageButton b = (ImageButton) findViewById(R.id.buyDownloadImageButton);
				if (b != null)
				{
					if (showProgressBar)
					{
						b.setVisibility(View.INVISIBLE);
						downloadProgressBar.setVisibility(View.VISIBLE);
					}
					else
					{
						downloadProgressBar.setVisibility(View.INVISIBLE);
						b.setVisibility(View.VISIBLE);
					
						if (newImage == R.drawable.download_default)
						{
							b.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {downloadSong();} });
						}
						else if (newImage == R.drawable.trash_default)
						{
							b.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {promptDelete();} });
						}
						
						b.setImageResource(newImage);
					}
				}
			}
		} catch (Exception e) {  e.printStackTrace();}	
	}
	
	/**
	 * Sets the flag and has GetAudioMackStreamTask resolve currentTrackId, whose result is handed
	 * to playAudioMackStream.
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		bAutoDownload = true;
		
		GetAudioMackStreamTask mTask = new GetAudioMackStreamTask(MusicPlayerActivity.this);
		mTask.execute(currentTrackId);		
		
	}
	
	/**
	 * Needs a current URL from MediaPlayerService and external storage in state MEDIA_MOUNTED;
	 * otherwise it shows a toast and returns without starting a task.
	 */
	private void downloadSong()
	{			
		String sURL = MediaPlayerService.getInstance().getCurrentURL();
		
		if (sURL == null)
		{
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
				
		// For example, MEDIA_MOUNTED_READ_ONLY leaves available true but writeable false, so the
		// storage toast shows and nothing downloads.
		if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			Toast.makeText(MusicPlayerActivity.this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try
		{
			Toast.makeText(MusicPlayerActivity.this, "Downloading current track in background", Toast.LENGTH_SHORT).show();
			// Constructing the task already swaps the button for the progress bar before execute
			// starts the background work.
			new DownloadFileTask(MusicPlayerActivity.this).execute(sURL);						
		}
		catch (Exception exClient) {
				Toast.makeText(MusicPlayerActivity.this, "Failed to download track", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void updateMetadata(String newMetadata)
	{
		// Null or empty metadata falls back to the feed title. For example, "" shows FeedAccount's
		// title, while "Song A" shows as given. The view update goes through runOnUiThread, so
		// this callback may be called from any thread.
		final String titleFinal = newMetadata == null || newMetadata.equalsIgnoreCase("") ? FeedAccount.getInstance().getFeedTitle() : newMetadata;
			
		runOnUiThread( new Runnable() {
				
				@Override
				public void run() {

					TextView tv = (TextView) findViewById(R.id.titleTextViewPlayer);

					if (tv != null)
					{
						tv.setText(titleFinal);
					}
				}
		});
		
	}
	
//ASYNCTASKS
	/**
	 * Fetches a playable URL for an AudioMack track id and passes it to the activity's
	 * playAudioMackStream on the UI thread.
	 */
	public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {

		private MusicPlayerActivity activity;

		public GetAudioMackStreamTask(MusicPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {

			String sResult = "";
			
			String audioMackID = params[0];
			try {
				Log.i(this.getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + audioMackID);

				String audioMackOEMBedURL = FeedAccount.getInstance().getAudioMackPlayURL(audioMackID);

				// The play URL is requested with a POST signed by the client id and secret read
				// from resources.
				OAuthRequest request = new OAuthRequest(audioMackOEMBedURL, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM), "");
				request.setRequestMethod("POST");
				
				sResult = request.sendRequest();
				
				// Unescapes JSON slashes and strips all double quotes, so a reply of "a\/b" with
				// its quotes becomes a/b.
				sResult = sResult.replace("\\/", "/");
				sResult = sResult.replace("\"", "");

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			

			// On any exception this stays "", and that empty string is still passed to
			// playAudioMackStream.
			return sResult;
		}

		@Override
		protected void onPostExecute(String result) {
			activity.playAudioMackStream(result);
		}
	}

	
	/**
	 * Saves the stream at the given URL as an mp3 and, when saving succeeds, records downloadId in
	 * the database and turns the button into a delete control.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

		private Activity activity;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		private String downloadId;
		
		public DownloadFileTask(Activity act)
		{
			this.activity = act;
			
			toggleDownloadProgress(true, 0);
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			
			String sURL = params[0];
    		
    		try {

    		    InputStream in = new BufferedInputStream(new URL(sURL).openStream());
    			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName();
    		    File dir = new File(path);
    		    dir.mkdirs();

    		    Log.i(this.getClass().getSimpleName(), "Download Path: " + path);

    			
    			// The selection index points into whichever track list matches the account type,
    			// so both title and id come from the same item.
    			int index = FeedAccount.getInstance().getSelectionIndex();
    			String trackTitle;
    			
    			// Each account type keeps its tracks in a different structure; any type not listed
    			// reads the SoundCloud track array.
    			switch( FeedAccount.getInstance().getAcctType() )
    			{
	    			case AT_MUSICFEED:
	    			case AT_BLOGTALK:
	    				trackTitle = ((Map<String, String>) FeedAccount.getInstance().getFeedItems().get(index)).get("title");
	    				downloadId = ((Map<String, String>) FeedAccount.getInstance().getFeedItems().get(index)).get("id");
	    				break;
	    				
	    			case AT_MUSICFEED2:
	    				trackTitle = ((Map<String, String>) FeedAccount.getInstance().getFeedItems2().get(index)).get("title");
	    				downloadId = ((Map<String, String>) FeedAccount.getInstance().getFeedItems2().get(index)).get("id");
	    				break;
	    						
	    			case AT_AUDIOMACK:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(index).optString("id");
	    				break;
	    				
	    				
					case AT_AUDIOMACK2:
						trackTitle = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(index).optString("id");
						break;
	    				
	    			case AT_AUDIOMACK3:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(index).optString("id");
	    				break;

					case AT_AUDIOMACK4:
						trackTitle = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(index).optString("id");
						break;

					case AT_AUDIOMACK5:
						trackTitle = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(index).optString("id");
						break;
						
					// The dictionary variant is keyed by the account's JSON key, whereas
					// AT_JSONFEED below uses the feed URL as the key.
					case AT_AUDIOMACK_DICT:
						trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("title");
						downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(index).optString("id");
	    				break;
	    						
	    			case AT_JSONFEED:
	    				trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(index).optString("id");
	    				break;

					default:
	    				trackTitle =
	    					FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("title");
	    				downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(index).optString("id");
    			}

    			
    			// Allows save song on download button
    			if (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || (downloadId != null && downloadId.length() > 0))
				{
					// The file is named by its id, which is the name playback and deleteItem
					// later look for.
					trackTitle = downloadId;
				}
				else
				{
					if (trackTitle == null || trackTitle.length()==0)
					{
						// For example, index 3 with an empty title gives track_3.mp3.
						trackTitle = "track_" + index;
					}
				}

    			File f = new File(dir, trackTitle + ".mp3");
    			OutputStream out = null;

    			// A failure while saving shows a message and the task reports failure
    			try {
    				// Rejects names whose canonical path falls outside the download folder, for
    				// example a title containing "../". The IOException lands in the catch below.
    				if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
    					throw new IOException("Invalid file name: " + trackTitle);
    				}
    				out = new FileOutputStream(f);
    		    
    		    // Copies in 8 KB chunks until read returns -1 at end of stream.
    		    byte[] buffer = new byte[8192];
    		    int len = 0;
    		    while ((len = in.read(buffer)) != -1){
    		        out.write(buffer, 0, len);
    		    }

				//Grab album artwork
				if (activity.findViewById(R.id.albumImageView) != null) {
					// Artwork is whatever bitmap the album view shows at this moment. An old
					// <id>.jpg is removed first, then the bitmap is written as JPEG at quality
					// 100.
					BitmapDrawable albumArt = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.albumImageView)).getDrawable();
					if (albumArt != null)
					{
						Bitmap albumArtPic = albumArt.getBitmap();
						File fAlbumArtPic = getFileStreamPath(downloadId + ".jpg");
						if (fAlbumArtPic.exists())
						{
							fAlbumArtPic.delete();
						}

						FileOutputStream albumFileOutputStream = null;

						try {
							albumFileOutputStream = new FileOutputStream(fAlbumArtPic);
							albumArtPic.compress(Bitmap.CompressFormat.JPEG, 100, albumFileOutputStream);
							albumFileOutputStream.flush();

						} catch (Exception excep) {
							excep.printStackTrace();
						} finally {
							if (albumFileOutputStream != null) {
								try {
									albumFileOutputStream.close();
								} catch (IOException exio) {
									exio.printStackTrace();
								}
							}
						}
					}
				}
    		    
    		    Log.v(this.getClass().getSimpleName(), "Track Event: Download Song, " + trackTitle);
    		    // Sends an analytics event labeled with the saved file's base name.
    		    myTracker.send(new HitBuilders.EventBuilder()
    		    				.setCategory(getResources().getString(R.string.app_name))
    		    				.setAction("Download Song")
    		    				.setLabel(trackTitle)
    		    				.build());
    			} catch (IOException e) {
    				activity.runOnUiThread(new Runnable() {				
    					@Override
    					public void run() {
    						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
    					}
    				});
    				return false;
    			} finally {
    				if (out != null) {
    					out.close();
    				}
    				// An IOException thrown while closing escapes to the outer catch, so the task
    				// then returns false.
    				in.close();
    			}
    		    
    		    return true;
    		} catch (IOException e) {
    			// An IOException raised outside the inner try (opening the URL or closing
    			// streams) also produces false.
    			return false;		    	 
    		}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			
			// Runs on the UI thread. The table is created if absent, and INSERT OR REPLACE on the
			// primary key keeps a single row when the same id is downloaded again.
			if (result)
			{
				
				SQLiteDatabase db = null;
				try {

					db = activity
							.openOrCreateDatabase(activity.getResources()
									.getString(R.string.dbName), MODE_PRIVATE,
									null);


					String createDownloadsTable = "CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);";
					db.execSQL(createDownloadsTable);

					String sSQL = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES('"
							+ downloadId + "')";
					Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sSQL);
					db.execSQL("INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)", new Object[]{downloadId});
				} catch (SQLException sex) {
					sex.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					if (db != null) {
						db.close();
					}
				}
				
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();	
						// Success switches the button to the trash icon and promptDelete, while
						// failure restores the download icon and downloadSong.
						toggleDownloadProgress(false, R.drawable.trash_default);
					}
				});
				
			}
			else 
			{
				activity.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();	
						toggleDownloadProgress(false, R.drawable.download_default);
					}
				});
								
			}
						    		
		}
	}

	//MISC INTERFACE METHODS
	@Override
	public void trackStartedLoading() {
		
	}

	/**
	 * Like trackStartedLoading, this delegate callback is empty, so search results and load-start
	 * events are ignored by this screen.
	 */
	@Override
	public void searchVideosComplete(JSONArray results, String searchTerms) {
		
	}

}
