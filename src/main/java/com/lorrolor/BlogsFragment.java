/*
 * Shows a scrollable list of blog posts taken from an XML feed, and keeps the last downloaded feed
 * in a private file so the list can be filled before any network call. On page selection,
 * LoadCachedFilesTask parses that file and then decides what to do next: it downloads the whole
 * feed when there is no cache or the app version is new, and otherwise asks CheckForNewItems
 * whether the server has a newer item id. parseXML turns each item into a string map, writes the
 * channel-level values into the default SharedPreferences and the header settings, and
 * setFeedItems copies the items into the shared FeedAccount arrays that BlogsListingRowAdapter and
 * onItemClick index. An optional live-event row at the top is driven by LiveEventTask, a
 * billing-service query and a timer that redraws the list at the event's start and end, while an
 * optional survey row comes from feed values.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.liveevent.LiveEventTask;
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives list taps and swipe-to-refresh gestures, and is the delegate that LiveEventTask and
 * QueryBillingTask report back to. Its fields are read and written both on the main thread and
 * from the AsyncTask and Timer threads below.
 */
@SuppressLint("InlinedApi")
public class BlogsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, LiveEventTask.LiveEventDelegate,	QueryBillingTask.QueryBillingDelegate {
	
	/**
	 * Found by the listView id in onCreateView; it is disabled while a download runs and
	 * re-enabled by setFeedItems.
	 */
	private ListView itemsListView;
	private ProgressBar loadingBar;
	/**
	 * Index into the category FeedAccount arrays; only the two-argument constructor sets it to
	 * something other than zero.
	 */
	private int iSelected;
	/**
	 * Read from the "URL_GETBLOGS" preference with an empty default. An empty URL makes new URL
	 * throw inside DownloadRSSTask, so the result is null and the network-error dialog appears.
	 */
	private String mURL_XML_Blogs = null;
	/**
	 * Read from the "URL_GETLATESTBLOGID" preference. checkForBlogs uses an empty value as its
	 * sign that the preferences have not been loaded yet.
	 */
	private String mURL_XML_LatestID = null;
	/**
	 * Empty or null keeps every item in parseXML; otherwise an item is kept only when its
	 * "categoryid" matches this value, ignoring case.
	 */
	private String strCategoryID = "";
	/**
	 * When non-empty, onPageSelected uses it as the action bar title in place of the tab or app
	 * name.
	 */
	private String strCategory = "";
	/**
	 * Refers to this fragment, not to an Activity; anonymous and inner classes use it to hand the
	 * fragment itself to QueryBillingTask and LoadCachedFilesTask.
	 */
	private final BlogsFragment activity = this;
	/**
	 * Blog title shown in the feature row. It is set from titleOverride or from the channel's
	 * first "title" text each time parseXML runs.
	 */
	private String title = "";
	/**
	 * Id from the first titled item of the last parsed feed, taken before category filtering. It
	 * is stored as LATEST_BLOG_ID and compared with the server's value in CheckForNewItems.
	 */
	private int latestblogid = 0;
	/**
	 * When true, onCreateView loads the page at once instead of waiting for onPageSelected.
	 */
	private boolean bFirstTab = false;
	/**
	 * When true, every onPageSelected call reloads the cache, because several blog pages take
	 * turns writing the same FeedAccount arrays.
	 */
	private boolean bMultipleBlogs = false;
	/**
	 * Set back to true in every onCreateView, so the first onPageSelected after a view is created
	 * always loads the cache.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Set only by DownloadRSSTask just before it parses, so OWNER_LINKS_LABEL is written only from
	 * freshly downloaded feeds; parseXML clears it at its end.
	 */
	private boolean bRefreshing = false;
	/**
	 * Name of the private file holding the last downloaded feed. DownloadRSSTask writes to a file
	 * with the same name through its own field, so the two values must stay equal.
	 */
	public static final String cacheFilename = "blogs.xml";
	/**
	 * When non-empty, it replaces the channel title after parsing; setCategory fills it with the
	 * category name.
	 */
	private String titleOverride = "";
	/**
	 * Created once by onPageSelected or parseXML. The fragment's pause, resume and destroy calls
	 * are forwarded to it.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Becomes true when the billing query reports response code 2 or when the splash screen
	 * returns the "launchEvent" function; onItemClick uses it to skip the splash screen.
	 */
	private boolean bPurchasedIAP = false;
	/**
	 * Event fields from LiveEventTask, later extended with event_name, event_desc, event_price and
	 * event_purchased. While it is null, handleLiveEvent keeps requesting the event feed and no
	 * event row is shown.
	 */
	private Map<String,String> itemIAP;
	/**
	 * Recomputed from LiveEventTask.isEventLive after the billing query, after the splash returns
	 * and when the timer fires. The event row shows "Listen Now" instead of a start time when it
	 * is true.
	 */
	private boolean bLiveEventNow = false;
	/**
	 * At most one pending one-shot timer; scheduleEventRefresh cancels the previous one before
	 * creating another.
	 */
	private Timer mEventTimer = null;
	/**
	 * Set from the bDarkTheme resource; getView paints the rows black with white titles when it is
	 * true.
	 */
	private boolean bDarkTheme = false;
	/**
	 * Both values are written at the end of parseXML from the "surveymonkey" and "surveytext"
	 * channel fields; showSurveyRow needs both to be non-empty.
	 */
	private String sOwnerSurvey = "";
	private String sOwnerSurveyText = "";
	/**
	 * Created on the first survey tap and reused after that.
	 */
	private SurveyMonkey surveyMonkey = null;
	/**
	 * Activity given to checkForBlogs; DownloadRSSTask and setFeedItems fall back to it when the
	 * fragment is not attached.
	 */
	private Activity mainActivity = null;

	// Used for Google Analytics
	private Tracker myTracker;
	
	// used by In App Purchases
	private IInAppBillingService mService;
	
	/**
	 * Shared by every BlogsListingRowAdapter; the first adapter sets it from its activity.
	 */
	private LayoutInflater inflater=null;
	
    /**
     * Posting again with this same id replaces an earlier live-event notification instead of
     * adding a second one.
     */
    public static final int NOTIFICATION_ID_LIVE_EVENT = 50;
    
	/**
	 * Used for both the connect and the read timeout, so each network call waits up to 20 s (20000
	 * ms) per phase.
	 */
	private static final int timeoutSeconds = 20;

	/**
	 * Used when the system recreates the fragment; onCreateView then restores the fields saved in
	 * onSaveInstanceState.
	 */
	public BlogsFragment() {

	}
	
	/**
	 * Page without a category filter; iSelected stays 0 and strCategoryID stays empty.
	 */
	public BlogsFragment(boolean bFirstTab) {
		this.iSelected=0;
		this.bFirstTab = bFirstTab;
	}
	
	/**
	 * Takes the category id and title at index i from the category FeedAccount arrays; i must be
	 * within those arrays or the lookup throws.
	 */
	public BlogsFragment(boolean bFirstTab, int i) {
		this.iSelected=i;
		this.bFirstTab = bFirstTab;
		strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[iSelected];
		titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[iSelected];
	}

