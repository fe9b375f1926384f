/*
 * Shows a grid of music tracks for one tab, drawn from SoundCloud, Audiomack, Mixcloud or an RSS
 * feed according to shared preferences, string resources and setters called before the view is
 * built. setAcctType, or the fallback in onResume, picks the source and writes it into the shared
 * FeedAccount instance. reloadData then either shows the list already cached there or starts one
 * of the nested AsyncTasks, whose onPostExecute passes the parsed data to setTrackItems or
 * setFeedItems. Those methods fill the grid and store the list back in the cache. Audiomack
 * sources load further pages as the grid reaches its end, tracked by iPage, bPageEnd and
 * bPageLoading, and an optional slider at grid positions 2 and 3 pages through Audiomack tracks
 * kept in FeedAccount's dictionary under strSliderKey. When the allowSaved or allowSearch resource
 * is "Y", loaded tracks are also written to a local SQLite database.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.FeedAccount.AccountType;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
 * Listens for three things: taps on grid cells (onItemClick opens the player or a mixtape screen),
 * the swipe-to-refresh gesture (onRefresh calls refresh), and page changes of the slider's
 * ViewPager, of which only onPageScrollStateChanged does any work. The public no-argument
 * onPageSelected() and onPageUnselected() are not ViewPager callbacks; within this class only
 * onCreateView calls onPageSelected(), and only for the first tab.
 */
