/*
 * Shows one mixtape as a scrolling list with a cover row, an info row, then one row per song, and
 * lets the user play, save, delete and share its songs. setPageContent is the hub: it picks
 * trackObject from a FeedAccount track array by account type and selectionIndex, fills in a
 * missing "tracks" array from the local database or a remote feed, reloads the saved and pending
 * download ids from SQLite, and rebuilds the adapter while keeping the scroll position. Download
 * and delete actions change the database, the download queue or the files, then call
 * setPageContent again so the row icons match the new state. While any song is still queued,
 * mHandler and pageRunnable keep calling setPageContent on a timer. The inner ListingRowAdapter
 * reads savedSongs and pendingSongs from the activity, so those lists must be loaded before a new
 * adapter is set.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.DownloadImageTask.DownloadImageDelegate;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.music.FeedAccount.AccountType;
import com.lorrolor.music.RetrieveJsonFeedTask.RetrieveJsonFeedDelegate;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MixtapeActivity extends BVActivity implements OnItemClickListener {
	
	/**
	 * The mixtape being shown, taken from the array FeedAccount returned rather than copied, so a
	 * "tracks" key put into it also lands in that array element. It is null until setPageContent
	 * finds an object at selectionIndex.
	 */
	private JSONObject trackObject = null;
	private ListView itemsListView;
	/**
	 * Index of this mixtape in the account's track array. It is read from FeedAccount in onCreate
	 * and written back when a song is played.
	 */
	private int selectionIndex;
	/**
	 * Held per activity instance. The first ListingRowAdapter that finds it null fills it from
	 * its activity, and later adapters of this activity reuse it.
	 */
	private LayoutInflater inflater;
    /**
     * Filled by the adapter's info row, with the title overriding the artist, and passed to the
     * full player as "btnBack". It stays empty until row 1 has been drawn.
     */
    private String mBackButton = "";
    private String sExtraAcctType = "";
    /**
     * Created at most once, by the scroll listener, so banner loading waits until the user has
     * scrolled part way down.
     */
    private LoadBannerTask bannerAd;
    private ProgressDialog loadingDialog;
    /**
     * Song ids of this mixtape that have a row in Downloads. The list is replaced by each
     * loadSavedSongs call, so it is empty rather than stale when a load fails.
     */
    private ArrayList<String> savedSongs;
    /**
     * Song ids of this mixtape still in DownloadsQueue. A non-empty list keeps the refresh timer
     * running.
     */
    private ArrayList<String> pendingSongs;
    /**
     * Main-looper handler that runs pageRunnable. setPageContent and refreshActivityContent
     * replace it, and onDestroy clears it.
     */
    private Handler mHandler;
    /**
     * In seconds; pageRunnable multiplies it by 1000, giving a 5000 ms delay.
     */
    private final int SECS_BETWEEN_REFRESH = 5;
    
    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);  
        
        // In mini-player mode the list layout is inflated separately and inserted as the first
        // child of the sliding layout, ahead of the views that layout already holds.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
        	setContentView(R.layout.view_with_mini_player);
        	 SlidingUpPanelLayout mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
             LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
             View includedLayout = inflater.inflate(R.layout.mixtape_list, mLayout, false);
             includedLayout.setId(MAIN_LAYOUT_ID);
             mLayout.addView(includedLayout,0);
        }
        else {
        	setContentView(R.layout.mixtape_list);
        }
        // The toolbar is looked up only after the list layout is attached, so findViewById finds
        // it in either mode.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        
        // The toolbar still serves as the support action bar when hidden. In that mode the cover
        // row shows its own back button instead.
        if (getResources().getString(R.string.mixtapeRemoveToolbar).equalsIgnoreCase("Y")) {
        	toolbar.setVisibility(View.GONE);
        }
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // "btnBack" becomes the title and "accttype" is forwarded unchanged to the full player.
        if (getIntent().getExtras() != null) {
        	 setTitle(getIntent().getExtras().getString("btnBack"));
        	 sExtraAcctType = getIntent().getExtras().getString("accttype");
        }
        
         // The owner color from preferences wins, and the resource color is the fallback. Any "#"
         // is stripped and one is put back, so both "#1E88E5" and "1E88E5" become "#1E88E5". A
         // value that will not parse is only logged, and the default colors stay.
         String OwnerColor = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
         
         if (OwnerColor == null || OwnerColor.equalsIgnoreCase(""))
        	 OwnerColor = getResources().getString(R.color.action_bar_bg_color);
		  
		  if (OwnerColor != null && !OwnerColor.equalsIgnoreCase("")) {
			  try {
				  OwnerColor = OwnerColor.replace("#", "");
				  ColorDrawable cd = new ColorDrawable(Color.parseColor("#" + OwnerColor));
				  actionBar.setBackgroundDrawable(cd);
				  // Setting the status bar color is only done on API 21 and above, where the
				  // window method exists.
				  if (Build.VERSION.SDK_INT >= 21) 
					  getWindow().setStatusBarColor(Color.parseColor("#" + OwnerColor));
			  }
			  catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
        
        // Built once here and shown only while loadMixtapeSongs waits for the remote feed. Being
        // cancelable, the user can dismiss it early.
        loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");
		
        itemsListView  = (ListView)findViewById(R.id.itemsListView);
		
        if (getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y")) {
        	itemsListView.setDivider(null);
        } 
        final MixtapeActivity activity = this;
        // Loads the banner ad lazily, once. It fires when the last visible list position passes 5.
        // With the two header rows, position 6 is tracks[4], the song shown as number 5.
        itemsListView.setOnScrollListener(new OnScrollListener() {

 		   @Override
 		   public void onScrollStateChanged(AbsListView view, int scrollState) {}
 		   
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Before setPageContent has set an adapter there is nothing to measure, so scroll
				// events are ignored.
				if( itemsListView.getAdapter() == null) {
		            return;
		        }
				if (bannerAd == null) {
					if (itemsListView.getLastVisiblePosition() > 5) {
						bannerAd = new LoadBannerTask(activity);
						bannerAd.execute();
					}
				}
			}

 	   });
        
        // Must run before setPageContent, which uses selectionIndex to pick trackObject.
        selectionIndex = FeedAccount.getInstance().getSelectionIndex();
        setPageContent();
        
        // The mini player is set up after the list so it can be shown at once if a player is
        // already open.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
        	initMiniPlayer();
        	if (MediaPlayerService.getInstance().isPlayerOpen()) {
				loadMiniPlayer(false, true);
        	}
        }
        
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
		myTracker = application.getDefaultTracker();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Removes any queued pageRunnable so the refresh loop does not run against a destroyed
    	// activity.
    	if (mHandler != null) {
    		mHandler.removeCallbacks(pageRunnable);
    		mHandler = null;
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(null != bannerAd) {
            bannerAd.onResume();
        }
        // Sends a screen-view hit named after the app each time the screen comes to the front.
        if (myTracker != null) {
    		myTracker.setScreenName(getResources().getString(R.string.app_name));
    		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
    } 
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(null != bannerAd) {
            bannerAd.onPause();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_player_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.v(this.getClass().getSimpleName(), "Menu Pressed:" +item.getItemId());
         // Home finishes the activity and the share item shares the whole mixtape. Both still pass
         // through to the superclass.
         if (item.getItemId() == android.R.id.home) {
    		 finish();
    	 }
    	 if (item.getItemId() == R.id.shareButtonMenu) {
        	   shareMixtape();
         }
         return super.onOptionsItemSelected(item);
    }
    
    @SuppressWarnings("deprecation")
	public void shareMixtape() {
    	 try {
    		 // Sharing needs title, permalink_url and artwork_url. A missing "artist" value is
    		 // read as an empty string.
    		 if (trackObject != null && trackObject.has("title") && trackObject.has("permalink_url") && trackObject.has("artwork_url")) {
    			 String sTitle = trackObject.getString("title");
    			 if (trackObject.has("artist")) {
    				 trackObject.getString("artist").equalsIgnoreCase("");
    			 }
    			 String sArtist = trackObject.optString("artist", "");
    		    // The share text is "Artist - Title", for example "Some Artist - Some Mixtape".
    		    String shareTextBody = sArtist + " - " + sTitle;
    		    
    		    Bitmap image = null;
    		    // A failed image lookup leaves image null, and the share still goes ahead without
    		    // a picture.
    		    try {
    			    if (trackObject.has("artwork_url")) {
    					image = FeedAccount.getInstance().getImage(trackObject.getString("artwork_url"));
    			    }
    		    }
    	    	catch (JSONException e) {
    				e.printStackTrace();
    			}
    		    
    		    ShareItem shareItem = new ShareItem(this);
    	
   	    		shareItem.setArtist(sArtist);
   	    		shareItem.setSong(trackObject.getString("title"));
    	    	
           		shareItem.Share(shareTextBody, trackObject.getString("permalink_url"), image);

    		 }
    		 else {
    			 // Shown when the mixtape is not loaded or lacks a required key. OK just closes
    			 // it.
    			 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    			    alertDialog.setTitle("Share");
    			    alertDialog.setMessage("Unable to share this mixtape.  Please reload the page");
    			    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
    			            new DialogInterface.OnClickListener() {
    			                public void onClick(DialogInterface dialog, int which) {
    			                }
    			            });
    			    alertDialog.show();
    		 }
    	 }
    	 catch (JSONException e) {
    		 e.printStackTrace();
 		}
    	 catch (Exception e) {
 	   		e.printStackTrace();
 		}
	}
    
    /**
     * Works like shareMixtape, but the title comes from the caller and the key "title" is not
     * required. The link, artwork and artist are still the mixtape's own.
     */
    public void shareSong(String sTitle) {
   	 try {
   		 if (trackObject != null && trackObject.has("permalink_url") && trackObject.has("artwork_url")) {
   			 if (trackObject.has("artist")) {
   				 trackObject.getString("artist").equalsIgnoreCase("");
   			 }
   			 String sArtist = trackObject.optString("artist", "");
   		    String shareTextBody = sArtist + " - " + sTitle;
   		    
   		    Bitmap image = null;
   		    try {
   			    if (trackObject.has("artwork_url")) {
   					image = FeedAccount.getInstance().getImage(trackObject.getString("artwork_url"));
   			    }
   		    }
   	    	catch (JSONException e) {
   				e.printStackTrace();
   			}
   		    
   		    ShareItem shareItem = new ShareItem(this);
   	
  	    		shareItem.setArtist(sArtist);
  	    		shareItem.setSong(sTitle);
   	    	
          		shareItem.Share(shareTextBody, trackObject.getString("permalink_url"), image);

   		 }
   		 else {
   			 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
   			    alertDialog.setTitle("Share");
   			    alertDialog.setMessage("Unable to share this mixtape.  Please reload the page");
   			    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
   			            new DialogInterface.OnClickListener() {
   			                public void onClick(DialogInterface dialog, int which) {
   			                }
   			            });
   			    alertDialog.show();
   		 }
   	 }
   	 catch (JSONException e) {
   		 e.printStackTrace();
		}
   	 catch (Exception e) {
	   		e.printStackTrace();
		}
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	   
		// Positions 0 and 1 are the cover and info rows, so clicks on them do nothing. Song rows
		// map to tracks[position - 2] and to a 0-based trackIndex of position - 2, so position 2
		// gives tracks[0] and track index 0, shown as number 1.
		if(position >= 2) {
				try {
					// When the song is in savedSongs, its song_id is copied into "downloadId" on
					// the shared track object. A missing "tracks" array throws and is only logged,
					// and the player is still launched.
					JSONObject track = (JSONObject) trackObject.getJSONArray("tracks").get(position-2);
					
					if (track != null && track.has("song_id")) {
						if (isSongSaved(track.getString("song_id")))
							track.put("downloadId", track.getString("song_id"));
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				
			// Copies the current browsing selection into FeedAccount's player fields, so the
			// player reads this mixtape and this account type and key.
			FeedAccount.getInstance().setSelectionIndex(selectionIndex);
			FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.getInstance().getAcctType());
			FeedAccount.getInstance().setJsonKeyPlayer(FeedAccount.getInstance().getJsonKey());
			FeedAccount.getInstance().setSelectionIndexPlayer(selectionIndex);
			FeedAccount.getInstance().setTrackIndex(position-2);
			
			// Mini-player mode loads the song into the panel in place. Otherwise
			// MusicPlayerActivity opens with the account type, back title, origin and the
			// 1-based track number shown in the row.
			if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) 
        		loadMiniPlayer(true, false);
        	else
        		startActivity(new Intent(MixtapeActivity.this, MusicPlayerActivity.class).putExtra("accttype", sExtraAcctType).putExtra("btnBack", mBackButton).putExtra("origin", this.getClass().getSimpleName()).putExtra("trackNum", position-1));
	     }
		else {
			return;
		}
    }
	
	/**
	 * Refresh loop used while downloads are pending. setPageContent already replaces mHandler and
	 * posts this runnable again after 1 second when songs are pending, so the 5-second post here
	 * goes onto that new handler as a second callback. When nothing is pending, no new post is
	 * made and the loop stops.
	 */
	private Runnable pageRunnable = new Runnable() {
        public void run() {
        	setPageContent();
        	if (pendingSongs != null && pendingSongs.size() > 0)
        		mHandler.postDelayed(pageRunnable, 1000 * SECS_BETWEEN_REFRESH);
        	else
        		Log.d(getClass().getSimpleName(), "No Pending Songs so don't refresh content");
        }
    };
	
	@SuppressLint("NewApi")
	private void setPageContent() {
		Log.i(this.getClass().getSimpleName(), "setPageContent: Reload Table");
			// Each account type has its own track array, AT_AUDIOMACK_DICT looks its array up by
			// the current JSON key and AT_JSONFEED by its feed URL. Every other type falls through
			// to the sc array. A null array or an index past its end gives a null trackObject.
			if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK) {
				JSONArray amTracks  = FeedAccount.getInstance().getAmTrackArray();
				trackObject = (amTracks != null) ? amTracks.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK2) {
				JSONArray amTracks2  = FeedAccount.getInstance().getAmTrackArray2();
				trackObject = (amTracks2 != null) ? amTracks2.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK3) {
				JSONArray amTracks3  = FeedAccount.getInstance().getAmTrackArray3();
				trackObject = (amTracks3 != null) ? amTracks3.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK4) {
				JSONArray amTracks4  = FeedAccount.getInstance().getAmTrackArray4();
				trackObject = (amTracks4 != null) ? amTracks4.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK5) {
				JSONArray amTracks5  = FeedAccount.getInstance().getAmTrackArray5();
				trackObject = (amTracks5 != null) ? amTracks5.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_AUDIOMACK_DICT) {
				JSONArray amTracksDict  = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
				trackObject = (amTracksDict != null) ? amTracksDict.optJSONObject(selectionIndex) : null;
			}
			else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_JSONFEED) {
				JSONArray jsonTracks  = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				trackObject = (jsonTracks != null) ? jsonTracks.optJSONObject(selectionIndex) : null;
			}
			else {
				JSONArray scTracks  = FeedAccount.getInstance().getScTrackArray();
				trackObject = (scTracks != null) ? scTracks.optJSONObject(selectionIndex) : null;
			}
		
		// With no mixtape the list keeps its old adapter and no refresh is scheduled.
		if (trackObject == null)
			return;
		
		try {
			// A missing title is only logged and does not stop the page from loading.
			Log.i(this.getClass().getSimpleName(), "setPageContent: Current Page (" + trackObject.getString("title") + ")");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Songs are filled in from the Songs table or fetched remotely. The remote path returns
		// before the data arrives and calls setPageContent again when it does.
		if (!trackObject.has("tracks")) {
			loadMixtapeSongs();
		}
		
		// Must come before the adapter is built, because getView reads both lists.
		// loadPendingSongs always leaves pendingSongs non-null, which the size check below relies
		// on.
		loadSavedSongs();
		loadPendingSongs();
		
		// Setting a new adapter resets the scroll, so the first visible position and its pixel
		// offset are saved and restored. For example, first visible position 3 with its top at -40
		// and no padding gives setSelectionFromTop(3, -40).
		if(itemsListView != null) {
			int index = itemsListView.getFirstVisiblePosition();
		    View v = itemsListView.getChildAt(0);
		    int top = (v == null) ? 0 : (v.getTop() - itemsListView.getPaddingTop());
			ListingRowAdapter adapter = new ListingRowAdapter(this, trackObject);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);
			itemsListView.setSelectionFromTop(index, top);
        }
		
		// Restarts the refresh loop on a fresh main-looper handler 1 second from now, first
		// removing this runnable from the old handler.
		if (pendingSongs.size() > 0) {
			if (mHandler != null) {
        		mHandler.removeCallbacks(pageRunnable);
        	}
			mHandler = new Handler(Looper.getMainLooper());
     		mHandler.postDelayed(pageRunnable, 1000);
		}
	}
	
	/**
	 * Hands the whole mixtape object to SongDownloader, then redraws so rows that are now queued
	 * show the pending icon.
	 */
	private void queueDownloadAll() {
		Log.i(this.getClass().getSimpleName(), "queueDownloadAll");
		SongDownloader songDownloader = new SongDownloader(this);
		songDownloader.queueDownload(trackObject);
		setPageContent();
	}
	
	/**
	 * Queues one song the same way, then redraws its row state.
	 */
	private void queueDownloadSong(JSONObject track) {
		Log.i(this.getClass().getSimpleName(), "queueDownloadSong");
		SongDownloader songDownloader = new SongDownloader(this);
		songDownloader.queueDownload(track);
		setPageContent();
	}
	
	private void loadSavedSongs() {
		// The list is reset before the guard, so a mixtape with no "id" or a failed query leaves
		// it empty.
		savedSongs = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try {
			if (trackObject == null || !trackObject.has("id")) {
				return;
			}
			
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			// A song counts as saved when its id appears in Downloads and it belongs to this
			// mixtape through Songs.TrackId. The mixtape id is bound as a parameter.
			String sql = "SELECT downloadId FROM Downloads inner join Songs on Downloads.downloadId = Songs.songId where Songs.TrackId = ?";
			Log.i(this.getClass().getSimpleName() , "SQL: " + sql);
			c = db.rawQuery(sql, new String[] { trackObject.getString("id") });
			while(c.moveToNext()) {
				savedSongs.add(c.getString(0));
				Log.i(this.getClass().getSimpleName(), "Load Saved Song: " + c.getString(0));
			}
		}
		catch(SQLException e1) {
			e1.printStackTrace();
		}
		catch(Exception e2) {
			e2.printStackTrace();
		}
		finally {
			// Cursor and database are closed on every path, including the early return, because
			// this method opens a new connection on each call.
			if(c != null && !c.isClosed()) 
	            c.close();
			
			if(db != null) {
				db.close();
			} 
		}
	}
	
	private boolean isSongSaved(String id) {
		// Linear scan with case-insensitive matching. An empty or unloaded list answers false.
		if (savedSongs != null && savedSongs.size() > 0) {
			for (int i = 0; i < savedSongs.size(); i++) {
				if (id.equalsIgnoreCase(savedSongs.get(i))) 
					return true;
			}
		}
		return false;
	}
	
	private void loadPendingSongs() {
		// Mirrors loadSavedSongs, but reads DownloadsQueue, the songs queued but not yet finished.
		pendingSongs = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try {
			if (trackObject == null || !trackObject.has("id")) {
				return;
			}
			
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			String sql = "SELECT downloadId FROM DownloadsQueue inner join Songs on DownloadsQueue.downloadId = Songs.songId where Songs.TrackId = ?";
			Log.i(this.getClass().getSimpleName() , "SQL: " + sql);
			c = db.rawQuery(sql, new String[] { trackObject.getString("id") });
			while(c.moveToNext()) {
				pendingSongs.add(c.getString(0));
				Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + c.getString(0));
			}
		}
		catch(SQLException e1) {
			e1.printStackTrace();
		}
		catch(Exception e2) {
			e2.printStackTrace();
		}
		finally {
			if(c != null && !c.isClosed()) 
	            c.close();
			
			if(db != null) {
				db.close();
			} 
		}
	}
	
	private boolean isSongPending(String id) {
		if (pendingSongs != null && pendingSongs.size() > 0) {
			for (int i = 0; i < pendingSongs.size(); i++) {
				if (id.equalsIgnoreCase(pendingSongs.get(i))) 
					return true;
			}
		}
		return false;
	}
	
	private boolean isSongDownloading(String id) {
		// Only the single id in CommonFunctions.strCurrentDownload counts as downloading. When
		// that field is null, equalsIgnoreCase gives false.
		if (id.equalsIgnoreCase(CommonFunctions.strCurrentDownload)) {
			return true;
		}
		return false;
	}
	
	private void deleteSong(JSONObject track) {
		Log.i(this.getClass().getSimpleName(), "deleteSong");
		
		final String currentTrackId;
		
		try {
			// Without a song_id nothing can be matched in the database, so no dialog is shown.
			if (track == null || !track.has("song_id")) {
				Log.i(this.getClass().getSimpleName(), "ERROR: track is null or JSON doens't have song_id");
				return;
			}
			currentTrackId = track.getString("song_id");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// API 21 and above get the Material alert theme. Older devices use the default builder.
		// Both dialogs delete only on the positive button.
		if (Build.VERSION.SDK_INT >= 21)
	    {
			new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert )
	        .setTitle("Delete Song")
	        .setMessage("Are you sure you want to delete this song?")
	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	deleteItem(currentTrackId);
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	 
	            }
	        })
	        .show();
	    }
		else {
	    	new AlertDialog.Builder(this)
	        .setTitle("Delete Song")
	        .setMessage("Are you sure you want to delete this song?")
	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	deleteItem(currentTrackId);
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	 
	            }
	        })
	        .show();
	 	}
	}
	
	private void deleteItem(String strTrackId) {
		final String currentTrackId = strTrackId;
		SQLiteDatabase db = null;
		
		try {
			// Removes the song's rows from both Downloads and DownloadsQueue, so a queued song is
			// cancelled as well. It then deletes the mp3 under the public Downloads folder in a
			// subfolder named after the package, and the cover jpg in the app's private files. An
			// exception stops the remaining steps, and the database is still closed in finally.
			Toast.makeText(this, "Deleting song...", Toast.LENGTH_SHORT).show();
			
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            
            String strDelete = "DELETE FROM  Downloads where downloadId = ?;";
		    Log.i(this.getClass().getSimpleName() , "SQL: " + strDelete);
		    db.execSQL(strDelete, new Object[] { currentTrackId });
		    
		    strDelete = "DELETE FROM DownloadsQueue WHERE downloadId = ?;"; 
		    Log.i(this.getClass().getSimpleName() , "SQL: " + strDelete);
		    db.execSQL(strDelete, new Object[] { currentTrackId });
		    
		    String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + this.getPackageName() + "/" + currentTrackId + ".mp3";
            File file = new File(strPath);
            if(file.exists()){
                Log.v(this.getClass().getSimpleName(), "Deleted File: " + file.toString());
                file.delete();
            }
            
            File fileImg = this.getFileStreamPath(currentTrackId + ".jpg");
            if (fileImg.exists())
            	fileImg.delete();
            
            // Called from a dialog click on the UI thread, so runOnUiThread runs the redraw at
            // once, which reloads savedSongs and the row icons.
            runOnUiThread(new Runnable() {
    			public void run() {
    				setPageContent();
    			}
    		});
		}
		catch(SQLException e1) {
            e1.printStackTrace();
        }
		catch(OutOfMemoryError ex){
         ex.printStackTrace(); 
        } 
		catch(Exception ex){
         ex.printStackTrace(); 
        } 
        finally {
            if(db != null){
                db.close();
            }
        }
		
		// mPlayer, when set, is told to refresh so it stops listing the deleted song as saved.
		if (mPlayer != null) 
			mPlayer.setPlayerContent();
	}

	private void deleteAllSongs() {
		Log.i(this.getClass().getSimpleName(), "deleteAllSongs");
		
		// Only a loaded mixtape can be cleared. The dialog shows only when trackObject exists, and
		// the id is checked again in deleteAll.
		if (trackObject == null) {
			Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null");
			return;
		}
		
		if (Build.VERSION.SDK_INT >= 21)
	    {
			new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert )
	        .setTitle("Delete All Songs")
	        .setMessage("Are you sure you want to delete all songs?")
	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	deleteAll();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	 
	            }
	        })
	        .show();
	    }
		else {
	    	new AlertDialog.Builder(this)
	        .setTitle("Delete All Songs")
	        .setMessage("Are you sure you want to delete all songs?")
	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	deleteAll(); 
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	 
	            }
	        })
	        .show();
	 	}
	}
	
	private void deleteAll() {
		final String currentTrackId;
		SQLiteDatabase db = null;
		
		try {
			// The id is read before anything is deleted, so a mixtape with no id changes nothing.
			if (trackObject == null || !trackObject.has("id")) {
				Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null or JSON doens't have id");
				return;
			}
			currentTrackId = trackObject.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			Toast.makeText(this, "Deleting songs...", Toast.LENGTH_SHORT).show();
			
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
            
            // The subqueries remove every download and queue row for any song of this mixtape in
            // the Songs table, not only the songs in the in-memory list.
            String strDelete = "DELETE FROM Downloads where downloadId in (select songId from Songs where trackId = ?); ";
		    Log.i(this.getClass().getSimpleName() , "SQL: " + strDelete);
		    db.execSQL(strDelete, new Object[] { currentTrackId });
		    
		    strDelete = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";
		    Log.i(this.getClass().getSimpleName() , "SQL: " + strDelete);
		    db.execSQL(strDelete, new Object[] { currentTrackId });
		    
		    String strPath;
		    
		    // Files are deleted only for songs present in the in-memory "tracks" array that have a
		    // song_id. The path rules match deleteItem.
		    if (trackObject.has("tracks")) {
		    	File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    		    JSONArray arrTracks = trackObject.getJSONArray("tracks");
    		    for (int i = 0; i < arrTracks.length(); i++) {
    		    	JSONObject track = arrTracks.getJSONObject(i);
    		    	if (track.has("song_id")) {
	    		    	String currentDownload = track.getString("song_id");
	    		    	strPath = storageDir.getAbsolutePath() + "/" + this.getPackageName() + "/" + currentDownload + ".mp3";
	            		   
	            		File file = new File(strPath);
	            		if(file.exists()){
	            		    Log.v(this.getClass().getSimpleName(), "Deleted File: " + file.toString());
	            		    file.delete();
	            		}
	            		
	            		File fileImg = this.getFileStreamPath(currentDownload + ".jpg");
	            		if (fileImg.exists())
	            	    	fileImg.delete();
    		    	}
    		    }
		    }
		    runOnUiThread(new Runnable() {
    			public void run() {
    				setPageContent();
    			}
    		});
		}
		catch(SQLException e1) {
            e1.printStackTrace();
        }
		catch(OutOfMemoryError ex){
         ex.printStackTrace(); 
        } 
		catch(Exception ex){
         ex.printStackTrace(); 
        } 
        finally {
            if(db != null){
                db.close();
            }
        }
		
		if (mPlayer != null) 
			mPlayer.setPlayerContent();
	}
	
	private void loadMixtapeSongs() {
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try {
			// Runs only for a mixtape that has an id and no "tracks" yet, so songs are never
			// loaded twice.
			if (trackObject == null || !trackObject.has("id") || trackObject.has("tracks")) {
				return;
			}
			
			JSONArray arrSongs = new JSONArray();
			
			db = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			// Local songs become objects holding only song_id and title, the two keys the rows and
			// menus read.
			String sql = "SELECT songId, songTitle FROM Songs where trackId = ?";
			Log.i(this.getClass().getSimpleName() , "SQL: " + sql);
			c = db.rawQuery(sql, new String[] { trackObject.getString("id") });
			while(c.moveToNext()) {
				JSONObject track = new JSONObject();
				track.put("song_id", c.getString(0));
				track.put("title", c.getString(1));
				arrSongs.put(track);
				Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + c.getString(0));
			}
			// With no local songs and a configured searchURL, the feed is fetched with
			// "&track_id=" added, so searchURL must already carry a query string. If nothing comes
			// back, "tracks" stays absent and the next setPageContent tries again.
			if (arrSongs.length() == 0 && !getResources().getString(R.string.searchURL).equalsIgnoreCase("")) {
				loadingDialog.show();
				RetrieveJsonFeedTask jsonTask = new RetrieveJsonFeedTask(new RetrieveJsonFeedDelegate() {
					public void jsonFeedComplete(String strAccountType, JSONArray jsonArray, String sError) {
						// Only the first returned object is used, and its "tracks" must be a
						// JSONArray. An empty reply or a wrong type just closes the dialog.
						if(jsonArray != null && jsonArray.length() != 0) {
							try {
								JSONObject mixtape = jsonArray.getJSONObject(0);
								
								if(mixtape.has("tracks") && mixtape.get("tracks") instanceof JSONArray)
									trackObject.put("tracks", mixtape.getJSONArray("tracks"));
								else {
									loadingDialog.dismiss();
									return;
								}
							
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The callback thread is not known here, so the list is rebuilt
							// through runOnUiThread. A JSON error above is only logged, and the
							// page still redraws.
							runOnUiThread(new Runnable() {
					    			public void run() {
					    				setPageContent();
					    			}
					    		});
							loadingDialog.dismiss();
						}
						else {
							loadingDialog.dismiss();
							return;
						}
					}
		    		
		    		
		    	}, this, trackObject.getString("id"),null,1);
				
		    	jsonTask.execute(getResources().getString(R.string.searchURL) + "&track_id=" + trackObject.getString("id"));
			}
			else {
				// An empty local result is also stored when searchURL is empty. That marks the
				// mixtape as loaded, so no further lookups run for it.
				trackObject.put("tracks", arrSongs);
			}
		}
		catch(SQLException e1) {
			e1.printStackTrace();
		}
		catch(Exception e2) {
			e2.printStackTrace();
		}
		finally {
			if(c != null && !c.isClosed()) 
	            c.close();
			
			if(db != null) {
				db.close();
			} 
		}
	}
	
	@Override
	public void refreshActivityContent() {
		// Only in mini-player mode: restarts the refresh loop 1 second from now on a fresh
		// handler, dropping any queued run first.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			if (mHandler != null) {
           		mHandler.removeCallbacks(pageRunnable);
           	}
   			mHandler = new Handler(Looper.getMainLooper());
    		mHandler.postDelayed(pageRunnable, 1000);
      	 }
	}
	
	private void showMixtapeMenu() {
		JSONArray tracks = new JSONArray();
		String trackTitle = "";
		
		try {
			// No dialog appears without both a tracks array and a title.
			if (!trackObject.has("tracks"))
				return;
			
			tracks = trackObject.getJSONArray("tracks");
			
			if (!trackObject.has("title"))
				return;
			
			trackTitle = trackObject.getString("title");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reloaded here so the button label reflects downloads that finished since the last
		// redraw.
		loadSavedSongs();
		loadPendingSongs();
		
		int iAction = 1;
		String strAction = "Save All Songs";
		
		// All songs saved gives "Remove All Songs". Saved plus pending covering every song gives a
		// cancel label, for example 3 saved and 7 queued of 10 shows "Cancel Pending Download:
		// 3/10". Anything else offers "Save All Songs". An empty tracks array matches the first
		// case, since 0 equals 0.
		if (savedSongs != null && savedSongs.size() == tracks.length()) {
			iAction = 2;
			strAction = "Remove All Songs";
		}
		else if((pendingSongs != null && savedSongs != null) && (pendingSongs.size() + savedSongs.size() == tracks.length())) {
			iAction = 3;
			strAction = "Cancel Pending Download: " + savedSongs.size() + "/" + tracks.length();
		}
		
		final int iActionFinal = iAction;
		
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert )
        .setTitle(trackTitle)
        .setPositiveButton(strAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Remove and cancel both go through deleteAllSongs, whose deleteAll clears
            	// Downloads and DownloadsQueue together.
            	switch (iActionFinal) {
            	case 1:
            		queueDownloadAll();
            		break;
            	case 2:
            		deleteAllSongs();
            		break;
            	case 3:
            		deleteAllSongs();
            		break;
            	}
            }
        })
        .setNeutralButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		shareMixtape();
            }
        })
        .setNegativeButton("Close Dialog", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
 
            }
        })
        .show();
	}
	
	private void showSongMenu(JSONObject track) {
		
		// Both keys are needed for the dialog title and for the save state, so tracks lacking
		// either get no menu.
		if (track == null || !track.has("song_id") || !track.has("title")) {
			return;
		}
		
		String songId = "";
		String songTitle = "";
		
		try {
			songId = track.getString("song_id");
			songTitle = track.getString("title");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		String strAction;
		
		if (isSongSaved(songId)) {
			strAction = "Remove This Song";
		}
		else {
			strAction = "Save This Song";
		}
		
		final String songIdFinal = songId;
		final String songTitleFinal = songTitle;
		
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert )
        .setTitle(songTitle)
        .setPositiveButton(strAction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Saved state is checked again at click time against the current savedSongs, so a
            	// download finished meanwhile leads to the delete path.
            	if (isSongSaved(songIdFinal)) {
            		deleteSong(track);
            	}
            	else {
            		queueDownloadSong(track);
            	}
            }
        })
        .setNeutralButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
        		shareSong(songTitleFinal);
            }
        })
        .setNegativeButton("Close Dialog", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
 
            }
        })
        .show();
	}
	
	/**
	 * Inner class that reads the activity's savedSongs, pendingSongs, itemsListView and
	 * mBackButton. Its own trackObject is the object passed in and hides the activity's field.
	 */
	public class ListingRowAdapter extends BaseAdapter  
    { 
    	private Activity activity;
    	private JSONObject trackObject;
    	/**
    	 * Starts empty so counts and lookups still work when the mixtape has no "tracks".
    	 */
    	private JSONArray aTracks = new JSONArray();
    	private boolean bBlurredBackground = false;
    	
        public ListingRowAdapter(Activity a, JSONObject t) {  
            activity = a;
            trackObject = t;
            
            if (trackObject != null) {
            	try {
            		if (t.has("tracks"))
            			aTracks = t.getJSONArray("tracks");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            
          
            if(a != null) {
            	 if (a.getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y")) {
                 	bBlurredBackground = true;
                 }
            }
            
            if (inflater==null)  
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        } 
        
        public int getCount() {  
            // Two header rows plus one row per song. With no songs the count is 2, so the cover
            // and info rows always show.
            return Math.max(aTracks.length() + 2, 1); 
            
        } 
      
        public Object getItem(int position) {  
            return position;  
        }  
      
        public long getItemId(int position) {  
            return position;  
        }
        
        public View getView(int position, View convertView, ViewGroup parent)  
        { 
        	// The owner's secondary color is the default, and a non-empty mixtapeListColor
        	// resource overrides it. The value is used without "#", which is added when it is
        	// parsed.
        	String colorCode = PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_SECCOLOR", "");
        	if (!activity.getResources().getString(R.string.mixtapeListColor).equalsIgnoreCase("")) {
        		colorCode = activity.getResources().getString(R.string.mixtapeListColor);
        	}
        	
        	// convertView is not reused: each call inflates a new view for whichever of the three
        	// row types the position needs.
        	View vi = convertView;  
            try {
            	if(position == 0) {  // show the albumn cover
    				
    				vi = inflater.inflate(R.layout.mixtape_list_album_cover, parent, false);
    	
    				// A missing artwork_url throws after the cover layout is inflated, so the
    				// catch returns that layout with no image.
    				final String strImage = trackObject.getString("artwork_url");
    				ImageView imageView = ((ImageView)vi.findViewById(R.id.albumImageViewMixtape));
    				
    				// Keeps the cover square by giving it the list's width. Before layout that
    				// width is still 0.
    				imageView.getLayoutParams().height = itemsListView.getWidth();
    			
    				// Uses the shared FeedAccount image cache first. On a miss the image downloads
    				// asynchronously, and the callback caches it and applies the blurred
    				// background.
    				Bitmap cachedImage = FeedAccount.getInstance().getImage(strImage);
    				
    				if (cachedImage != null) {
    					imageView.setImageBitmap(cachedImage);
    					if (bBlurredBackground)
    		    			setBlurredBackground(cachedImage);
    				}
    				else {
    					
    					if (strImage != null && !strImage.equalsIgnoreCase("")) {
    		    			DownloadImageTask downloadTask = new DownloadImageTask(imageView, new DownloadImageDelegate() {
    		    		        
    		    		        @Override
    		    		        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
    		    		            FeedAccount.getInstance().cacheImage(strImage, bitmap);
    		    		            if (bBlurredBackground) 
    		    		            	setBlurredBackground(bitmap);
    		    		        }
    		    		    });
    		    			downloadTask.execute(strImage);
    					}
    				}	
    				
    				// With the toolbar hidden, the cover row's back button is the way out. It
    				// posts finish to the main looper.
    				if (getResources().getString(R.string.mixtapeRemoveToolbar).equalsIgnoreCase("Y")) {
    		    		ImageButton btnBack;
        	    		btnBack = (ImageButton) vi.findViewById(R.id.btnBack);
        	    		btnBack.setVisibility(View.VISIBLE);
        	    		btnBack.setOnClickListener(new OnClickListener() { 
        	    			   
        	    		    public void onClick(View v) {
        	    		    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	                   			 public void run() {
	                   				finish();
	                   			 }
	                   		});
        	    		    } 
        	    		});
        	    	}
    			}
    			else if (position == 1) { //show the album title, etc.
    				vi = inflater.inflate(R.layout.mixtape_list_album_info, parent, false); 	
    				ImageView btnSaveAll = (ImageView) vi.findViewById(R.id.btnSaveAll);
    				ImageView btnMenu = (ImageView) vi.findViewById(R.id.btnMenu);
    				
    				// When saving is not allowed, the save-all controls are hidden entirely.
    				if (!activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
    	        		vi.findViewById(R.id.layoutSaveAll).setVisibility(View.GONE);
    				}
    				
    				if (activity.getResources().getString(R.string.mixtapeShareAlbumRow).equalsIgnoreCase("Y")) {
    	        		vi.findViewById(R.id.layoutShare).setVisibility(View.VISIBLE);
    	        		ImageButton btnShare = (ImageButton) vi.findViewById(R.id.btnShare);
    	        		if (btnShare != null) {
    	        			btnShare.setOnClickListener(new OnClickListener() { 
    	        			   
    	        			    public void onClick(View v) {
    	        			    	new Handler(Looper.getMainLooper()).post(new Runnable() {
    		                   			 public void run() {
    		                   				shareMixtape();
    		                   			 }
    		                   		});
    	        			    } 
    	        			});
    	        		}
    				}
    				
    				if (bBlurredBackground) {
    					LinearLayout ll = (LinearLayout) vi.findViewById(R.id.row);
    					ll.setBackgroundColor(Color.TRANSPARENT);
    			    }
    				
    				// mBackButton is set from the artist and then from the title when one exists,
    				// so the title wins. Artist "A" and title "T" leave "T".
    				if (trackObject.has("artist")) { 
    					TextView artistText = (TextView)vi.findViewById(R.id.artistTextView); 
    				
    					artistText.setText(trackObject.getString("artist").trim());
	                    if (bBlurredBackground) {
		    					artistText.setTextColor(Color.WHITE);
		    			}
	                    
	                    mBackButton = trackObject.getString("artist").trim();
    				}
    				
    				if (trackObject.has("title")) { 
    					TextView titleText = (TextView)vi.findViewById(R.id.titleTextView); 
    				
    					titleText.setText(trackObject.getString("title").trim());
    					mBackButton = trackObject.getString("title").trim();
	                    if (bBlurredBackground) {
		    					titleText.setTextColor(Color.WHITE);
		    			}
	                    else {
	                    	 // A colorCode that will not parse throws here, and the outer catch
	                    	 // returns the row with the rest of its setup skipped.
	                    	 if (colorCode != null && !colorCode.equalsIgnoreCase("")) {
									titleText.setTextColor(Color.parseColor("#" + colorCode));
							 }
	                    }
	                   
    				}
    				
    				// Menu mode hides the save-all icon and routes every action through
    				// showMixtapeMenu. Otherwise the icon itself shows and drives the state.
    				if (activity.getResources().getString(R.string.mixtapeMenu).equalsIgnoreCase("Y")) {
    					btnSaveAll.setVisibility(View.INVISIBLE);
    					btnMenu.setVisibility(View.VISIBLE);
        				
	        		    if (btnMenu != null) {
	                    	btnMenu.setOnClickListener(new OnClickListener() { 
	                        	   
	                        	    public void onClick(View v) {
	                        	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	                           			 public void run() {
	                           				showMixtapeMenu();
	                           			 }
	                           		});
	                        	    } 
	                        	});
	                    }
	        		    
                	}
        		    else {
    					// Same counting as showMixtapeMenu: all saved shows a trash icon that
    					// deletes all, and all saved or queued shows the pending icon with no
    					// click action. Anything else shows a download icon that queues
    					// everything.
    					if (savedSongs != null && savedSongs.size() == aTracks.length()) {
    						btnSaveAll.setImageResource(R.drawable.trash_default);
    						btnSaveAll.setOnClickListener(new OnClickListener() { 
    						   
    		        		    public void onClick(View v) {
    		        		    	deleteAllSongs();
    		        		    } 
    		        		});
    					}
    					else if (((pendingSongs != null && savedSongs != null) && (pendingSongs.size() + savedSongs.size() == aTracks.length())) ) {
        					btnSaveAll.setImageResource(R.drawable.pending_download);
        				}
    					else {
    						btnSaveAll.setImageResource(R.drawable.download_default);
    						btnSaveAll.setOnClickListener(new OnClickListener() { 
       						   
    		        		    public void onClick(View v) {
    		        		    	queueDownloadAll();
    		        		    } 
    		        		});
                    	}
    				}
                    
    			}  
    			else {
    				vi = inflater.inflate(R.layout.mixtape_list_row, parent, false);
    				
    				if (bBlurredBackground) {
    					LinearLayout ll = (LinearLayout) vi.findViewById(R.id.row);
    					ll.setBackgroundColor(Color.TRANSPARENT);
    			    }
    				
    				// The number shown is position - 1 and the data index is position - 2, so
    				// position 2 shows "1." for tracks[0].
    				int iCurrentRowNum = position - 1;
    				
    				final JSONObject track = aTracks.getJSONObject(position - 2);
    				
    				ImageView btnSave = (ImageView) vi.findViewById(R.id.btnSave);
    				ImageView btnMenu = (ImageView) vi.findViewById(R.id.btnMenu);
    				
    				ProgressBar progressBar = (ProgressBar)vi.findViewById(R.id.progressBarDownloadMixtapeRow);
    				
    				// The spinner is tinted with colorCode when one is set.
    				if (colorCode != null && !colorCode.equalsIgnoreCase(""))
    				progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#" + colorCode), PorterDuff.Mode.SRC_IN);
    				
    				if (track != null) {
    					
    					TextView rowText = (TextView)vi.findViewById(R.id.trackNumber); 
	                    rowText.setText(iCurrentRowNum + ".");
	                    
	                    
	                    if (track.has("title")) { 
	                    	String trackTitle = track.getString("title").trim();
	                    
	                    	rowText = (TextView)vi.findViewById(R.id.titleTextView); 
	                    	rowText.setText(trackTitle);
		                    if (bBlurredBackground) {
			    					rowText.setTextColor(Color.WHITE);
			    			}
		                    else {
		                    	 if (colorCode != null && !colorCode.equalsIgnoreCase("")) {
										rowText.setTextColor(Color.parseColor("#" + colorCode));
								 }
		                    }
	                    }
	                    
	                	// Songs without a song_id show only their number and title, with no save
	                	// controls.
	                	if (track.has("song_id")) { 
	                    	final String songId = track.getString("song_id");
	                    	
	                    	if (!activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
	                    		vi.findViewById(R.id.layoutSave).setVisibility(View.GONE);
	                    	}
	                    	else {
		                    	// Menu mode hides the per-row save icon and spinner and opens
		                    	// showSongMenu instead.
		                    	if (activity.getResources().getString(R.string.mixtapeMenu).equalsIgnoreCase("Y")) {
		                    		
		                    		progressBar.setVisibility(View.INVISIBLE);
									btnSave.setVisibility(View.INVISIBLE);
									
									btnMenu.setVisibility(View.VISIBLE);
									if (btnMenu != null) {
				                    	btnMenu.setOnClickListener(new OnClickListener() { 
				                        	   
				                        	    public void onClick(View v) {
				                        	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
				                           			 public void run() {
				                           				 showSongMenu(track);
				                           			 }
				                           		});
				                        	    } 
				                        	});
				                    }
		                    		
	    						}
		                    	else {
			                    	// State order is saved, then downloading, then queued, then
			                    	// not saved. Only the saved and not-saved states get a click
			                    	// action, which deletes or queues. The spinner appears only
			                    	// for the single song being downloaded.
			                    	if (isSongSaved(songId)) {
			            				progressBar.setVisibility(View.INVISIBLE);
										btnSave.setVisibility(View.VISIBLE);
										btnSave.setImageResource(R.drawable.trash_default);
										btnSave.setOnClickListener(new OnClickListener() { 
											 public void onClick(View v) {
												 deleteSong(track); 
											 } 
									     });
			            			}
			            			else if (isSongDownloading(songId)) {
			            				progressBar.setVisibility(View.VISIBLE);
			        					btnSave.setVisibility(View.INVISIBLE);
			            			}
			            			else if (isSongPending(songId)) {
			            				progressBar.setVisibility(View.INVISIBLE);
			        					btnSave.setVisibility(View.VISIBLE);
			        					btnSave.setImageResource(R.drawable.pending_download);
			            			}
			            			else {
			            				progressBar.setVisibility(View.INVISIBLE);
			        					btnSave.setVisibility(View.VISIBLE);
			        					btnSave.setImageResource(R.drawable.download_default);
			        					btnSave.setOnClickListener(new OnClickListener() { 
											 public void onClick(View v) {
												 queueDownloadSong(track); 
											 } 
									     });
			            			}
		                    	}
	                    	}
	                    }
    				}
                }
            } catch (JSONException e) {  
                e.printStackTrace();  
            } catch (Exception e) {
				e.printStackTrace();
			}
            return vi; 
        }    
    }
	
}
