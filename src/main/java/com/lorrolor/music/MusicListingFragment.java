/*
 * Shows a pull-to-refresh list of tracks or feed episodes for one configured music source, with an
 * optional large header image above it. The account type, feed URL and paging keys come from
 * MusicListingHelper.GetAcctType. Data is fetched by MusicListingHelper.LoadData, or by
 * DownloadAudioMackTask for later pages, and the results come back to setTrackItems (JSON tracks)
 * or setFeedItems (parsed feed maps), which turn them into parallel string arrays for
 * MusicListingRowAdapter. Much of the state lives in the FeedAccount singleton: cached track
 * arrays, the current account type and URL, the selection index, and the header date and URL.
 * RefreshHeaderTask checks a remote XML document for a newer header image and caches it in an
 * internal file, which onCreateView shows the next time the view is created.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.DownloadImageTask.DownloadImageDelegate;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount.AccountType;
import com.lorrolor.music.MusicListingHelper.AcctTypePayload;
import com.lorrolor.music.MusicListingHelper.DownloadAudioMackTask;
import com.lorrolor.music.MusicListingHelper.OnFeedLoadListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as its own list click listener, its own pull-to-refresh listener and the feed-load
 * listener handed to MusicListingHelper, so load results and user actions all arrive at this
 * instance.
 */
@SuppressLint("InlinedApi")
public class MusicListingFragment extends Fragment implements OnItemClickListener, OnRefreshListener, OnFeedLoadListener {

	/**
	 * A fresh adapter replaces the old one on every successful load result, and the scroll
	 * listener set on this list drives paging.
	 */
	private ListView itemsListView;
	private ProgressBar loadingBar;
	/**
	 * Chooses which cache to clear and which paging branch to take; it is set by setAcctType or,
	 * after the process was lost, by onResume from preferences.
	 */
	private FeedAccount.AccountType mFeedType;
	/**
	 * The avatar URL of the first track's user, filled in by setTrackItems; rows whose artwork is
	 * missing or is the text null fall back to it.
	 */
	private String mArtistImageURL;
	/**
	 * The URL that belongs with mFeedType; each item click copies it back into FeedAccount so the
	 * next screen reads this list's source.
	 */
	private String mFeedURL;
	private ImageView albumImage;
	/**
	 * The label passed to the player and mixtape screens as the btnBack extra.
	 */
	private String mBackButton;
	/**
	 * Created by the first MusicListingRowAdapter and then reused by every later adapter.
	 */
	private LayoutInflater inflater = null;
    /**
     * Static, so every instance shares it. The value -1 means not yet measured; once a positive
     * height is cached, later avatar images are sized with it and nothing is measured again.
     */
    private static int feedImageViewHeight = -1;
	private Tracker myTracker;
	/**
	 * When set, it becomes the action bar title in onPageSelected and is passed to GetAcctType;
	 * when null, the tabMusic string is shown instead.
	 */
	private String strActionBarTitle = null;
	/**
	 * Selects the SecondMusicTabHeader branch in onCreateView and stops refresh, onRefresh and
	 * onPageSelected from starting header checks.
	 */
	private boolean bSecondMusicTab = false;
	private boolean bRemoveRegHeader = false;
	private boolean bShowLargeHeader = true;
	private String strMusicTypeOverride = null;
	private String strMusicSourceOverride = null;
	/**
	 * The connect and read timeout for the header check request; TimeUnit turns 20 seconds into
	 * 20000 ms.
	 */
	private final static int timeoutSeconds = 20;
	/**
	 * The one-based page number of the loaded list; refresh resets it to 1 and each
	 * loadNextFeedPage call raises it by one.
	 */
	private int iPage = 1;
	/**
	 * The key into FeedAccount's per-key track arrays and page counters; GetAcctType may replace
	 * it, but a null value in the payload keeps the old one.
	 */
	private String dictKey;
	/**
	 * Builds the page URL for AT_AUDIOMACK_DICT; the per-key page is recorded only when both this
	 * and dictKey are set.
	 */
	private String dictSource;
	/**
	 * Taken from the GetAcctType payload and handed to every load task and page task.
	 */
	private String audioSource = "";
	private boolean bPageEnd = false;
	private ImageView logoImageView = null;
	/**
	 * Stays true until onPageSelected first finds an account type and loads data, so selecting the
	 * tab again later does not reload.
	 */
	private boolean bFirstLoad = true;
	private boolean bDarkTheme = false;
	/**
	 * True when the header is the bundled drawable; refreshes then never show the header spinner.
	 */
	private boolean bHeaderLocal = false;
	/**
	 * The layout resource inflated for each non-empty row; setRowAdapter can swap it.
	 */
	private int rowAdapter = R.layout.music_listing_row;

	/**
	 * Blocks overlapping page loads. loadNextFeedPage sets it, and only setTrackItems clears it,
	 * after receiving a non-null array; setFeedItems leaves it as it is.
	 */
	private boolean bLoadingData = false;
	