@SuppressLint("InlinedApi")
public class MusicGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	
	
	/**
	 * Interval in seconds handed to the slider pager's enableAutoScroll when the autoScroll
	 * resource is "Y".
	 */
	private final static int AUTOSCROLL_SECS = 4;
	/**
	 * Shared by both adapters; whichever adapter constructor runs first fills it from the
	 * activity's layout inflater service, and later adapters reuse it.
	 */
	private LayoutInflater inflater = null;
	private GridView itemsListView;
	private ProgressBar loadingBar;
	private ImageView albumImage;
	/**
	 * This tab's own source, set by setAcctType or onResume. FeedAccount is one shared instance
	 * whose account type and URL can be overwritten elsewhere, so onItemClick copies these two
	 * fields back into it before starting playback.
	 */
	private String mFeedURL;
	private AccountType mFeedType;
	private LoadBannerTask bannerAd;
	/**
	 * Used for both the connect timeout and the read timeout of the Mixcloud request, converted to
	 * milliseconds, so 20 seconds becomes 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	private String strActionBarTitle = null;
	private boolean bSecondMusicTab = false;
	/**
	 * Paging state for Audiomack sources. iPage starts at 1, is increased by loadNextFeedPage and
	 * reset by refresh. bPageEnd turns true once a page comes back empty and stops further paging.
	 * bPageLoading is true while a page request is in flight, so the scroll listener, which fires
	 * many times per fling, starts only one request.
	 */
	private int iPage = 1;
	private boolean bPageEnd = false;
	private boolean bPageLoading = false;
	/**
	 * Read only by setAcctType; when iTab is 3, 4 or 5 and both values are non-empty they choose
	 * the Audiomack source for that tab.
	 */
	private String strMusicTypeOverride = null;
	private String strMusicSourceOverride = null;
	private String mBackButton;
	private boolean bFirstTab = false;
	private Tracker myTracker;
	/**
	 * Tab number set through setMusicTab; 0 takes the main or second-tab path in setAcctType,
	 * while 3 to 5 select an override Audiomack slot.
	 */
	private int iTab = 0;
	/**
	 * Slider settings from setMusicSliderSource. strSliderKey names the entry in FeedAccount's
	 * track dictionary that holds the slider tracks, and strSliderSource is the Audiomack source
	 * they come from. bSliderSameAcct is true when that source equals this tab's override source;
	 * the grid's own page-one download then fills the slider instead of a separate request.
	 */
	private boolean bSlider = false;
	private boolean bSliderSameAcct = false;
	private String strSliderSource;
	private String strSliderKey;
	private ExtendedViewPager pagerView = null;
	/**
	 * Upper bound on slider tracks and on pager pages; defaults to 10 and can be replaced by
	 * setMusicSliderMax.
	 */
	private int MAX_ITEMS_SLIDER = 10;
	/**
	 * Audiomack source name that reloadData last started downloading. setAcctType declares a local
	 * of the same name, so its assignments do not touch this field.
	 */
	private String audioSource = "";
	/**
	 * When true, each slider page also shows a button that opens the full listing of the slider
	 * source.
	 */
	private boolean bSliderMore = false;
	/**
	 * Lets onPageSelected load data only the first time after each onCreateView; later selections
	 * keep the grid as it is until refresh.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Mirrors setUserVisibleHint; onResume restarts the ad, mini player and autoscroll only when
	 * this tab is the visible one.
	 */
	private boolean bVisible = false;
	
	/**
	 * Empty constructor the framework uses when it recreates the fragment; bFirstTab then stays
	 * false.
	 */
	public MusicGridFragment() {
		
	}
	
	/**
	 * With bFirstTab true, onCreateView calls onPageSelected itself, so this tab sets its title
	 * and loads its tracks as soon as its view exists.
	 */
	public MusicGridFragment(boolean bFirstTab) {
		this.bFirstTab = bFirstTab;
	}
	
	/**
	 * Builds the grid screen and wires its listeners. Order matters here: the tracker must be
	 * assigned before the first-tab call to onPageSelected, which sends analytics hits through it,
	 * and mFeedType is chosen before anything reads it. No data is loaded here except through that
	 * first-tab call.
	 */
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.music_grid, container, false);
		
		setFeedTitle(this.getResources().getString(R.string.loading),rootView);		
		
		// Copies the configured user id and user name into the shared FeedAccount for other
		// screens to read.
		FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));
		
		bFirstLoad = true;
		
		// A "Y" in this resource, in any case, puts every instance into second-tab mode, whatever
		// setSecondMusicTab was given.
		if(this.getResources().getString(R.string.bAlwaysUseSecondMusicTab).equalsIgnoreCase("Y"))
		{
			this.setSecondMusicTab(true);
		}
		
		// mFeedType is still null only on the first creation, so a fragment whose view is rebuilt
		// keeps the source chosen earlier. The back label is assigned after setAcctType runs, so
		// here it ends up as the main music tab name until a later setAcctType call from
		// onPageSelected sets a tab-specific label.
		if(mFeedType == null)
		{
			setAcctType();
			mBackButton = this.getResources().getString(R.string.tabMusic);
		}
		
		// An empty musictitle resource falls back to the app name; setTrackItems later re-reads
		// this stored title.
		String strFeedTitle = this.getResources().getString(R.string.musictitle);
		if(strFeedTitle.equals(""))
		{
			strFeedTitle = this.getResources().getString(R.string.app_name);
		}
		FeedAccount.getInstance().setFeedTitle(strFeedTitle);
		
		Log.v(this.getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());
		
		itemsListView = (GridView)rootView.findViewById(R.id.gridView);		
		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        // Now setup the SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(this);
		
		final MusicGridFragment fragment = this;
		
		// Drives both paging and the banner ad from scroll events. A new page is requested when
		// the last adapter position is visible, paging has not ended and no page is loading. For
		// example, with 20 cells, last visible position 19 and a last child bottom of 980 inside a
		// 1000-pixel grid, loadNextFeedPage runs once, and bPageLoading blocks repeats until the
		// result arrives.
		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
            	// Before the first data arrives there is no adapter and nothing to page through.
            	if (itemsListView.getAdapter() == null)
                    return;

                // The bottom-edge test makes paging wait until the last cell is fully on screen,
                // not merely partly visible.
                View lastItemView = itemsListView.getChildAt(itemsListView.getChildCount() - 1);

                if ((itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1) && (lastItemView != null) && (lastItemView.getBottom() <= itemsListView.getHeight()) && bPageEnd == false && bPageLoading == false)  {
                    // We're at the end of the list
                	Log.i(this.getClass().getSimpleName(), "Load Next Set of Data");
                	
                	loadNextFeedPage();
                }
                
                // Load Ad Banner
                if (itemsListView.getLastVisiblePosition() > 3)
                {
                	// The banner task is created and executed once, the first time a position past
                	// 3 is visible; onDestroy clears the reference.
                	if(bannerAd == null)
                	{
                		bannerAd = new LoadBannerTask(getActivity(),fragment);
            			bannerAd.execute();
                	}
                }
            }
        });
		
		// The optional header view is found by its tag and shows the action bar title. When the
		// headerFont resource names a font, the text is drawn in it through a span covering the
		// whole string.
		View txtHeader = rootView.findViewWithTag("pageTitle");
		if(txtHeader != null)
		{
			TextView heading = (TextView)txtHeader;
			String strTitle = getActionBarTitle();
	        
	        if(!this.getResources().getString(R.string.headerFont).equalsIgnoreCase(""))
	        {
	        	SpannableString s = new SpannableString(strTitle);
            	s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	heading.setText(s);
	        } else {
	        	heading.setText(strTitle);
	        }

		}
		
		// The tracker must exist before onPageSelected runs below, since that method sends screen
		// and event hits through it.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();
		
		if(bFirstTab == true)
		{
			onPageSelected();
		}
		
		return rootView;
	}
	
	/**
	 * Only the five Audiomack types can page. Each increments iPage, shows the progress bar and
	 * requests that page for its own source, and DownloadAudioMackTask merges the new tracks with
	 * those already cached. Any other type clears bPageLoading at once, so the scroll listener
	 * keeps calling this method without effect.
	 */
	private void loadNextFeedPage() {
		bPageLoading = true;
		switch(mFeedType)
        {
        case AT_AUDIOMACK:
        	iPage++;
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(),iPage));
    		break;
    	case AT_AUDIOMACK2:
        	iPage++;
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(),iPage));
    		break;
    	case AT_AUDIOMACK3:
        	iPage++;
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(),iPage));
    		break;
    	case AT_AUDIOMACK4:
        	iPage++;
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(),iPage));
    		break;
    	case AT_AUDIOMACK5:
        	iPage++;
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(),iPage));
    		break;
    	default:
    		bPageLoading = false;
    		break;
	    }
	}
	
	/**
	 * Makes this tab current. It sets the action bar title, re-applies this tab's source, loads
	 * data on the first selection only, shows the banner again, sends analytics hits and starts
	 * the slider's autoscroll.
	 */
	public void onPageSelected()
    {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		ActionBar action = ((BVActivity)getActivity()).getSupportActionBar();
		if(action != null)
		{
			// A null title falls back to the tabMusic string; a non-null one is drawn in the
			// header font when that resource is set.
			if(strActionBarTitle != null)
			{
				if(!this.getResources().getString(R.string.headerFont).equalsIgnoreCase(""))
		        {
					SpannableString s = new SpannableString(strActionBarTitle);
		        	s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        	action.setTitle(s);
		        } else {
		        	action.setTitle(strActionBarTitle);
		        }
			} else {
				action.setTitle(this.getResources().getString(R.string.tabMusic));
			}
		}
		
		// setAcctType runs on every selection because the shared FeedAccount may hold another
		// source by now. If it leaves the shared type null, for example in second-tab mode with no
		// matching user, nothing is loaded and bFirstLoad stays true, so a later selection tries
		// again.
		setAcctType();
		if(FeedAccount.getInstance().getAcctType()!=null && bFirstLoad == true)
    	{
			reloadData();
    	
			bFirstLoad = false;
    	}
		
		// A banner already created by scrolling is made visible again each time the tab returns.
		if(bannerAd != null)
		{
			bannerAd.makeSureAdViewIsVisible();
		}
		
		// Sends a screen view named after the app, plus an event with the app name as category and
		// "Music" as action.
		myTracker.setScreenName(this.getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder()
		    .setCategory(this.getResources().getString(R.string.app_name))
		    .setAction("Music")
		    .setLabel(null)
		    .build());
		
		// The pager exists only after the adapter has built the slider cell, so on the first
		// selection this may find nothing to start; getView calls enableAutoScroll on the pager
		// when it creates that cell.
		if(this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
		{
			if(pagerView != null)
			{
				pagerView.startAutoscroll();
			}
		}
    }
	
	/**
	 * Stops the slider's timed scrolling when another tab takes over, pairing with the start in
	 * onPageSelected.
	 */
	public void onPageUnselected()
	{
		Log.i(this.getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());
		
		if(this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
		{
			if(pagerView != null)
			{
				pagerView.stopAutoscroll();
			}
		}
	}
	
	/**
	 * Chooses mFeedType and mFeedURL and mirrors them into FeedAccount. Owner names come from the
	 * default shared preferences, with "" when a name is absent. Second-tab mode picks a source by
	 * the SecondMusicTabType resource; otherwise the OWNER_AUDIOSOURCE code picks it; tabs 3 to 5
	 * with both overrides set use an Audiomack override instead. When no branch matches, the
	 * fields keep their previous values.
	 */
	private void setAcctType() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String scuser = prefs.getString("OWNER_SOUNDCLOUD", "");
        Log.v(this.getClass().getSimpleName(), "Soundcloud: " + scuser);
        
        String btruser = prefs.getString("OWNER_BLOGTALK", "");
        Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + btruser);
        
        String msuser = prefs.getString("OWNER_MUSICFEED", "");
        Log.v(this.getClass().getSimpleName(), "Music Feed: " + msuser);
        
        String mcuser = prefs.getString("OWNER_MIXCLOUD", "");
        Log.v(this.getClass().getSimpleName(), "Mixcloud: " + mcuser);
        
        String amuser = prefs.getString("OWNER_AUDIOMACK", "");
        Log.v(this.getClass().getSimpleName(), "Audio Mack: " + amuser);
        
        // Local variable that hides the field of the same name, so the field is not changed here.
        String audioSource = prefs.getString("OWNER_AUDIOSOURCE", "");
        Log.v(this.getClass().getSimpleName(), "Audio Source: " + audioSource);
        
        // For tab 0 the test short-circuits before the overrides are read. Any other tab whose
        // type or source override is empty falls back to the same choice as tab 0.
        if(iTab == 0 || strMusicTypeOverride.equalsIgnoreCase("") || strMusicSourceOverride.equalsIgnoreCase(""))
        {
        	if(bSecondMusicTab)
        	{
        		String strSecondMusicTab = getActivity().getResources().getString(R.string.SecondMusicTabType);
        		Log.i(this.getClass().getSimpleName(), "Second Music Tab: " + strSecondMusicTab);
        		
        		String strSecondMusicTabSource = getActivity().getResources().getString(R.string.SecondMusicTabSource);
        		Log.i(this.getClass().getSimpleName(), "Second Music Tab Source: " + strSecondMusicTabSource);
        		
        		// The checks run in order and the first match wins. For SoundCloud the local type
        		// is AT_SOUNDCLOUD while FeedAccount records AT_MUSICFEED2, so reloadData and
        		// refresh, which switch on mFeedType, treat this tab as SoundCloud.
        		if(strSecondMusicTab.equals("soundcloud") && !scuser.equalsIgnoreCase(""))
        		{
        			mFeedType = AccountType.AT_SOUNDCLOUD;
                	mFeedURL = "http://soundcloud.com/" + scuser;

                	FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
        			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        			mBackButton = this.getResources().getString(R.string.SecondMusicTabName);
        		} else if(strSecondMusicTab.equals("audiomack") && !strSecondMusicTabSource.equalsIgnoreCase(""))
    			{
    				mFeedType = AccountType.AT_AUDIOMACK2;
                	mFeedURL = "http://audiomack.com/" + strSecondMusicTabSource;
                	FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK2);
        			FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
        			FeedAccount.getInstance().setAudioMack2(strSecondMusicTabSource);
        			mBackButton = this.getResources().getString(R.string.SecondMusicTabName);
    			} else if(strSecondMusicTab.equals("audiomack") && !amuser.equalsIgnoreCase(""))
    			{
    				mFeedType = AccountType.AT_AUDIOMACK;
                	mFeedURL = "http://audiomack.com/" + amuser;
                	FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK);
					FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
        			FeedAccount.getInstance().setAudioMack(amuser);
        			mBackButton = this.getResources().getString(R.string.SecondMusicTabName);
    			} else if(strSecondMusicTab.equals("blogtalkradio") && !btruser.equalsIgnoreCase(""))
	        	{
	        		mFeedType = AccountType.AT_MUSICFEED2;
	        		mFeedURL = "http://www.blogtalkradio.com/" + btruser + ".rss";
	            	FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
	            	FeedAccount.getInstance().setFeedURL2(mFeedURL);
	            	mBackButton = this.getResources().getString(R.string.SecondMusicTabName);
	            	Log.v(this.getClass().getSimpleName(), "Override Feed: " + mFeedURL);
	        	} else if(strSecondMusicTab.equals("musicfeed") && !msuser.equalsIgnoreCase(""))
	        	{
	        		mFeedType = AccountType.AT_MUSICFEED2;
	        		mFeedURL = msuser;
	            	FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
	            	FeedAccount.getInstance().setFeedURL2(mFeedURL);
	            	mBackButton = this.getResources().getString(R.string.SecondMusicTabName);
	            	Log.v(this.getClass().getSimpleName(), "Override Feed: " + mFeedURL);
	        	}
        	} else {
		        // Maps the stored source code to a feed: "2" BlogTalkRadio RSS, "3" the owner's
		        // feed URL, "4" Mixcloud through the API base in url_mixcloudAPI, "6" Audiomack,
		        // "5" changes nothing, and "1", "" or any other value selects SoundCloud. For
		        // example, an unset preference gives "", which lands in the default branch.
		        switch(audioSource)
		        {

		        case "2":
		        	mFeedType = AccountType.AT_BLOGTALK;
		        	mFeedURL = "http://www.blogtalkradio.com/" + btruser + ".rss";
		        	break;
		        case "3":
		        	mFeedType = AccountType.AT_MUSICFEED;
		        	mFeedURL = msuser;
		        	break;
		        case "4":
		        	mFeedType = AccountType.AT_MIXCLOUD;
		        	mFeedURL = getResources().getString(R.string.url_mixcloudAPI) + mcuser + "/cloudcasts/";
		        	break;
		        // Leaves both fields as they were; the lines after the switch still copy them into
		        // FeedAccount.
		        case "5":
		        	break;
		        case "6":
		        	mFeedType = AccountType.AT_AUDIOMACK;
		        	mFeedURL = "http://audiomack.com/" + amuser;
		        	FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
		        	FeedAccount.getInstance().setAudioMack(amuser);
		        	break;
		        case "1":
		        default:
		        	mFeedType = AccountType.AT_SOUNDCLOUD;
		        	mFeedURL = "http://soundcloud.com/" + scuser;
		        	FeedAccount.getInstance().setScTrackListURL(mFeedURL);
	           		break;
		        }
		        
		        // Every path through the switch ends by writing the chosen type and URL to the
		        // shared account.
		        FeedAccount.getInstance().setAcctType(mFeedType);
		        FeedAccount.getInstance().setFeedURL(mFeedURL);
        	}
        } else {
        	Log.i(this.getClass().getSimpleName(), "Override Music Tab #: " + iTab);
        	Log.i(this.getClass().getSimpleName(), "Override Music Tab: " + strMusicTypeOverride);
        	Log.i(this.getClass().getSimpleName(), "Override Music Tab Source: " + strMusicSourceOverride);
        	// Each override tab has its own Audiomack slot (3, 4 or 5) and its own back label, so
        	// their cached track lists do not overwrite one another. Tab numbers other than 3 to 5
        	// leave everything unchanged.
        	switch(iTab)
        	{
        		case 3:
        			mFeedType = AccountType.AT_AUDIOMACK3;
                	mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

                	FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK3);
        			FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
        			FeedAccount.getInstance().setAudioMack3(strMusicSourceOverride);
        			mBackButton = this.getResources().getString(R.string.tabMusic3);
        			break;
        		case 4:
        			mFeedType = AccountType.AT_AUDIOMACK4;
                	mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

                	FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK4);
        			FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
        			FeedAccount.getInstance().setAudioMack4(strMusicSourceOverride);
        			mBackButton = this.getResources().getString(R.string.tabMusic4);
        			break;
        		case 5:
        			mFeedType = AccountType.AT_AUDIOMACK5;
                	mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

                	FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK5);
        			FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
        			FeedAccount.getInstance().setAudioMack5(strMusicSourceOverride);
        			mBackButton = this.getResources().getString(R.string.tabMusic5);
        			break;
        	}
        }
	}

	/**
	 * Takes and ignores a View so it can serve as a click handler.
	 */
	public void refresh(View view) {
		refresh();
		
	}
	
	/**
	 * Throws away this tab's cached data and reloads it from page 1. The cache slot cleared for
	 * each type must be the one reloadData checks for that type, or the old list would simply be
	 * shown again.
	 */
	public void refresh() {
		
		iPage = 1;
		bPageEnd = false;
		
		// A null shared type means no source has been chosen yet, so the user is asked to refresh
		// the main tab and nothing is reloaded.
		if(FeedAccount.getInstance().getAcctType()==null)
		{
			AlertDialog.Builder alertDialogBuilder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(getActivity());
			}

			alertDialogBuilder.setTitle("Refresh Needed");
			alertDialogBuilder.setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null);
			alertDialogBuilder.show();
			return;
		}
		
		// Clearing the slider entry makes checkSlider fetch it again during reloadData.
		if(bSlider)
		{
			//clear slider tracks
			FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey,null);
		}
		
		// Each type clears the same slot that reloadData tests for null and setTrackItems or
		// setFeedItems later fills.
		switch(mFeedType)
		{
		case AT_SOUNDCLOUD:
			FeedAccount.getInstance().setScTrackArray(null);
			break;
		case AT_MIXCLOUD:
			FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
			break;
		case AT_MUSICFEED:
			FeedAccount.getInstance().setFeedItems(null);
			break;
		case AT_BLOGTALK:
			FeedAccount.getInstance().setFeedItems(null);
			break;
		// AT_MUSICFEED2 holds either a SoundCloud list or a second RSS list depending on the
		// SecondMusicTabType resource, so the same test picks which cache to clear.
		case AT_MUSICFEED2:
			if(this.getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
			{
				FeedAccount.getInstance().setScTrackArray(null);
			} else {
				FeedAccount.getInstance().setFeedItems2(null);
			}
			break;
		case AT_AUDIOMACK:
			FeedAccount.getInstance().setAmTrackArray(null);
			break;
		case AT_AUDIOMACK2:
			FeedAccount.getInstance().setAmTrackArray2(null);
			break;
		case AT_AUDIOMACK3:
			FeedAccount.getInstance().setAmTrackArray3(null);
			break;
		case AT_AUDIOMACK4:
			FeedAccount.getInstance().setAmTrackArray4(null);
			break;
		case AT_AUDIOMACK5:
			FeedAccount.getInstance().setAmTrackArray5(null);
			break;
		default:
			break;
		}
		
		// The view can be gone if the fragment is detached, hence the null check and the catch.
		// The spinner shows until hideLoadingInd or a result handler turns it off.
		try {
			if(this.getView()!=null) {

				((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(true);
			}
			loadingBar.setVisibility(View.VISIBLE);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		reloadData();
		
		// Clears the static header date kept on FeedAccount once the reload has been started.
		FeedAccount.setHeaderDate("");
	}
	
	/**
	 * When no source has been chosen yet, picks the first of SoundCloud, BlogTalkRadio, music feed
	 * and Audiomack whose owner name is non-empty and not "undefined", stores it and loads it.
	 * Whether or not that runs, the ad, the mini player and the slider autoscroll are resumed only
	 * for the visible tab.
	 */
	public void onResume()
	{
		super.onResume();
		
		if(FeedAccount.getInstance().getAcctType() == null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        String scuser = prefs.getString("OWNER_SOUNDCLOUD", "");
	        Log.v(this.getClass().getSimpleName(), "Soundcloud: " + scuser);
	        
	        String btruser = prefs.getString("OWNER_BLOGTALK", "");
	        Log.v(this.getClass().getSimpleName(), "BlogTalkRadio: " + btruser);
	        
	        String msuser = prefs.getString("OWNER_MUSICFEED", "");
	        Log.v(this.getClass().getSimpleName(), "Music Feed: " + msuser);
	        
	        String mcuser = prefs.getString("OWNER_MIXCLOUD", "");
	        Log.v(this.getClass().getSimpleName(), "Mixcloud: " + mcuser);
	        
	        String amuser = prefs.getString("OWNER_AUDIOMACK", "");
	        Log.v(this.getClass().getSimpleName(), "Audio Mack: " + amuser);
	        
	        String audioSource = prefs.getString("OWNER_AUDIOSOURCE", "");
	        Log.v(this.getClass().getSimpleName(), "Audio Source: " + audioSource);
	        
	        // Checked in priority order and the first match wins; each branch loads at once
	        // through reloadData.
	        if(scuser != null && !scuser.equals("") && !scuser.equals("undefined")){
	        	mFeedType = AccountType.AT_SOUNDCLOUD;
	        	mFeedURL = "http://soundcloud.com/" + scuser;
	        	
	        	FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				
				reloadData();
	        } else if(btruser != null && !btruser.equals("") && !btruser.equals("undefined")){
	        	mFeedType = AccountType.AT_BLOGTALK;
	        	mFeedURL = "http://www.blogtalkradio.com/" + btruser + ".rss";
	        	
	        	FeedAccount.getInstance().setAcctType(mFeedType);
	        	FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();
	        } else if(msuser != null && !msuser.equals("") && !msuser.equals("undefined")) {
	        	mFeedType = AccountType.AT_MUSICFEED;
	        	mFeedURL = msuser;
	        	
	        	FeedAccount.getInstance().setAcctType(mFeedType);
	        	FeedAccount.getInstance().setFeedURL(mFeedURL);
				
				reloadData();
	        } else if(amuser != null && !amuser.equals("") && !amuser.equals("undefined")) {
	        	mFeedType = AccountType.AT_AUDIOMACK;
	        	mFeedURL = "http://audiomack.com/" + amuser;
	        	FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
	        	FeedAccount.getInstance().setAudioMack(amuser);
	        	
	        	reloadData();
	        }
		}
    	
    	// A fragment that is not the user-visible tab leaves its ad, mini player and pager
    	// untouched here.
    	if(bVisible == true)
    	{
    		if(bannerAd != null)
    		{
    			bannerAd.onResume();
    		}
    		
    		// With the mini player enabled, it is shown again if the media service still reports
    		// an open player.
    		if(this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
    		{
				//mini player visible?
    			BVActivity activity = (BVActivity)getActivity();
    			if(activity != null && MediaPlayerService.getInstance().isPlayerOpen())
    			{
    				activity.loadMiniPlayer(false,true);
    			}
    		}
    		
    		if(this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
    		{
    			if(pagerView != null)
    			{
    				pagerView.startAutoscroll();
    			}
    		}
    	}
	}
	
	/**
	 * Pauses the banner and the slider autoscroll whenever the fragment leaves the foreground.
	 */
	public void onPause()
	{
		super.onPause();
		
		if(bannerAd != null)
		{
			bannerAd.onPause();
		}
		
		if(this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
		{
			if(pagerView != null)
			{
				pagerView.stopAutoscroll();
			}
		}
	}
	
	/**
	 * Destroys the banner and drops the reference; the scroll listener creates a banner only when
	 * it finds this field null.
	 */
	public void onDestroy()
    {
        super.onDestroy();
        if(bannerAd != null)
        {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        
        if(this.getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
		{
			if(pagerView != null)
			{
				pagerView.stopAutoscroll();
			}
		}
    }
	
	/**
	 * Stores the visibility flag that onResume consults.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	bVisible = isVisibleToUser;
    }
	
	/**
	 * Hides both the progress bar and the pull-to-refresh spinner; the catch covers a view that is
	 * being torn down.
	 */
	private void hideLoadingInd()
	{
		try {
			if(loadingBar != null)
			{
				loadingBar.setVisibility(View.INVISIBLE);
			}

			if(this.getView()!=null) {

				((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Pull-to-refresh takes the same path as the refresh button.
     */
    @Override
    public void onRefresh() {
		refresh();
    }
    
	/**
	 * Shows this tab's tracks. It stops with an error dialog when the device is offline, then lets
	 * checkSlider fetch slider tracks. For the current type it either shows the cached list at
	 * once or starts the matching download task, whose result handler fills the grid. A type with
	 * no case here shows the refresh dialog instead.
	 */
	public void reloadData() {
		
		Log.v(this.getClass().getSimpleName(),"reloadData()");
		
		if(!Connectivity.isNetworkOnline(getActivity())) 
		{
			AlertDialog.Builder alertDialogBuilder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(getActivity());
			}

			alertDialogBuilder.setTitle("Error");
			alertDialogBuilder.setMessage("There was a network error loading the content. Please try again later.").setPositiveButton("OK", null);
			alertDialogBuilder.show();
        	
            return;
		}
		
		// Runs before the grid source is handled, so a separate slider download starts alongside
		// the grid's.
		checkSlider();
        	
		switch(mFeedType)
        {
        // SoundCloud needs a token: an existing one goes straight to loginFinished, otherwise
        // LoginSoundCloudTask logs in first and then calls loginFinished.
        case AT_SOUNDCLOUD:
           	if(FeedAccount.getInstance().getScTrackArray()==null)
    		{
           		if(FeedAccount.getInstance().getScToken() != null)
    			{
    				loginFinished(FeedAccount.getInstance().getScToken());
    				loadingBar.setVisibility(View.VISIBLE);
    				break;
    			} else {
    				//login to soundcloud
                	new LoginSoundCloudTask(this).execute();
                	loadingBar.setVisibility(View.VISIBLE);
            		break;
    			}
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getScTrackArray());
    			break;
    		}
        // Mixcloud lists are cached in the shared dictionary, keyed by the feed URL.
        case AT_MIXCLOUD:
        	if(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL())==null)
    		{
    			new DownloadMixcloudTask(this).execute(FeedAccount.getInstance().getFeedURL());
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
    			break;
    		}
        case AT_MUSICFEED:
        	if(FeedAccount.getInstance().getFeedItems()==null)
    		{
        		Log.v(this.getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
        		
    			new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setFeedItems(FeedAccount.getInstance().getFeedItems(),FeedAccount.getInstance().getFeedImageURL(),mFeedType);
    			break;
    		}
        case AT_BLOGTALK:
        	if(FeedAccount.getInstance().getFeedItems()==null)
    		{
        		Log.v(this.getClass().getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());
        		
    			new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setFeedItems(FeedAccount.getInstance().getFeedItems(),FeedAccount.getInstance().getFeedImageURL(),mFeedType);
    			break;
    		}
        // The same SoundCloud flow as above when the second tab is configured as SoundCloud;
        // otherwise the second RSS feed, with its own cache and URL.
        case AT_MUSICFEED2:
        	if(this.getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
			{
        		if(FeedAccount.getInstance().getScTrackArray()==null)
        		{
               		if(FeedAccount.getInstance().getScToken() != null)
        			{
        				loginFinished(FeedAccount.getInstance().getScToken());
        				loadingBar.setVisibility(View.VISIBLE);
        				break;
        			} else {
        				//login to soundcloud
                    	new LoginSoundCloudTask(this).execute();
                    	loadingBar.setVisibility(View.VISIBLE);
                		break;
        			}
        		} else
        		{
        			setTrackItems(FeedAccount.getInstance().getScTrackArray());
        			break;
        		}
			} else {
				if(FeedAccount.getInstance().getFeedItems2()==null)
        		{
            		Log.v(this.getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());
            		
        			new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL2());
        			loadingBar.setVisibility(View.VISIBLE);
            		break;
        		} else
        		{
        			setFeedItems(FeedAccount.getInstance().getFeedItems2(),FeedAccount.getInstance().getFeedImageURL(),mFeedType);
        			break;
        		}
			}
        // iPage starts at 1 and refresh resets it to 1, so after either of those this requests the
        // first page; later pages come from loadNextFeedPage.
        case AT_AUDIOMACK:
        	if(FeedAccount.getInstance().getAmTrackArray()==null)
    		{
    			audioSource = FeedAccount.getInstance().getAudiomack();
    			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(),iPage));
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArray());
    			break;
    		}
        case AT_AUDIOMACK2:
        	if(FeedAccount.getInstance().getAmTrackArray2()==null)
    		{
        		audioSource = FeedAccount.getInstance().getAudiomack2();
    			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(),iPage));
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
    			break;
    		}
        case AT_AUDIOMACK3:
        	if(FeedAccount.getInstance().getAmTrackArray3()==null)
    		{
        		audioSource = FeedAccount.getInstance().getAudiomack3();
    			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(),iPage));
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
    			break;
    		}
        case AT_AUDIOMACK4:
        	if(FeedAccount.getInstance().getAmTrackArray4()==null)
    		{
        		audioSource = FeedAccount.getInstance().getAudiomack4();
    			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(),iPage));
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
    			break;
    		}
        case AT_AUDIOMACK5:
        	if(FeedAccount.getInstance().getAmTrackArray5()==null)
    		{
        		audioSource = FeedAccount.getInstance().getAudiomack5();
    			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(),iPage));
    			loadingBar.setVisibility(View.VISIBLE);
        		break;
    		} else
    		{
    			setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
    			break;
    		}
        	// Reached for types with no case here, such as AT_AUDIOMACK_DICT.
        	default:
        		AlertDialog.Builder alertDialogBuilder;
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
					alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					alertDialogBuilder = new AlertDialog.Builder(getActivity());
				}

				alertDialogBuilder.setTitle("Refresh Needed");
				alertDialogBuilder.setMessage("Please click Refresh on the Main Tab and try again.").setPositiveButton("OK", null);
				alertDialogBuilder.show();
        		break;
        }
	}
	
	/**
	 * Starts the separate slider download when one is needed. It does nothing without a slider,
	 * and nothing when the slider uses the tab's own source, because DownloadAudioMackTask fills
	 * that slider from page 1. Otherwise, and only while the dictionary entry is still empty, it
	 * requests page 1 of the slider source, limited to MAX_ITEMS_SLIDER tracks.
	 */
	private void checkSlider()
	{
		if(!bSlider)
		{
			return;
		}
		
		if(bSliderSameAcct)
		{
			return;
		}
		
		if(FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey)==null)
		{
	    	new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
				
				@Override
				public void audioMackComplete(String strFeedTitle,JSONArray amTrackArray,String errMessage) {
					// A failed request leaves the entry empty, so the next reloadData tries again.
					// On success the tracks are stored first, then shown if the pager already
					// exists; if not, getView loads them from the dictionary when it creates the
					// slider cell.
					if(amTrackArray == null)
					{
						return;
					}
					
					FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey,amTrackArray);
					
					if(pagerView != null)
					{
						loadSliderContent(amTrackArray);
					}
				}
				
			}, getActivity(), strSliderKey, strSliderSource, null, 1, MAX_ITEMS_SLIDER).execute(FeedAccount.getInstance().getAudioMackTracksURL(strSliderSource, 1));
		}
	}

	/**
	 * Does nothing before the grid view exists.
	 */
	public void scrollToTop() {
		if(itemsListView != null)
		{
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Loads the SoundCloud owner's tracks once a token is available. The track-list URL is first
	 * resolved to a numeric user id, then that user's tracks are requested with the
	 * soundcloud_limit resource as the limit. Each track gets an artist, buy link and source code,
	 * is saved to the database, and the list is shown through setTrackItems.
	 */
	public void loginFinished(Token token)
	{
		// A null token means login failed; an empty adapter clears the grid and the spinners stop.
		if(token == null)
		{
			String[] emptyList = {};
			MusicGridRowAdapter adapter = 
					new MusicGridRowAdapter(MusicGridFragment.this, emptyList, null, null, null);
			
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);
			loadingBar.setVisibility(View.INVISIBLE);
			
			((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);			
			
			return;
		}

		final MusicGridFragment me = this;
		new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {

			@Override
			public void resolveError(Exception ex) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder alertDialogBuilder;
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
							alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
						} else {
							alertDialogBuilder = new AlertDialog.Builder(getActivity());
						}

						alertDialogBuilder.setTitle("Error");
						alertDialogBuilder.setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null);
						alertDialogBuilder.show();
						loadingBar.setVisibility(View.INVISIBLE);
					}

				});
			}

			@Override
			public void resolveResult(long userId) {
				// A non-positive id means the URL did not resolve to a user.
				if(userId <= 0)
				{
					AlertDialog.Builder alertDialogBuilder;
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
						alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						alertDialogBuilder = new AlertDialog.Builder(getActivity());
					}

					alertDialogBuilder.setTitle("Error");
					alertDialogBuilder.setMessage("Failed to retrieve user ID. Please try again later.").setPositiveButton("OK", null);
					alertDialogBuilder.show();
					loadingBar.setVisibility(View.INVISIBLE);
					
					((SwipeRefreshLayout)me.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
					
					return;
				}
				
				// The path is relative; user 42 with a limit of 50 gives
				// "/users/42/tracks?limit=50", and FeedAccount.preformRequest sends it.
				new SoundCloudAPITask("/users/" + userId + "/tracks?limit=" 
	            + getResources().getString(R.string.soundcloud_limit), new SoundCloudAPITask.SoundCloudAPIDelegate() {

					@Override
					public void requestResult(String json) {
						try {
							JSONArray userTracks = new JSONArray(json);
							// The request lists one user's tracks, so the first track's user name
							// is copied onto every track as its artist; an empty array leaves the
							// name "" and setTrackItems receives an empty list.
							String artist_name = "";
							if(userTracks.length() > 0)
							{								
								if(userTracks.getJSONObject(0).optJSONObject("user") != null)
								{
									artist_name = userTracks.getJSONObject(0).getJSONObject("user").getString("username");
								}
							}
							
							for(int i=0; i<userTracks.length(); i++)
							{
				            	JSONObject myTrack = userTracks.getJSONObject(i);
				            	myTrack.put("artist", artist_name);
				            	myTrack.put("buy_link", myTrack.get("purchase_url"));
				            	// Source code 1 matches the SoundCloud code in setAcctType and is
				            	// stored with each database row.
				            	myTrack.put("audioSource", 1);
				            	Log.d(getClass().getSimpleName(), "track: " + myTrack);
				            	addItemToDB(myTrack);
							}
														
							setTrackItems(userTracks);
						} catch (JSONException e) {
							requestError(e);
						}
					}

					@Override
					public void requestError(Exception ex) {

						AlertDialog.Builder alertDialogBuilder;
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
							alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
						} else {
							alertDialogBuilder = new AlertDialog.Builder(getActivity());
						}

						alertDialogBuilder.setTitle("Error");
						alertDialogBuilder.setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null);
						alertDialogBuilder.show();
						loadingBar.setVisibility(View.INVISIBLE);
						
						((SwipeRefreshLayout)me.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
					}
				}).execute();
			}

		}).execute(FeedAccount.getInstance().getScTrackListURL());
		// Turned on once the resolve task has started and turned off by setTrackItems or an error
		// handler.
		loadingBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Turns a JSON track array into the grid. Each object needs an "id", while title, artist and
	 * artwork_url are optional. The scroll position is kept across the adapter swap for later
	 * pages, and the array is stored in the cache slot for mFeedType so reloadData can reuse it
	 * without a download.
	 */
	public void setTrackItems(JSONArray tracks)
	{	
		// A null array means the download failed; the dialog takes the place of a grid update and
		// the spinners are stopped.
		if(tracks == null)
		{
			AlertDialog.Builder alertDialogBuilder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(getActivity());
			}

			alertDialogBuilder.setTitle("Error");
			alertDialogBuilder.setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null);
			alertDialogBuilder.show();
			if(loadingBar!=null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}

			if(this.getView()!=null) {
				((SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
			}
			return;
		}
		
		//reset feed title
		setFeedTitle(FeedAccount.getInstance().getFeedTitle(),this.getView());
		
		int len = tracks.length();
		String[] titleArray = new String[len];
		String[] artistArray = new String[len];
		String[] durationArray = new String[len];
		String[] imageURLArray = new String[len];
		String[] idArray = new String[len];
		
		try {
			for(int i=0; i<len; i++)
	        {
	        	JSONObject myTrack = tracks.getJSONObject(i);
	        	// getString throws when "id" is missing, which sends the whole list to the error
	        	// dialog below and leaves the grid unchanged.
	        	idArray[i] = myTrack.getString("id");
	        	if(myTrack.has("title"))
	        	{
	        		titleArray[i] = myTrack.getString("title");
	        	}
	        	if(myTrack.has("artist"))
	        	{
	        		artistArray[i] = myTrack.getString("artist");
	        	}
	        	if(myTrack.has("artwork_url"))
	        	{
	        		imageURLArray[i] = myTrack.getString("artwork_url");
	        	}

	        	// Duration arrives in milliseconds and becomes m:ss with a zero-padded second:
	        	// 215000 gives 215 seconds, minute 3 and second 35, so "3:35"; 65000 gives "1:05".
	        	// A missing or non-numeric duration only affects that entry.
	        	try {
	            	int milliSecond = myTrack.getInt("duration");
					long second = (milliSecond / 1000) % 60;
					long minute = (milliSecond / 1000) / 60;
					durationArray[i] = minute + ":" + ((second < 10) ? (0 + "") + second : "" + second);
	        	} catch (Exception e)
	        	{
	        		e.printStackTrace();
	        	}

	        }    
		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (JSONException e){
			e.printStackTrace();
			
			AlertDialog.Builder alertDialogBuilder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(getActivity());
			}

			alertDialogBuilder.setTitle("Error");
			alertDialogBuilder.setMessage("Failed to retrieve tracks. Please try again later.").setPositiveButton("OK", null);
			alertDialogBuilder.show();
			loadingBar.setVisibility(View.INVISIBLE);
			
			((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
			
			return;
		}
		
		// The saved state holds the scroll position and must be taken before setAdapter resets it.
		Parcelable state = itemsListView.onSaveInstanceState();
		
		MusicGridRowAdapter adapter = 
				new MusicGridRowAdapter(MusicGridFragment.this, titleArray, imageURLArray, artistArray, idArray);
		
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);
		
		// Later pages restore the old position so appending tracks does not jump the grid back to
		// the top; page 1 starts at the top.
		if(iPage > 1)
		{
			itemsListView.onRestoreInstanceState(state);
		}
		
		if(loadingBar!=null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}

		if(this.getView()!=null) {

			((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
		}
		
		// For paged Audiomack sources the array already holds every page loaded so far, so the
		// cache keeps the full list.
		switch(mFeedType)
        {
        case AT_SOUNDCLOUD:
           	FeedAccount.getInstance().setScTrackArray(tracks);
           	break;
        case AT_MIXCLOUD:
        	FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), tracks);
        	break;
        case AT_AUDIOMACK:
        	FeedAccount.getInstance().setAmTrackArray(tracks);
        	break;
        case AT_AUDIOMACK2:
        	FeedAccount.getInstance().setAmTrackArray2(tracks);
        	break;
        case AT_AUDIOMACK3:
        	FeedAccount.getInstance().setAmTrackArray3(tracks);
        	break;
        case AT_AUDIOMACK4:
        	FeedAccount.getInstance().setAmTrackArray4(tracks);
        	break;
        case AT_AUDIOMACK5:
        	FeedAccount.getInstance().setAmTrackArray5(tracks);
        	break;
		default:
        	break;
        }
	}
	
	/**
	 * Fills the grid from parsed RSS items, each a map from tag names, and "tag:attribute" keys,
	 * to text. The list and feed image are cached first, in the second-feed slot for AT_MUSICFEED2
	 * and in the first slot otherwise. Titles, authors, images and durations are then derived per
	 * item.
	 */
	@SuppressLint("InlinedApi")
	public void setFeedItems(List<Map<String, String>> locations, String feedImageURL,AccountType feedType)
	{
		// A null list means the download or parse failed.
		if(locations == null)
		{
			AlertDialog.Builder alertDialogBuilder;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				alertDialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(getActivity());
			}

			alertDialogBuilder.setTitle("Network Error");
			alertDialogBuilder.setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null);
			alertDialogBuilder.show();
			loadingBar.setVisibility(View.INVISIBLE);
			
			((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
			
			return;
		}
		
		if(feedType == AccountType.AT_MUSICFEED2)
		{
			FeedAccount.getInstance().setFeedItems2(locations);
			FeedAccount.getInstance().setFeedImageURL(feedImageURL);
		} else {
			FeedAccount.getInstance().setFeedItems(locations);
			FeedAccount.getInstance().setFeedImageURL(feedImageURL);
		}
		
		int len = locations.size();
		String[] titleArray = new String[len];
		String[] artistArray = new String[len];
		String[] durationArray = new String[len];
		String[] imageURLArray = new String[len];
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		
		for(int i=0; i<len; i++){
			
			Map<String,String> track = locations.get(i);
			// The author is dc:creator, or itunes:author when that is missing or empty.
			String author = track.get("dc:creator");
			if(author == null || author.equalsIgnoreCase(""))
			{
				author = track.get("itunes:author");
			}

			titleArray[i] = track.get("title");
			artistArray[i] = author;
			
			// An item's own itunes:image href wins over the feed-level image, and the "1400x1400"
			// size token in either URL is swapped for "600x600".
			String image = track.get("itunes:image:href");
			if(image == null)
			{
				image = feedImageURL;
			}
			
			if(image != null)
			{
				imageURLArray[i] = image.replace("1400x1400", "600x600");
			}
			
			try {

				String strDuration = track.get("itunes:duration");
				// Two duration formats. Normally the value is parsed as HH:mm:ss and hours fold
				// into minutes, so "01:02:03" gives 62 minutes and 3 seconds, "62:03". For feed
				// URLs containing either host word tested below, the value is a count of seconds,
				// so "125" gives 2 minutes and 5 seconds, "2:05". Any value that fails to parse
				// leaves an empty string.
				if(strDuration != null)
				{
					if(!FeedAccount.getInstance().getFeedURL().contains("podomatic") && !FeedAccount.getInstance().getFeedURL().contains("spreaker"))
					{
						Date date;

						date = sdf.parse(strDuration);

						Calendar c = Calendar.getInstance();
						c.setTime(date);

						int second = c.get(Calendar.SECOND) % 60;
						int minute = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) * 60;

						strDuration = minute + ":" + ((second < 10) ? (0 + "") + second : "" + second);
						durationArray[i] = strDuration;
					} else {
						//convert seconds to minutes:seconds
						int minutes = Integer.parseInt(strDuration) / 60;
						float seconds = Math.round(Float.parseFloat(strDuration) - (minutes*60));
						strDuration = minutes + ":" + ((seconds < 10) ? (0 + "") + (int)seconds : "" + (int)seconds);
						durationArray[i] = strDuration;
					}
				}

			} catch (Exception e1) {
				durationArray[i] = "";
			}
		}
		
		// The same scroll keeping as in setTrackItems; no ids are passed, so feed items are never
		// looked up as local image files.
		Parcelable state = itemsListView.onSaveInstanceState();
		
		MusicGridRowAdapter adapter =
				new MusicGridRowAdapter(MusicGridFragment.this, titleArray, imageURLArray, artistArray, null);
		
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);
		
		if(iPage > 1)
		{
			itemsListView.onRestoreInstanceState(state);
		}
		
		loadingBar.setVisibility(View.INVISIBLE);

		if(this.getView()!=null) {

			((SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
		}
	}
	
	/**
	 * Maps the tapped cell to a track index and starts playback or a mixtape screen. With a
	 * slider, cells 2 and 3 are the slider and its hidden partner, so positions above 3 move down
	 * by two: cell 4 becomes track 2, while cells 0 and 1 keep their index. This tab's type and
	 * URL are written back to FeedAccount first because they may have been replaced since this tab
	 * loaded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if(bSlider && position > 3)
		{
			position = position - 2;
		}
		
		FeedAccount.getInstance().setSelectionIndex(position);
		
		// SoundCloud keeps its address as the track-list URL; every other type uses the feed URL.
		if(mFeedType == AccountType.AT_SOUNDCLOUD)
		{
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
		} else {
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}
		
		JSONObject selectedTrack = null;
		// Only Audiomack lists are inspected; a track carrying a "tracks" array is a mixtape.
		if(mFeedType == AccountType.AT_AUDIOMACK)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArray().optJSONObject(position);
		} else if(mFeedType == AccountType.AT_AUDIOMACK2)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(position);
		} else if(mFeedType == AccountType.AT_AUDIOMACK3)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(position);
		} else if(mFeedType == AccountType.AT_AUDIOMACK4)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(position);
		} else if(mFeedType == AccountType.AT_AUDIOMACK5)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(position);
		} else if(mFeedType == AccountType.AT_AUDIOMACK_DICT)
		{
			selectedTrack = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position);
		}
		
		boolean bMixtape = selectedTrack != null && selectedTrack.has("tracks");
		
		// The mixtape screen is used only when bMixtapeList is "Y"; otherwise mixtapes take the
		// song path below.
		if(bMixtape && getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y"))
		{
			//This is a mixtape
			startActivity(
					new Intent(getActivity(), MixtapeActivity.class).
					putExtra("accttype", "").
					putExtra("btnBack", mBackButton).
					putExtra("origin", this.getClass().getSimpleName()));
		} else {
			// The player-side type and index are set here, separately from the browsing type and
			// index set above.
			FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
			FeedAccount.getInstance().setSelectionIndexPlayer(position);
			
			if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			{
				BVActivity activity = (BVActivity)getActivity();
				if(activity != null)
				{
					activity.loadMiniPlayer(true, false);
				}
			} else {
				startActivity(
						new Intent(getActivity(), MusicPlayerActivity.class).
						putExtra("accttype", "").
						putExtra("btnBack", mBackButton).
						putExtra("origin", this.getClass().getSimpleName()));
			}
		}
	}
	
	/**
	 * Downloads one page of Audiomack tracks and returns the list the grid should show. The
	 * request is a signed GET built with the clientID_AM and clientSecret_AM resources. The
	 * response's "results" array is filtered and each track is normalized into the fields
	 * setTrackItems and addItemToDB read. Page 1 starts a new list; later pages copy the cached
	 * list for this type and append to it, and an empty page marks the end of paging.
	 */
	public class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {
    	
    	private MusicGridFragment activity;    	
		private String title;
		
		public DownloadAudioMackTask(MusicGridFragment activity)
		{			
			this.activity = activity;
			title = null;
		}

		@Override
		protected JSONArray doInBackground(String... song_url) {
			
			// The fragment may already be detached when the background work starts; the title then
			// falls back to "".
			if(getActivity() != null)
			{
				title = getActivity().getResources().getString(R.string.musictitle);
			}
			
			if(title == null)
			{
				title = "";
			}
			
			// Offline returns null, which onPostExecute treats like an empty result and only hides
			// the spinners.
			if (!Connectivity.isNetworkOnline(getActivity()))
				return null;
			
			String url = song_url[0];
			Log.i(this.getClass().getSimpleName(), "Load AudioMack URL: " + url);
			
			JSONArray tracks = null;
		    try  
		    { 							
		 		OAuthRequest request=new OAuthRequest(
		 				url,
		 				getActivity().getResources().getString(R.string.clientID_AM), 
		 				getActivity().getResources().getString(R.string.clientSecret_AM),
		 				"");

		 		request.setRequestMethod("GET");
		 		String strResponse = request.sendRequest();

		 		if(strResponse == null || strResponse=="")
				{
		 			return null;
				}

		        String json = Http.formatJSON(strResponse); 
		        Log.i(this.getClass().getSimpleName(), "json=" + json);

		        JSONObject parent = new JSONObject(json);
		        tracks = parent.getJSONArray("results");
		        		        
		        if(tracks.length() > 0)
		        {
		        	// The escaped "\/" sequences in the image address become plain slashes, and
		        	// the first track gets a user.avatar_url, the same place the Mixcloud task
		        	// puts the uploader's picture.
		        	String strProfileImage = tracks.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/", "/");
		        	tracks.getJSONObject(0).put("user",new JSONObject().put("avatar_url", strProfileImage));
	        		
	        		// The uploader's name becomes the title only when the musictitle resource is
	        		// empty.
	        		if(title.equals(""))
		        	{
	        			title = tracks.getJSONObject(0).getJSONObject("uploader").getString("name");
		        	}
	        		
		        	JSONArray pageArrayNew;
	        		JSONArray sliderArray = new JSONArray();
	        		//if page > 1, get existing data
		        	if(iPage > 1)
		        	{
		        		switch(mFeedType)
		        		{
			        	case AT_AUDIOMACK:
			        		pageArrayNew = FeedAccount.getInstance().getAmTrackArray();
			        		break;
			        	case AT_AUDIOMACK2:
			        		pageArrayNew = FeedAccount.getInstance().getAmTrackArray2();
			        		break;
			        	case AT_AUDIOMACK3:
			        		pageArrayNew = FeedAccount.getInstance().getAmTrackArray3();
			        		break;
			        	case AT_AUDIOMACK4:
			        		pageArrayNew = FeedAccount.getInstance().getAmTrackArray4();
			        		break;
			        	case AT_AUDIOMACK5:
			        		pageArrayNew = FeedAccount.getInstance().getAmTrackArray5();
			        		break;
		        		default:
		        			pageArrayNew = new JSONArray();
		        			break;
		        		}
		        		// Rebuilding the array from its text gives an independent copy, so
		        		// appending does not alter the cached list before setTrackItems stores the
		        		// merged result.
		        		pageArrayNew = new JSONArray(pageArrayNew.toString());
		        	} else {
		        		pageArrayNew = new JSONArray();
		        	}
		        	
			        for(int i=0; i < tracks.length(); i++)
			        {		        	
			        	JSONObject myTrack = tracks.getJSONObject(i);
			        	
			        	//Exclude SoundCloud Tracks
			        	if(myTrack.has("streaming_url"))
			        	{
			        		// Tracks streamed from SoundCloud are kept only when they carry a
			        		// non-empty download_url. Skipped tracks still use up a loop index,
			        		// which counts toward the slider range below.
			        		if(myTrack.getString("streaming_url").contains("soundcloud"))
			        		{
			        			if(!myTrack.getString("download_url").equalsIgnoreCase(""))
			        			{
			        				//SoundCloud URI works for download URL - allowed
			        			} else {
			        				//SoundCloud URI does NOT work for streaming or download URL - NOT allowed
			        				continue;
			        			}
			        		}
			        	}
			        	
			        	// The permalink is built from the uploader's slug and the track's slug.
			        	String strPermaLink = "https://www.audiomack.com/song/" + myTrack.getJSONObject("uploader").getString("url_slug") + "/" + myTrack.getString("url_slug");			        	
			        	String strImage = myTrack.getString("image").replace("\\/", "/");		        		        		
		        		double duration = 0;
		        		
		        		if(myTrack.has("duration"))
		        		{
		        			String dur = myTrack.getString("duration");
			        		if(dur != null && !dur.equalsIgnoreCase(""))
				        	{
				        		// Duration arrives in seconds as text and is stored in
				        		// milliseconds, so "215" becomes 215000.0; a missing or empty
				        		// value gives 0.
				        		duration = Double.parseDouble(dur) * 1000;
				        	}
		        		}
		        		
		        		// Local flag that hides the field of the same name. On page 1 of a
		        		// same-account slider, loop indexes 1 through MAX_ITEMS_SLIDER go to the
		        		// slider and the rest to the grid; with the default of 10, index 0 and
		        		// indexes 11 and up stay in the grid.
		        		boolean bSlider = (activity.bSlider == true && activity.bSliderSameAcct == true && iPage == 1 && i >= 1 && i <= activity.MAX_ITEMS_SLIDER);
		        			
		        		// Slider tracks prefer the song image, then the original; any track then
		        		// falls back to the playlist image, and when none of the three exists the
		        		// plain image field set above is kept.
		        		if(myTrack.optJSONObject("images") != null)
		        		{
		        			if(bSlider && myTrack.getJSONObject("images").optJSONObject("song") != null)
		        			{
		        				strImage = myTrack.getJSONObject("images").getJSONObject("song").getString("filename");
		        			} else if(bSlider && myTrack.getJSONObject("images").optJSONObject("original") != null) {
		        				strImage = myTrack.getJSONObject("images").getJSONObject("original").getString("filename");
		        			} else if(myTrack.getJSONObject("images").optJSONObject("playlist") != null) {
		        				strImage = myTrack.getJSONObject("images").getJSONObject("playlist").getString("filename");
		        			}
		        			
		        			strImage = strImage.replace("\\/", "/");
		        		}
		        		
		        		// Rewrites the fields that setTrackItems and addItemToDB read: id and
		        		// title as strings, duration in milliseconds, a web permalink,
		        		// artist_name, and the chosen image as both artwork sizes.
		        		myTrack.put("id", myTrack.getString("id"));
		        		myTrack.put("title", myTrack.getString("title"));
			        	myTrack.put("duration", duration);
		        		myTrack.put("permalink_url", strPermaLink);
		        		myTrack.put("artist_name", myTrack.getString("artist"));			        		
		        		myTrack.put("artwork_url", strImage);
		        		myTrack.put("artwork_url_large", strImage);
		        		// Source code 6 matches the Audiomack code in setAcctType and is stored
		        		// with each database row.
		        		myTrack.put("audioSource", 6);
		    	        
		        		if(bSlider)
		        		{
		        			sliderArray.put(myTrack);
		        		} else {
		        			pageArrayNew.put(myTrack);
		        		}
		    	        		    	        
		    	        // Slider tracks and grid tracks alike are written to the database.
		    	        addItemToDB(myTrack);
		    	        
			        }
			        
			        // The slider list is stored only for page 1 of a same-account slider; bSlider
			        // here is the fragment's field again, since the loop's local is out of scope.
			        if(bSlider && activity.bSlider == true && activity.bSliderSameAcct == true && iPage == 1)
			        {
			        	FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey,sliderArray);
			        }
			        
			        return pageArrayNew;
		        } else {
		        	// With no results, paging stops and onPostExecute only hides the spinners,
		        	// leaving the grid as it was.
		        	bPageEnd = true;
		        	return null;
		        }
		    	
		    } catch(JSONException e){
		    	e.printStackTrace();
		    	return null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			} 
		    
			return tracks;
		}
		
		/**
		 * Runs on the main thread; clearing bPageLoading in both branches lets the scroll listener
		 * request the next page.
		 */
		protected void onPostExecute(JSONArray tracks) {
			
			if(tracks != null)
            {
            	bPageLoading = false;
            	activity.setTrackItems(tracks);
            	activity.setFeedTitle(title, MusicGridFragment.this.getView());
        	} else {
        		bPageLoading = false;
        		activity.hideLoadingInd();
        	}
		}
	}
	
	/**
	 * Downloads a Mixcloud cloudcast list over a plain URLConnection, reads the whole body and
	 * takes its "data" array. Each entry is rewritten into the track fields setTrackItems reads:
	 * slug as id, name as title, audio_length as duration in milliseconds, the user's name as
	 * artist, and the 320 and 640 pictures as the two artwork sizes.
	 */
	public class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {
    	
    	private MusicGridFragment activity;
		private String title;
		
		public DownloadMixcloudTask(MusicGridFragment activity)
		{
			this.activity = activity;
			title = null;
		}

		@Override
		protected JSONArray doInBackground(String... song_url) {

			title = getActivity().getResources().getString(R.string.musictitle);
			if(title == null)
			{
				title = "";
			}
			
			String url = song_url[0];
			String strResponse = "";
			
			InputStream responseStream = null;
			JSONArray tracks = null;
		    try  
		    { 
		    	URL urlFeed = new URL(url);
		    	URLConnection httpsConn = urlFeed.openConnection();
		        httpsConn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds)); // 20-second connection timeout
		        httpsConn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds)); // 20-second read timeout
		        
		        responseStream = (InputStream)httpsConn.getInputStream();
		        
		        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
	            String line = "";
	            while ((line = reader.readLine()) != null) {
	            	strResponse+=line;
	            }
	            
	            reader.close();
	            
		        String json = Http.formatJSON(strResponse); 
		        Log.i(this.getClass().getSimpleName(), "json=" + json);
		        	    	    
		    	JSONObject parent = new JSONObject(json);
	            tracks = parent.getJSONArray("data");
		        
		        // The first entry's user gets avatar_url from its 640-pixel picture, the same
		        // field the Audiomack task fills.
		        tracks.getJSONObject(0).getJSONObject("user").put("avatar_url", tracks.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("640wx640h"));
		        
		        if(title.equals(""))
	        	{
	        		title = tracks.getJSONObject(0).getJSONObject("user").getString("name");
	        	}
		        
		        String permaLink;
		        double duration = 0;		      
		        	    	    	        
		        // Each entry's web permalink is the site root followed by its key.
		        for(int i=0; i < tracks.length(); i++)
		        {
		        	permaLink = "https://www.mixcloud.com" + tracks.getJSONObject(i).getString("key");			        	
	        		
		        	if(tracks.getJSONObject(i).has("audio_length"))
	        		{
		        		duration = Double.parseDouble(tracks.getJSONObject(i).getString("audio_length")) * 1000;
	        		}
	        		
	        		tracks.getJSONObject(i).put("id", tracks.getJSONObject(i).getString("slug"));
	        		tracks.getJSONObject(i).put("title", tracks.getJSONObject(i).getString("name"));
	        		tracks.getJSONObject(i).put("duration", duration);
	        		tracks.getJSONObject(i).put("permalink_url", permaLink);
	        		tracks.getJSONObject(i).put("artist", tracks.getJSONObject(i).getJSONObject("user").getString("name"));
	        		tracks.getJSONObject(i).put("artist_name", tracks.getJSONObject(i).getJSONObject("user").getString("name"));			        		
	        		tracks.getJSONObject(i).put("artwork_url", tracks.getJSONObject(i).getJSONObject("pictures").getString("320wx320h"));
	        		tracks.getJSONObject(i).put("artwork_url_large", tracks.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
		        }
		        	    	
		        return tracks;
		        
		    } catch(JSONException e){
		    	e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
		    } finally {
	            if (responseStream != null) {
	                try {
	                    responseStream.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }
			return tracks;
		}

        /**
         * Only a non-null list updates the grid and title.
         */
        protected void onPostExecute(JSONArray tracks) {
        	
			if(tracks != null)
            {
				activity.setTrackItems(tracks);
				activity.setFeedTitle(title, MusicGridFragment.this.getView());
        	}
		}
	}
	
	/**
	 * Logs in to SoundCloud on a worker thread and hands the resulting token, or null on failure,
	 * to loginFinished on the main thread.
	 */
	public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
    	
    	private MusicGridFragment fragment;
    	
		public LoginSoundCloudTask(MusicGridFragment fragment)
		{
			this.fragment = fragment;
		}
		
		@Override
		protected Token doInBackground(String... noparams) {
			try {
				FeedAccount.getInstance().loginSoundCloud();
			} catch (IOException e) {
				// doInBackground runs off the main thread, so the progress bar is hidden through
				// runOnUiThread.
				getActivity().runOnUiThread(new Runnable()   
	            {
	                public void run()  
	                {
	                	loadingBar.setVisibility(View.INVISIBLE);
	                }
	            });
				return null;
			}
			return FeedAccount.getInstance().getScToken();
		}

        protected void onPostExecute(Token token) {
        	fragment.loginFinished(token);
		}
	}
	
	/**
	 * Sends one SoundCloud API request on a worker thread. An IOException posts requestError to
	 * the main looper and yields null, which onPostExecute skips; a non-null body goes to
	 * requestResult.
	 */
	public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {
    	
    	private String request;
    	private SoundCloudAPIDelegate delegate;
		
		public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate)
		{
			super();
			this.request = request;
			this.delegate = delegate;
		}
		
		@Override
		protected String doInBackground(String... noparams) {
			try {
				// The request path comes from the constructor; the arguments given to execute are
				// not read.
				return FeedAccount.getInstance().preformRequest(this.request);
			} catch (final IOException e) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.requestError(e);
					}
				});
				return null;
			}
		}

        protected void onPostExecute(String json) {
			if(json != null)
            {
				delegate.requestResult(json);
        	}
		}
		
		/**
		 * Both callbacks arrive on the main thread, so implementations may touch views directly.
		 */
		public static interface SoundCloudAPIDelegate{
			public void requestError(Exception e);
			public void requestResult(String json);
		}
	}
	
	/**
	 * Resolves a profile URL to a numeric id on a worker thread. resolveResult runs on the main
	 * thread from onPostExecute, but resolveError is called directly from doInBackground on the
	 * worker thread, so implementations must post their own UI work, as loginFinished does.
	 */
	public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {
    	
    	private SoundCloudAPIResolveDelegate delegate;
		
		public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate)
		{
			super();
			this.delegate = delegate;
		}
		
		@Override
		protected Long doInBackground(String... url) {
			try {
				return FeedAccount.getInstance().preformResolve(url[0]);
			} catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}
		}

        /**
         * A null id after an error skips resolveResult, so the delegate hears only about the
         * error.
         */
        protected void onPostExecute(Long resolveID) {
			if(resolveID != null)
            {
				delegate.resolveResult(resolveID);
        	}
		}
		
		public static interface SoundCloudAPIResolveDelegate{
			public void resolveError(Exception e);
			public void resolveResult(long resolveID);
		}
	}
	
	/**
	 * Downloads an RSS feed and pull-parses its items into maps. Inside an item, each element's
	 * text is stored under its tag name and each attribute under "tag:attribute"; before the first
	 * item only the channel title and itunes:image are captured. Items without a media URL are
	 * dropped, and when saving or search is allowed every kept item is also written to the
	 * database.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
    	
    	private MusicGridFragment activity;
    	private String title;
    	private String feedImageURL;
		
		public DownloadRSSTask(MusicGridFragment activity)
		{			
			this.activity = activity;
			title = null;
			feedImageURL = null;
		}
		
        // Do the long-running work in here
		@Override
		protected List<Map<String,String>> doInBackground(String... feedURL) {
			
			// locations is the map of the item currently open and is null between items;
			// locationArray is created on the START_DOCUMENT event.
			Map<String, String> locations = null;
			List<Map<String,String>> locationArray = null;
			
			String strResponse = "";
			
			String url = feedURL[0];
			
			title = getActivity().getResources().getString(R.string.musictitle);
			if(title == null)
			{
				title = "";
			}

			//get RSS feed
			BufferedReader reader = null;
			try {
				// The lines are joined without their line breaks. Any read failure returns null,
				// which setFeedItems reports as a network error.
				reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
	            String line = "";
	            while ((line = reader.readLine()) != null) {
	            	strResponse+=line;
	            }
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
            
			try {
				String strSecondMusicTab = getActivity().getResources().getString(R.string.SecondMusicTabType);

	            // Code 2 marks BlogTalkRadio, either as the main source or as the second tab's
	            // configured type, and code 3 marks any other feed; the same numbers become the
	            // database audioSource. For code 2 exactly one leading character is dropped before
	            // parsing, and an empty response throws there, so the catch returns null.
	            int xmlRequestType = (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK  || (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2  && strSecondMusicTab.equalsIgnoreCase("blogtalkradio")) ) ? 2 : 3;
	            //Blog Talk Radio Hack
	            if(xmlRequestType == 2)
	            {
	            	//remove first character
	            	strResponse = strResponse.substring(1);
	            } 
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

	            XmlPullParser xpp = factory.newPullParser();
	    	     // With namespace processing off, getName returns prefixed names whole, such as
	    	     // "itunes:image", which every tag comparison below relies on.
	    	     xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            xpp.setInput( new StringReader ( strResponse ) ); // pass input whatever xml you have
	            int eventType = xpp.getEventType();
	            String currentTag = "";
	            String lastTag = "";
	            String key;
	            String val;
	            String strTrackId;
	            Date date;
	            
	            while (eventType != XmlPullParser.END_DOCUMENT)  {
	             // getName is null on text events, so lastTag holds the name from the event just
	             // before; for text that directly follows a start tag, that is the element's own
	             // name.
	             currentTag = xpp.getName();
	             switch (eventType){
	              case XmlPullParser.START_DOCUMENT:
	            	  locationArray = new ArrayList<Map<String,String>>();
	                break;
	              case XmlPullParser.START_TAG:
	            	  
	            	  if(locations != null)
	            	  {
	            		  // Attributes of any element inside an item are stored as
	            		  // "tag:attribute"; an itunes:image element with an href inside an item
	            		  // becomes the "itunes:image:href" key that setFeedItems reads.
	            		  int count = xpp.getAttributeCount();
		            	  for(int i=0; i<count; i++)
		            	  {
		            		  key = xpp.getAttributeName(i);
		            		  val = xpp.getAttributeValue(null, key);
		            		          		  
		            		  locations.put(currentTag + ":" + key, val);
		            	  }
	            	  }
	            	                			
					// Before the first item, the first title element supplies the feed title when
					// musictitle is empty; nextText consumes that text, so it is not seen again as
					// a text event.
					if(title.equals("") && currentTag.equalsIgnoreCase("title") && locations == null)
					{
						title = xpp.nextText();
	        	  	}

					// The channel-level image, with the same size-token swap that setFeedItems
					// applies.
					if(currentTag.equalsIgnoreCase("itunes:image") && locations == null)
					{
						String imageHref = xpp.getAttributeValue(null, "href");
						if(imageHref != null)
						{
							feedImageURL = imageHref.replace("1400x1400", "600x600");
						}
					}

	            	// Each item element starts a new map; the null check ignores an item tag met
	            	// while another item is still open.
	            	if(currentTag.equalsIgnoreCase("item") && locations == null){
	                	  // create a new instance of location
	            		locations = new HashMap<String,String>();
	                }
	            	
	            	if(locations != null)
	            	{
	            		// The first media:content or enclosure url seen in an item becomes its
	            		// media URL, and later ones are ignored.
	            		if(currentTag.equalsIgnoreCase("media:content") && !locations.containsKey("media:url"))
		            	{
		            		locations.put("media:url", xpp.getAttributeValue(null, "url"));
		            		Log.v(this.getClass().getSimpleName(), "Media URL: " + xpp.getAttributeValue(null, "url"));
		            	}
		            	
		            	if(currentTag.equalsIgnoreCase("enclosure") && !locations.containsKey("media:url"))
		            	{
		            		locations.put("media:url", xpp.getAttributeValue(null, "url"));
		            		Log.v(this.getClass().getSimpleName(), "Media URL: " + xpp.getAttributeValue(null, "url"));
		            	}
	            	}
	                    	            	
	               break;
	              case XmlPullParser.TEXT:
	            	  
	            	// Stores non-whitespace text under the preceding tag name, so a title element
	            	// inside an item sets "title"; a repeated tag overwrites the earlier value.
	            	if(lastTag != null && locations != null)
	            	{
	            		if(!xpp.isWhitespace())
	            		{
	            			locations.put(lastTag, xpp.getText());
	            		}
	            	}
	                
	            	break;
	              case XmlPullParser.END_TAG:
	            	  
	               if(locations != null)
	               {
	            	   int count = xpp.getAttributeCount();
	            	   for(int i=0; i<count; i++)
	            	   {
	            		   key = xpp.getAttributeName(i);
	            		   val = xpp.getAttributeValue(null, key);
	            		          		   
	            		   locations.put(lastTag + ":" + key, val);
	            	   }
	               }
	               	
	               // At the end of an item the map is kept only if a media URL was found; it is
	               // then released, so text between items is not stored.
	               if(xpp.getName().equalsIgnoreCase("item") && locations != null){
	                  // add location object to Array
	            	   if(locations.containsKey("media:url") && locationArray != null)
	            	   {
		            	   locationArray.add(locations);
		            	   
		            	   if(activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y"))
		            	   {
		            		   try {
		            			   // The track id keeps only the guid's digits, so "ep-12/34"
		            			   // becomes "1234". A missing guid, or a pubDate not matching the
		            			   // weekday, day, month, year, time and zone pattern, throws into
		            			   // the catch; the database row is skipped while the item stays
		            			   // in the list.
		            			   strTrackId = locations.get("guid").replaceAll("[\\D]", "");
		            			   
		            			   //convert pubDate string to date
		            			   SimpleDateFormat dt = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);
		            	           date = dt.parse(locations.get("pubDate"));
		            	           
		            	           String strAuthor = locations.get("dc:creator");
		            	           if(strAuthor == null || strAuthor.equalsIgnoreCase(""))
		            	           {
		            	        	   strAuthor = locations.get("itunes:author");
		            	           }
		            	           
		            	           JSONObject newTrack = new JSONObject();
		            	           newTrack.put("id", strTrackId);
		            	           newTrack.put("audioSource", xmlRequestType);
		            	           newTrack.put("artist", strAuthor);
		            	           newTrack.put("title", locations.get("title"));
		            	           newTrack.put("artwork_url", locations.get("itunes:image:href"));
		            	           newTrack.put("permalink_url", locations.get("link"));
		            	           newTrack.put("released", date.getTime());
		            	           newTrack.put("buy_link", "");
		            	           newTrack.put("streaming_url", locations.get("media:url"));
		            	           
		            	           Log.d(this.getClass().getSimpleName(), "track: " + newTrack);
		            	           addItemToDB(newTrack);
		            			   
		            	       } catch (Exception e) {
							        e.printStackTrace();
							   }
		            	   }
	            	   }	                  
	                   locations = null;
	               } 
	               break;
	             }
	             lastTag = currentTag;
	             eventType = xpp.next();
	            }	    
			}
			catch (Exception e1){
				e1.printStackTrace();
				return null;
			}

			return locationArray;
			
		}

        /**
         * setFeedItems caches the list under mFeedType and fills the grid. The title then falls
         * back to the app name, has the two fixed suffix strings removed and is applied.
         */
        protected void onPostExecute(List<Map<String,String>> locationArray) {

        	activity.setFeedItems(locationArray,feedImageURL,mFeedType);
			
			if(title == null || title.equals(""))
			{
				title = getResources().getString(R.string.app_name);
			}
			
			title = title.replace("| Blog Talk Radio Feed", "");
			title = title.replace("| Spreaker", "");

			activity.setFeedTitle(title, MusicGridFragment.this.getView());
		}
	} 
	
	/**
	 * Grid adapter over parallel arrays of titles, artists, image URLs and optional ids. It
	 * creates a new cell on every call without reusing convertView, and with a slider it inserts
	 * two extra cells at positions 2 and 3.
	 */
	public class MusicGridRowAdapter extends BaseAdapter
	{
		private String[] titleArray;
		private String[] artistArray;
		private String[] imageURLArray;
		private String[] idArray;
		private Fragment fragment;

		public MusicGridRowAdapter(Fragment fragment, String[] titleArray, String[] imageURLArray,String[] artistArray, String[] idArray)
		{
			setFragment(fragment);
			this.titleArray = titleArray;		
			this.artistArray = artistArray;
			this.imageURLArray = imageURLArray;
			this.idArray = idArray;
			// The shared inflater is filled here if still null; getActivity can be null while the
			// fragment is detached.
			if(inflater == null)
			{
				if(getActivity() != null) {
					inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
			}
		}

		@Override
		public int getCount() {			
			// At least one cell is reported even for an empty list, and a slider adds two, so 12
			// titles give 14 cells.
			int orig = Math.max(titleArray.length, 1);
			return bSlider==true ? orig + 2 : orig;
		}

		@Override
		public Object getItem(int position) {
			// Item and id are simply the position; onItemClick maps positions to tracks itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Position 2 becomes the slider cell, a square as wide as the grid, and position 3 a
		 * hidden cell. Every other position is a track tile, shifted down by two when a slider is
		 * present so the arrays are indexed correctly. Errors are printed and the cell is returned
		 * as far as it was built.
		 */
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			
			if(parent != null)
			{
				try
				{
					if(bSlider && (position >= 2 && position <= 3))
					{
						if(position == 2)
						{
							convertView = inflater.inflate(R.layout.categories_item_slider, parent, false);
							ViewGroup.LayoutParams layout = convertView.getLayoutParams();
							layout.height = itemsListView.getWidth();
							layout.width = itemsListView.getWidth();

							if(bSlider)
							{
								// The pager reference is refreshed each time the slider cell is
								// built, and the fragment is added as its page-change listener so
								// swipes reach onPageScrollStateChanged.
								pagerView = (ExtendedViewPager) convertView.findViewById(R.id.pagerView);
								pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener) this.fragment);
								
								if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y"))
								{
									pagerView.enableAutoScroll((BVActivity)getActivity(),AUTOSCROLL_SECS);
								}
								
								// If the slider tracks are already cached they are shown now;
								// otherwise checkSlider's callback shows them once they arrive.
								if(FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey)!=null)
								{
									loadSliderContent(FeedAccount.getInstance().getAmTrackArrayDict(strSliderKey));
								}
							}
						} else {
							// Given the grid width as its height but hidden, filling the grid
							// position after the slider.
							convertView = inflater.inflate(R.layout.grid_item, parent, false);
							convertView.getLayoutParams().height = itemsListView.getWidth();
							convertView.setVisibility(View.GONE);
						}
					} else {
						// Cell 4 shows track 2, cell 5 track 3, and so on.
						if(bSlider && position > 3)
						{
							position = position - 2;
						}

						convertView = inflater.inflate(R.layout.grid_item, parent, false);

						((TextView) convertView.findViewById(R.id.titleTextView)).setText(titleArray[position]);
						((TextView) convertView.findViewById(R.id.artistTextView)).setText(artistArray[position]);

						ImageView art = (ImageView)convertView.findViewById(R.id.thumbImageView);

						if(itemsListView != null)
						{
							// Artwork height is half the grid width.
							art.getLayoutParams().height = itemsListView.getWidth()/2;
						}

						boolean bImageLoaded = false;

						// When ids are given, an "<id>.jpg" file in the app's private files
						// directory is tried first; an out-of-memory or I/O error there falls
						// through to the URL path.
						if(idArray != null)
						{
							File imageFile = getActivity().getFileStreamPath(idArray[position] + ".jpg");
							if(imageFile.exists())
							{
								FileInputStream fis = null;
								try
								{
									fis = new FileInputStream(imageFile);

									art.setImageBitmap(BitmapFactory.decodeStream(fis));

									bImageLoaded = true;
								} catch (OutOfMemoryError e) {
									e.printStackTrace();	            			
								} catch(IOException e) {
									e.printStackTrace();
								}finally{
									if(fis!=null){
										try {
											fis.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}

						// Next comes FeedAccount's bitmap cache keyed by URL, then a download that
						// shows the tile's spinner and stores the bitmap in that cache when done.
						if(!bImageLoaded)
						{								    		
							final String strImage = imageURLArray[position];

							Bitmap cacheImage = FeedAccount.getInstance().getImage(strImage);
							if(cacheImage != null)
							{
								art.setImageBitmap(cacheImage);
							} else{
								if(strImage != null && !strImage.equalsIgnoreCase("")){
									//show spinner
									View parentView = (View) convertView.findViewById(R.id.thumbImageView).getParent();
									if(parentView != null)
									{
										ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
										if(spinner != null)
										{
											spinner.setVisibility(View.VISIBLE);
										}
									}

									new DownloadImageTask(art,new DownloadImageTask.DownloadImageDelegate() {
										@Override
										public void imageDownloadFinished(ImageView view, Bitmap image) {

											FeedAccount.getInstance().cacheImage(strImage, image);
									    }
									}).execute(strImage);
								}
							}
						}
					}

				} 
				catch (Exception e){
					e.printStackTrace();
				}   
			}
			return convertView;
		}		

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
		
	}
	
	/**
	 * Pager adapter for the slider, building every page in code: a full-size artwork, a tinted bar
	 * with artist and title, an optional "see more" button and a row of page dots. Tapping a page
	 * plays that slider track or opens it as a mixtape.
	 */
	public class TouchImageAdapter extends PagerAdapter {
		
		private String[] titleArray;
		private String[] artistArray;
		private String[] imageURLArray;
		
		public TouchImageAdapter(String[] titleArray,String[] imageURLArray, String[] artistArray)
		{
			this.titleArray = titleArray;
			this.artistArray = artistArray;
			this.imageURLArray = imageURLArray;
			if(inflater == null)
			{
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}
		
		@Override
		public int getCount() {
			// A null title array gives 0 pages and an empty one 1; larger ones are capped at
			// MAX_ITEMS_SLIDER, so 15 titles with the default cap give 10.
			int count = titleArray != null ? Math.max(titleArray.length,1) : 0;
			return count>MAX_ITEMS_SLIDER?MAX_ITEMS_SLIDER:count;
		}

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	      // instantiateItem returns the page container itself as its key, so identity comparison
	      // is enough.
	      return view == object;
	    }
	    
	    @Override
	    public View instantiateItem(final ViewGroup view, final int position) {
	    	
	    	// The container is added to the pager before it is filled, so a failure below still
	    	// leaves a page in place.
	    	RelativeLayout container = new RelativeLayout(view.getContext());
	    	view.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
	       
			try {
				
				final ImageView imageView = new ImageView(view.getContext());
				
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setLayoutParams(layoutParams);
				container.addView(imageView);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Points FeedAccount at the slider's dictionary entry, whose order matches
						// the pages, so the page position is the track index.
						FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						FeedAccount.getInstance().setFeedURL(mFeedURL);
						FeedAccount.getInstance().setSelectionIndex(position);
						
						// The same mixtape test as in onItemClick, applied to the slider's list.
						JSONObject selectedTrack = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(position);
						if(selectedTrack != null && selectedTrack.has("tracks"))
						{
							//This is a mixtape
							getActivity().startActivity(
									new Intent(getActivity(), MixtapeActivity.class).
									putExtra("accttype", "").
									putExtra("btnBack", mBackButton).
									putExtra("origin", MusicGridFragment.this.getClass().getSimpleName()));
						} else {
							//This is a song
							FeedAccount.getInstance().setAcctTypePlayer(AccountType.AT_AUDIOMACK_DICT);
							FeedAccount.getInstance().setJsonKeyPlayer(strSliderKey);
							FeedAccount.getInstance().setSelectionIndexPlayer(position);

							if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
							{
								//load mini player
								BVActivity activity = (BVActivity)getActivity();
								if(activity != null)
								{
									activity.loadMiniPlayer(true, false);
								}
							} else {
								getActivity().startActivity(
										new Intent(getActivity(), MusicPlayerActivity.class).
										putExtra("accttype", "").
										putExtra("btnBack", mBackButton).
										putExtra("origin", MusicGridFragment.this.getClass().getSimpleName()));
							}							
						}
					}
				});
			
				// A shorter image array just leaves the page without artwork.
				if(imageURLArray.length > position) {
					final String strImage = imageURLArray[position];
					Bitmap cacheImage = FeedAccount.getInstance().getImage(strImage);
					if (cacheImage != null) {
						imageView.setImageBitmap(cacheImage);
					} else {
						if (strImage != null && !strImage.equalsIgnoreCase("")) {
							ProgressBar spinner = new ProgressBar(view.getContext());
							spinner.setId(R.id.progressBar);

							RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
							layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
							spinner.setLayoutParams(layoutParams2);
							container.addView(spinner);

							//download image from web
							new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView view, Bitmap image) {

									FeedAccount.getInstance().cacheImage(strImage, image);
								}
							}).execute(strImage);
						}
					}
				}

				RelativeLayout titleContainer = new RelativeLayout(view.getContext()); 
		        RelativeLayout.LayoutParams titleContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        titleContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        // Each id is a base value plus the position, so views on different pages get
		        // different ids; the BELOW and LEFT_OF rules refer to siblings by these ids.
		        titleContainer.setId(7777 + position);
		        titleContainer.setClipChildren(false);
		        titleContainer.setLayoutParams(titleContainerParams);
		        titleContainer.setBackgroundColor(Color.parseColor("#dd942192"));
		        container.addView(titleContainer);

				RelativeLayout buttonContainer = null;

				//For Album Category Slider - See More Button
				if(bSliderMore)
				{
					// The button container is aligned to the right of the title bar and centred
					// vertically within it.
					buttonContainer = new RelativeLayout(view.getContext()); 
			        RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
			        buttonContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        buttonContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
					buttonContainer.setId(9605 + position);
					buttonContainer.setClipChildren(false);
					buttonContainer.setLayoutParams(buttonContainerParams);
					buttonContainer.setPadding(0, 0, 15, 0);
					titleContainer.addView(buttonContainer);

					TextView txt1 = new TextView(view.getContext());
					txt1.setId(4545 + position);
					if(!getResources().getString(R.string.headerFont).equalsIgnoreCase(""))
					{
						SpannableString s = new SpannableString("Featured Tapes");
						s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						txt1.setText(s);
					} else {
						txt1.setText("Featured Tapes");
					}
					txt1.setTextColor(Color.WHITE);
					txt1.setGravity(Gravity.CENTER);
					txt1.setPadding(this.getDPSize(5), 0, this.getDPSize(5), 0);
					txt1.setTextSize(14);
					txt1.setLines(1);
					txt1.setEllipsize(TextUtils.TruncateAt.END);
			        RelativeLayout.LayoutParams text1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			        text1Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					txt1.setLayoutParams(text1Params);
					txt1.setPadding(0, 0, 0, 20);
					buttonContainer.addView(txt1);

					GradientDrawable border = new GradientDrawable();
					border.setColor(Color.TRANSPARENT); //transparent background
					border.setStroke(1, Color.WHITE); //white border

					TextView txt2 = new TextView(view.getContext());
					txt2.setId(9090 + position);
					txt2.setText("SEE MORE");
					txt2.setTextColor(Color.WHITE);
					txt2.setGravity(Gravity.CENTER);
					txt2.setPadding(this.getDPSize(5), 0, this.getDPSize(5), 0);
					txt2.setTextSize(16);
					txt2.setLines(1);
			        RelativeLayout.LayoutParams text2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			        text2Params.addRule(RelativeLayout.BELOW, txt1.getId());
			        text2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			        txt2.setLayoutParams(text2Params);
					txt2.setBackground(border);
					buttonContainer.addView(txt2);

					// Opens the listing screen with the action bar title, the slider source as
					// both dictionary key and source, and the albums row layout.
					buttonContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(getActivity(), MusicListingActivity.class).
									putExtra("title", strActionBarTitle).
									putExtra("bRemoveRegHeader", "Y").
									putExtra("dictKey", strSliderSource).
									putExtra("dictSource", strSliderSource).
									putExtra("rowAdapter", R.layout.music_listing_row_albums));
						}
					});
				}

				RelativeLayout textContainer = new RelativeLayout(view.getContext()); 
				RelativeLayout.LayoutParams textContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// With a button present, the text area is placed to its left, so long titles are
				// cut off before reaching it.
				if(buttonContainer != null)
				{
					textContainerParams.addRule(RelativeLayout.LEFT_OF, buttonContainer.getId());
				}
				textContainer.setId(1818 + position);
				textContainer.setClipChildren(false);
				textContainer.setLayoutParams(textContainerParams);
				titleContainer.addView(textContainer);

				TextView txt1 = new TextView(view.getContext());
				txt1.setId(1234 + position);
				txt1.setText(artistArray[position]);
				txt1.setTextColor(Color.WHITE);
				txt1.setGravity(Gravity.START);
				txt1.setPadding(this.getDPSize(5), 0, this.getDPSize(5), 0);
				txt1.setTextSize(20);
				txt1.setLines(1);
				txt1.setEllipsize(TextUtils.TruncateAt.END);
				RelativeLayout.LayoutParams text1Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				txt1.setLayoutParams(text1Params);
				textContainer.addView(txt1);

				TextView txt2 = new TextView(view.getContext());
				txt2.setId(5678 + position);
				txt2.setText(titleArray[position]);
				txt2.setTextColor(Color.parseColor("#dddddd"));
				txt2.setGravity(Gravity.START);
				txt2.setPadding(this.getDPSize(5), 0, this.getDPSize(5), this.getDPSize(5));
				txt2.setTextSize(14);
				txt2.setLines(1);
				txt2.setEllipsize(TextUtils.TruncateAt.END);
				RelativeLayout.LayoutParams text2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				text2Params.addRule(RelativeLayout.BELOW, txt1.getId());
				txt2.setLayoutParams(text2Params);
				textContainer.addView(txt2);

				LinearLayout pageControl = new LinearLayout(view.getContext());
				RelativeLayout.LayoutParams pageControlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pageControlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				pageControl.setLayoutParams(pageControlParams);
				pageControl.setGravity(Gravity.CENTER);
				pageControl.setPadding(0,0,0,getDPSize(57));

				final List<ImageView> dots = new ArrayList<>();

				// One dot per title, not capped as getCount is; the current page's dot is tinted
				// and the rest are gray.
				for(int f = 0; f < titleArray.length; f++){

					//create a dot imageView for each image
					ImageView dot = new ImageView(getActivity());

					dot.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.page_indicator));

					//selected image is highlighted; otherwise it is kept as gray                   
					if(f == position){
						dot.setColorFilter(Color.parseColor("#942192"));
					}else{
						dot.setColorFilter(Color.GRAY);
					}

					dot.setPadding(getDPSize(5),0,getDPSize(5),0);

					pageControl.addView(dot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));      	
					dots.add(dot);

				}

				container.addView(pageControl);
			} catch (Exception e){
				e.printStackTrace();
			}
	       
	       return container;
	    }
	    
	    /**
	     * Converts dp to pixels by screen density with rounding: 5 dp at density 1.5 gives 7.5 +
	     * 0.5 = 8 pixels.
	     */
	    private int getDPSize(int dp) {
			
			// Get the screen's density scale
			final float scale = getResources().getDisplayMetrics().density;
	
			// Convert the dps to pixels, based on density scale
			return (int) (dp * scale + 0.5f);
		}
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Removes the container that instantiateItem returned as this page's key.
	        container.removeView((RelativeLayout) object);
	    }
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	/**
	 * When the slider's scroll state changes while the grid sits at its very top, scrolls the grid
	 * over one second so that the bottom of its third visible child lines up with the grid's
	 * bottom. That child is the slider cell when the first visible cell is position 0. A child
	 * bottom of 1400 in a 1000-pixel grid scrolls by 400.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onPageScrollStateChanged(int state) {
		try{
			
			if(itemsListView == null || itemsListView.getAdapter() == null)
	        {
	        	return;
	        }
			
			View firstChild = itemsListView.getChildAt(0);
			View nextChild = itemsListView.getChildAt(2);
	        
	        if(firstChild == null || nextChild == null)
	        {
	        	return;
	        }
	        
			if(firstChild.getTop() == 0)
			{
				itemsListView.smoothScrollBy(nextChild.getBottom() - itemsListView.getHeight(), 1000);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns slider tracks into the pager's adapter and shows page 0. Every track needs a title and
	 * an artist; one missing aborts before the adapter is replaced.
	 */
	private void loadSliderContent(JSONArray tracks)
	{
		Log.i(this.getClass().getSimpleName(), "loadSliderContent");
		
		if(pagerView == null)
		{
			return;
		}
		
		int len = tracks.length();
		String[] titleArray = new String[len];
		String[] imageURLArray = new String[len];
		String[] durationArray = new String[len];
		String[] artistArray = new String[len];
		
		for(int i=0; i<len; i++)
		{
			try {
				JSONObject myTrack = tracks.getJSONObject(i);
				titleArray[i] = myTrack.getString("title");
				artistArray[i] = myTrack.getString("artist");
				if(myTrack.has("artwork_url"))
				{
					imageURLArray[i] = myTrack.getString("artwork_url");
				}
				
				try {
					int milliSecond = myTrack.getInt("duration");
					long second = (milliSecond / 1000) % 60;
					long minute = (milliSecond / 1000) / 60;
					durationArray[i] = minute + ":" + ((second < 10) ? (0 + "") + second : "" + second);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		
		pagerView.setAdapter(new TouchImageAdapter(titleArray, imageURLArray, artistArray));
		pagerView.setCurrentItem(0);
	}

	/**
	 * ViewPager callback, distinct from the public no-argument onPageSelected above; it does
	 * nothing.
	 */
	@Override
	public void onPageSelected(int arg0) {
		
	}
	
	public ImageView getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(ImageView albumImage) {
		this.albumImage = albumImage;
	}
	
	/**
	 * Used as the action bar title by onPageSelected and as the header text by onCreateView, so it
	 * must be set before the view is created to appear in the header.
	 */
	public void setActionBarTitle(String actionBarTitle)
	{
		this.strActionBarTitle = actionBarTitle;
	}
	
	public String getActionBarTitle()
	{
		return this.strActionBarTitle;
	}
	
	public void setSecondMusicTab(boolean bMusicTab)
	{
		this.bSecondMusicTab = bMusicTab;
	}
	
	/**
	 * These setters feed setAcctType, which reads them again on each onPageSelected, so changes
	 * take effect on the next selection.
	 */
	public void setMusicTab(int tab)
	{
		iTab = tab;
	}
	
	public void setMusicTypeOverride(String override)
	{
		this.strMusicTypeOverride = override;
	}
	
	public void setMusicSourceOverride(String override)
	{
		this.strMusicSourceOverride = override;
	}
	
	public void setMusicSliderMore(boolean bMore)
	{
		this.bSliderMore = bMore;
	}
	
	/**
	 * The value is parsed with Integer.parseInt, so text that is not a whole number throws
	 * NumberFormatException to the caller.
	 */
	public void setMusicSliderMax(String max)
	{
		if(max != null && !max.equalsIgnoreCase(""))
		{
			int iMax = Integer.parseInt(max);
			if(!Float.isNaN(iMax))
			{
				MAX_ITEMS_SLIDER = iMax;
			}
		}
	}
	
	/**
	 * Enables the slider when the source is non-empty. setMusicSourceOverride must be called
	 * first, since the same-account test compares against it, ignoring case.
	 */
	public void setMusicSliderSource(String key,String source)
	{
		this.strSliderSource = source;
		this.strSliderKey = key;
		
		this.bSlider = (source != null && !source.equalsIgnoreCase(""));
		if(bSlider)
		{
			this.bSliderSameAcct = source.equalsIgnoreCase(strMusicSourceOverride);
		}
	}
	
	/**
	 * Finishes the hosting activity; the view argument is not read.
	 */
	public void exitActivity(View view)
	{
		BVActivity act = (BVActivity)getActivity();
		if(act != null)
		{
			act.finish();
		}
	}
	
	/*** Database Access ***/
	private void addItemToDB(JSONObject data){
	    
	    // Stores one track, and for mixtapes its songs, in the database named by the dbName
	    // resource. It is called from worker threads in the download tasks and from the main
	    // thread in the SoundCloud result handler. The track date is the first non-zero of
	    // released, updated, uploaded and a parsed created_at, or else the current time. Rows are
	    // insert-or-replace keyed by track id, so loading the same track again updates its row.
	    SQLiteDatabase myDB = null;
	    
	    BVActivity act = (BVActivity)getActivity();
	    if(act == null)
	    {
	    	Log.e(this.getClass().getSimpleName(), "addItemToDB: activity is null");
	    	return;
	    }
	    
	    // Nothing is stored unless saving or search is enabled.
	    if(!act.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") && !act.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y"))
	    {
	    	Log.d(this.getClass().getSimpleName(), "addItemToDB: user not allowed to save or search");
	    	return;
	    }
	    
	    try {

	        String dbName = getActivity().getResources().getString(R.string.dbName);
	        myDB = act.openOrCreateDatabase(dbName, Context.MODE_PRIVATE,null);
	        
	        // The CREATE TABLE IF NOT EXISTS statements create the schema on first use and do
	        // nothing on later calls.
	        myDB.execSQL("CREATE TABLE IF NOT EXISTS Tracks"
	                + "(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
	        
	        myDB.execSQL("CREATE TABLE IF NOT EXISTS Songs"
	                + "(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
	        
	        myDB.execSQL("CREATE TABLE IF NOT EXISTS Videos"
	                + "(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");

	        // A "tracks" array marks a mixtape: trackType becomes 1 and song rows are added.
	        boolean bVideo = data.has("tracks");
	        
	        long releasedTime = 0;
	        if(data.has("released")) {
				releasedTime = Long.parseLong(data.getString("released"));
			}

			if(releasedTime == 0 && data.has("updated")) {
				releasedTime = Long.parseLong(data.getString("updated"));
			}

			if(releasedTime == 0 && data.has("uploaded")) {
				releasedTime = Long.parseLong(data.getString("uploaded"));
			}

	        // created_at must match "yyyy/MM/dd HH:mm:ss" plus a numeric zone; a mismatch throws
	        // and skips the whole insert.
	        if(releasedTime == 0 && data.has("created_at")) {
				String dateString = data.getString("created_at");
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
				releasedTime = dateFormat.parse(dateString).getTime();
			}

	        if(releasedTime == 0) {
				releasedTime = System.currentTimeMillis();
			}

	        String artistName = "";
	        String audioSource = "";
	        String streamUrl = "";
	        String buyLink = "";
	        String permalinkUrl = "";
	        String artworkUrl = "";

	        if(data.has("audioSource")) {
				audioSource = data.getString("audioSource");
			}
			if(data.has("artist")) {
				artistName = data.getString("artist");
			}
			if(data.has("streaming_url")) {
				streamUrl = data.getString("streaming_url");
			}
			if(data.has("buy_link")) {
				buyLink = data.getString("buy_link");
			}
			if(data.has("permalink_url")) {
				permalinkUrl = data.getString("permalink_url");
			}
			if(data.has("artwork_url")) {
				artworkUrl = data.getString("artwork_url");
			}

			// Rows are written only when both id and title exist.
			if(data.has("id") && data.has("title")) {
				String track_sql = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl) " +
						" VALUES(?,?,?,?,?,?,?,?,?,?);";
				Object[] trackArgs = new Object[] { data.getString("id"), audioSource, artistName, data.getString("title"),
						artworkUrl, permalinkUrl, releasedTime, buyLink, (bVideo ? 1 : 0), streamUrl };

				Log.i(this.getClass().getSimpleName(), "SQL: " + track_sql);
				try {
					myDB.execSQL(track_sql, trackArgs);
				} catch (Exception e) {
					e.printStackTrace();
					// An error naming the streamUrl column is taken to mean a Tracks table created
					// without that column; the column is added and the insert retried once.
					if(e.getMessage().contains("streamUrl"))
					{
						try {
							myDB.execSQL("ALTER TABLE Tracks ADD COLUMN streamUrl TEXT");

							if(!track_sql.equals(""))
							{
								myDB.execSQL(track_sql, trackArgs);
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}


				if (bVideo) {
					JSONArray songs = data.getJSONArray("tracks");
					for (int y = 0; y < songs.length(); y++) {
						JSONObject currentSong = songs.optJSONObject(y);

						String song_id = currentSong.getString("song_id");
						String song_title = currentSong.getString("title");

						String song_sql = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) " +
								" VALUES(?,?,?,?);";

						Log.i(this.getClass().getSimpleName(), "SQL: " + song_sql);

						// Songs are numbered from 1 in array order and linked to the track through
						// its id.
						myDB.execSQL(song_sql, new Object[] { song_id, song_title, (y + 1), data.getString("id") });
					}
				}
			}
	    }
	    catch(OutOfMemoryError e)
	    {
	    	e.printStackTrace();
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	    finally {
	    	// The database is closed on every path.
	    	if(myDB != null)
	    	{
	    		myDB.close();
	    	}
	    }
	}
	
	public void setFeedTitle(String strTitle,View view)
	{
		if(view == null)
		{
			return;
		}
	}
}
