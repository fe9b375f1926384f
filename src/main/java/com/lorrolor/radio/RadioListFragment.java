/*
 * Shows a scrollable list of radio stations read from an XML feed, and starts playback of the
 * station the user taps. onCreateView builds the feed URL from string resources and, if a cached
 * copy exists, parses it and fills the list at once. DownloadRSSTask fetches the URL on a worker
 * thread, overwrites the cache file with the response, parses it and hands the result to
 * setFeedItems on the main thread. setFeedItems copies each item's id, name, streamurl and pic
 * into parallel arrays on the FeedAccount singleton, and both ListingRowAdapter and onItemClick
 * index those arrays by list position. Downloads start on the first page selection, on
 * swipe-to-refresh and through refresh().
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Suppresses lint warnings about constants from newer API levels, such as the Material dialog
 * theme used in setFeedItems behind a version check.
 */
@SuppressLint("InlinedApi")
public class RadioListFragment extends Fragment implements AdapterView.OnItemClickListener,  SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Captured in onCreateView; setFeedItems also sets the adapter here, which covers calls made
	 * before getView() returns a view.
	 */
	private ListView itemsListView;
	private ProgressBar loadingBar;              // The progress bar to be displayed
    /**
     * Used for both the connect and the read timeout, converted to 20000 ms.
     */
    private static final int timeoutSeconds = 20;
	/**
	 * Shared by every ListingRowAdapter and set by the first one built; the onCreateView parameter
	 * of the same name shadows it, so it is not set there.
	 */
	private LayoutInflater inflater = null;
	private Tracker myTracker;	
	/**
	 * Built once in onCreateView, so onPageSelected, refresh and onRefresh must run after the view
	 * is created.
	 */
	private String mURL_XML;
	/**
	 * App-private file that the download task writes and onCreateView reads back on the next
	 * start.
	 */
	private static final String cacheFilename = "radiolist.xml"; 
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.radio_list, container, false);		
	    loadingBar = (ProgressBar) v.findViewById(R.id.listProgressBar);
	
		// Set up the list view
		itemsListView = (ListView) v.findViewById(R.id.listView);
		// Skipped when the resource is empty; otherwise the value must be a colour that
		// Color.parseColor accepts, or it throws.
		if(getResources().getString(R.string.tableBgColor).equals("")==false)
			itemsListView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));
		((SwipeRefreshLayout)v.findViewById(R.id.ptr_layout)).setOnRefreshListener(this);
		// Set up the RSS URL from string table
		mURL_XML = new String(getResources().getString(R.string.url_getRadioList));	
		// String.replace swaps every occurrence, so a template such as "list?u=USERID&n=USERNAME"
		// becomes "list?u=42&n=bob" when the resources hold 42 and bob.
		mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Radio List RSS URL:" + mURL_XML);
        //Check cache       
		InputStreamReader filereader = null;
		// Any exception or OutOfMemoryError while reading or parsing the cache is printed and
		// swallowed, leaving the list without an adapter until a download finishes.
		try{
			File cacheFile = new File(FeedAccount.getInstance().getSaveFileDir(), cacheFilename);
			if(cacheFile.exists()) {
				filereader = new InputStreamReader ( getActivity().openFileInput(cacheFilename) );
				BufferedReader br=new BufferedReader(filereader);
				StringBuffer sb = new StringBuffer();
				String readLine = null;
				while( (readLine=br.readLine()) != null) 
					sb.append(readLine + "\n");			
				// Runs before onCreateView returns, so getView() is still null and setFeedItems
				// falls back to the itemsListView field.
				setFeedItems(parseXML(sb.toString()));
			} // DEF: if(cacheFile.exists()) {
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			// release memory -
			if ( filereader != null )
				try {
					filereader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}		
    	// Analytics
		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();               		 	
		return v;
	}
	
    /**
     * myTracker and mURL_XML come from onCreateView, so this must not be called before the view
     * exists.
     */
    public void onPageSelected() {
    	Log.i(getClass().getSimpleName(),"onPageSelected: " + getClass().getCanonicalName());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabRadioList));
        // Downloads only while the shared first-load flag is set and then clears it, so later
        // selections reuse the loaded list until the user refreshes.
        if(FeedAccount.getInstance().getFirstLoad()) {
    		// Hidden again by setFeedItems on both the success and the failure path.
    		loadingBar.setVisibility(ProgressBar.VISIBLE);
    		new DownloadRSSTask(this).execute(mURL_XML);
    		FeedAccount.getInstance().setFirstLoad(false);
    	}    
    	// Analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
    	myTracker.send(new HitBuilders.ScreenViewBuilder().build()); 
        // Records a "Radio" event under the app name in addition to the screen view above.
        myTracker.send(new HitBuilders.EventBuilder()
        .setCategory(getResources().getString(R.string.app_name))
        .setAction("Radio")
        .setLabel(null)
        .build());			
    }
    
    @Override
    public void onStart() {
        // Only sets the screen name; the hit itself is sent in onPageSelected.
        super.onStart();
    	// Analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
    }
	
	/**
	 * Parses the given XML feed string into a list of items.
	 * Text and attribute values are keyed by the name of the preceding node.
	 * 
	 * @return a list of parsed data from XML feed
	 * @throws IOException
	 */
	private static List<Map<String, String>> parseXML(String responseStr) throws XmlPullParserException, IOException {
        // Get a parser from the XML library
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader (responseStr));
        // Parse the XML and save to list of maps 
        List<Map<String, String>> feedItemList = null;
		Map<String, String> feedItem = null;
		int eventType = parser.getEventType();
		String name = "";
		// Holds the name of the previously handled event; TEXT events report a null name, so this
		// can be null.
		String startTag = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {        	
        	name = parser.getName();
    		switch (eventType){
				case XmlPullParser.START_DOCUMENT:
        				feedItemList = new ArrayList<Map<String, String>>();
    				break;
				case XmlPullParser.START_TAG:
	        		// Attribute keys use the previous event's name, so in <item><pic src="a.jpg"/>
	        		// the key is "item:src"; the item tag's own attributes are skipped because its
	        		// map is created only after this loop.
	        		if(feedItem != null) {
	        			String attributeName = "";
	        			for(int i=0; i < parser.getAttributeCount(); i++) {
	        				attributeName = parser.getAttributeName(i);
	        				String attributeVal = parser.getAttributeValue(null, attributeName);
	        				feedItem.put(startTag + ":" + attributeName, attributeVal);
	        			}
	        		}
	        		// A nested item tag keeps filling the map that is already open.
	        		if (name.equalsIgnoreCase("item")) {
	        			if(feedItem == null)
	        				feedItem = new HashMap<String, String>();
	        		}
	        		break;
				case XmlPullParser.TEXT:
		        	// Whitespace-only text is skipped so indentation between tags does not
		        	// overwrite values; for <name>Jazz</name> inside an item, startTag is "name"
		        	// and the map gets name=Jazz.
		        	if(startTag != null && feedItem != null && parser.isWhitespace() == false)
		        		feedItem.put(startTag, parser.getText());	        		
		        	break;			        
				case XmlPullParser.END_TAG:
					// Closing the item stores the map and resets it, so text outside items is
					// ignored.
					if (name.equalsIgnoreCase("item") && feedItem != null) {
						if (feedItemList != null)
							feedItemList.add(feedItem);
						feedItem = null;
					}
					break;
    		}
            eventType = parser.next();		
			// Set after next(), so on the following iteration it names the event just processed.
			startTag = name;
        }
        return feedItemList;
	}
	
	/**
	 * This method queries the XML service again and
	 * refreshes the list.
	 */
	public void refresh( ) {
		// Each call starts a new task; overlapping tasks each rewrite the cache and call
		// setFeedItems.
		new DownloadRSSTask(this).execute(mURL_XML);		
	}
	
	@Override
	public void onRefresh() {
		new DownloadRSSTask(this).execute(mURL_XML);
	}	

	/* Set feed items to ListView */
	public void setFeedItems(List<Map<String, String>> feedItemList) {
		// Prefers the list view in the current view tree and falls back to the field while none
		// exists.
		ListView la=itemsListView;
		if(getView() != null)
			la = (ListView) getView().findViewById(R.id.listView);
		// Null means the download or parse failed; the dialog appears only while attached, and the
		// arrays from the last successful load stay in FeedAccount.
		if(feedItemList == null) { // If problem finding or parsing XML, display message
			if(getActivity() != null) {
				AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? 
						new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert):
						new AlertDialog.Builder(getActivity());
				builder.setTitle("Network Error")
						.setMessage("Failed to connect to network. Please try again later.").setPositiveButton("OK", null).show();
			} // DEF: if(getActivity() != null) {
			loadingBar.setVisibility(ProgressBar.INVISIBLE);
			itemsListView.setEnabled(true);
			if(getView() != null) {
				((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
				la.setAdapter(new ListingRowAdapter(getActivity()));
				la.setOnItemClickListener(this);
			} 
			return;
		} // DEF: if(feedItemList == null) {
		// Fresh arrays sized to the item count replace the old ones, so three items give arrays of
		// length 3 whose index i matches list row i; a missing key leaves a null entry.
		int itemCount = feedItemList.size();
		// Create array lists to store feed data
		FeedAccount.getInstance().setItemIDArray(new String [itemCount]);
		FeedAccount.getInstance().setTitleArray(new String [itemCount]);
		FeedAccount.getInstance().setStreamArray(new String [itemCount]);		
		FeedAccount.getInstance().setPicArray(new String [itemCount]);		
		Map<String, String> feedItem;
		for(int i=0; i<itemCount; i++) { 
			feedItem = feedItemList.get(i);
			FeedAccount.getInstance().getItemIDArray()[i] = feedItem.get("id");
			FeedAccount.getInstance().getTitleArray()[i] = feedItem.get("name");
			FeedAccount.getInstance().getStreamArray()[i] = feedItem.get("streamurl");
			FeedAccount.getInstance().getPicArray()[i] = feedItem.get("pic");
		} // DEF: for(int i=0; i<itemCount; i++) {
		// Both references get the same adapter; usually they point to the same view.
		if(la != null) {
			ListingRowAdapter rowAdapter = new ListingRowAdapter(getActivity());
			la.setAdapter(rowAdapter);
			la.setOnItemClickListener(this);
			if(itemsListView != null )	{
				itemsListView.setAdapter(rowAdapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
			}
		}
		if(loadingBar != null )	
			loadingBar.setVisibility(ProgressBar.INVISIBLE);
		if(getView() != null)
			((SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout)).setRefreshing(false);
	}
	
	/**
	 * Reads the title and picture arrays once at construction, so a new adapter is needed after
	 * setFeedItems replaces them.
	 */
	public class ListingRowAdapter extends BaseAdapter {
		
		private Activity activity;	
		private  String[] data;
		private  String[] imageData;
		
		public ListingRowAdapter(Activity a) {			
			activity = a;
			data = FeedAccount.getInstance().getTitleArray();
			imageData = FeedAccount.getInstance().getPicArray();
			if (inflater == null)
				inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			// Returns one row when no titles are loaded so the placeholder row shows; an empty
			// array gives zero rows.
			int count = 1; 
			if(data != null)
				count = data.length;
			return count; 
		}
	
		@Override
		public Object getItem(int position) {
			// The position doubles as item and id; row data comes from the FeedAccount arrays.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			View vi = null;
			try {
				// Inflates a new row on every call rather than reusing convertView, and each call
				// starts its own image download.
				vi = inflater.inflate(R.layout.radio_listing_row, parent, false);
				TextView tvTitle = (TextView) vi.findViewById(R.id.titleTextView);
				// No titles means the placeholder layout is returned instead of a station row.
				if(data == null || data.length == 0)
					return inflater.inflate(R.layout.no_radio_listing_row, parent, false);
				else
					tvTitle.setText(data[position]);
				// Populate thumbnail image
				String uriImage = imageData[position];
				// For example "logo-s.jpg" becomes "logo.jpg".
				uriImage = uriImage.replace("-s.jpg", ".jpg");	
		        ImageView thumb_image=(ImageView)vi.findViewById(R.id.thumbImageView);
				new DownloadImageTask(thumb_image).execute(uriImage);
		        
			} catch(Exception e) {
				e.printStackTrace();
			}
			return vi;
		}
	}
	
	/**
	 * This inner class is used to asynchronously download,
	 * cache and parse the radio station feed.
	 *
	 */
	public static class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
			
		private RadioListFragment fragment;

		public DownloadRSSTask ( RadioListFragment caller ) {
			this.fragment = caller;
		}

		/**
		 * This call takes place in a spawned worker thread
		 * and gets the radio station feed from the server. 
		 */
		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			// Get XML data and save it to file
			String responseStr = "";
			List<Map<String, String>> feeditemList = null;
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				/* forming the java.net.URL object */
	    	    URL url = new URL(urls[0]);
				URLConnection urlConnection = url.openConnection();
				// Set connection and socket read timeouts
				urlConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				/* for Get request */	
				in = urlConnection.getInputStream();                        
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder out = new StringBuilder();
				String nextLine=null;
				// readLine drops line breaks and the lines are joined with nothing, so the cached
				// XML is one line.
				while((nextLine=reader.readLine())!=null){           
					out.append(nextLine);
				}
	    	    responseStr = out.toString();
				reader.close();	
				
				/* save to internal file */
				if(fragment != null) {
    				fos = fragment.getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
    				// Uses the platform default charset.
    				byte[] xmlBytes = responseStr.getBytes();
    				fos.write(xmlBytes);
    				// Closing again in the finally block has no further effect on an already
    				// closed stream.
    				fos.close();
				}
				feeditemList = parseXML(responseStr);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
		    	//release resources here
				try{
					if(in != null)
						in.close();
				} catch(IOException e){
				}
				try{
					if(fos != null)
						fos.close();
				} catch(IOException e){
				}
			}
			// Null after any failure, which setFeedItems treats as a network error.
			return feeditemList;
		}

		 @Override
		 protected void onPostExecute(List<Map<String, String>> feedItems) {
			 // Runs on the main thread, so setFeedItems may touch views.
			 fragment.setFeedItems(feedItems);
		 }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns when no stations are loaded, for example when the placeholder row is tapped.
		if(FeedAccount.getInstance().getStreamArray() ==  null || FeedAccount.getInstance().getStreamArray().length == 0)
			return; 
		// The position indexes the parallel arrays filled by setFeedItems, the same ones the
		// adapter showed.
		Log.v(getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
		Log.v(getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
		Log.v(getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);
	    BVActivity act = (BVActivity)getActivity();
	    if(act != null) {
		    // Save currently played radio station url to system prefs
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		    SharedPreferences.Editor editor = sp.edit();
		    // Stored so the last played station URL survives restarts.
		    editor.putString("LAST_PLAYED_RADIO_STATION_URL", FeedAccount.getInstance().getStreamArray()[position]);
		    editor.apply();
	    }
		// Records the chosen row in the radio FeedAccount before either player reads it.
		FeedAccount.getInstance().setSelectionIndex(position);
		// Launch music player 
		// If configured for the miniplayer, set the account type and index, and show the miniplayer.  Otherwise
		// launch the full-screen player.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
			com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);
			if(act != null)
				act.loadMiniPlayer(true, false);
		} else {
			// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing player instance in the
			// task instead of stacking a new one.
			startActivity( new Intent(act, MusicPlayerActivity.class)
	  	  			.putExtra("accttype", "listenlive")
	  	  			.putExtra("btnBack", "Radio Stations")
	  	  			.putExtra("origin", getClass().getSimpleName())
	  	  			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)  
	  	  	);  
		}		
	}

	/**
	 * Does nothing before onCreateView has set the list view.
	 */
	public void scrollToTop() {
		if(itemsListView != null)
			itemsListView.smoothScrollToPosition(0);
	}
}