	/**
	 * Inflates the layout, stores identity and title values in the FeedAccount singleton, picks
	 * which header to show, and wires up pull-to-refresh and end-of-list paging. It does not load
	 * data itself; that happens in onPageSelected or onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.music_listing, container, false);
		setFeedTitle(getResources().getString(R.string.loading));
		// The user id and name come from string resources and are written to the singleton each
		// time the view is created.
		FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));
		// Runs only when no type has been chosen yet, so a recreated view keeps the earlier type.
		// tabMusic is assigned after setAcctType, so it replaces any back label from the payload.
		if (mFeedType == null) {
			setAcctType();
			this.mBackButton = getResources().getString(R.string.tabMusic);
		}
		// An empty musictitle resource falls back to the app name, so the singleton gets a title
		// either way.
		String strTitleCheck =  getResources().getString(R.string.musictitle);
		if (strTitleCheck.equals("")) {
			strTitleCheck = getResources().getString(R.string.app_name);
		}
		FeedAccount.getInstance().setFeedTitle(strTitleCheck);
		Log.v(this.getClass().getSimpleName(), "Feed Type: "+FeedAccount.getInstance().getAcctType());
		setAlbumImage((ImageView)view.findViewById(R.id.feedImageView));
		itemsListView = (ListView)view.findViewById(R.id.musicListView);
		loadingBar = (ProgressBar)view.findViewById(R.id.listProgressBar);
		logoImageView = (ImageView)view.findViewById(R.id.logoImageView);
		// Only the exact text Y turns on the dark colours; the row adapter reads the same choice
		// through bDarkTheme.
		if(getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
			itemsListView.setBackgroundColor(Color.BLACK);
			bDarkTheme = true;
		}
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		// The large header is the parent of logoImageView. It and regularHeader are toggled so
		// that at most one of them is visible.
		View imageParent = (View)view.findViewById(R.id.logoImageView).getParent();
		View regHeader = view.findViewById(R.id.regularHeader);
		
		// An internal-storage file written by RefreshHeaderTask after a successful download.
		// Reading it here shows the last header at once, before any network check.
		File cacheHeader = getActivity().getFileStreamPath("feed_header_music.jpg");
		
		// There are three cases. The first tab, with the large header on and a cached file
		// present, shows that file. The second tab, with SecondMusicTabHeader set to Y, shows the
		// bundled music_header drawable. Anything else shows only the regular header.
		if (!bSecondMusicTab && bShowLargeHeader && cacheHeader.exists()) {
			Log.v(this.getClass().getSimpleName(), "Load Stored Header");
			imageParent.setVisibility(View.VISIBLE);
			regHeader.setVisibility(View.GONE);
			
			FileInputStream fIn = null;
			Bitmap bitmap = null;
			try {
				fIn = new FileInputStream(cacheHeader);
				bitmap = BitmapFactory.decodeStream(fIn);
				if(logoImageView != null) {
					logoImageView.setImageBitmap(bitmap);
				}
				
			} catch (OutOfMemoryError error) {
		        error.printStackTrace();
		    } catch (IOException i) {
				i.printStackTrace();
			} finally {
		        if(fIn != null) {
		            try {
		                fIn.close();
		            } catch (IOException i2) {
		                i2.printStackTrace();
		            }
		        }
		    }	
		}
		else if (bSecondMusicTab && getResources().getString(R.string.SecondMusicTabHeader).equalsIgnoreCase("Y")) {
			if(logoImageView != null) {
				logoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.music_header));
				imageParent.setVisibility(View.VISIBLE);
				regHeader.setVisibility(View.GONE);
				// Marks the header as local so refresh, onRefresh and onPageSelected keep its
				// spinner hidden.
				bHeaderLocal = true;
				
				ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
				if(pBar != null) {
					pBar.setVisibility(View.GONE);	
				}	
			}
		}
		else {
			imageParent.setVisibility(View.GONE);
			regHeader.setVisibility(View.VISIBLE);
		}
		// Applied last, so it overrides every branch above, and it can leave neither header
		// visible.
		if(bRemoveRegHeader) {
			regHeader.setVisibility(View.GONE);
		}
		
		// The paging trigger. Once the last row is visible, loadNextFeedPage asks for the next
		// page. This fires on every scroll callback, so the bLoadingData guard in that method is
		// what stops repeat requests.
		itemsListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With no adapter there is no data yet, and scroll events during the first layout
				// must not start paging.
				if(itemsListView.getAdapter() == null) {
					return;
				}
				// For example, with 20 rows, a first visible row of 15 and 5 rows visible, 15 + 5
				// >= 20, so a page load starts. An empty list has a total of 0 and never triggers
				// one.
				if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadNextFeedPage();
				}
			}
		});
		
		// onPageSelected uses this tracker, so the view must be created before the page is
		// selected.
		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		
		return view;
	}
	
	/**
	 * Called when this tab is shown. It sets the title, recomputes the account type, loads data on
	 * the first selection that finds an account type, refreshes the header on the first tab, and
	 * logs a screen view and an event.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: "+this.getClass().getCanonicalName());
		if(strActionBarTitle != null) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
		}
		else {
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMusic));
		}
		// Recomputed on every selection, so overrides and dict values set after creation take
		// effect.
		this.setAcctType();
		// Checks the singleton's type, not mFeedType. While that is null, the load waits for a
		// later selection or for onResume.
		if(FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
			this.reloadData();
			bFirstLoad = false;
			// The spinner is shown only for a downloaded header, because a local header has
			// nothing to wait for.
			if(getView() != null && !bHeaderLocal) {
				View imageParent = (View)getView().findViewById(R.id.logoImageView).getParent();
				if(imageParent != null) {
					ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
					if(pBar != null) {
						pBar.setVisibility(View.VISIBLE);					
					}
				}
			}
		}
		// Unlike refresh and onRefresh, this check also requires bShowLargeHeader.
		if (!bSecondMusicTab && bShowLargeHeader) {
			RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
			refreshHeaderTask.execute(new String[] { });
		}
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Music")
				.setLabel(null)
				.build());
	}
	
	
	/**
	 * Asks MusicListingHelper for the account type, feed URL, audio source and labels. A music
	 * source override takes the place of dictKey as the key argument. Type and URL are always
	 * replaced, while the back label and dictKey keep their old values when the payload's are
	 * null.
	 */
	private void setAcctType() {
		AcctTypePayload payload = MusicListingHelper.GetAcctType(getActivity(), bSecondMusicTab, 0, strMusicTypeOverride, strMusicSourceOverride != null ? strMusicSourceOverride : dictKey, strActionBarTitle, dictSource);
		this.audioSource = payload.audioSource;
		if(payload.backButtonText != null) {
			this.mBackButton = payload.backButtonText;
		}
		if (payload.dictKey != null) {
			this.dictKey = payload.dictKey;
		}
		this.mFeedType = payload.feedType;
		this.mFeedURL = payload.feedURL;
	}
	