	/**
	 * Saves only the four values that the constructors and setters provide. The feed data itself
	 * is reloaded from the cache file instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("bFirstTab", bFirstTab);
		outState.putString("strCategoryID", strCategoryID);
		outState.putString("titleOverride", titleOverride);
		outState.putString("strCategory", strCategory);
	}

	/**
	 * Inflates the list layout, reads the feed URLs from preferences, wires the donate button,
	 * dark theme, swipe refresh and analytics tracker, and loads data at once only for the first
	 * tab.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v=inflater.inflate(R.layout.blogs_list, container, false);
		// A fragment the system recreates comes back through the no-argument constructor
		if (savedInstanceState!=null) {
			bFirstTab = savedInstanceState.getBoolean("bFirstTab");
			strCategoryID = savedInstanceState.getString("strCategoryID");
			titleOverride = savedInstanceState.getString("titleOverride");
			strCategory = savedInstanceState.getString("strCategory");
		}
		
		super.onCreate(savedInstanceState); 

		// get blogs URL
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Preferences must already hold these URLs; they are read again each time the view is
		// created.
		mURL_XML_Blogs = prefs.getString("URL_GETBLOGS","");
		Log.v(getClass().getSimpleName(), "Blogs RSS URL:"+mURL_XML_Blogs);

		// get latest blog id
		mURL_XML_LatestID = prefs.getString("URL_GETLATESTBLOGID","");
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
		
		bFirstLoad = true;
		// Computed here because it needs the resources of an attached fragment.
		bMultipleBlogs = isMultipleBlogs();

        // get progress bar
		loadingBar = (ProgressBar)v.findViewById(R.id.listProgressBar);

        // get list view
		itemsListView = (ListView)v.findViewById(R.id.listView);
		
        // get donation button
		Button btnDonate = (Button)v.findViewById(R.id.btnDonate);
		// The donate button may be absent from the layout, so a missing view is simply skipped.
		if (btnDonate != null) {
			btnDonate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// start donation activity
					startActivity(new Intent(getActivity(), DonationActivity.class));
				}
			});
		}
		
		// Uses an exact, case-sensitive match, so only "Y" turns the dark theme on.
		if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			itemsListView.setBackgroundColor(Color.BLACK);
			bDarkTheme = true;
		}

		// add listener to SwipeRefreshLayout
		SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)v.findViewById(R.id.ptr_layout);
		// A swipe calls onRefresh, which starts a full download.
		ptrLayout.setOnRefreshListener(this);

		// Get a Google Analytics tracker
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		// The tracker may be replaced later in parseXML when the feed's analytics id changes.
		myTracker = application.getDefaultTracker();
		
		// Other pages stay empty until onPageSelected is called on them; clearing bFirstLoad stops
		// a second cache load unless bMultipleBlogs is set.
		if (bFirstTab) {
			onPageSelected();
			bFirstLoad = false;
		}
		
		return v;
	}

	/**
	 * Runs each time this page becomes visible: it loads the cache when needed, sets the action
	 * bar title, checks for a live event, shows the banner and records an analytics screen view
	 * and event.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(),"onPageSelected: " + getClass().getCanonicalName());

		// With one blog page the cache is parsed only once per view; with several, each selection
		// parses it again so that the shared FeedAccount arrays match this page.
		if (bFirstLoad || bMultipleBlogs) {
			LoadCachedFilesTask listCachedFiles = new LoadCachedFilesTask(activity);
			listCachedFiles.execute();
		}
		
		// Title precedence is the category name, then the tabBlogs string, then the app name when
		// tabBlogs is empty.
		if (strCategory!=null && !strCategory.equalsIgnoreCase(""))
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strCategory);
		else
			if (!getResources().getString(R.string.tabBlogs).equalsIgnoreCase(""))
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabBlogs));
			else
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		
		// show live event
		handleLiveEvent();
		
		// add banner ad 
		if (bannerAd==null){
			// The banner task starts only once; later selections only make sure the existing
			// banner is visible.
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		}
		else
			bannerAd.makeSureAdViewIsVisible();
		
		// ***************** Google Analytics **************** //
		 myTracker.setScreenName(getResources().getString(R.string.app_name));
		 // Sends one screen view under the app name, followed by an event with action "Main".
		 myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		 myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction("Main")
            .setLabel(null)
            .build());
		 // *************** End Google Analytics ************** //
	}
	
	@Override
	public void onPause() {
		if (bannerAd!=null)
			bannerAd.onPause();
		super.onPause();
	}

	/**
	 * Dropping the banner reference lets a later onPageSelected build a new one.
	 */
	@Override
	public void onDestroy() {
		if (bannerAd!=null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (bannerAd!=null)
			bannerAd.onResume();
		super.onResume();
	}
		
	/**
	 * Runs on a worker thread, called from DownloadRSSTask or LoadCachedFilesTask. It walks the
	 * feed with a pull parser and returns one map per kept item, while collecting channel values
	 * for preferences and headers. A non-numeric "blogid" on the first titled item throws
	 * NumberFormatException out of this method.
	 */
	public List<Map<String, String>> parseXML(String str, Activity activity) throws XmlPullParserException, IOException {
		String tagName=null;
		String feedName=null;
		Map<String, String> channelHash=null;
		Map<String, String> itemHash=null;
		List<Map<String, String>> itemsArrayList =null;

		StringReader sr = new StringReader(str);
		
		XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pf.newPullParser();
		// With namespace processing off, prefixed names stay literal, so a tag keeps any prefix it
		// has as part of its name.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(sr);
		int eventType = parser.getEventType();
			
		// Cleared first so that a failed parse does not leave an old channel title in place; the
		// override is applied after the loop.
		if (titleOverride==null || titleOverride.equalsIgnoreCase(""))
			title = "";
		
		while(eventType!=XmlPullParser.END_DOCUMENT)
		{
			// Text events have no name, so tagName is null for them; feedName, set at the bottom
			// of the loop, holds the name of the event before the current one.
			tagName = parser.getName();
			switch(eventType) {
				case XmlPullParser.START_TAG:
					// Inside an item, attributes are keyed as feedName plus ":" plus the attribute
					// name.
					if (itemHash!=null) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(null, attrName);
							itemHash.put(feedName + ":" + attrName, attrValue);
						}
					} else {
						// Outside an item, attributes are keyed by the current tag. For example,
						// <photosheader lastupdate="x"> stores "photosheader:lastupdate" = "x",
						// which is read back below.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(null, attrName);
							channelHash.put(tagName+":"+attrName, attrValue);
						}
					}
					// Opening an item starts a fresh map; nested item tags reuse the open one.
					if (tagName.equalsIgnoreCase("item")) {
						if (itemHash==null)
							itemHash = new HashMap<>();
					}
					break;
				case XmlPullParser.TEXT:
					// For <title>Hello</title> inside an item, the text event arrives with
					// feedName "title", so the map gets "title" = "Hello". A later text under the
					// same name overwrites it.
					if (feedName!=null && itemHash!=null && !parser.isWhitespace())
						itemHash.put(feedName, parser.getText());
					// Outside items only the first non-whitespace text for a name is kept, so the
					// channel's own "title" wins over any later title outside an item.
					if (itemHash==null) {
						// this is a Channel/Feed tag
						if (channelHash.get(feedName) == null) {
							try {
								if (!parser.isWhitespace()) {
									channelHash.put(feedName, parser.getText());
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// An item is kept only when it has a non-empty title; untitled items are
					// dropped and do not set latestblogid.
					if (tagName.equalsIgnoreCase("item")){
						if (itemHash!=null) {
							if (itemsArrayList!=null && itemHash.get("title")!=null  && !itemHash.get("title").equalsIgnoreCase("")) {
								// Only the first titled item in the document sets the id, even if
								// the category filter below drops it.
								if (latestblogid==0) {
									latestblogid = Integer.parseInt(itemHash.get("blogid"));
								}
                                String itemCatID = itemHash.get("categoryid");
                                // The category match ignores case; a missing categoryid fails the
                                // match whenever a filter is set.
                                if (strCategoryID==null || strCategoryID.equalsIgnoreCase("") || strCategoryID.equalsIgnoreCase(itemCatID)) {
                                    itemsArrayList.add(itemHash);
                                }
                            }
							// Clearing the map marks the parser as outside an item again, so later
							// text goes to the channel map.
							itemHash=null;
						}
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list and the channel map
					// exist before any tag is seen.
					latestblogid = 0;
					itemsArrayList = new ArrayList<>();
					channelHash = new HashMap<>();
					break;
			}
			eventType = parser.next();
			// This must run after next() so that, while the new event is handled, feedName names
			// the element that came just before it.
			feedName = tagName;
		}
		
		// An override such as a category name replaces the feed's channel title.
		if (titleOverride!=null && !titleOverride.equalsIgnoreCase(""))
			title = titleOverride;
		else {
			title = channelHash.get("title");
			Log.i(getClass().getSimpleName(),"Title: "+channelHash.get("title"));
		}

        // get previous Google Analytics id
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The old analytics id is read before the editor overwrites "OWNER_GA", so the comparison
		// further down can detect a change.
		String optionValue = prefs.getString("OWNER_GA", "");
		if (optionValue==null) optionValue = "";

		// save preferences that were retrieved from XML for the authors links
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("OWNER_DESCRIPTION", channelHash.get("description"));
		editor.putString("OWNER_EMAIL", channelHash.get("email"));
		editor.putString("OWNER_SITE", channelHash.get("website"));
		editor.putString("OWNER_TWITTER", channelHash.get("twitter"));
		editor.putString("OWNER_FACEBOOK", channelHash.get("facebook"));
		editor.putString("OWNER_YOUTUBE", channelHash.get("youtube"));
		editor.putString("OWNER_INSTAGRAM", channelHash.get("instagram"));
		editor.putString("OWNER_BLOGTALK", channelHash.get("blogtalkradio"));
		editor.putString("OWNER_SOUNDCLOUD", channelHash.get("soundcloud"));
		editor.putString("OWNER_MUSICFEED", channelHash.get("musicfeed"));
		editor.putString("OWNER_MIXCLOUD", channelHash.get("mixcloud"));
		editor.putString("OWNER_AUDIOSOURCE", channelHash.get("audiosource"));
		editor.putString("OWNER_VIMEO", channelHash.get("vimeo"));
		editor.putString("OWNER_FLICKR", channelHash.get("flickr"));
		editor.putString("OWNER_AUDIOSTREAM", channelHash.get("audiostream"));
		editor.putString("OWNER_AUDIOSTREAMNAME", channelHash.get("audiostreamname"));
		editor.putString("OWNER_PLAYLISTID", channelHash.get("playlistid"));
		editor.putString("AdPublisherID", channelHash.get("apublisherid"));
		editor.putString("OWNER_PRIMARYCOLOR", channelHash.get("primarycolor"));
		editor.putString("OWNER_SECCOLOR", channelHash.get("seccolor"));
		editor.putString("OWNER_PHONE", channelHash.get("phonenum"));
		editor.putString("OWNER_TEXT", channelHash.get("textnum"));
		editor.putString("OWNER_BBWORLD", channelHash.get("bbworld"));
		editor.putString("OWNER_AMAZON", channelHash.get("amazon"));
		editor.putString("OWNER_PACKAGE", channelHash.get("package"));
		editor.putString("OWNER_HOME_MENU_URL", channelHash.get("homemenu"));
		editor.putString("OWNER_HOME_MENU_TEXT", channelHash.get("homemenutext"));
		editor.putString("OWNER_GA", channelHash.get("ga"));
		editor.putString("OWNER_AUDIOMACK", channelHash.get("audiomack"));
		editor.putString("OWNER_PERISCOPE", channelHash.get("periscope"));
		editor.putString("OWNER_VIDEO_STREAM_NAME", channelHash.get("videostreamname"));
		editor.putString("OWNER_VIDEO_STREAM_LINK", channelHash.get("videostreamlink"));
		editor.putString("OWNER_VIDEO_STREAM_EMBED", channelHash.get("videostreamembed"));
		editor.putString("OWNER_CONTACT_LABEL", channelHash.get("contactlabel"));
		editor.putString("OWNER_LIVE_EVENT", channelHash.get("liveevent"));
		editor.putString("OWNER_SURVEY", channelHash.get("surveymonkey"));
		editor.putString("OWNER_SURVEY_TEXT", channelHash.get("surveytext"));
		editor.putString("OWNER_ANDROID_AUTO", channelHash.get("androidauto"));

		// Stored as a long; checkForBlogs reads it back and casts it to int.
		editor.putLong("LATEST_BLOG_ID", latestblogid);
		// Only a freshly downloaded feed updates the links label; parses of the cache leave it
		// unchanged.
		if (bRefreshing) {
			editor.putString("OWNER_LINKS_LABEL", channelHash.get("linkslabel"));
		}
		// commit writes synchronously, which is fine here because this method runs off the main
		// thread.
		editor.commit();
		
		// The colors and the menu are applied on the UI thread because this method runs in the
		// background; nothing is applied when the fragment is detached.
		if (getActivity()!=null) {
			final String sPrimaryColor = channelHash.get("primarycolor");
			final String sSecColor = channelHash.get("seccolor");
			final Activity finalActivity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setHeaderColor(finalActivity, sPrimaryColor, sSecColor);
					setHomeMenu(finalActivity);
		 		}
		 	});	
		}
		
		// Photo, video and radio headers are updated only when the feed has them, so earlier
		// values survive.
		String lastUpdate = channelHash.get("photosheader:lastupdate");
		if (lastUpdate!=null)
			com.lorrolor.photo.FeedAccount.setHeaderDate(lastUpdate);
		String photoURL = channelHash.get("photosheader");
		if (photoURL!=null)
			com.lorrolor.photo.FeedAccount.setHeaderURL(photoURL);

		lastUpdate = channelHash.get("videosheader:lastupdate");
		if (lastUpdate!=null)
			com.lorrolor.video.FeedAccount.setHeaderDate(lastUpdate);
		photoURL = channelHash.get("videosheader");
		if (photoURL!=null)
			com.lorrolor.video.FeedAccount.setHeaderURL(photoURL);

		lastUpdate = channelHash.get("radiophoto:lastupdate");
		if (lastUpdate!=null)
			com.lorrolor.radio.FeedAccount.setHeaderDate(lastUpdate);
		photoURL = channelHash.get("radiophoto");
		if (photoURL!=null)
			com.lorrolor.radio.FeedAccount.setHeaderURL(photoURL);

		// Music header values are set every time, even when they are null.
		com.lorrolor.music.FeedAccount.setHeaderDate(channelHash.get("musicheader:lastupdate"));
		com.lorrolor.music.FeedAccount.setHeaderURL(channelHash.get("musicheader"));
		
		String sGA = channelHash.get("ga");
		if (sGA==null) sGA="";
		Log.i(getClass().getSimpleName(), "Google Analytics: Previous - "+optionValue+" / Current - "+sGA);
		// When the feed's analytics id differs from the stored one, ignoring case, the
		// application's tracker is rebuilt and a new screen view is sent with it.
		if (!sGA.equalsIgnoreCase(optionValue)) {
			// reset Google Analytics Object
			AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
			application.clearDefaultTracker();
			myTracker = application.getDefaultTracker();
			
			myTracker.setScreenName(getActivity().getResources().getString(R.string.app_name));
			 myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		// add banner ad
		if (bannerAd==null){
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		}
		
		// Reset so that a later parse of the cache does not write the links label.
		bRefreshing = false;
		
		// save for survey monkey row
		sOwnerSurvey = channelHash.get("surveymonkey");
		sOwnerSurveyText = channelHash.get("surveytext");

		// Never null once parsing has started; it holds zero items when no item had a title or
		// matched the category.
		return itemsArrayList;
	}

	/**
	 * Colors come as hex text without "#", for example "3F51B5" becomes "#3F51B5"; a value
	 * parseColor rejects is caught and logged, and nothing is changed.
	 */
	private void setHeaderColor(Activity activity, String sPrimaryColor, String sSecColor) {
		Log.i(getClass().getSimpleName(),"setHeaderColor");
		
		if (getActivity()==null) {
			Log.v(getClass().getSimpleName(),"BlogsFragment is not attached to an activity so return");
			return;
		}
		if (sPrimaryColor!=null && !sPrimaryColor.equalsIgnoreCase("")) {
			try {
				Log.i(getClass().getSimpleName(), "Primary Color: "+sPrimaryColor);
				@SuppressLint("RestrictedApi") ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
				ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));

				// The status bar color can only be set on Lollipop or later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					getActivity().getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));

				// this below line of code just re-sets the title so that the ActionBar color 
				// can get changed
				ab.setDisplayShowTitleEnabled(false);
				// The title is turned off and on again so that the action bar picks up the new
				// background.
				ab.setDisplayShowTitleEnabled(true);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			Log.i(getClass().getSimpleName(),"Primary Color is null or blank");
	}

	/**
	 * Matches the host by simple class name and invalidates its options menu, so the menu is
	 * rebuilt after the home-menu preferences written in parseXML.
	 */
	private void setHomeMenu(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
				((MainActivity)activity).supportInvalidateOptionsMenu();
			}

			if (activity.getClass().getSimpleName().equalsIgnoreCase("BlogsActivity")) {
				((com.lorrolor.categories.BlogsActivity)activity).supportInvalidateOptionsMenu();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

    /**
     * Can be called by a host before this fragment has a view. It loads the URLs and the stored
     * latest id from preferences when they are missing, then asks the server whether a newer item
     * exists.
     */
    public void checkForBlogs(Activity activity) {
    	// Kept so that the download task and setFeedItems have an Activity even while the fragment
    	// is detached.
    	mainActivity = activity;
    	if (mainActivity!=null && (mURL_XML_LatestID==null || mURL_XML_LatestID.equalsIgnoreCase(""))){

    	    // URLs not loaded yet so read them from preferences
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    		mURL_XML_Blogs = pref.getString("URL_GETBLOGS","");
    		Log.v(getClass().getSimpleName(), "Blogs RSS URL:"+mURL_XML_Blogs);

    		mURL_XML_LatestID = pref.getString("URL_GETLATESTBLOGID","");
    		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);

    		// Without this, latestblogid would be 0 and any positive server id would trigger a
    		// download.
    		latestblogid = (int) pref.getLong("LATEST_BLOG_ID", 0);
    		Log.v(getClass().getSimpleName(), "Latest BlogId:" + latestblogid);
    	}

		CheckForNewItems newitems = new CheckForNewItems(this);
    	newitems.execute(mURL_XML_LatestID);
    }
    
	// *****************************************************************************************
	// ***************************************   START   ***************************************
	// ****************************   Check for new items  *************************************
	// *****************************************************************************************
	public class CheckForNewItems extends AsyncTask<String, Void, String> {
    	
		/**
		 * The task reads and writes the enclosing fragment's fields directly, and its
		 * doInBackground always returns null.
		 */
		public CheckForNewItems(BlogsFragment fragment) {
    	}
    	
		/**
		 * Reads the server's reply and joins its lines without separators; for example "1045"
		 * followed by a newline becomes "1045". If the number is above latestblogid, a full
		 * refresh is posted to the main thread. An empty or non-numeric reply makes parseInt
		 * throw, which is caught and ends the task without a refresh.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
		    	Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");
		    	String url = params[0];
			    InputStream in = null;
		        String inLine = "";
		        int newitemid;
		        
			    try{
			    	String result="";
			        try {
			            URL murl = new URL(url);
			            URLConnection ucon = murl.openConnection();
			            // TimeUnit converts 20 s into 20000 ms for both timeouts.
			            ucon.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			            ucon.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		            	in = ucon.getInputStream();
		            	try {
		            		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		            		while ((inLine = rd.readLine()) != null) 
		            		{
		            			result += inLine;
		            		}
		        			rd.close();
		        			Log.i(getClass().getSimpleName(), "Latest Blog ID: "+result);
		        			Log.i(getClass().getSimpleName(), "Stored Blog ID: "+latestblogid);
		      	        }
		            	catch (Exception e) {
		            		e.printStackTrace();
		            	}
		            }
			        catch (Exception e) {
			            e.printStackTrace();
			        }
			        finally {
			        	if (in!=null) {
					    	try{
				            	in.close();
			            	}
			            	catch (IOException e)
			            	{
			            		
			            	}
			        	}			        	
			        }
			    	newitemid = Integer.parseInt(result);

			    	if (Float.isNaN(newitemid)) {
			    		Log.i(getClass().getSimpleName(),"Not valid value from the server.");
			    		return null;
			    	}

				    // For example, a server id of 1045 against a stored 1040 triggers a refresh,
				    // while 1040 or lower does nothing.
				    if (newitemid>latestblogid) {
				    	// call refresh in main thread
				    	new Handler(Looper.getMainLooper()).post(new Runnable() {
				    		@Override
				    		public void run() {
						    	Log.i(getClass().getSimpleName(),"We don't have the latest items so retrieve them.");
						    	refresh();					    		
				    		}
				    	});				    	
				    }
				    else {
				    	// we already have the newest blogs
				    	Log.i(getClass().getSimpleName(),"We already have the most recent items");
				    }

			    } catch (Exception e) {
			    	e.printStackTrace();
			    	return null;
			    } 

			}
			catch (Exception e) {
				e.printStackTrace();
			}
        	return null;
		} 
	}
	// *****************************************************************************************
	// ***************************************   END   *****************************************
	// ****************************   Check for new items  *************************************
	// *****************************************************************************************
	
	@Override public void onRefresh() {
		// SwipeRefreshLayout Listener
		loadingBar.setVisibility(View.VISIBLE);
		// Blocks taps while the list's data is being replaced; setFeedItems re-enables the list.
		itemsListView.setEnabled(false);
    	DownloadRSSTask task = new DownloadRSSTask(this);
    	task.execute(mURL_XML_Blogs);		
	}

	/**
	 * Lets a view click handler start the same download as a swipe.
	 */
	public void refresh(View view) {
		refresh();
	}
	
	/**
	 * Shows both the swipe spinner and the progress bar, then starts a full download. Every view
	 * is null-checked because this can run from checkForBlogs or a timer before the view exists or
	 * after it is gone.
	 */
	public void refresh() {
		try {
			if (getView()!=null) {
				SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				swipeRefresh.setRefreshing(true);
			}
			if (loadingBar!=null)
				loadingBar.setVisibility(View.VISIBLE);
			if (itemsListView!=null)
				itemsListView.setEnabled(false);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(mURL_XML_Blogs);
	}
	
	// *****************************************************************************************
	// ***************************************   START   ***************************************
	// *****************************  Download RSS Task  ***************************************
	// *****************************************************************************************
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
    	/**
    	 * Must match cacheFilename, since LoadCachedFilesTask reads the file through that
    	 * constant.
    	 */
    	private final String filename="blogs.xml";
    	private BlogsFragment fragment;
    	/**
    	 * Taken when the task is created: the attached activity, else mainActivity. If neither
    	 * exists, nothing is written or parsed and the result is null.
    	 */
    	private Activity activity;
    	
    	public DownloadRSSTask(BlogsFragment fragment) {
    		super();
    		this.fragment = fragment;
    		if (getActivity()!=null)
        		this.activity = getActivity();
    		else if (mainActivity!=null)
        		this.activity = mainActivity;
    	}
    	
		/**
		 * Downloads the feed with newline-joined lines, overwrites the private cache file, then
		 * parses it. Any failure, including running out of memory, leaves the result null, which
		 * setFeedItems reports as a network error.
		 */
		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
        	String url = params[0];
		    InputStream in = null;
	        String inLine = "";
			List<Map<String, String>> result = null; 
	        FileOutputStream out = null;
			try{
		        String strResult="";
		        try {
		            URL murl = new URL(url);
		            URLConnection ucon = murl.openConnection();
		            ucon.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		            ucon.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		        	in = ucon.getInputStream();
	            	BufferedReader rd = new BufferedReader(new InputStreamReader(in));
	            	while ((inLine = rd.readLine()) != null) 
	            	{
	            		strResult += inLine+"\n";
	            	}
	            	rd.close();
	            	if (activity!=null) {
		            	// The file is rewritten before parsing, so a download that fails to parse
		            	// still replaces the cache.
		            	out = activity.openFileOutput(filename, Context.MODE_PRIVATE);
		            	out.write(strResult.getBytes());
		            	out.close();
						// Flags this parse as a fresh download for parseXML.
						bRefreshing = true;
					 	result = parseXML(strResult, activity);
	            	}
	            } catch (OutOfMemoryError e) {
	            	e.printStackTrace();
	            } catch (Exception e) {
	            	e.printStackTrace();
	            } finally {
		        	if (in!=null) {
				    	try{
			            	in.close();
		            	}
		            	catch (IOException e){}
		        	}		
		        	if (out != null) {
		        		try {
		        			out.close();
		        		} catch (IOException e) { }
		        	}
		        }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
        	return result;
		}
		
        /**
         * Runs on the main thread, so setFeedItems can touch views.
         */
        @Override
        protected void onPostExecute(List<Map<String, String>> result) {
    		if (fragment!=null)
    			fragment.setFeedItems(result);
        }
	}
	// *****************************************************************************************
	// ***************************************   END   *****************************************
	// ***************************** Download RSS Task  ****************************************
	// *****************************************************************************************

	public void setFeedItems(List<Map<String, String>> result) {
		// On failure, an alert is shown and the controls are restored. The list gets a new adapter
		// over whatever FeedAccount already holds; if its title array is null, the adapter shows
		// one no-items row.
		if (result==null) {
			if (getActivity()!=null) {
				AlertDialog.Builder alert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 
				new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert) :
				new AlertDialog.Builder(getActivity());
				alert.setTitle("Network Error").setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();
				loadingBar.setVisibility(View.INVISIBLE);
				itemsListView.setEnabled(true);
				if (getView()!=null) {
					try {
						SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						ptrLayout.setRefreshing(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// add no items text
				if (getView()!=null) {
					BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
					ListView list = (ListView)getView().findViewById(R.id.listView);
					list.setAdapter(adapter);
					list.setOnItemClickListener(this);
				}
			}
			return;
		}
		int itemcount = result.size();
		// Six parallel arrays of the same length are replaced, so index i in each describes the
		// same item. The adapter and onItemClick rely on this alignment.
		FeedAccount.getInstance().setItemIDArray(new String[itemcount]);
    	FeedAccount.getInstance().setTitleArray(new String[itemcount]);
    	FeedAccount.getInstance().setLinkArray(new String[itemcount]);
    	FeedAccount.getInstance().setDateArray(new String[itemcount]);
    	FeedAccount.getInstance().setDescriptionArray(new String[itemcount]);
    	FeedAccount.getInstance().setPicArray(new String[itemcount]);
		for (int i=0; i<itemcount; i++) {
			Map<String,String> itemResult = result.get(i);
			FeedAccount.getInstance().getItemIDArray()[i] = itemResult.get("blogid");
			FeedAccount.getInstance().getTitleArray()[i] = itemResult.get("title");
			FeedAccount.getInstance().getLinkArray()[i] = itemResult.get("link");
			FeedAccount.getInstance().getDateArray()[i] = itemResult.get("pubDate");
			FeedAccount.getInstance().getDescriptionArray()[i] = itemResult.get("description");
			// The feed gives a relative image name, which is appended to the url_blogImages
			// string. An empty string marks "no image", and getView hides the image frame for it.
			if (itemResult.get("image")!=null && !itemResult.get("image").equalsIgnoreCase(""))
				FeedAccount.getInstance().getPicArray()[i] = (getActivity()!=null ? getActivity() : mainActivity).getString(R.string.url_blogImages)+itemResult.get("image");
			else
				FeedAccount.getInstance().getPicArray()[i] = "";
		}
		
		// itemsListView was found with the same id in onCreateView, so this also re-enables it.
		if (getView()!=null) {
			BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
			ListView list = (ListView)getView().findViewById(R.id.listView);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			if (itemsListView!=null) {
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);	
				itemsListView.setEnabled(true);
			}
		}
		if (loadingBar!=null)
			loadingBar.setVisibility(View.INVISIBLE);
		
		// Stops the swipe spinner that refresh or the gesture started.
		if (getView()!=null) {
			SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			swipeRefresh.setRefreshing(false);
		}
	}
	
    /**
     * Takes the FeedAccount arrays as they are when it is built. Rows are ordered as the optional
     * live-event row, then the optional survey row, then the blogs. With both extra rows, position
     * 2 shows blog 0.
     */
    public class BlogsListingRowAdapter extends BaseAdapter
    {
        private String[] titleArray;
        private String[] dateArray;
        private String[] imageURLArray;
    	private Activity activity;
    	/**
    	 * Decided once per adapter. A change in event or survey state needs a new adapter, which
    	 * refresh provides through setFeedItems.
    	 */
    	private boolean bShowEvent = false;
    	private boolean bShowSurvey = false;
        
        public BlogsListingRowAdapter(Activity activity)
        {
            this.activity = activity;
        	this.titleArray = FeedAccount.getInstance().getTitleArray();
            this.dateArray = FeedAccount.getInstance().getDateArray();
            this.imageURLArray = FeedAccount.getInstance().getPicArray();
            bShowEvent = showLiveEventRow();
            bShowSurvey = showSurveyRow();

            // Built once and shared by all adapters through the fragment field.
            if (inflater==null)
                inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * A null title array counts as one no-items row, while an empty array counts as none. For
         * example, 10 blogs plus an event row and a survey row give 12.
         */
        @Override
        public int getCount()
        {
        	int itemCount = 0;
        	if (titleArray==null)
        		itemCount = 1;
        	else
        		itemCount = titleArray.length;
        	
        	if (bShowEvent)
        		itemCount++;
        	
        	if (bShowSurvey)
        		itemCount++;
        	
        	return itemCount;
        }
        
        /**
         * Rows are identified only by position; no item object is handed out.
         */
        @Override
        public Object getItem(int position)
        {
            return position;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Each optional row that is shown takes one from position before the blog index is used.
         * Position 0 with an event row becomes -1 and draws that row; position 3 with both rows
         * becomes blog 1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView=null;
            try {
            	if (bShowEvent && --position==-1) {
            		rowView = inflater.inflate(R.layout.live_event_row, parent, false);
            		// event_name is filled only after the billing query, in queryComplete.
            		String title = itemIAP.get("event_name");
            		((TextView)rowView.findViewById(R.id.titleTextView)).setText(title);
            		TextView tv = ((TextView)rowView.findViewById(R.id.liveEventSecondLine));
            		if (bLiveEventNow) {
            			tv.setText("Listen Now");
            		} else {
            			String start = itemIAP.get("event_start");
            			// The start time must match this pattern exactly, since lenient parsing is
            			// off; it is shown again as "Starts: " followed by weekday, month name,
            			// day and 12-hour time.
            			SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            			format.setLenient(false);
            			Date date = format.parse(start);
            			
            			format = new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US);
            			start = "Starts: "+format.format(date);
            			
            			tv.setTextSize(14.0f);
            			tv.setText(start);
            		}
            		
    				ImageView imageView = ((ImageView)rowView.findViewById(R.id.thumbImageView));
    				if (imageView!=null) {
    					// show progress bar until image is down loaded
    					View v = (View)imageView.getParent();
    					if (v!=null) {
    						ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
    						if (progressBar!=null) {
    							progressBar.setVisibility(View.VISIBLE);
    						}
    					}
    					// The event picture loads the same way as blog thumbnails, with its
    					// progress bar shown until then.
    					new DownloadImageTask(imageView).execute(itemIAP.get("event_pic"));
    				}
    				// A timer is set for the start time while the event is pending and for the end
    				// time once it is live. Every redraw of this row replaces the previous timer.
    				if (!LiveEventTask.isEventLive(itemIAP)){
	    				scheduleEventRefresh(itemIAP.get("event_start"));
    				} else {
	    				scheduleEventRefresh(itemIAP.get("event_end"));
    				}
    				return rowView;
            	}
            	
            	// Checked after the event row, so the survey row sits just below it when both are
            	// shown.
            	if (bShowSurvey && --position==-1) {
            		rowView = inflater.inflate(R.layout.survey_row, parent, false);
            		((TextView)rowView.findViewById(R.id.titleTextViewSurvey)).setText(sOwnerSurveyText);
            		return rowView;
            	}
            	
        		// Reached only when the title array is null or empty and the position falls past
        		// the optional rows.
        		if (titleArray==null || titleArray.length==0) {
        			rowView = inflater.inflate(R.layout.no_items_listing_row, parent, false);
        			return rowView;
        		}
        		
            	String imageURL = imageURLArray[position];
            	// Only the first blog, and only if it has an image, gets the large feature layout
            	// with the blog title above it.
            	if (position==0 && imageURL!=null && !imageURL.equalsIgnoreCase("")) {
            		rowView = inflater.inflate(R.layout.blogs_list_feature, parent, false);
            		// Swaps the "-s.jpg" ending for ".jpg", so "a-s.jpg" becomes "a.jpg"; URLs
            		// without that ending are left as they are.
            		imageURL = imageURL.replace("-s.jpg", ".jpg");
            		TextView blogtitle = ((TextView)rowView.findViewById(R.id.blogTitle));
            		// Falls back to the BlogTitle string when the feed gave no title. The chosen
            		// title is also stored in FeedAccount.
            		if (title==null || title.equalsIgnoreCase(""))
            		{
            			blogtitle.setText(getResources().getString(R.string.BlogTitle));
            			FeedAccount.getInstance().setBlogTitle(getResources().getString(R.string.BlogTitle));
            		}
            		else
            		{
            			blogtitle.setText(title);
            			FeedAccount.getInstance().setBlogTitle(title);
            		}
            		// The stored value is hex without "#", with the owner_sec_color resource as
            		// its default; an empty value leaves the title background unchanged.
            		String customColor = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_SECCOLOR",activity.getResources().getString(R.string.owner_sec_color));
            		if (!customColor.equalsIgnoreCase(""))
            		{
            			try {
            				blogtitle.setBackground(new ColorDrawable(Color.parseColor("#" + customColor)));
            			}
            			catch (Exception e) {
            				e.printStackTrace();
            			}
            		}
            	}
            	else {
            		rowView = inflater.inflate(R.layout.blogs_list_row, parent, false);
            		TextView date = ((TextView)rowView.findViewById(R.id.dateTextView));
            		// The pubDate pattern has no seconds, unlike the event date pattern; the row
            		// shows it as, for example, a short month name, a two-digit day and the year.
            		SimpleDateFormat formatIn = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
            		date.setText(DateFormat.format("MMM dd, yyyy", formatIn.parse(dateArray[position])).toString());

            		// This resource is passed to parseColor as it is, so it must include the
            		// leading "#", unlike the colors from preferences.
            		if (!getResources().getString(R.string.dateColor).equals(""))
            			((TextView)rowView.findViewById(R.id.dateTextView)).setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
            	}
            	((TextView)rowView.findViewById(R.id.titleTextView)).setText(titleArray[position]);
				
				// Blog rows with an image show its frame with a progress bar while
				// DownloadImageTask loads it; rows without an image hide the frame.
				if (imageURL!=null && !imageURL.equalsIgnoreCase("")) {
					// show progress bar until image is down loaded
					View v = (View)rowView.findViewById(R.id.thumbImageView).getParent();
					if (v!=null) {
						ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
						if (progressBar!=null) {
							progressBar.setVisibility(View.VISIBLE);
						}
					}
					FrameLayout frameLayout = (FrameLayout)rowView.findViewById(R.id.thumbImageViewFrame);
					if (frameLayout!=null)
						frameLayout.setVisibility(View.VISIBLE);

					// setup large image
					ImageView imageView = ((ImageView)rowView.findViewById(R.id.thumbImageView));
					new DownloadImageTask(imageView).execute(imageURL);
				}
				else {
					// hide frame layout for large image
					FrameLayout frameLayout = (FrameLayout)rowView.findViewById(R.id.thumbImageViewFrame);
					if (frameLayout!=null)
						frameLayout.setVisibility(View.GONE);
				}
				
				// Overrides the layout colors for every row type that reaches this point.
				if (bDarkTheme) {
					((TextView)rowView.findViewById(R.id.titleTextView)).setTextColor(Color.WHITE);
					rowView.setBackgroundColor(Color.BLACK);
				}
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
            return rowView;
        }
    }
    
	/**
	 * Must skip the same leading rows in the same order as getView so that position maps to the
	 * same FeedAccount index. An event tap launches the stream only when the event is live and
	 * bought; otherwise it opens the splash screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		// With no items, taps on every row, including the event row, are ignored.
		if (FeedAccount.getInstance().getItemIDArray()==null || FeedAccount.getInstance().getItemIDArray().length==0)
			return;
		
		if (showLiveEventRow() && --position==-1) {
			if (LiveEventTask.isEventLive(itemIAP)) {
				if (bPurchasedIAP) {
					launchEvent();
				}
				else {
					showSplash();
				}
			}
			else {
				showSplash();
			}
			return;
		}
		
		if (showSurveyRow() && --position==-1) {
			launchSurvey();
			return;
		}
		
		Log.v(getClass().getSimpleName(),"Blog ID: "+FeedAccount.getInstance().getItemIDArray()[position]);
		Log.v(getClass().getSimpleName(),"Title: "+FeedAccount.getInstance().getTitleArray()[position]);
		Log.v(getClass().getSimpleName(),"Date/Time: "+FeedAccount.getInstance().getDateArray()[position]);
		// The detail screen starts at the tapped item, because both the selection and the current
		// index point to it.
		FeedAccount.getInstance().setSelectionIndex(position);
		FeedAccount.getInstance().setCurrentIndex(position);
		startActivity(new Intent(getActivity(), BlogActivity.class));
	}
	
	public void scrollToTop()
	{
		if (itemsListView!=null)
			itemsListView.smoothScrollToPosition(0);
	}
	
	public void setCategoryId(String id) {strCategoryID=id;}
    public String getCategoryId() {return strCategoryID;}
    /**
     * Setting a category also makes it the title that replaces the feed's channel title.
     */
    public void setCategory(String cat) {strCategory=cat;titleOverride=cat;}
    public String getCategory() {return strCategory;}
	
	/**
	 * True if the first tab is "categories" or if more than one tab name starts with "blogs". For
	 * example, tab1 "blogs" and tab3 "blogs2" count 2, which gives true.
	 */
	private boolean isMultipleBlogs() {
		if (getResources().getString(R.string.tab1).equals("categories"))
			return true;

		int cnt = 0;
		if (getResources().getString(R.string.tab1).startsWith("blogs")) cnt++;
		if (getResources().getString(R.string.tab2).startsWith("blogs")) cnt++;
		if (getResources().getString(R.string.tab3).startsWith("blogs")) cnt++;
		if (getResources().getString(R.string.tab4).startsWith("blogs")) cnt++;
		if (getResources().getString(R.string.tab5).startsWith("blogs")) cnt++;

		return cnt>1;
	}
	
	/**
	 * Parses the cached feed in the background, then decides on the main thread whether to
	 * download again.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the fragment, which is passed on to CheckForNewItems.
		 */
		private BlogsFragment activity;
		
		public LoadCachedFilesTask(BlogsFragment activity) {
			this.activity = activity;
		}
    	
		/**
		 * With no cache file, it posts a full download and stops. Otherwise it parses the file
		 * here and posts a runnable that shows the items and then compares app versions. Any
		 * exception, such as a detached fragment or a corrupt file, falls back to a full download.
		 */
		@Override
		protected String doInBackground(String... params) {
    		try{
    			// make sure file exists
    			if (!getActivity().getFileStreamPath(cacheFilename).exists())
    			{
    				Log.i(getClass().getSimpleName(),"Cached File Does NOT Exist.  Refresh!");
    				new Handler(Looper.getMainLooper()).post(new Runnable() {
    		    		@Override
    		    		public void run() {
    				    	Log.i(getClass().getSimpleName(),"We don't have the latest items so retrieve them.");
    				    	refresh();					    		
    		    		}
    		    	});				    	
    				return null;
    			}
    			
    			BufferedReader rd = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
    			StringBuffer sb = new StringBuffer();
     			String line;              
    			while ((line = rd.readLine()) != null) {
    				sb.append(line+"\n");
    			}
    			rd.close();
    			
    			// This parse sets latestblogid from the cached feed, which CheckForNewItems
    			// compares against below.
    			final List<Map<String, String>> finalItems = parseXML(sb.toString(), getActivity());

    			new Handler(Looper.getMainLooper()).post(new Runnable() {
    				@Override
    				public void run() {
    					if (finalItems!=null) {
    						setFeedItems(finalItems);
    					}

    					try {
    						// get version code
    						int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
    						Log.i(getClass().getSimpleName(),"Version of Current App: "+String.valueOf(versionCode));
    						
							// get last version number
				    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				    		String optionValue = prefs.getString("PREF_CURRENT_VERSION", "");
				    		Log.i(getClass().getSimpleName(),"PREF_CURRENT_VERSION: "+optionValue);	
							
							// download new RSS stories if this is a newer version
							if (optionValue.equalsIgnoreCase("") || (Integer.parseInt(optionValue) < versionCode)) {
								Log.i(getClass().getSimpleName(),"Newer Version so refresh app.");
								refresh();				
								
								// save preference with new version number
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("PREF_CURRENT_VERSION",String.valueOf(versionCode));
				        		editor.commit();
							}
							else {
								// same version so only refresh if there are newer items
								new CheckForNewItems(activity).execute(mURL_XML_LatestID);
							}
			    		} catch (PackageManager.NameNotFoundException e) {
			    			// should never get here
			    		}							    					
    				}
    			});
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			refresh();
    		}
        	return null;
		}
	}

	private void handleLiveEvent() {		
		// Asks for the event feed only when the bLiveEvent resource is "Y" and no event has been
		// loaded yet.
		if (getResources().getString(R.string.bLiveEvent).equalsIgnoreCase("Y") && itemIAP==null) {
	    	// get event feed
	        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());				
	        String urlString = pref.getString("OWNER_LIVE_EVENT","");
	        // The URL set in the feed's "liveevent" value wins; otherwise the resource template
	        // has its USERID and USERNAME placeholders replaced from resources.
	        if (urlString == null || urlString.equalsIgnoreCase("")) {
		        urlString = new String(getResources().getString(R.string.url_getLiveEvents));
		        urlString = urlString.replace("USERID", getResources().getString(R.string.userid));
		        urlString = urlString.replace("USERNAME", getResources().getString(R.string.username));      	
	        }
			Log.v(getClass().getSimpleName(), "Live Event RSS URL: "+urlString);
	        // The task is given this fragment as its delegate.
	        LiveEventTask task = new LiveEventTask(this);
	        task.execute(urlString);
		}
	}
	
	/**
	 * Keeps the event map and binds to the in-app billing service; the product query starts in
	 * mServiceConn once the binding connects.
	 */
	@Override
	public void retrieveIAP(Map<String,String> itemIAP) {
		this.itemIAP = itemIAP;
		
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
    /**
     * On connect, it wraps the binder and queries the product whose id is in itemIAP's "id", with
     * this fragment as the delegate that receives queryComplete.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
		public void onServiceDisconnected(ComponentName name) {
            // Cleared so that no call goes to a disconnected service.
            mService = null;
        }

        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            mService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            String sId = itemIAP.get("id");
	        QueryBillingTask task = new QueryBillingTask(activity);
	        task.execute(new BillingParameters(sId, getActivity().getPackageName(), mService));
        }
    };
    
	/**
	 * Unbinds first so the binding is released on every path. Title, description and price must
	 * all be present, or the event never gets a name and its row stays hidden.
	 */
	@Override
	public void queryComplete(Integer responseCode, JSONObject jsonDetails) {
		if (mServiceConn!=null)
    		getActivity().unbindService(mServiceConn);

		if (jsonDetails==null) {
			Log.i(getClass().getSimpleName(),"ERROR: json was null in queryComplete");
			return;
		}
    	
		try {
            if (!jsonDetails.has("title")) {
            	Log.i(getClass().getSimpleName(),"ERROR: json doesn't have TITLE ");
            	return;
            }
            if (!jsonDetails.has("description")) {
            	Log.i(getClass().getSimpleName(),"ERROR: json doesn't have DESCRIPTION ");
            	return;
            }
            if (!jsonDetails.has("price")) {
            	Log.i(getClass().getSimpleName(),"ERROR: json doesn't have PRICE ");
            	return;
            }
            // Keeps the text before the first "(", so "Concert (App)" gives "Concert " with its
            // trailing space.
            String[] items = jsonDetails.getString("title").split("[\\(]");
			itemIAP.put("event_name", items[0]);
			itemIAP.put("event_desc", jsonDetails.getString("description"));
			itemIAP.put("event_price", jsonDetails.getString("price"));
			
			// refresh ListView
			refresh();
			
			boolean bLiveEvent = LiveEventTask.isEventLive(itemIAP);
			if (bLiveEvent)
				bLiveEventNow = true;
			
			// Code 2 is handled as already owned: the event is marked purchased and, if live, the
			// user is asked to listen. An event that is not owned and is live opens the splash
			// screen; an event that is not live only shows its row.
			if (responseCode==2) {
				Log.i(getClass().getSimpleName(), "Event has already been purchased");
				bPurchasedIAP = true;
				itemIAP.put("event_purchased","Y");
				if (bLiveEvent)
					promptEvent();
			}
			else if (bLiveEvent) {
				// show splash screen only if event is live
				showSplash();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// method to show splash screen for live event
	private void showSplash() {
		// Nothing happens until an event has been loaded.
		if (itemIAP==null)
			return;
		
		// show activity
		Intent intent = new Intent(getActivity(), LiveEventActivity.class);
		intent.putExtra("id",itemIAP.get("id"));
		intent.putExtra("event_name", itemIAP.get("event_name"));
		intent.putExtra("event_desc", itemIAP.get("event_desc"));
		intent.putExtra("event_pic", itemIAP.get("event_pic"));
		intent.putExtra("event_background", itemIAP.get("event_background"));
		intent.putExtra("event_text_color", itemIAP.get("event_text_color"));
		intent.putExtra("event_price", itemIAP.get("event_price"));
		intent.putExtra("event_url", itemIAP.get("event_url"));
		intent.putExtra("event_start", itemIAP.get("event_start"));
		intent.putExtra("event_end", itemIAP.get("event_end"));
		intent.putExtra("event_purchased", itemIAP.get("event_purchased"));
		
		// Request code 1 sends the result to onActivityResult, which handles only that code.
		startActivityForResult(intent, 1);		
	}
	
	// prompt to listen to event
	private void promptEvent() {
		if (itemIAP==null)
			return;
		
		// The prompt appears only while the event is live.
		if (! bLiveEventNow)
			return;
		
		AlertDialog.Builder alert = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 
				new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert) :
				new AlertDialog.Builder(getActivity());
		alert
			.setTitle(itemIAP.get("event_name"))
			.setMessage("Would you like to listen to the event?")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchEvent();
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//canceled
				}
			}).show();		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a RESULT_OK with a "function" extra of "launchEvent" is acted on. It marks the
        // event bought, refreshes the row, and starts the stream if the event is already live.
        if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Log.i(getClass().getSimpleName(),"Returned from Activity with Intent");
					Bundle bundle = data.getExtras();
					String sFunction = bundle.getString("function");
					switch (sFunction) {
			            case "launchEvent":
							bPurchasedIAP = true;
							itemIAP.put("event_purchased","Y");
							
							// refresh live event row
							bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
							refresh();
			            	if (bLiveEventNow) 
			            		launchEvent();
			                break;
			            default:
			            	Log.i(getClass().getSimpleName(),"NO FUNCTION DEFINED for onActivityResult");
			        }
				}
			}
        }
	}
	
	/**
	 * Replaces the radio FeedAccount arrays with a single entry for the event stream, then opens
	 * the player in listen-live mode, clearing activities above it in the back stack.
	 */
	public void launchEvent() {
		if (itemIAP==null)
			return;
		
		com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
		com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
    	com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
    	com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);
		com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = (String) itemIAP.get("id");
		com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = (String) itemIAP.get("event_name");
		com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = (String) itemIAP.get("event_url");
		com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = (String) itemIAP.get("event_pic");
    	com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);
    	startActivity(new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "listenlive").putExtra("btnBack", getResources().getString(R.string.liveEvent)).putExtra("origin", getClass().getSimpleName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * The event row shows once the billing query has given it a non-empty name and until the event
	 * has ended; any error counts as hidden.
	 */
	private boolean showLiveEventRow() {
		boolean bShow = false;
		try {
			if (itemIAP!=null && itemIAP.get("event_name")!=null && !itemIAP.get("event_name").equalsIgnoreCase("") &&
					!LiveEventTask.hasEventEnded(itemIAP)) {
				bShow = true;		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bShow;
	}
	
	/**
	 * Parses the time with the strict event pattern and schedules a one-shot task at that moment.
	 * A time in the past runs it at once; a parse failure leaves no timer, because the old one is
	 * already cancelled.
	 */
	private void scheduleEventRefresh(String date) {
		try {
			if (mEventTimer!=null)
				mEventTimer.cancel();
			SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			format.setLenient(false);
			Date dtNext = format.parse(date);
			
			EventTimerTask task = new EventTimerTask();
			mEventTimer = new Timer();
			mEventTimer.schedule(task, dtNext);
			Log.i(getClass().getSimpleName(), "Schedule Event Refresh for "+dtNext.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so all UI work is posted to the main looper.
	 */
	private class EventTimerTask extends TimerTask {
	    @Override
		public void run() {
	        Log.i(getClass().getSimpleName(),"EventTimerTask - Run at "+new Date());
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
				public void run() {
	            	// refresh information about event (start and end dates)
	        		bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
	    			
	            	// refresh listview
	    			refresh();
	    			
					// The refresh rebuilds the list, and redrawing the event row schedules the
					// next timer, at the end time once the event is live.
					promptEvent();
	    			if (bLiveEventNow) {
	    				// event is now live so notify them that they can launch the event
	    				notifyLiveEvent();
	    			}
	            }
	        });
		        
	        // clear the timer
	        mEventTimer.cancel();
	        // The field is cleared after cancelling so that scheduleEventRefresh does not cancel
	        // an already finished timer.
	        mEventTimer = null;
	    }
	}
	
	// method to notify that the event is live
	private void notifyLiveEvent() {
		// Posts a notification that opens the launcher entry of MainActivity. On Android O and
		// later it goes through the "liveevent" channel.
		if (itemIAP==null)
			return;
		
		String sMessage = itemIAP.get("event_name");
		
		Intent intent = new Intent(getActivity(), MainActivity.class); 
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
		
		Notification n = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				new Notification.Builder(getActivity(), "liveevent") : new Notification.Builder(getActivity()))
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setContentTitle(sMessage)
    			.setContentText("Listen Now")
    			.setAutoCancel(true)
    			.setDefaults(Notification.DEFAULT_VIBRATE)
    			.setContentIntent(pendingIntent)
    			.setContentText(getResources().getString(R.string.app_name))
    			.build();

		 NotificationManager notificationManager = 	
				 (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE); 

		// The fixed id makes this replace, rather than add to, any earlier live-event
		// notification.
		notificationManager.notify(NOTIFICATION_ID_LIVE_EVENT, n); 
	}
	
	/**
	 * Both the survey value and its text must be non-empty; both come from the last parsed feed.
	 */
	private boolean showSurveyRow() {
		boolean bShow = false;
		try {
			if (sOwnerSurvey!=null && !sOwnerSurvey.equalsIgnoreCase("")
					&& sOwnerSurveyText!=null && !sOwnerSurveyText.equalsIgnoreCase("")) {
				bShow = true;		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bShow;
	}
	
	/**
	 * Opens the survey with request code 0 and empty custom data, then records an analytics event
	 * labelled with the survey text.
	 */
	private void launchSurvey() {
		if (surveyMonkey==null)
			surveyMonkey = new SurveyMonkey();
		
		JSONObject jsonData = new JSONObject();
        surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, jsonData);
		
        myTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.app_name))
		.setAction("Launch Survey")
        .setLabel(sOwnerSurveyText)
        .build());


	}
}
