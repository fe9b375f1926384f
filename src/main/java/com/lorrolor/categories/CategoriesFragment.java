/*
 * Shows a grid of blog categories taken from a remote XML feed, optionally headed by a survey row
 * and an image slider of blog posts. On creation LoadCachedFilesTask parses the cached
 * categories.xml in the background and hands the list to setFeedItems on the main thread. It then
 * starts a full refresh when there is no cache or the app version grew, and otherwise runs
 * CheckForNewItems, which refreshes when the server's newest blog id passes latestblogid. A
 * refresh runs DownloadRSSTask, which downloads and stores both categories.xml and blogs.xml
 * before parsing. setFeedItems fills the package-local FeedAccount singleton, setCategoryPictures
 * borrows one post picture per category from blogs.xml, and CategoriesRowAdapter drops categories
 * still lacking a picture. Grid positions are shifted by one for the survey row and by two for the
 * slider pair, and onItemClick and getView must apply the same shifts.
 */
package com.lorrolor.categories;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BlogActivity;
import com.lorrolor.BlogsFragment;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("InlinedApi")
public class CategoriesFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	/**
	 * Private app file holding the last downloaded categories XML; LoadCachedFilesTask decides
	 * whether to refresh by whether it exists, and DownloadRSSTask writes the same name as a
	 * literal.
	 */
	public static final String cacheFilename = "categories.xml";
	/**
	 * Built in onCreateView from a string resource whose USERID and USERNAME placeholders are
	 * replaced.
	 */
	private String mURL_XML_Cats = null;
	/**
	 * Read from default preferences in onCreateView; empty when the preference was never stored.
	 */
	private String mURL_XML_Blogs = null;
	private String mURL_XML_LatestID = null;
	/**
	 * Blog id of the first titled post in blogs.xml, set once by setCategoryPictures; 0 means not
	 * yet known, so any positive server id counts as newer in CheckForNewItems.
	 */
	private int latestblogid = 0;
	/**
	 * Applied to both connect and read timeouts of every download here, converted to 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	private GridView itemsListView;
	private ProgressBar loadingBar;
	private LayoutInflater inflater;
	private LoadBannerTask bannerAd;
	/**
	 * Survey URL and row text are re-read from preferences at the end of every parseXML; the
	 * survey row appears only when both are non-empty.
	 */
	private String sOwnerSurvey = "";
	private String sOwnerSurveyText  = "";
	private SurveyMonkey surveyMonkey = null;
	private Tracker myTracker;
	/**
	 * True when the categoriesSliderId resource is non-empty; then the grid gains two leading
	 * rows, the slider and a hidden partner.
	 */
	private boolean bSlider = false;
	/**
	 * Assigned when the adapter inflates the slider row; loadSliderContent does nothing while it
	 * is null.
	 */
	private ExtendedViewPager pagerView = null;
	private int MAX_ITEMS_SLIDER = 5;
	/**
	 * Posts of the slider category parsed from blogs.xml; backs the pages and the click handler of
	 * TouchImageAdapter.
	 */
	private List<Map<String, String>> itemsBlogs = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.categories, container, false);
		super.onCreate(savedInstanceState);

		// Example: a resource value containing USERID and USERNAME becomes the same URL with both
		// tokens swapped for the userid and username resources.
		mURL_XML_Cats = new String(getResources().getString(R.string.url_getCategories));
		mURL_XML_Cats = mURL_XML_Cats.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML_Cats = mURL_XML_Cats.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Categories RSS URL:" + mURL_XML_Cats);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mURL_XML_Blogs = sharedPrefs.getString("URL_GETBLOGS", "");
		Log.v(getClass().getSimpleName(), "Blogs RSS URL:" + mURL_XML_Blogs);

		mURL_XML_LatestID = sharedPrefs.getString("URL_GETLATESTBLOGID", "");
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);

		loadingBar = (ProgressBar)rootView.findViewById(R.id.listProgressBar);
		itemsListView = (GridView) rootView.findViewById(R.id.gridView);

		// Any non-empty slider id, compared case-insensitively against the empty string, turns the
		// slider rows on.
		bSlider = !getResources().getString(R.string.categoriesSliderId).equalsIgnoreCase("");

		SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		// Started last so that the URLs, views and tracker set above exist before its posted
		// callbacks call setFeedItems or refresh.
		new LoadCachedFilesTask(this).execute();

		return rootView;
	}

	/**
	 * No-argument variant, separate from the ViewPager callback onPageSelected(int) further down;
	 * it sets the title, creates the banner on first use or just re-shows it, and sends a screen
	 * view and a "Categories" event.
	 */
	public void onPageSelected() {

		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

		if(bannerAd == null){
			bannerAd = new LoadBannerTask(getActivity(), this);
			bannerAd.execute();
		}
		else{
			bannerAd.makeSureAdViewIsVisible();
		}

		// Set the screen name on the tracker
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder()
				.build());

		// Set custom event data.
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Categories")
				.setLabel(null)
				.build());
	}

	/**
	 * Two-pass compaction of the FeedAccount arrays that keeps only entries with a non-empty
	 * picture. Example: ids [a,b,c] with pictures ["x","",null] count one valid entry and become
	 * [a], [its title], ["x"]. Title and picture arrays must be at least as long as the id array;
	 * an exception before the setters leaves the arrays as they were.
	 */
	private void removeBlankCategories(){
		try{
			//First we need to determine how many items are valid, i.e. have pictures...
			int iValidCount = 0;
			// First pass only counts, so the new arrays can be sized exactly.
			for(int i=0; i < FeedAccount.getInstance().getItemIDArray().length; i++){
				if(FeedAccount.getInstance().getPicArray()[i] != null && !FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")){
					iValidCount++;
				}
			}
			//Then we need to create new arrays
			String[] itemIDArrayNew = new String[iValidCount];
			String[] titleArrayNew = new String[iValidCount];
			String[] picArrayNew = new String[iValidCount];

			//Then fill these new arrays with our valid items...
			int iNewCount = 0;
			for(int i=0; i < FeedAccount.getInstance().getItemIDArray().length; i++){
				if(FeedAccount.getInstance().getPicArray()[i] != null && !FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")){
					itemIDArrayNew[iNewCount] = FeedAccount.getInstance().getItemIDArray()[i];
					titleArrayNew[iNewCount] = FeedAccount.getInstance().getTitleArray()[i];
					picArrayNew[iNewCount] = FeedAccount.getInstance().getPicArray()[i];
					iNewCount++;
				}
			}
			FeedAccount.getInstance().setItemIDArray(itemIDArrayNew);
			FeedAccount.getInstance().setTitleArray(titleArrayNew);
			FeedAccount.getInstance().setPicArray(picArrayNew);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * parseXML - Our own parsing engine, simply searches for tags
	 */
	private List<Map<String, String>> parseXML(String xml)
			throws XmlPullParserException, IOException {
		// items is created on START_DOCUMENT, which the pull parser always reports first, so the
		// result is an empty list rather than null when no item qualifies.
		List<Map<String, String>> items = null;
		Map<String, String> item = null;
		Map<String, String> tempItems = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		String tag = "";

		XmlPullParser parser = factory.newPullParser();
		// Namespace processing is off, so prefixed names are reported as written and matched
		// literally.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(xml));

		int ev = parser.getEventType();
		// tag carries the name from the previous event, which is null after a text event; text is
		// therefore stored under the element whose start tag came just before it, e.g.
		// <title>News</title> gives the entry title=News.
		while (ev != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();

			switch (ev) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<Map<String, String>>();
					tempItems = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					// Attributes inside an item go into the item under the carried-over tag plus
					// ":" plus the attribute name; attributes outside go into tempItems under the
					// current element name.
					if(item != null){
						for(int i=0; i<parser.getAttributeCount(); i++){
							String attributeName = parser.getAttributeName(i);
							String attributeValue = parser.getAttributeValue(null, attributeName);
							item.put(tag + ":" + attributeName, attributeValue);
						}
					}
					else{
						for(int i=0; i<parser.getAttributeCount(); i++){
							String attributeName = parser.getAttributeName(i);
							String attributeValue = parser.getAttributeValue(null, attributeName);
							tempItems.put(name + ":" + attributeName, attributeValue);
						}
					}

					// Only an outer item opens a map; a nested item start tag does not replace the
					// one being filled.
					if (name.equalsIgnoreCase("item") && item == null){
						item = new HashMap<String, String>();
					}
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase("item") && item != null) {
						// An item is kept only when it has a non-empty categoryid; either way the
						// map is dropped so the next item starts fresh.
						if(items != null && item.get("categoryid") != null && !item.get("categoryid").equalsIgnoreCase("")){
							items.add(item);
						}
						item = null;
					}
					break;
				case XmlPullParser.TEXT:
					// Whitespace-only text is ignored, so indentation between tags does not
					// overwrite values.
					if (tag != null && item != null && !parser.isWhitespace()){
						item.put(tag, parser.getText());
					}
					//Text outside of an item is kept in tempItems
					if(item == null && tempItems.get(tag) == null){
						// Outside items only the first text per tag name is kept in tempItems and
						// logged.
						try{
							if(!parser.isWhitespace()){
								Log.i(getClass().getSimpleName(), "Tag Name: " + tag + " = " + parser.getText());
								tempItems.put(tag, parser.getText());
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					break;
			}
			// The name of the current event is saved only after advancing, which is what makes tag
			// refer to the preceding event.
			ev = parser.next();
			tag = name;
		}

		// parseXML runs in the download and cache tasks; the banner is made on the main thread
		getActivity().runOnUiThread(new Runnable() {
			// isAdded guards against the fragment having been detached before this runnable
			// reaches the main thread; the check on bannerAd keeps one banner per fragment.
			public void run() {
				if(bannerAd == null && isAdded()){
					bannerAd = new LoadBannerTask(getActivity(), CategoriesFragment.this);
					bannerAd.execute();
				}
			}
		});

		// Read after parsing so that an adapter built from the returned items sees the current
		// survey settings through showSurveyRow.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sOwnerSurvey = sharedPrefs.getString("OWNER_SURVEY", "");
		Log.v(getClass().getSimpleName(), "Survey Monkey:" + sOwnerSurvey);
		sOwnerSurveyText = sharedPrefs.getString("OWNER_SURVEY_TEXT", "");
		Log.v(getClass().getSimpleName(), "Survey Text:" + sOwnerSurveyText);

		return items;
	}

    @Override
    public void onPause() {
        // Lifecycle calls are forwarded to the banner only once it has been created by
        // onPageSelected or parseXML.
        if(bannerAd != null){
        	bannerAd.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
    	if(bannerAd != null){
    		// Cleared so that a later onPageSelected or parse builds a fresh banner.
    		bannerAd.onDestroy();
    		bannerAd = null;
    	}
        super.onDestroy();
    }

    @Override
    public void onResume() {
    	if(bannerAd != null){
    		bannerAd.onResume();
    	}
        super.onResume();
    }

    /**
     * Gives each category the picture of the first post in blogs.xml that belongs to it, turning
     * its "-s.jpg" image name into ".jpg". Example: image "foo-s.jpg" becomes the url_blogImages
     * prefix plus "foo.jpg". Also records latestblogid from the first titled post. Parser errors
     * propagate to setFeedItems, which catches them.
     */
    private void setCategoryPictures() throws XmlPullParserException, IOException{
    	BufferedReader inputReader = null;
        String storedBlogs = "";
        try {
        	// When blogs.xml is missing or unreadable, storedBlogs stays empty and no picture is
        	// set.
        	File file = getActivity().getFileStreamPath("blogs.xml");
        	if(file.exists()){
         	    inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
            	StringBuffer contents = new StringBuffer();
            	String line = null;
    	        while ((line = inputReader.readLine()) != null) {
    	        	contents.append(line + '\n');
    	        }
    	        inputReader.close();

    	        storedBlogs = contents.toString();
        	}
        } catch (Exception e) {
 	        e.printStackTrace();
        }

        if(storedBlogs != null && !storedBlogs.equalsIgnoreCase("")){
        	List<Map<String, String>> items = null;
        	Map<String, String> item = null;
        	Map<String, String> tempItems = null;

        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        	String tag = "";

        	XmlPullParser parser = factory.newPullParser();
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	parser.setInput(new StringReader(storedBlogs));

        	int ev = parser.getEventType();
        	// Same pull-parse scheme as parseXML, but items are not collected; each finished item
        	// is applied to FeedAccount immediately.
        	while (ev != XmlPullParser.END_DOCUMENT) {
        		String name = parser.getName();

        		switch (ev) {
        			case XmlPullParser.START_DOCUMENT:
        				items = new ArrayList<Map<String, String>>();
        				tempItems = new HashMap<String, String>();
        				break;
        			case XmlPullParser.START_TAG:
        				if(item != null){
        					for(int i=0; i<parser.getAttributeCount(); i++){
        						String attributeName = parser.getAttributeName(i);
        						String attributeValue = parser.getAttributeValue(null, attributeName);
        						item.put(tag + ":" + attributeName, attributeValue);
        					}
        				}
        				else{
        					for(int i=0; i<parser.getAttributeCount(); i++){
        						String attributeName = parser.getAttributeName(i);
        						String attributeValue = parser.getAttributeValue(null, attributeName);
        						tempItems.put(name + ":" + attributeName, attributeValue);
        					}
        				}

        				if (name.equalsIgnoreCase("item") && item == null){
        					item = new HashMap<String, String>();
        				}
        				break;
        			case XmlPullParser.END_TAG:
        				if (name.equalsIgnoreCase("item") && item != null) {
        					// Only posts with a non-empty title are applied.
        					if(items != null && item.get("title") != null && !item.get("title").equalsIgnoreCase("")){
        						//Parse and set the latest blog id so can check for new items later
        						if(latestblogid == 0){
        							// A missing or non-numeric blogid on the first titled post
        							// throws NumberFormatException, which ends the scan.
        							latestblogid = Integer.parseInt(item.get("blogid"));
        						}

        						String categoryID = item.get("categoryid");
        						if(categoryID != null && !categoryID.equalsIgnoreCase("")){
	        						boolean bAllSet = true;
		        					// Scans every category on each post: filling empty slots whose
		        					// id matches, and at the same time checking whether any slot
		        					// is still empty.
		        					for(int i=0; i<FeedAccount.getInstance().getPicArray().length; i++){
		                				if(FeedAccount.getInstance().getItemIDArray()[i].equalsIgnoreCase(categoryID)){
		                					if(FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")){
		                						// A slot already holding a picture is never
		                						// overwritten, so the earliest post of a category in
		                						// feed order wins.
		                						FeedAccount.getInstance().getPicArray()[i] = getResources().getString(R.string.url_blogImages) + item.get("image");
		                					    FeedAccount.getInstance().getPicArray()[i] = FeedAccount.getInstance().getPicArray()[i].replace("-s.jpg", ".jpg");
		                					}
		                				}
		                				if(FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")){
		                					bAllSet = false;
		                				}
		        					}
		        					//If we have at least one picture for each category, then we're good!
		        					if(bAllSet){
		        						// Returns as soon as every category has a picture,
		        						// skipping the rest of the feed.
		        						Log.i(getClass().getSimpleName(), "All Pics have been set so return");
		        						return;
		        					}
        						}

        						item = null;
        					}
        					else{
        						item = null;
        					}
        				}
        				break;
        			case XmlPullParser.TEXT:
        				if (tag != null && item != null && !parser.isWhitespace()){
        					item.put(tag, parser.getText());
        				}
        				//Text outside of an item is kept in tempItems
        				if(item == null && tempItems.get(tag) == null){
        					// Text outside posts is recorded only once per tag name, as in
        					// parseXML.
        					try{
        						if(!parser.isWhitespace()){
        							tempItems.put(tag, parser.getText());
        						}
        					}
        					catch(Exception e){
        						e.printStackTrace();
        					}
        				}
        				break;
        		}
        		ev = parser.next();
        		tag = name;
        	}
        }
    }

    /**
	 * We need to download the full set of RSS feeds and store it locally.
	 */
	@Override
	public void onRefresh(){
		// Invoked by the swipe gesture, which already shows its own spinner; the grid is disabled
		// until setFeedItems re-enables it so taps cannot hit positions that are about to change.
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);

		new DownloadRSSTask(this).execute(mURL_XML_Cats);
	}

	/**
	 * Programmatic form of onRefresh that also turns the swipe spinner on; the try lets the
	 * download start even when the view or progress bar is not available.
	 */
	public void refresh(){
		try{
	        if(getView() != null){
	        	SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
	            ptrLayout.setRefreshing(true);
	        }

			loadingBar.setVisibility(View.VISIBLE);
			itemsListView.setEnabled(false);
        }
        catch(Exception e){
        	e.printStackTrace();
        }

		new DownloadRSSTask(this).execute(mURL_XML_Cats);
	}

	/**
	 * Called to load the adapter with feed items (rows).
	 * @param newFeedItems	List of items (rows) to display on our list view.
	 */
	public void setFeedItems(List<Map<String, String>> newFeedItems) {
		// A null list is how DownloadRSSTask reports any download or parse failure.
		if(newFeedItems == null){
			if(getActivity() != null){
	            // Lollipop and later get the Material alert theme; older versions use the default
	            // dialog.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
	                .setTitle("Network Error")
	                .setMessage("Failed to connect to network. Please try again later.")
	                .setPositiveButton("OK", null)
	                .show();
	            } else {
	                new AlertDialog.Builder(getActivity())
	                .setTitle("Network Error")
	                .setMessage("Failed to connect to network. Please try again later.")
	                .setPositiveButton("OK", null)
	                .show();
	            }
			}

			// After the error, the grid is rebuilt from whatever FeedAccount still holds so
			// earlier categories stay usable.
			loadingBar.setVisibility(View.INVISIBLE);
	        itemsListView.setEnabled(true);

	        if(getView() != null){
	            SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
	            ptrLayout.setRefreshing(false);

	            CategoriesRowAdapter rowAdapter = new CategoriesRowAdapter(this);
	            GridView itemsListView = (GridView) getView().findViewById(R.id.gridView);
	            itemsListView.setAdapter(rowAdapter);
	            itemsListView.setOnItemClickListener(this);
	        }
			return;
		}

		// Arrays are replaced, not resized; pictures start as nulls and are filled only by
		// setCategoryPictures.
		int iCount = newFeedItems.size();

		FeedAccount.getInstance().setItemIDArray(new String[iCount]);
		FeedAccount.getInstance().setTitleArray(new String[iCount]);
        FeedAccount.getInstance().setPicArray(new String[iCount]);

		for(int i=0; i<iCount; i++){
			Map<String, String> aFeedItem = newFeedItems.get(i);
			FeedAccount.getInstance().getItemIDArray()[i] = aFeedItem.get("categoryid");
			FeedAccount.getInstance().getTitleArray()[i] = aFeedItem.get("category");
		}
        
        //Set Blog Article Pictures for Categories
        try{
        	// A failure here leaves pictures empty, so the adapter constructor removes those
        	// categories. Example: 3 categories with pictures found for 2 shows 2 category cells.
        	setCategoryPictures();
        }
        catch(Exception e){
        	e.printStackTrace();
        }

        //Link up everything...
        if(getView() != null){
        	// The adapter constructor compacts FeedAccount, so it must run after the picture step.
        	CategoriesRowAdapter rowAdapter = new CategoriesRowAdapter(this);
            GridView gridView = (GridView) getView().findViewById(R.id.gridView);
            gridView.setAdapter(rowAdapter);
            gridView.setOnItemClickListener(this);

            // The field is also bound and re-enabled because onRefresh and refresh disabled it.
            if(itemsListView != null){
                itemsListView.setAdapter(rowAdapter);
                itemsListView.setOnItemClickListener(this);
                itemsListView.setEnabled(true);
            }
        }

        if(loadingBar != null){
            loadingBar.setVisibility(View.INVISIBLE);
        }

		if(getView() != null){
			SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
		    ptrLayout.setRefreshing(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps a grid position back to a category index. Example with survey and slider: 0 opens
        // the survey, 1 and 2 are the slider rows and are ignored, 3 becomes category 0.
        if(showSurveyRow()){
			//Position 0 will be the survey
			position--;
			if(position == -1){
				launchSurvey();
				return;
			}
        }

		if(bSlider){
			// Rows 0 and 1 are the slider and its hidden partner, not categories
			if(position <= 1){
				// Taps on the slider row and its hidden partner are ignored here; slider pages
				// handle their own clicks.
				return;
			}
			position = position-2;
		}

		if(FeedAccount.getInstance().getItemIDArray() != null && FeedAccount.getInstance().getItemIDArray().length != 0){
			Log.v(getClass().getSimpleName(), "Category ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
			Log.v(getClass().getSimpleName(), "Category: " + FeedAccount.getInstance().getTitleArray()[position]);

			// The chosen index is stored in FeedAccount before BlogsActivity starts.
			FeedAccount.getInstance().setSelectionIndex(position);

			Intent i = new Intent(getActivity(), BlogsActivity.class);
			startActivity(i);
		}
	}

	public void scrollToTop(){
		if(itemsListView != null){
			itemsListView.smoothScrollToPosition(0);
		}
	}

	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		/**
		 * Enclosing fragment that receives the result on the main thread.
		 */
		private CategoriesFragment activity = null;

		public DownloadRSSTask(CategoriesFragment selfActivity){
			activity = selfActivity;
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			List<Map<String, String>> feedItems = null;
			Object lastResult = null;
			FileOutputStream outputStream = null;
			InputStream inputStream = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(urls[0]);

				// Download Categories from URL Feed Account
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inputStream = conn.getInputStream();

				// Marks that a stream was opened so the finally block closes it.
				lastResult = inputStream;

				String line = "";
				String currentXml = "";
				reader = new BufferedReader(new InputStreamReader(inputStream));
				while ((line = reader.readLine()) != null) {
					currentXml = currentXml + line + "\n";
				}
				reader.close();

				// The same name as cacheFilename, so the next launch's LoadCachedFilesTask finds
				// this copy.
				outputStream = getActivity().openFileOutput("categories.xml", Context.MODE_PRIVATE);
				outputStream.write(currentXml.getBytes());
				outputStream.close();
				String categoriesXml = currentXml;

				//After we have downloaded categories then download the blog feed as well
				URL urlBlogs = new URL(mURL_XML_Blogs);
				conn = urlBlogs.openConnection();
				conn.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				conn.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inputStream = conn.getInputStream();

				currentXml = "";
				reader = new BufferedReader(new InputStreamReader(inputStream));
				while ((line = reader.readLine()) != null) {
					currentXml = currentXml + line + "\n";
				}
				reader.close();

				// Written before setFeedItems runs, so setCategoryPictures and loadSliderContent
				// read this fresh copy.
				outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
				outputStream.write(currentXml.getBytes());
				outputStream.close();

				feedItems = parseXML(categoriesXml);
				lastResult = feedItems;

				//Parse the blog feed as well
				BlogsFragment blogsF = new BlogsFragment(false);
				// A BlogsFragment is created only to run its parser on the blog XML with the
				// activity; its return value is not used here.
				blogsF.parseXML(currentXml, getActivity());
			}
			catch(OutOfMemoryError out){
				out.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				if(lastResult != null){
					try {
						inputStream.close();
					} catch (IOException igonred) {}
				}
				if(outputStream != null){	
					try {
						outputStream.close();
					} catch (IOException igonred) {}
				}
			}

			return feedItems;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> finalResult) {
			activity.setFeedItems(finalResult);
		}
	}

	/**
	 * Grid adapter over snapshots of the FeedAccount title and picture arrays, taken after
	 * removeBlankCategories, with optional survey and slider rows in front.
	 */
	public class CategoriesRowAdapter extends BaseAdapter {
		private Fragment fragment;
		private String[] titleArray;
		private String[] imageURLArray;
		private boolean bShowSurvey = false;

		public CategoriesRowAdapter(Fragment fragment) {
			
			// Compaction must happen before the arrays are captured, otherwise blank categories
			// would be listed.
			removeBlankCategories();
			
			this.fragment = fragment;
			this.titleArray = FeedAccount.getInstance().getTitleArray();
			this.imageURLArray = FeedAccount.getInstance().getPicArray();
			// The survey decision is captured once, so later preference changes need a new
			// adapter.
			this.bShowSurvey = showSurveyRow();

			if(inflater == null){
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public int getCount() {
			// Example: 4 categories with survey and slider give 4 + 1 + 2 = 7 rows; a null title
			// array still counts as 1.
			int iCount = (titleArray == null) ? 1 : titleArray.length;

			if(bShowSurvey){
				++iCount;
			}
			if(bSlider){
				++iCount;
				++iCount;
			}

			return iCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			View vi = null;

			try{
				if(bShowSurvey){
					//Position 0 will be the survey
					position--;
					// After the survey shift, -1 is the survey row, 0 and 1 are the slider pair,
					// and 2 onward are categories when the slider is on.
					if(position == -1){
						vi = inflater.inflate(R.layout.survey_row, parent, false);
						((TextView)vi.findViewById(R.id.titleTextViewSurvey)).setText(sOwnerSurveyText);
						return vi;
					}
				}

				// With no parent the method returns null, since vi is still unset here.
				if(parent == null) {
					return vi;
				}

				if(bSlider && position >= 0 && position <= 1){

					if(position == 0){
						vi = inflater.inflate(R.layout.categories_item_slider, parent, false);
						// The slider cell is made square, as wide and as tall as the grid.
						ViewGroup.LayoutParams lp = vi.getLayoutParams();
						lp.height = itemsListView.getWidth();
						lp.width = itemsListView.getWidth();

						if(bSlider){
							// Each time this row is bound, the pager is looked up again and
							// loadSliderContent re-reads blogs.xml.
							pagerView = (ExtendedViewPager) vi.findViewById(R.id.pagerView);

							// Set the pageChangeListener to the fragment instead of this adapter.
							pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener)fragment);

							//Now refresh the slider
							loadSliderContent();
						}
					}
					else{
						// Hidden partner cell kept with the slider's height and marked GONE.
						vi = inflater.inflate(R.layout.grid_item, parent, false);
						ViewGroup.LayoutParams lp = vi.getLayoutParams();
						lp.height = itemsListView.getWidth();
						vi.setVisibility(View.GONE);
					}
				}
				else{
					if(bSlider && position > 1){
						position = position-2;
					}

					vi = inflater.inflate(R.layout.categories_item, parent, false);

					TextView titleTextView = (TextView)vi.findViewById(R.id.titleTextView);
					titleTextView.setText(titleArray[position]);

					ImageView thumbImage = (ImageView)vi.findViewById(R.id.thumbImageView);
					if(itemsListView != null){
						ViewGroup.LayoutParams params = thumbImage.getLayoutParams();
						// Thumbnails are half the grid width tall. Example: a 1080 px wide grid
						// gives 540 px thumbnails.
						int iSize = itemsListView.getWidth()/2;
						params.height = iSize;
					}

					String strImage = imageURLArray[position];

					// Categories without a picture show only their title; with one, the cell's
					// progress bar is shown while DownloadImageTask loads the URL.
					if(strImage != null && !strImage.equalsIgnoreCase("")){
						//Show the progress bar while the image loads...
						View rLayout = (View)vi.findViewById(R.id.thumbImageView).getParent();
						if(rLayout != null){
							ProgressBar progressBar = (ProgressBar)rLayout.findViewById(R.id.progressBar);
							if(progressBar != null){
								progressBar.setVisibility(View.VISIBLE);
							}
						}

						new DownloadImageTask(thumbImage).execute(strImage);
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return vi;
		}
	}

	/**
	 * Both the survey URL and its row text must be non-empty; onItemClick and the adapter use this
	 * to agree on the position shift.
	 */
	private boolean showSurveyRow(){
		boolean bResult = false;
		try{
			if(sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("") && sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")){
				bResult = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bResult;
	}

	private void launchSurvey(){
		if(surveyMonkey == null){
			surveyMonkey = new SurveyMonkey();
		}
		// Opens the survey SDK's feedback activity for the stored survey with request code 0, then
		// records a "Launch Survey" event labelled with the row text.
		surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, new JSONObject());

		// Set custom event data.
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Launch Survey")
				.setLabel(sOwnerSurveyText)
				.build());
	}

	/**
	 * Check for the most recent item
	 * mURL_XML_LatestID
	 */
	public class CheckForNewItems extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Reads the server's latest blog id as one string with line breaks dropped and
			// compares it with latestblogid; only a larger value posts refresh to the main thread.
			// Example: server 1250 with stored 1248 refreshes, 1248 does not.
			try {
				Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");
				String result = "";
				InputStream inputStream = null;
				String url = urls[0];

				try {
					// A failed download leaves result empty, so the parse below throws and the
					// outer catch ends the check without refreshing.
					URLConnection conn = new URL(url).openConnection();
					conn.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
					conn.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
					inputStream = conn.getInputStream();

					String line = "";
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					while ((line = reader.readLine()) != null) {
						result += line;
					}
					reader.close();

					Log.i(getClass().getSimpleName(), "Latest Blog ID: " + result);
					Log.i(getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);

				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException igonred) {
						}
					}
				}

				//Determine if any new items have come online since we last checked
				int iLatestBlog = Integer.parseInt(result);
				if (Float.isNaN(iLatestBlog)) {
					Log.i(getClass().getSimpleName(), "Not valid value from the server.");	
					return null;
				}
				else if(iLatestBlog <= latestblogid){
					// Equal or smaller ids mean the cached data is current.
					Log.i(getClass().getSimpleName(), "We already have the most recent items");	
					return null;
				}

				// refresh touches views, so it is posted to the main looper.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");

						refresh();
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		/**
		 * The argument is ignored; the task works through the enclosing fragment instance.
		 */
		public LoadCachedFilesTask(CategoriesFragment categoriesFragment) {
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				File file = getActivity().getFileStreamPath(cacheFilename);
				// With no cached categories a full download is posted to the main thread.
				if(!file.exists()){
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist: " + cacheFilename + ".  Refresh!");

					// We aren't on the main thread so run a runnable on the main thread to update the UI...
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
							refresh();
						}
					});
					return null;
				}

				BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
				StringBuffer contents = new StringBuffer();
				String line = null;
				while ((line = inputReader.readLine()) != null) {
					contents.append(line + '\n');
				}
				inputReader.close();

				String cachedItems = contents.toString();
				// Parsed in the background; only the UI update below is posted to the main thread.
				final List<Map<String, String>> finalItems = parseXML(cachedItems);

				// We aren't on the main thread so run a runnable on the main thread to update the UI...
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						//First update the UI
						if(finalItems != null){
							// Applying the cache first also sets latestblogid via
							// setCategoryPictures, which CheckForNewItems compares against.
							setFeedItems(finalItems);
						}

						//Second determine if it's time to do a full refresh
						try{
							int appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
							Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(appVersion));

							//1.  PREF_CURRENT_VERSION - Compared to the current app version
							SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							String strStoredVersion = sharedPrefs.getString("PREF_CURRENT_VERSION", "");
							Log.i(getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + strStoredVersion);
							// An empty stored version counts as older. Example: stored "12" with
							// app version 13 triggers a refresh and stores "13"; stored "13" goes
							// to the quick check instead.
							boolean bVersionOlder = strStoredVersion.equalsIgnoreCase("") ? true : Integer.parseInt(strStoredVersion) < appVersion ? true : false;
							if(bVersionOlder){
								Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");
								refresh();

								Editor ed = sharedPrefs.edit();
								ed.putString("PREF_CURRENT_VERSION", String.valueOf(appVersion));
								ed.commit();
							}
							//2.  If not Newer then need to do a quick check for newer items
							else{
								// The quick check downloads only the latest id, not the feeds.
								new CheckForNewItems().execute(mURL_XML_LatestID);
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			} 
			catch (Exception e) {
				e.printStackTrace();

				//If we get an error anywhere in this then just refresh!
				refresh();
			}

			return null;
		}
	}
    
    /**
     * Fills the slider from the cached blogs.xml, keeping only posts of the categoriesSliderId
     * category, and shows the first page; without the file the pager is left unchanged.
     */
    private void loadSliderContent() {
    	Log.i(getClass().getSimpleName(), "loadSliderContent");

    	if(pagerView == null){
    		return;
    	}

    	BufferedReader inputReader = null;
    	File file = getActivity().getFileStreamPath("blogs.xml");
    	if(file.exists()){
    		try {
    			inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
    			StringBuffer contents = new StringBuffer();
    			String line = null;
    			while ((line = inputReader.readLine()) != null) {
    				contents.append(line + '\n');
    			}
    			inputReader.close();

    			String storedBlogs = contents.toString();
    			BlogsFragment blogsF = new BlogsFragment(false);
    			blogsF.setCategoryId(getResources().getString(R.string.categoriesSliderId));

    			// BlogsFragment's parser returns the posts as maps; they back TouchImageAdapter's
    			// pages and clicks.
    			itemsBlogs = blogsF.parseXML(storedBlogs, getActivity());

    			pagerView.setAdapter(new TouchImageAdapter());
        		pagerView.setCurrentItem(0);
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		} 
    		finally {
    			if (inputReader != null) {
    				try {
    					inputReader.close();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    }

	/**
	 * The fragment is registered as the slider's page listener in getView, but page changes
	 * trigger nothing.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Pages of the slider, one per post up to MAX_ITEMS_SLIDER, each with a full-size picture, a
	 * click that opens the post, and page indicator dots.
	 */
	public class TouchImageAdapter extends PagerAdapter {
		private int iCount = 0;

		public TouchImageAdapter() {
			if(itemsBlogs != null){
				// Example: 8 posts give 5 pages, 0 posts give 1 placeholder page; with itemsBlogs
				// null the count stays 0.
				iCount = Math.max(itemsBlogs.size(), 1);		
			}

			if(iCount > MAX_ITEMS_SLIDER){
				iCount = MAX_ITEMS_SLIDER;
			}

			if(inflater == null){
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}    		
		}

		@Override
		public int getCount() {
			return iCount;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {

			// The page root is added to the container and also returned as the page object, which
			// isViewFromObject relies on.
			RelativeLayout layout = new RelativeLayout(container.getContext());
			container.addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			try{
				ImageView imageView = new ImageView(container.getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setLayoutParams(relativeParams);

				layout.addView(imageView);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						///////////////////////////////////////////
						if(itemsBlogs == null || itemsBlogs.size() == 0){
							// Example: itemsBlogs null or empty means the placeholder page does
							// nothing when tapped.
							return;
						}

						// Copies the first few slider posts, up to MAX_ITEMS_SLIDER, into
						// com.lorrolor.FeedAccount, a different class from the package-local
						// FeedAccount used for categories.
						int iExpectedSize = itemsBlogs.size();
						if(iExpectedSize > MAX_ITEMS_SLIDER){
							iExpectedSize = MAX_ITEMS_SLIDER;
						}
						com.lorrolor.FeedAccount.getInstance().setItemIDArray(new String[iExpectedSize]);
						com.lorrolor.FeedAccount.getInstance().setTitleArray(new String[iExpectedSize]);
						com.lorrolor.FeedAccount.getInstance().setLinkArray(new String[iExpectedSize]);
						com.lorrolor.FeedAccount.getInstance().setDateArray(new String[iExpectedSize]);
						com.lorrolor.FeedAccount.getInstance().setDescriptionArray(new String[iExpectedSize]);
						com.lorrolor.FeedAccount.getInstance().setPicArray(new String[iExpectedSize]);

						for(int i=0; i<iExpectedSize; i++){
							Map<String, String> aFeedItem = (Map<String, String>)itemsBlogs.get(i);
							com.lorrolor.FeedAccount.getInstance().getItemIDArray()[i] = aFeedItem.get("blogid");
							com.lorrolor.FeedAccount.getInstance().getTitleArray()[i] = aFeedItem.get("title");
							com.lorrolor.FeedAccount.getInstance().getLinkArray()[i] = aFeedItem.get("link");
							com.lorrolor.FeedAccount.getInstance().getDateArray()[i] = aFeedItem.get("pubDate");
							com.lorrolor.FeedAccount.getInstance().getDescriptionArray()[i] = aFeedItem.get("description");

							// Here pictures keep the image name as given, without the "-s.jpg"
							// change used for the page image; missing images become empty strings.
							if(aFeedItem.get("image") != null && !aFeedItem.get("image").equalsIgnoreCase("")){
								com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = getResources().getString(R.string.url_blogImages) + aFeedItem.get("image");
							}
							else{
								com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = "";
							}
						}
						Log.v(getClass().getSimpleName(), "Blog ID: " + com.lorrolor.FeedAccount.getInstance().getItemIDArray()[position]);
						Log.v(getClass().getSimpleName(), "Title: " + com.lorrolor.FeedAccount.getInstance().getTitleArray()[position]);
						Log.v(getClass().getSimpleName(), "Date/Time: " + com.lorrolor.FeedAccount.getInstance().getDateArray()[position]);

						// Both indices are set to the tapped page, so BlogActivity starts from
						// that post's entry in the copied arrays.
						com.lorrolor.FeedAccount.getInstance().setSelectionIndex(position);
						com.lorrolor.FeedAccount.getInstance().setCurrentIndex(position);
						///////////////////////////////////////////

						//Now put the items into our global FeedAccounts so it is available when the new activity generates...
						Intent i = new Intent(getActivity(), BlogActivity.class);
						startActivity(i);
					}
				});

				Map<String, String> item = null;
				// The size check keeps the placeholder page from indexing past the list.
				if(itemsBlogs.size() > position){
					item = itemsBlogs.get(position);

					if(item != null && item.get("image") != null && !item.get("image").equalsIgnoreCase("")){
						//Make sure you have a picture...
						final String strImage = getResources().getString(R.string.url_blogImages) + item.get("image").replace("-s.jpg", ".jpg");
						// Bitmaps are cached under the full image URL; the delegate below stores
						// downloads under the same key, so rebuilding a page later skips the
						// download.
						Bitmap image = com.lorrolor.FeedAccount.getInstance().getImage(strImage);
						if(image != null){
							imageView.setImageBitmap(image);
						}
						else{
							// A centred spinner is added over the image only while a download is
							// needed.
							ProgressBar progressBar = new ProgressBar(container.getContext());
							progressBar.setId(R.id.progressBar);
							RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							relativeParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
							relativeParams2.addRule(RelativeLayout.CENTER_VERTICAL);
							progressBar.setLayoutParams(relativeParams2);
							layout.addView(progressBar);

							DownloadImageTask.DownloadImageDelegate delegate = new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView imageView, Bitmap bitmapDownloadedCopy) {
									com.lorrolor.FeedAccount.getInstance().cacheImage(strImage, bitmapDownloadedCopy);
								}};

								new DownloadImageTask(imageView, delegate).execute(strImage);
						}
					}
				}

				// Now add our page indicators
				LinearLayout radioGroup = new LinearLayout(container.getContext());
				// Dots are pinned to the bottom of the page and centred horizontally.
				RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				relativeParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				radioGroup.setLayoutParams(relativeParams2);
				radioGroup.setGravity(Gravity.CENTER);
				radioGroup.setPadding(0, 0, 0, getDPSize(5));

				//Create the indicators
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The secondary owner colour from preferences tints the current page's dot; a
				// built-in default is used when it is empty.
				String strColor = sharedPrefs.getString("OWNER_SECCOLOR", "");
				if(strColor == null || strColor.equalsIgnoreCase("")){
					strColor = "0099ff";
				}
				List<ImageView> mRadioButtons = new ArrayList<ImageView>();
				// One dot per page; only the dot matching this page's position is coloured, the
				// others are grey.
				for(int k=0; k<iCount; k++){

					ImageView indicator = new ImageView(getActivity());
					indicator.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
					if(k == position){
						indicator.setColorFilter(Color.parseColor("#" + strColor));
					}
					else{
						indicator.setColorFilter(Color.GRAY);
					}
					indicator.setPadding(getDPSize(5), 0, getDPSize(5), 0);
					radioGroup.addView(indicator, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					mRadioButtons.add(indicator);
				}

				layout.addView(radioGroup);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return layout;
		}

		/**
		 * Converts dp to pixels with rounding. Example: 5 dp at density 1.5 gives 7.5 + 0.5 = 8
		 * px.
		 */
		private int getDPSize(int size){
			final float scale = getResources().getDisplayMetrics().density;
			int dpWidthInPx  = (int) (size * scale + 0.5f);
			return dpWidthInPx;
		}

		/**
		 * Removes the RelativeLayout returned by instantiateItem for this page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}

		/**
		 * Page objects are the page views themselves, so identity is the match.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