	/**
	 * A full reload from page one. It resets paging, drops the cached array for this type so
	 * LoadData has to fetch again, shows the spinners, reloads, and starts a header check.
	 */
	public void refresh() {
		iPage = 1;
		bPageEnd = false;
		// Records page 1 against the key so the per-key page counter restarts as well.
		if(dictKey != null && dictSource != null) {
			FeedAccount.getInstance().setPageForDict(dictKey, iPage);
		}
		// Without an account type there is no feed to load, so the user is asked to refresh the
		// main tab instead.
		if (FeedAccount.getInstance().getAcctType() == null) {
			AlertDialog.Builder builder;
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		    }
		    else {
		        builder = new AlertDialog.Builder(getActivity());
		    }
		    builder.setTitle("Refresh Needed").setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null).show();
		    return;
		}

		if(mFeedType == AccountType.AT_MUSICFEED) {
			FeedAccount.getInstance().setFeedItems(null);
		}
		// Each type has its own cache in FeedAccount. For AT_MIXCLOUD and AT_JSONFEED the cache is
		// keyed by the feed URL. AT_MUSICFEED2 clears either the track array or the second feed
		// list, depending on SecondMusicTabType.
		switch(mFeedType) {
			case AT_BLOGTALK:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(null);
				break;
			case AT_MUSICFEED:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_MUSICFEED2:
				if(getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
					FeedAccount.getInstance().setScTrackArray(null);
				}
				else {
					FeedAccount.getInstance().setFeedItems2(null);
				}
				break;
			case AT_MIXCLOUD:
			case AT_JSONFEED:
				FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(null);
				break;
			default:
				break;
		}
		// The spinner calls are wrapped so that a failure there cannot stop the reload below.
		try {
			if(getView() != null) {
				SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				swipeRefresh.setRefreshing(true);	
			}
			loadingBar.setVisibility(View.VISIBLE);	
		} catch(Exception e) {
			e.printStackTrace();
		}
		reloadData();
		// Clearing the stored header date makes the next RefreshHeaderTask skip its stored-value
		// shortcut and fetch the header document again.
		FeedAccount.setHeaderDate("");

		// Finds the header through the activity rather than getView, so it gets the first matching
		// view in the activity's hierarchy.
		View imageParent = (View)getActivity().findViewById(R.id.logoImageView).getParent();
		if(imageParent != null && !bHeaderLocal) {
			ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
			if(pBar != null) {
				pBar.setVisibility(View.VISIBLE);	
			}
		}
		if (!bSecondMusicTab) {
			RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
			refreshHeaderTask.execute(new String[] { });	
		}
	}
	
	
	/**
	 * Restores the feed when the singleton has lost its account type, and reopens the mini player
	 * if one is already open.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//If the feed is null, reinitialize.  If the app comes back after member closes the app, it's necessary
		if (FeedAccount.getInstance().getAcctType() == null) {
			// The fallback order is OWNER_SOUNDCLOUD, then OWNER_BLOGTALK, then OWNER_MUSICFEED.
			// The first value that is non-empty and not the text undefined wins; if none
			// qualifies, nothing loads.
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String ownerSoundcloud = mPrefs.getString("OWNER_SOUNDCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Soundcloud: " + ownerSoundcloud);
			
			String ownerBlogTalk = mPrefs.getString("OWNER_BLOGTALK", "");
			Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + ownerBlogTalk);
			
			String musicFeed = mPrefs.getString("OWNER_MUSICFEED", "");
			Log.v(this.getClass().getSimpleName(), "Music Feed: " + musicFeed);
			
			if (ownerSoundcloud != null && !ownerSoundcloud.equals("") && !ownerSoundcloud.equals("undefined")) {
				mFeedType = AccountType.AT_SOUNDCLOUD;
				// The stored owner name is appended to a fixed base address to form the track list
				// URL, which the singleton keeps as its track list URL.
				mFeedURL = "http://soundcloud.com/" + ownerSoundcloud;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				this.reloadData();
			}
			else if (ownerBlogTalk != null && !ownerBlogTalk.equals("") && !ownerBlogTalk.equals("undefined")) {
				mFeedType = AccountType.AT_BLOGTALK;
				// The owner name becomes the path of an .rss address on a fixed host, stored as
				// the feed URL.
				mFeedURL = "http://www.blogtalkradio.com/" + ownerBlogTalk + ".rss";
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				this.reloadData();
			}
			else if (musicFeed != null && !musicFeed.equals("") && !musicFeed.equals("undefined")) {
				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = musicFeed;
				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);
				this.reloadData();
			}
		}
		//Reload music player if already selected.  This is required if the user presses the back button and returns to a previous activity.  Otherwise the player won't show
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			BVActivity activity = (BVActivity) getActivity();
			if(activity != null) {
		        if (MediaPlayerService.getInstance().isPlayerOpen()) {
		        	activity.loadMiniPlayer(false, true);
				}
			}
		}
	}
	
	/**
	 * Shows the large header when FeedAccount holds a non-empty header URL. Otherwise it hides the
	 * large header and shows the regular one, unless bRemoveRegHeader hides that too. getView is
	 * dereferenced without a check, so callers must make sure the view exists.
	 */
	public void toggleLargeHeader() {
		View imageParent = (View)getView().findViewById(R.id.logoImageView).getParent();
		View regHeader = getView().findViewById(R.id.regularHeader);
		
		if(imageParent != null && regHeader != null) {
			if (!FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
				imageParent.setVisibility(View.VISIBLE);
				regHeader.setVisibility(View.GONE);
			}
			else {
				imageParent.setVisibility(View.GONE);
				if(!bRemoveRegHeader) {
						regHeader.setVisibility(View.VISIBLE);	
				}
				else {
					regHeader.setVisibility(View.GONE);	
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		if (FeedAccount.getInstance().getAcctType() == null) {
			AlertDialog.Builder builder;
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		    }
		    else {
		        builder = new AlertDialog.Builder(getActivity());
		    }
		    builder.setTitle("Refresh Needed").setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null).show();
		    return;
		}
		
		switch(mFeedType) {
			case AT_BLOGTALK:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(null);
				break;
			case AT_MUSICFEED:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_MUSICFEED2:
				if(getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
					FeedAccount.getInstance().setScTrackArray(null);
				}
				else {
					FeedAccount.getInstance().setFeedItems2(null);
				}
				break;
			case AT_MIXCLOUD:
			case AT_JSONFEED:
				FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(null);
				break;
			default:
				break;
		}
		// LoadData receives the current iPage, which is whatever page the list has reached so far.
		this.reloadData();
		FeedAccount.setHeaderDate("");

		View imageParent = (View)getActivity().findViewById(R.id.logoImageView).getParent();
		if(imageParent != null && !bHeaderLocal) {
			ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
			if(pBar != null) {
				pBar.setVisibility(View.VISIBLE);	
			}
		}
		if (!bSecondMusicTab) {
			RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
			refreshHeaderTask.execute(new String[] { });	
		}
	}
	
	
	
	/**
	 * The entry point to the shared loader. When the network is down it shows a dialog and returns
	 * without touching the spinners. Otherwise it passes the type, page, dict values, audio
	 * source, this fragment as the load listener, and both progress views to
	 * MusicListingHelper.LoadData.
	 */
	public void reloadData() {
		Log.v(this.getClass().getSimpleName(), "reloadData()");
		if(!Connectivity.isNetworkOnline(getActivity())) {
			AlertDialog.Builder builder;
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		    }
		    else {
		        builder = new AlertDialog.Builder(getActivity());
		    }
		    builder.setTitle("No Connection").setMessage("There's no connection to the Internet. Please try again later.").setPositiveButton("OK", null).show();
		    return;
		}
		// getView must be non-null here; the swipe layout and loading bar go to the loader along
		// with this fragment.
		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
		MusicListingHelper.LoadData(getContext(), this.mFeedType, true, iPage, this.dictKey, this.dictSource, this.audioSource, this, getActivity(), loadingBar, swipeRefresh);
	}
	
	/**
	 * Smooth-scrolls to row 0, and does nothing before the list exists.
	 */
	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);	
		}
	}
	
	/**
	 * An adapter over four parallel arrays indexed by row, all of the same length. An empty title
	 * array produces a single placeholder row instead of an empty list.
	 */
	public class MusicListingRowAdapter extends BaseAdapter {
		private String[] titleArray;
		private String[] imageURLArray;
		private String[] timeTextArray;
		private String[] artistArray;
		private Fragment fragment;
		
		public MusicListingRowAdapter(Fragment fragment, String[] titleArray, String[] imageURLArray, String[] timeTextArray, String[] artistArray) {
			super();
			this.setFragment(fragment);
			this.titleArray = titleArray;
			this.imageURLArray = imageURLArray;
			this.timeTextArray = timeTextArray;
			this.artistArray = artistArray;
			// Fills the fragment's shared inflater field once, from the activity's layout inflater
			// service.
			if (inflater == null)
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// For example, 0 titles give a count of 1, the placeholder row, and 12 titles give 12.
			return Math.max(titleArray.length, 1);
		}

		@Override
		public Object getItem(int position) {
			// Items hold no objects; the position is returned as both the item and the id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one row. Title, artist and time go into their views when the layout has them. The
		 * thumbnail starts as default_album and is replaced by an async download. The dark theme
		 * recolours the text and the background.
		 */
		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			View vi = convertView;
			
			// if no music, show the empty row
			if (titleArray.length == 0) {
				vi = inflater.inflate(R.layout.no_music_listing_row, parent, false);
				return vi;
			}
			
			// Recycled rows are reused as they are; every field is written again below, so old
			// values are overwritten.
			if(convertView == null) {
				vi = inflater.inflate(rowAdapter, parent, false);
			}
			TextView titleTextView = (TextView)vi.findViewById(R.id.titleTextView);
			if(titleTextView != null) {
				titleTextView.setText(titleArray[row]);	
			}
			TextView artistTextView = (TextView)vi.findViewById(R.id.artistTextView);
			if(artistTextView != null) {
				artistTextView.setText(artistArray[row]);
			}
			try {
				ImageView thumbImageView = (ImageView)vi.findViewById(R.id.thumbImageView);
				thumbImageView.setImageResource(R.drawable.default_album);
	            // Missing artwork, or the literal text null, falls back to the artist avatar. The
	            // fallback is written back into the array, so later binds of this row reuse it.
	            if(imageURLArray[row] == null || imageURLArray[row].equals("null")) {
	            	imageURLArray[row] = mArtistImageURL;
	            }
				// Each bind starts a new download task for the row's thumbnail.
				DownloadImageTask task = new DownloadImageTask(thumbImageView);
				task.execute(new String[] { imageURLArray[row]});
			} catch (Exception e) {
				e.printStackTrace();
			}
			TextView timeTextView = (TextView)vi.findViewById(R.id.timeTextView);
			if(timeTextView != null) {
				timeTextView.setText(timeTextArray[row]);
			}
			
			if(bDarkTheme) {
				if(titleTextView != null) {
					titleTextView.setTextColor(Color.WHITE);
				}
				if(artistTextView != null) {
					artistTextView.setTextColor(Color.WHITE);
				}
				if(timeTextView != null) {
					timeTextView.setTextColor(Color.WHITE);
				}
				vi.setBackgroundColor(Color.BLACK);	
			}
			return vi;
		}
		public Fragment getFragment() {
			return fragment;
		}
		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * Before the view exists, this call does nothing.
	 */
	public void setFeedTitle(String title) {
		if(getView() == null) {
			return;
		}
		TextView titleTextView = (TextView)getView().findViewById(R.id.feedTitleTextView);
		titleTextView.setText(title);
	}

	/**
	 * Receives JSON track arrays from the loaders. A null array shows a dialog and stops the
	 * spinners. Otherwise it downloads the first track's user avatar into the feed image, builds
	 * the row arrays, swaps in a new adapter that keeps the scroll position for later pages, and
	 * stores the array in the FeedAccount cache for this type.
	 */
	public void setTrackItems(JSONArray tracks) {
        if(tracks == null) {
        	AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            }
            else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle(((AppCompatActivity)getActivity()).getSupportActionBar().getTitle()).setMessage("No Items Available.  Pull To Refersh or Try Again Later.").setPositiveButton("OK", null).show();
            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            swipeRefresh.setRefreshing(false);
            return;
        }
		setFeedTitle(FeedAccount.getInstance().getFeedTitle());
		// Cleared only after a non-null array arrives, which lets the scroll listener request the
		// next page.
		bLoadingData = false;
		int count = tracks.length();
		String tracksArray[] = new String[count];
		String imageURLArray[] = new String[count];
		String timeTextArray[] = new String[count];
		String artistArray[] = new String[count];
		try {
			JSONObject feedItem;
			// The first track's user avatar becomes the feed header image and the fallback for
			// rows without artwork.
			if(count > 0) {
		        JSONObject user = tracks.getJSONObject(0).optJSONObject("user");
		        if(user != null) {
		        	    ImageView imageView = (ImageView)getView().findViewById(R.id.feedImageView);
			            mArtistImageURL = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");
			            DownloadImageTask task = new DownloadImageTask(imageView, new DownloadImageDelegate() {
							@Override
							public void imageDownloadFinished(ImageView imageView,
									Bitmap image) {
								int leftMarginValue = 0;
								int topMarginValue = 0;
			                    // The width and height passed below are both the cached or
			                    // measured height, which makes the image square. A non-positive
			                    // cached value makes the callback measure again.
			                    if(feedImageViewHeight > 0) {
			                    	leftMarginValue = topMarginValue = feedImageViewHeight;
			                    }
			                    else {//Get feed image height so that album cover image can match it
				                    feedImageViewHeight = imageView.getMeasuredHeight();
				                    leftMarginValue = topMarginValue = feedImageViewHeight;
			                    }
			                    imageView.setImageBitmap(image);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								LayoutParams params = new RelativeLayout.LayoutParams(leftMarginValue, topMarginValue);
								imageView.setLayoutParams(params);
							}		            	
		            	});
			            task.execute(new String[] { tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url")});
		        }
		    }
			// A key missing from an item leaves that array slot null, which a TextView shows as
			// empty text.
			for (int counter = 0; counter < count; counter++) {
				feedItem = tracks.getJSONObject(counter);
				if (feedItem.has("title")) {
					tracksArray[counter] = feedItem.getString("title");
				}
				if (feedItem.has("artwork_url")) {
					imageURLArray[counter] = feedItem.getString("artwork_url");
				}
				if (feedItem.has("artist")) {
					artistArray[counter] = feedItem.getString("artist");
				}
				try {
					// The duration is in milliseconds. For example, 215000 gives 215 seconds,
					// which is 3 minutes and 35 seconds, so 3:35, and 65000 gives 1:05. A zero
					// duration leaves the time empty. When duration is absent, the song_duration
					// text is used as it is.
					if(feedItem.has("duration")) {
						int iDuration = feedItem.getInt("duration");
						long seconds = iDuration / 1000 % 60;
						long minutes = iDuration / 1000 / 60;
						if(minutes > 0 || seconds > 0) {
							timeTextArray[counter] = minutes+":"+((seconds < 10) ? "0"+seconds: seconds);
						}
					}
					else if(feedItem.has("song_duration")) {
						timeTextArray[counter] = feedItem.getString("song_duration");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The state is saved before the adapter swap and restored only from page 2 onward, so
			// a first load or refresh starts at the top while paging keeps the user's place.
			Parcelable recyclerViewState = itemsListView.onSaveInstanceState();
	        MusicListingRowAdapter musicListingAdapter = new MusicListingRowAdapter(this, tracksArray, imageURLArray, timeTextArray, artistArray);
	        itemsListView.setAdapter(musicListingAdapter);
			itemsListView.setOnItemClickListener(this);
			if(iPage > 1) {
				itemsListView.onRestoreInstanceState(recyclerViewState);	
			}
			if(this.loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);	
			}
			if(getView() != null) {
				SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				swipeRefresh.setRefreshing(false);
			}
			// Caches the array in the slot that the click handler reads for this type.
			// AT_AUDIOMACK_DICT is keyed by dictKey and AT_MIXCLOUD by the feed URL.
			switch(mFeedType) {
				case AT_SOUNDCLOUD:
					FeedAccount.getInstance().setScTrackArray(tracks);
					break;
				case AT_AUDIOMACK:
					FeedAccount.getInstance().setAmTrackArray(tracks);
					break;
				case AT_AUDIOMACK_DICT:
					FeedAccount.getInstance().setAmTrackArrayDict(dictKey, tracks);
					break;
				case AT_MIXCLOUD:
					FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), tracks);
					break;
				default:
					break;
			}
		} catch (JSONException e) {
			AlertDialog.Builder builder;
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
		    }
		    else {
		        builder = new AlertDialog.Builder(getActivity());
		    }
		    builder.setTitle("Error").setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null).show();
			loadingBar.setVisibility(View.INVISIBLE);
			SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			swipeRefresh.setRefreshing(false);
		}
	}
	
	/**
	 * Receives parsed feed items, each a map from tag names to text, and a null list means the
	 * fetch failed. Otherwise the list and image URL are stored in the singleton slot for the
	 * type, the feed image is downloaded, each item becomes title, image, time and artist strings,
	 * and a new adapter replaces the old one.
	 */
	public void setFeedItems(List<Map<String, String>> feedItems, String strImageURL, AccountType type) {
        if(feedItems == null) {
        	AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            }
            else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Network Error").setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();
            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            swipeRefresh.setRefreshing(false);
            return;
        }
		// AT_MUSICFEED2 has its own list slot in FeedAccount, and every other type shares the
		// first slot.
		if (type == AccountType.AT_MUSICFEED2) {
			FeedAccount.getInstance().setFeedItems2(feedItems);
			FeedAccount.getInstance().setFeedImageURL(strImageURL);
		}
		else {
			FeedAccount.getInstance().setFeedItems(feedItems);
			FeedAccount.getInstance().setFeedImageURL(strImageURL);
		}
		
		if(getView() != null) {
			ImageView imageView = (ImageView)getView().findViewById(R.id.feedImageView);
			DownloadImageTask task = new DownloadImageTask(imageView, new DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imageView,Bitmap image) {
						// A failed download leaves the current image in place; a successful one
						// sizes the view as a square of its measured height.
						if(image == null) {
							return;
						}
						imageView.setImageBitmap(image);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						int leftMarginValue = 0;
						leftMarginValue = imageView.getMeasuredHeight();
						LayoutParams params = new RelativeLayout.LayoutParams(leftMarginValue, leftMarginValue);
						imageView.setLayoutParams(params);
					}		            	
			});
			task.execute(new String[] { strImageURL});	
		}
		
		int count = feedItems.size();
		String m_listTitles[] = new String[count];
		String m_listImages[] = new String[count];
		String m_listTimes[] = new String[count];
		String m_listArtists[] = new String[count];
		Map<String, String> feedItem = null;

		// The pattern for durations written as hours, minutes and seconds; Locale.US keeps the
		// parsing independent of the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss",Locale.US);
		
		for (int counter = 0; counter < count; counter++) {
			feedItem = feedItems.get(counter);
			m_listTitles[counter] = feedItem.get("title");
			String strFeedImage = feedItem.get("itunes:image:href");
			m_listArtists[counter] = feedItem.get("artist");
			// An item without its own image uses the feed image instead.
			if(strFeedImage == null) {
				strFeedImage = strImageURL;
			}
			if(strFeedImage != null) {
				// For example, an address containing 1400x1400 is rewritten to contain 320x240;
				// other addresses pass through unchanged.
				m_listImages[counter] = strFeedImage.replace("1400x1400", "320x240");	
			}
			
			//Podomatic and Spreaker return total seconds in data instead of time.  We need to convert...
			try {
				String strItunes = feedItem.get("itunes:duration");
				if(strItunes != null) {
					// Feeds whose URL contains podomatic or spreaker give the total seconds. For
					// example, 125 gives 2 minutes and round(125 - 120) = 5, so 2:05. A value with
					// a decimal part fails Integer.parseInt, and the catch leaves the time empty.
					if(FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
						int iDuration = Integer.parseInt(strItunes);
						int iMinutes = iDuration / 60;
						float fSeconds = Math.round(Float.parseFloat(strItunes) - (iMinutes*60));
						m_listTimes[counter] = iMinutes+":"+((fSeconds < 10) ? "0"+(int)fSeconds: (int)fSeconds);	
					}
					else {//Other feeds give the duration as HH:mm:ss
						Date dDate = null;
						// For example, 01:02:03 gives 2 + 1 × 60 = 62 minutes and 3 seconds, so
						// 62:03. Text that does not match the pattern throws ParseException, and
						// the catch sets the time to empty.
						dDate = dateFormat.parse(strItunes);
						Calendar c = Calendar.getInstance();
						c.setTime(dDate);
						int seconds = c.get(Calendar.SECOND) % 60;
						long minutes = c.get(Calendar.MINUTE) + (c.get(Calendar.HOUR_OF_DAY) * 60);
						m_listTimes[counter] = minutes+":"+((seconds < 10) ? "0"+seconds: seconds);
					}
				}
			}
			catch (Exception e) {
				m_listTimes[counter] = "";
			}
		}

		// As in setTrackItems, the saved list state is restored only past page 1.
		Parcelable recyclerViewState = itemsListView.onSaveInstanceState();
        MusicListingRowAdapter musicListingAdapter = new MusicListingRowAdapter(this, m_listTitles, m_listImages, m_listTimes, m_listArtists);
        itemsListView.setAdapter(musicListingAdapter);
		itemsListView.setOnItemClickListener(this);
		if(iPage > 1) {
			itemsListView.onRestoreInstanceState(recyclerViewState);	
		}
		if(this.loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);	
		}
		if(getView() != null) {
			SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Tapping a row records the position and copies this fragment's account type and URL into the
	 * singleton, so the next screen reads this list. It then opens either the mixtape list or the
	 * player.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		FeedAccount.getInstance().setSelectionIndex(position);
		// AT_SOUNDCLOUD stores its URL as the track list URL, and every other type stores it as
		// the feed URL.
		if (mFeedType == AccountType.AT_SOUNDCLOUD) {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): "+mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
		}
		else {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): "+mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}
		boolean bMixtapeCheck = false;
		// An item with a tracks key counts as a mixtape. Each numbered AT_AUDIOMACK type reads its
		// own cached array; AT_AUDIOMACK_DICT looks up by the singleton's JSON key and AT_JSONFEED
		// by the feed URL. Types not listed here never count as mixtapes.
		if (mFeedType != null) {
			switch(mFeedType) {
				case AT_AUDIOMACK:
					JSONObject item = FeedAccount.getInstance().getAmTrackArray().optJSONObject(position);
					if(item != null && item.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_AUDIOMACK2:
					JSONObject item2 = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(position);
					if(item2 != null && item2.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_AUDIOMACK3:
					JSONObject item3 = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(position);
					if(item3 != null && item3.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_AUDIOMACK4:
					JSONObject item4 = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(position);
					if(item4 != null && item4.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_AUDIOMACK5:
					JSONObject item5 = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(position);
					if(item5 != null && item5.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_AUDIOMACK_DICT:
					JSONObject item6 = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position);
					if(item6 != null && item6.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				case AT_JSONFEED:
					JSONObject item7 = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(position);
					if(item7 != null && item7.has("tracks")) {
						bMixtapeCheck = true;
					}
					break;
				default:
					break;
			}
		}
		// A mixtape opens MixtapeActivity only when bMixtapeList is Y; otherwise it plays like any
		// other item.
		if(bMixtapeCheck && getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y")) {
			Intent intent = new Intent(getActivity(), MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", this.mBackButton).putExtra("origin", this.getClass().getSimpleName());
			startActivity(intent);
		}
		else {
			// Sets the player fields of the singleton to this list's type, key and position before
			// either player is shown.
			FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
			FeedAccount.getInstance().setJsonKeyPlayer(this.dictKey);
			FeedAccount.getInstance().setSelectionIndexPlayer(position);
			// AT_MIXCLOUD always goes to MusicPlayerActivity, even when the mini player is
			// enabled.
			if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && mFeedType != AccountType.AT_MIXCLOUD) {
				BVActivity activity = (BVActivity) getActivity();
				if(activity != null) {
					activity.loadMiniPlayer(true, false);	
				}
			}
			else {
				Intent intent = new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", this.mBackButton).putExtra("origin", this.getClass().getSimpleName());
				startActivity(intent);	
			}
		}
	}
	
	/**
	 * Fetches the next page for the numbered AT_AUDIOMACK types and AT_AUDIOMACK_DICT. It raises
	 * iPage, shows the loading bar and runs a DownloadAudioMackTask on the URL for that page; for
	 * example, reaching the end on page 1 requests page 2. For any other type the guard flag is
	 * still set, so later calls return at once until setTrackItems clears it.
	 */
	private void loadNextFeedPage() {
		if(bLoadingData) {
			return;
		}
		// Set before the switch, so a burst of scroll callbacks starts at most one request.
		bLoadingData = true;
		switch(mFeedType) {
			case AT_AUDIOMACK:
					iPage++;
					loadingBar.setVisibility(View.VISIBLE);
					DownloadAudioMackTask task2 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
					String sourceValue = FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage);
					task2.execute(new String[] { sourceValue });
				break;
			case AT_AUDIOMACK2:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				DownloadAudioMackTask task6 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
				String sourceValue6 = FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage);
				task6.execute(new String[] { sourceValue6 });
				break;
			case AT_AUDIOMACK3:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				DownloadAudioMackTask task7 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
				String sourceValue7 = FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage);
				task7.execute(new String[] { sourceValue7 });
				break;
			case AT_AUDIOMACK4:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				DownloadAudioMackTask task10 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
				String sourceValue10 = FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage);
				task10.execute(new String[] { sourceValue10 });
				break;
			case AT_AUDIOMACK5:
				iPage++;
				loadingBar.setVisibility(View.VISIBLE);
				DownloadAudioMackTask task11 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
				String sourceValue11 = FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage);
				task11.execute(new String[] { sourceValue11 });
				break;
			case AT_AUDIOMACK_DICT:
				iPage++;
				// Stores the new page under the key so the singleton's page counter for that key
				// follows the list.
				if(dictKey != null && dictSource != null) {
					FeedAccount.getInstance().setPageForDict(dictKey, iPage);	
				}
				loadingBar.setVisibility(View.VISIBLE);
				DownloadAudioMackTask task8 = new DownloadAudioMackTask(this.getResources(), this.mFeedType, iPage, this.dictKey, this.audioSource, this, getActivity(), this.loadingBar);
				// Builds the URL from this fragment's dictSource instead of a singleton value.
				String sourceValue8 = FeedAccount.getInstance().getAudioMackTracksURL(this.dictSource, iPage);
				task8.execute(new String[] { sourceValue8 });
				break;
			default:
				break;
		}
	}
	
	/**
	 * Decides in the background whether a newer header image exists and returns its URL or null.
	 * onPostExecute then downloads the image, caches it as feed_header_music.jpg and updates
	 * header visibility.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		
		public RefreshHeaderTask(MusicListingFragment musicListingFragment) {
		}

		@Override
		protected String doInBackground(String... params) {
			Log.v(this.getClass().getSimpleName(), "Music sHeaderDate: "+FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Music sHeaderURL: "+ FeedAccount.getHeaderURL());

			// A shortcut used when both the date and the URL are stored. shouldUpdateHeader checks
			// the stored date, and if an update is due, the stored URL is returned without a
			// network call. A ParseException is logged and treated as no update.
			if (!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
				Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
				try {
					if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
				return null;
			}
			else {//No Header Info Stored - Have to check from scratch
				// With no stored values, the task fetches the refresh document, whose address
				// comes from FeedAccount. A null address means there is nothing to check.
				String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
				
				if(refreshCheckURL == null) {
					return null;
				}
		        InputStream stream = null;
		        OutputStream output = null;
		        String feed = "";
		        String headerURL = null;
		        try {
		            URL url = new URL(refreshCheckURL);
		            URLConnection connection = url.openConnection();
		            // Both timeouts are 20 seconds, so a stalled server ends the task instead of
		            // blocking it.
		            connection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
		            connection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
		            stream = connection.getInputStream();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		            String line;
		            // readLine drops the line breaks, so the lines are joined into one string
		            // without separators.
		            while ((line = reader.readLine()) != null) {
		            	feed += line;
		            }
		            reader.close();
		            
		            // The raw document is saved in a private blogs.xml file before it is parsed.
		            output = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
		            output.write(feed.getBytes());
		            output.close();
		            headerURL = parseHeaderURL(feed);
		        }
		        catch (OutOfMemoryError e) {
			        e.printStackTrace();
			    }
		        catch (Exception e) {
					e.printStackTrace();
				}
		        finally {
		            if(stream != null) {
		                try {
		                    stream.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		            if(output != null) {
		                try {
		                	output.close();
		                } catch (IOException e) {
		                }
		            }
		        }
				return headerURL;
			}
		}
		
		/**
		 * Runs on the UI thread and returns if the view is gone. A null URL hides the spinner and
		 * settles header visibility at once; otherwise the image is downloaded first.
		 */
		@Override
	    protected void onPostExecute(String headerURL) {
			if(getView() == null) {
				return;
			}
			if(headerURL == null) {
				View imageParent = (View)getView().findViewById(R.id.logoImageView).getParent();
				if(imageParent != null) {
					ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
					if(pBar != null) {
						pBar.setVisibility(View.INVISIBLE);			
					}
				}
				toggleLargeHeader();
				return;
			}
			ImageView feedImageView = (ImageView)getView().findViewById(R.id.logoImageView);
			DownloadImageTask task = new DownloadImageTask(feedImageView, new DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView imageView,Bitmap image) {
					if(getView() == null) {
						return;
					}
					View imageParent = (View)getView().findViewById(R.id.logoImageView).getParent();
					if(image == null) {
						if(imageParent != null) {
							ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
							if(pBar != null) {
								pBar.setVisibility(View.INVISIBLE);	
							}
						}
						toggleLargeHeader();
						return;
					}
					// The old file is deleted and replaced with the new bitmap as a JPEG at
					// quality 100, which onCreateView reads on the next creation.
					File cacheHeader = getActivity().getFileStreamPath("feed_header_music.jpg");
					if(cacheHeader.exists()) {
						cacheHeader.delete();
					}	
					// Save image to file
					FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(cacheHeader);
						image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.flush();
					}
					catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fOut != null) {
							try {
							 fOut.close();
							} catch (IOException e) {
							 e.printStackTrace();
							}
						}
					}
					// The spinner is hidden and visibility is updated whether or not the write
					// succeeded.
					if(imageParent != null) {
						ProgressBar pBar = (ProgressBar)imageParent.findViewById(R.id.progressBar);
						if(pBar != null) {
							pBar.setVisibility(View.INVISIBLE);	
						}
					}
					toggleLargeHeader();
				}		            	
			});
			task.execute(new String[] { headerURL });
	    }
		
		/*
		 *  Parses the music header URL and its last update date from the refresh feed
		 */
		private String parseHeaderURL(String result) throws Exception {
			// Walks the pull-parser events. strTagHolder keeps the last non-null tag name because
			// TEXT events have none, so text inside musicheader is matched by its enclosing tag.
			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput( new StringReader ( result ) );
			int eventType = xpp.getEventType();
			String strTagHolder = "";
			String strParsedHeaderURL = null;
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(xpp.getName() != null) {
					strTagHolder = xpp.getName();
				}
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A lastupdate attribute is saved as the header date. If
						// shouldUpdateHeader says no update is due, parsing stops and returns null
						// before any header URL is read.
						if (strTagHolder.equalsIgnoreCase("musicheader")) {
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String strAttributeName = xpp.getAttributeName(i);
								if(strAttributeName.equalsIgnoreCase("lastupdate")) {
									String strAttributeValue = xpp.getAttributeValue(null, strAttributeName);
									FeedAccount.setHeaderDate(strAttributeValue);
									if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), strAttributeValue)) {
										Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
										return strParsedHeaderURL;
									}
								}
							}
						}
						break;
					case XmlPullParser.TEXT:
						// The first non-whitespace text inside musicheader is the header URL; it
						// is stored in FeedAccount and returned. For example, a musicheader
						// element whose text is an image address yields that address.
						if(strTagHolder.equalsIgnoreCase("musicheader")) {
							if(!xpp.isWhitespace()) {
								Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
								strParsedHeaderURL = xpp.getText();
								FeedAccount.setHeaderURL(xpp.getText());
								return strParsedHeaderURL;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = xpp.next();
			}
			Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
			
			//End of document without success so clear out current dates, urls and delete cache file
			FeedAccount.setHeaderDate("");
			FeedAccount.setHeaderURL("");
			Log.v(this.getClass().getSimpleName(), "Clear Header Values");
			File cacheHeader = getActivity().getFileStreamPath("feed_header_music.jpg");
			if(cacheHeader.exists()) {
				Log.v(this.getClass().getSimpleName(), "Delete Cached Header");
				cacheHeader.delete();	
			}
			return strParsedHeaderURL;
		}
	}
	
	public ImageView getAlbumImage() {
		return albumImage;
	}
	public void setAlbumImage(ImageView albumImage) {
		this.albumImage = albumImage;
	}
	public void setActionBarTitle(String title) {
		this.strActionBarTitle = title;
	}
	public String getActionBarTitle() {
		return this.strActionBarTitle;
	}
	/**
	 * Read in onCreateView and setAcctType, so it has to be set before the view is created.
	 */
	public void setSecondMusicTab(boolean bSecondMusicTab) {
		this.bSecondMusicTab = bSecondMusicTab;
	}

	public void setRemoveRegHeader(boolean bRemoveRegHeader) {
		this.bRemoveRegHeader = bRemoveRegHeader;
	}
	
	public void setShowLargeHeader(boolean bShowLargeHeader) {
		this.bShowLargeHeader = bShowLargeHeader;
	}
	
	/**
	 * Takes effect at the next setAcctType call, which happens in onCreateView and on each
	 * onPageSelected.
	 */
	public void setDictKey(String dictKey) {
		this.dictKey = dictKey;	
	}
	
	public void setDictSource(String dictSource) {
		this.dictSource = dictSource;	
	}
	
	/**
	 * Only rows inflated after this call use the new layout; recycled rows keep the layout they
	 * were built with.
	 */
	public void setRowAdapter(int rowAdapterID) {
		this.rowAdapter = rowAdapterID;	
	}
	
	/**
	 * Read by setAcctType; the source override replaces dictKey as GetAcctType's key argument.
	 */
	public void setMusicTypeOverride(String musicType) {
		this.strMusicTypeOverride = musicType;
	}
	
	public void setMusicSourceOverride(String musicSource) {
		this.strMusicSourceOverride = musicSource;
	}
	
	/**
	 * Runs FeedAccount.preformRequest with the request given to the constructor, not with
	 * execute's arguments. On success, requestResult gets the text on the UI thread. On an
	 * IOException, requestError is called from the worker thread, so a delegate must not touch
	 * views there. A null result calls neither callback.
	 */
	public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {
		
		private SoundCloudAPIDelegate delegate;
		private String request;
		
		public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate) {
			super();
			this.request = request;
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = FeedAccount.getInstance().preformRequest(request);
			} catch (IOException e) {
				delegate.requestError(e);
				return null;
			}
			return result;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(result != null) {
				delegate.requestResult(result);
			}
	    }
		
		public interface SoundCloudAPIDelegate {
			public void requestResult(String result);
			public void requestError(Exception e);
		}
	}
	
	/**
	 * Resolves params[0] to a numeric id through FeedAccount.preformResolve, and resolveResult
	 * receives it on the UI thread. An IOException calls resolveError from the worker thread and
	 * returns null, so resolveResult is skipped.
	 */
	public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {
		
		private SoundCloudAPIResolveDelegate delegate;
		
		public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {
			super();
			this.delegate = delegate;
		}
		
		@Override
		protected Long doInBackground(String... params) {
			long result = -1;
			try {
				result = FeedAccount.getInstance().preformResolve(params[0]);
			} catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}
			return result;
		}
		
		@Override
	    protected void onPostExecute(Long result) {
			if(result != null) {
				delegate.resolveResult(result);
			}
	    }
		
		public interface SoundCloudAPIResolveDelegate {
			public void resolveResult(long result);
			public void resolveError(Exception e);
		}
	}
}
