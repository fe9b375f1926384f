/*
 * Shows the owner's links page: an HTML fragment is taken from an XML feed, wrapped into a full
 * page and shown in a WebView. onCreate builds the feed URL, colors the toolbar from saved
 * preferences and starts LoadCachedFilesTask. That task parses the file saved by an earlier
 * download, if there is one, passes the items to setFeedItems, and then always schedules refresh.
 * refresh runs DownloadRSSTask, which downloads the feed, overwrites the cache file, sets
 * bRefreshing and parses the text. setFeedItems compares last-modified stamps to decide whether to
 * redraw, saves the new label and stamp, and clears bRefreshing.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LinksActivity extends BVActivity {
	
	/**
	 * Name of the private app file that holds the text of the last download; DownloadRSSTask
	 * writes it and LoadCachedFilesTask reads it on the next start.
	 */
	public static final String cacheFilename = "links.xml";
	/**
	 * Used for both the connect and the read timeout of the feed download, converted to
	 * milliseconds (20 s becomes 20000 ms).
	 */
	private static final int timeoutSeconds = 20;
	
	private String sOwnerLinksLabel;
	private String sSecColor;
	/**
	 * sCurMod is the last-modified stamp saved from the last download that was accepted; sLastMod
	 * is the stamp of the feed being handled now.
	 */
	private String sCurMod;
	private String sLastMod;
	private String sLinks;
	private String mURL_XML_Links = null;
	private WebView mWebView;
	private LoadBannerTask bannerAd;
	/**
	 * Set once the cache file has been read and parsed without throwing; it stops setFeedItems
	 * from showing the network error dialog over cached content.
	 */
	private boolean bLoadedCache = false;
	/**
	 * Set by the download task just before parsing and cleared at the end of setFeedItems, so
	 * setFeedItems can tell network results from cached ones.
	 */
	private boolean bRefreshing = false;
	private Tracker myTracker;
	private ProgressDialog loadingDialog;
	
  @SuppressLint("NewApi")
@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "Start");
		
		super.onCreate(savedInstanceState);

		// A "Y" value selects the layout with the sliding panel; the links layout is then inflated
		// into it and inserted as its first child, ahead of the declared children.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			
			SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
		    View linksView = inflater.inflate(R.layout.links, layout, false);
		    linksView.setId(MAIN_LAYOUT_ID);
		    layout.addView(linksView, 0);
			
			initMiniPlayer();
		} else {
			setContentView(R.layout.links);
		}

		// Instantiate the toolbar from the layout
	    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarCommon);
	    setSupportActionBar(toolbar);
		
		ActionBar myActionBar = getSupportActionBar();
		myActionBar.setHomeButtonEnabled(true);
		myActionBar.setDisplayHomeAsUpEnabled(true);
		myActionBar.setTitle(PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_LINKS_LABEL", ""));
		
		// Every occurrence of the USERID and USERNAME placeholders in the url_getLinks resource is
		// replaced with the app's userid and username resources.
		mURL_XML_Links = new String(getResources().getString(R.string.url_getLinks));
		mURL_XML_Links = mURL_XML_Links.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML_Links = mURL_XML_Links.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Links RSS URL:"+mURL_XML_Links);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
		sSecColor = prefs.getString("OWNER_SECCOLOR", "");
		sOwnerLinksLabel = prefs.getString("OWNER_LINKS_LABEL", "");
		sCurMod = prefs.getString("OWNER_LINKS_LAST_MOD", "");
	    
	    // An empty saved color falls back to the action_bar_bg_color resource.
	    if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor=getResources().getString(R.color.action_bar_bg_color);
		}
						
		if(sPrimaryColor != null && !(sPrimaryColor.equalsIgnoreCase(""))) {
			try {
				// The '#' is stripped and added back, so "336699" and "#336699" both parse as
				// "#336699"; a value that can't be parsed is caught and leaves the default colors
				// in place.
				String sColor = sPrimaryColor.replace("#", "");
				myActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sColor)));
				// Window.setStatusBarColor exists only from API 21, so older devices keep their
				// status bar color.
				if (Build.VERSION.SDK_INT >= 21) {
					Window window = this.getWindow();
					window.setStatusBarColor(Color.parseColor("#" + sColor));
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebChromeClient(new WebChromeClient());
		// Keeps pages loaded from file URLs from reaching content of other origins.
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Created here but shown only when setFeedItems redraws after a download; showPage
		// dismisses it.
		loadingDialog = new ProgressDialog(LinksActivity.this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");

		// The cache task runs first and schedules the network refresh itself, so cached links can
		// appear before the download finishes.
		new LoadCachedFilesTask(LinksActivity.this).execute();
				
		bannerAd = new LoadBannerTask(this);
		bannerAd.execute();
		
	    // Get tracker.
	    myTracker = ((AnalyticsApplication) this.getApplication()).getDefaultTracker();
	    
	    // Send an event for opening the links page.
	    myTracker .send(new HitBuilders.EventBuilder()
	    								.setCategory(getResources().getString(R.string.app_name))
	    								.setAction(sOwnerLinksLabel)
	    								.setLabel(null)
	    								.build());
		
	}
  
    /**
     * The banner's lifecycle follows the activity's; onDestroy sets the reference to null so later
     * callbacks skip it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) { bannerAd.onPause(); }
    }

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null) { bannerAd.onDestroy();
        bannerAd = null; }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) { bannerAd.onResume(); }

    }
	
	/**
	 * Wraps the fragment unchanged in a minimal HTML 4.01 page; with a secondary color such as
	 * "FF0000", the body gets link="#FF0000" to color its links. The page is loaded with an empty
	 * base URL, and the loading dialog is dismissed on the main looper 2 seconds later, whether or
	 * not it was shown.
	 */
	private void showPage(String sLinks) {
		
		String html = "";
		if(sSecColor != null && !(sSecColor.equalsIgnoreCase(""))) {
			html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html>" +
			   "<head><title></title></head><body link=\"#" + sSecColor + "\"";
		} else {
			html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html>" +
				       "<head><title></title></head><body ";
		}
		html += ">";
		
		html += sLinks;
        
		html += "</body></html>";
		
		mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    		public void run() {
    			loadingDialog.dismiss();
    		}
		}, 2000);
	}
	
	/**
	 * Starts a new DownloadRSSTask each time, since an AsyncTask instance can run only once; its
	 * result reaches setFeedItems through onPostExecute.
	 */
	private void refresh() {
		
		new DownloadRSSTask(LinksActivity.this).execute(
                new String[] { 
                		mURL_XML_Links
                      });
	}
	
	/**
	 * Sends a screen view under the app name each time the activity becomes visible; myTracker
	 * must already have been set in onCreate.
	 */
	@Override
    public void onStart() {
      super.onStart();
   // Set screen name.
    myTracker.setScreenName(getResources().getString(R.string.app_name));
    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
	/**
	 * The up button closes the activity; every item is reported as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
	    	case android.R.id.home: {
	            finish();
	            break;
	    	}
			default: {
				break;
			}
    	}
        return true;
    }
	
	/**
	 * Turns the feed into one map per item element. Text inside an item is stored under the name
	 * from the previous parser event, so <item><linkid>7</linkid></item> gives {linkid=7}. Text
	 * outside items goes to channelMap, which is not returned. Items without a non-empty linkid
	 * are dropped, a feed with no items gives an empty list, and parser errors are thrown to the
	 * caller.
	 */
	private List<Map<String,String>> parseXML(String response) throws XmlPullParserException, IOException {
		
		String curTag, prevTag="";
		List<Map<String,String>> outerMap = null;
		Map<String,String> innerMap = null;
		Map<String,String> channelMap = null;
		int eventType;
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = factory.newPullParser();

	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    parser.setInput( new StringReader( response ) );

	    eventType = parser.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	    curTag = parser.getName();
	      switch(eventType){
	          case XmlPullParser.START_DOCUMENT:
	        	  outerMap = new ArrayList<Map<String,String>>();
	        	  channelMap = new HashMap<String,String>();
	              break;
	          case XmlPullParser.START_TAG:
	        	  // Attributes inside an item are keyed "name:attribute", where name comes from
	        	  // the previous parser event and not from the tag being read.
	        	  if(innerMap != null) {
	        		  for (int i = 0; i < parser.getAttributeCount(); i++) {
			              String attributeName = parser.getAttributeName(i);
			              String value = parser.getAttributeValue(null, attributeName);
		                 innerMap.put(prevTag + ":" + attributeName, value);
		              }
	        	  } else {
	        		  for (int i = 0; i < parser.getAttributeCount(); i++) {
			              
	        		  }
	        	  }
	              
	              // A new map is opened only when none is open, so an item tag nested inside an
	              // item adds to the same map.
	              if (curTag.equalsIgnoreCase("item") && innerMap == null) {
	                  innerMap = new HashMap<String, String>();
	              }
	              break;
	          case XmlPullParser.END_TAG:
	              // On a closing item tag the map is kept only when it has a non-empty linkid;
	              // either way it is closed so the next item starts a new map.
	              if(curTag.equalsIgnoreCase("item")) {
	                  if(innerMap != null) {
	                	  if(outerMap != null && innerMap.get("linkid") != null && !innerMap.get("linkid").equalsIgnoreCase("")) {
	                		  outerMap.add(innerMap);
	                	  }
	                	  innerMap = null;
	                  }
	              }
	              break;
	          case XmlPullParser.TEXT:
	        	  // Text made only of whitespace is skipped so indentation between tags can't
	        	  // overwrite values; later text under the same name within an item replaces
	        	  // earlier text.
	        	  if(prevTag != null && innerMap != null && !(parser.isWhitespace())) {
	        		  innerMap.put(prevTag, parser.getText());
	        	  }
	        	  // Outside items, only the first non-whitespace text for each name is kept and
	        	  // logged.
	        	  if(innerMap == null && channelMap.get(prevTag) == null) {
		        	  try {
		        		  if(!parser.isWhitespace()) {
		        			  Log.i(getClass().getSimpleName(), "Tag Name: " + prevTag + " = " + parser.getText());
			        		  channelMap.put(prevTag, parser.getText());
		        		  }
		        	  } catch(Exception ex) {
		        		  ex.printStackTrace();
		        	  }
	        	  }
	        	  break;
	          case XmlPullParser.COMMENT:
	    	     break;
	      }
	      eventType = parser.next();
	      // Text is stored under the name of the tag that preceded it
	      prevTag = curTag;
	  }

	    return outerMap;	      
	}
	
	/**
	 * Called on the main thread by both tasks. null means the download or parse failed, and the
	 * error dialog appears only if nothing was loaded from cache and the page is still open. Only the first item's links,
	 * lastmod and linkslabel are used. With no saved stamp, bUpdate stays true, so the first
	 * download is saved and shown. A cached load always redraws. A download redraws, shows the
	 * dialog and saves the label and stamp only when its lastmod is later than the saved one.
	 */
	public void setFeedItems(List<Map<String,String>> feedItems) {
		if(feedItems == null) {
			if(!bLoadedCache && !isFinishing()) {
				new AlertDialog.Builder(this)
			    .setTitle("Network Error")
			    .setMessage("Failed to connect to network. Please try again later.")
			    .setPositiveButton("OK", null)
			    .show();
			}
			return;
		}
		boolean bUpdate = true;
		
		try {
			SimpleDateFormat sdf;
			
			int size = feedItems.size();
			
			if(size > 0) {
	    		Map<String,String> mapEntry = feedItems.get(0);
	    		sLinks = mapEntry.get("links");
	    		
	    		sLastMod = mapEntry.get("lastmod");
	    		
	    		sOwnerLinksLabel = mapEntry.get("linkslabel");
	    		
	    		if(sCurMod != null && !sCurMod.equalsIgnoreCase("")) {
					// The pattern expects an abbreviated weekday, day, abbreviated month,
					// four-digit year, 24-hour time and zone; strict parsing rejects values that
					// don't match, and a ParseException leaves bUpdate true.
					sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
					 sdf.setLenient(false);
		    		 Date dateOne=null;
					 Date dateTwo=null;
					 try {
							dateOne = sdf.parse(sLastMod);
							dateTwo = sdf.parse(sCurMod);
						    // A newer download is always shown; otherwise only when not refreshing
						    bUpdate = dateOne.after(dateTwo) || !bRefreshing;
					 } catch (ParseException e) {
								e.printStackTrace();
					 }		
	    		}
								
				if(bUpdate == true) {
					if(bRefreshing) {
						if(!isFinishing()) {
							loadingDialog.show();
						}
						
						getSupportActionBar().setTitle(sOwnerLinksLabel);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						
						editor.putString("OWNER_LINKS_LABEL", sOwnerLinksLabel);
						editor.putString("OWNER_LINKS_LAST_MOD", sLastMod);
						editor.commit();
					} 
					showPage(sLinks);
				}
				
			}
			
		} catch(Exception ex) {
    		ex.printStackTrace();
    	}
		
		// Cleared after every non-null list, even when an exception was caught, so the next cached
		// call is not taken for a download.
		bRefreshing = false;
	}
	
	/**
	 * Runs the feed download off the main thread and hands the parsed items back to the activity.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
	    
		private LinksActivity activity;

	    public DownloadRSSTask(LinksActivity activity) {
	       this.activity = activity;
	    }
	   
	    @Override
	    protected List<Map<String,String>> doInBackground(String... urls) {
			URLConnection connection;
			InputStream in = null;
			String response = "";
			List<Map<String,String>> feedItems = null;
			FileOutputStream outputStream = null;

			try {
				connection = new URL(urls[0]).openConnection();
				connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				in = connection.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));		
				for (String line; (line = reader.readLine()) != null;) {
					response += line + "\n";
				}
				reader.close();
				
				outputStream = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
			    outputStream.write(response.getBytes());
			    outputStream.close();
			    
			    // Marks the items as coming from the network for setFeedItems.
			    bRefreshing = true;
			    feedItems = parseXML(response);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				
				// Both streams are closed here even after a failure; errors while closing are
				// ignored.
				if (in != null) {
	            	try { in.close(); } catch (IOException ignore) {}
	            }
				
				if(outputStream!=null)
		        {
		        	try { 
		            	outputStream.close(); 
		            } catch (IOException ignore) {}
		        }
				
			}
			
			return feedItems;
	    }
	   
	    /**
	     * Runs on the main thread, so setFeedItems can touch views.
	     */
	    @Override
	    protected void onPostExecute(List<Map<String,String>> result) {
	    	activity.setFeedItems(result);
	    }
	}
	
	/**
	 * Loads the cached feed at startup and always leads to a refresh.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		LinksActivity activity;

		public LoadCachedFilesTask(LinksActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... numbers) {
			String response = "";
			try {
				if (!activity.getFileStreamPath(cacheFilename).exists()) {
					
					Log.i(getClass().getSimpleName(),
							"Cached File Does NOT Exist: " + cacheFilename + ".  Refresh!");
					new Handler(Looper.getMainLooper()).post(new Runnable() {
			    		public void run() {
			    			refresh();
			    		}
			    	});
					return null;
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(activity.openFileInput(cacheFilename)));

				StringBuffer strBuffer = new StringBuffer();
				String line = null;

				while ((line = reader.readLine()) != null) {
					strBuffer.append(line + "\n");
				}
				reader.close();
				
				response = strBuffer.toString();
				
				final List<Map<String,String>> feedItems = parseXML(response);
				if (feedItems != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
			    		public void run() {
			    			setFeedItems(feedItems);
			    		}
			    	});
					
				} 
				// Set after parsing succeeds, even if the list is empty.
				bLoadedCache = true;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	    		public void run() {
	    			refresh();
	    		}
	    	});
			return null;
		}
	}
   
}
