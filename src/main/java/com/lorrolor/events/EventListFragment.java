/*
 * Shows a list of events read from a JSON feed whose events array sits at "response.events". When
 * its view is created it sets the user details on the shared FeedAccount and starts
 * LoadCachedFilesTask, which reads the last saved response from private storage and posts the
 * parsed array to the main thread. DownloadJSONTask fetches the feed over HTTPS, overwrites that
 * cache file, parses the array and passes it to setArrayItems. It runs on the first page
 * selection, on menu refresh and on swipe. setArrayItems stores the array in FeedAccount under the
 * feed URL, binds EventsListingRowAdapter and clears the loading indicators. onItemClick then
 * passes the tapped position and that key through FeedAccount to EventDetailsActivity.
 */
package com.lorrolor.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Held per fragment instance; the first adapter that finds it null fills it from its activity,
	 * and later adapters of this fragment reuse it.
	 */
	private LayoutInflater inflater = null;
	
	private ProgressBar loadingBar;
	private ListView itemsListView;
		
	/**
	 * Used for both the connect and the read timeout, so each phase may take up to 20 s (20000
	 * ms).
	 */
	private static final int timeoutSeconds = 20;
	private Tracker myTracker;
	
	/**
	 * Holds the raw response text exactly as downloaded, whatever the extension suggests.
	 */
	private String cacheFilename = "events.xml";
	
	/**
	 * Read by the row adapter to force white text on black rows.
	 */
	private boolean bDarkTheme = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View rootView = inflater.inflate(R.layout.events_list_no_header, container, false);			
				
		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		
		itemsListView = (ListView) rootView.findViewById(R.id.listView);
		
		// Only the exact string "Y" turns on the dark theme; any other value keeps the layout's
		// colors.
		if (getResources().getString(R.string.bDarkTheme).equals("Y")){
        	Log.v(getClass().getSimpleName(), "Set Dark Theme");
      
        	// dark theme		
        	itemsListView.setBackgroundColor(Color.BLACK);
        	ColorDrawable divider = new ColorDrawable(Color.parseColor("#000000"));
    		itemsListView.setDivider(divider);
        	
        	bDarkTheme = true;
		}
		
		// Set before eventsJSONURL() is read anywhere in this class.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

		Log.v(getClass().getSimpleName(), "Events JSON URL:" + FeedAccount.getInstance().eventsJSONURL());
		
	    SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
	    mSwipeRefreshLayout.setOnRefreshListener(this);
	    
	    // The cast requires the application class to be AnalyticsApplication; onStart and
	    // onPageSelected both use this tracker.
	    myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		
	    // Shows the saved copy at once, while the network load comes later from onPageSelected; if
	    // no file exists, the list stays empty.
	    new LoadCachedFilesTask(this).execute();
		
		return rootView;
	}
	
	/**
	 * Loads the cached response off the main thread; it returns nothing and delivers its result by
	 * posting to the main looper.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		
		public LoadCachedFilesTask(EventListFragment fragment) {
		}
		
		protected String doInBackground(String... urls) {
			try {
				// Without a saved file there is nothing to show, so the task ends quietly instead
				// of treating it as an error.
				if (getActivity().getFileStreamPath(cacheFilename).exists() == false){
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
					return null;
				}
			
				BufferedReader br = null;
	    		
	    		br = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
	            StringBuffer sb = new StringBuffer();
	            String line;
	            
	            while ((line = br.readLine()) != null)
	            {
	                // The newline added to each line does no harm, because JSON parsing ignores
	                // whitespace between tokens.
	                sb.append(line+"\n");
	            }

	            br.close();
	            

	    		// Malformed text or a missing key makes parseJSON throw; any exception here is
	    		// printed and the list is left as it is.
	    		final JSONArray finalArray = parseJSON(sb.toString());
				if (finalArray == null){
					throw new Exception();
				}
				
				// setArrayItems changes views, so it must run on the main thread, not on this
				// worker thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
				     public void run(){
				    	 setArrayItems(finalArray);
				     }
				});
				
			}catch (Exception e)
	        {
	            e.printStackTrace();
	        }			
			return null;
		}
	}
	
	/**
	 * Sent as the action of the analytics event in onPageSelected.
	 */
	private final String itemsTitle = "Events";

	/**
	 * Called from the activity's onStart. It updates the title, starts a download only while
	 * FeedAccount's first-load flag is set and the network is online, and sends a screen view and
	 * an event hit.
	 */
	public void onPageSelected(){
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		if (getActivity() != null){		
			((BVActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabEvents));		
		}
		
    	if ((FeedAccount.getInstance().getFirstLoad() == true) && (Connectivity.isNetworkOnline(getActivity()) == true)) {
    		loadingBar.setVisibility(View.VISIBLE);
    		new DownloadJSONTask(this).execute(FeedAccount.getInstance().eventsJSONURL());
    		// The flag is cleared right after the task starts, so later page selections never
    		// download again, even if this download fails; only refresh or swipe fetch again.
    		FeedAccount.getInstance().setFirstLoad(false);
	    }

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));

		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		myTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.app_name))
		.setAction(itemsTitle)
		.setLabel(null)
		.build());
    	
	}
	
	public void onStart() {
	    super.onStart();

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}
	
	
	/**
	 * When offline it shows an alert and returns without touching the indicators. Otherwise it
	 * shows the swipe spinner and the progress bar and disables the list; setArrayItems later
	 * re-enables the list and clears both indicators.
	 */
	@SuppressLint("InlinedApi")
	public void refresh(){
		
		try
		{			
			if (Connectivity.isNetworkOnline(getActivity()) == false) {

				Log.i(getClass().getSimpleName(), "No Connection");
				
		        if (getActivity() != null) {

					AlertDialog.Builder myAlert = null;
					
					// The Material alert theme is only available from API 21; older devices use
					// the default dialog theme.
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						myAlert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else{
						myAlert = new AlertDialog.Builder(getActivity());						
					}					

					myAlert.setTitle("No Connection")
				            .setMessage("The Internet is currently unavailable.  Please try again")
				            .setPositiveButton("OK", null)
				            .show();
	
				}
		        
		        return;
			}
			
			
			if (getView() != null){
			    SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			    mSwipeRefreshLayout.setRefreshing(true);
			}
			
			if (loadingBar != null){
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			if (itemsListView != null){
				itemsListView.setEnabled(false);
			}
			
			new DownloadJSONTask(EventListFragment.this).execute(FeedAccount.getInstance().eventsJSONURL());

		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Expects {"response":{"events":[...]}}; getJSONObject and getJSONArray throw JSONException
	 * when a key is missing or has the wrong type.
	 */
	private JSONArray parseJSON(String json) throws JSONException {
		JSONObject object = new JSONObject(json).getJSONObject("response");
		JSONArray ret = null;
		if (object != null){
			ret = object.getJSONArray("events");
		}
		return ret;
	}
	
	
	/**
	 * The swipe gesture already shows its own spinner, so only the progress bar and the list state
	 * are changed here.
	 */
	@Override
	public void onRefresh() {
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		new DownloadJSONTask(EventListFragment.this).execute(FeedAccount.getInstance().eventsJSONURL());
	}
	
	
	@SuppressLint("TrulyRandom")
	public class DownloadJSONTask extends AsyncTask<String, Void, JSONArray> {
	
		/**
		 * Kept so onPostExecute, which runs on the main thread, can hand the result to this
		 * fragment.
		 */
		private EventListFragment fragment;
		
		public DownloadJSONTask(EventListFragment fragment) {
			this.fragment = fragment;
		}
		
		@SuppressLint("TrulyRandom")
		protected JSONArray doInBackground(String... urls) {
			// Only the first URL is used.
			String url = urls[0];
			Log.i(getClass().getSimpleName(), "Retrieve URL: " + url);
			
			JSONArray object = null;
			FileOutputStream fos = null;
			InputStream in = null;

			try {

				URL urlObj = new URL(url);
				HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
				//Set 20 sec timeOut to read data.
				connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				in = connection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = null;
				// Lines are joined without separators, which still gives valid JSON text.
				String jsonString = "";
				while ((line = br.readLine()) != null) {
					jsonString += line;
				}
				
				br.close();
				
				// Write the cached file
				fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				fos.write(jsonString.getBytes());
				fos.close();
				
				jsonString = Http.formatJSON(jsonString);
				Log.i(getClass().getSimpleName(), "json="+jsonString);

				object = parseJSON(jsonString);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONArray result) {					
			fragment.setArrayItems(result);
		}
	}
	
	/**
	 * A null array shows an alert, stops the indicators and binds an adapter with no data, which
	 * shows one placeholder row. Otherwise the array is stored and bound to the list.
	 */
	@SuppressLint("InlinedApi")
	public void setArrayItems(JSONArray new_items){			
		if (new_items == null ){
			
			if (getActivity() != null) {

				AlertDialog.Builder myAlert = null;
				
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					myAlert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				} else{
					myAlert = new AlertDialog.Builder(getActivity());						
				}					

				myAlert.setTitle("No Events")
		            .setMessage("There are no videos available at this time.")
		            .setPositiveButton("OK", null)
		            .show();
	        	
	        	// The indicators are reset only when an activity is attached; without one, the
	        	// method returns at once.
	        	loadingBar.setVisibility(View.INVISIBLE);
	        	
	        	itemsListView.setEnabled(true);
	        	
	        	if (getView() != null){
	        	    SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
	        	    mSwipeRefreshLayout.setRefreshing(false);

	        		// With a null array getCount returns 1, and getView inflates the no-events row
	        		// for it.
	        		EventsListingRowAdapter adapter = new EventsListingRowAdapter(getActivity(), null);           	
	            	ListView lv = (ListView) getView().findViewById(R.id.listView);
	            	lv.setAdapter(adapter);
	            	lv.setOnItemClickListener(this);
	        	}
	        	
        	
			}
			
			return;
		}
		
		
		// Stored under the feed URL so that onItemClick and the details screen can find the same
		// array.
		FeedAccount.getInstance().setItemArrayDict(FeedAccount.getInstance().eventsJSONURL(), new_items);
		
		if (getView() != null){
			
			EventsListingRowAdapter adapter = new EventsListingRowAdapter(getActivity(), new_items);           	
	    	ListView lv = (ListView) getView().findViewById(R.id.listView);
	    	lv.setAdapter(adapter);
	    	lv.setOnItemClickListener(this);
	    	
	    	if (itemsListView != null){
	    		itemsListView.setAdapter(adapter);
	    		itemsListView.setOnItemClickListener(this);
		    	itemsListView.setEnabled(true);
	    	}
		}
		
		if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
		
		if (getView() != null){
			SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
	    	mSwipeRefreshLayout.setRefreshing(false);			    	
		}

	}
	
	/**
	 * Builds one row per event from the JSON array; rows are inflated anew on every getView call,
	 * without reusing convertView.
	 */
	public class EventsListingRowAdapter extends BaseAdapter {

		private Activity activity;

		private JSONArray jsonArray;
				
		/**
		 * Secondary owner color from preferences, used to tint each row's date block.
		 */
		private String sOwnerSecColor;
		
		public EventsListingRowAdapter(Activity a, JSONArray a_items) {
			activity = a;
			jsonArray = a_items;
			
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	        sOwnerSecColor = prefs.getString("OWNER_SECCOLOR", "");
		}

		
		@Override
		public int getCount() {
			// For example, null gives 1 (the placeholder row), while an empty array gives 0, so no
			// placeholder is shown.
			return (jsonArray == null) ? 1 : jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON object; callers read the data from
			// FeedAccount.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			try
			{
				 // The event layout is inflated first and is replaced by the placeholder layout
				 // when there is no data.
				 vi = inflater.inflate(R.layout.events_listing_row, parent, false);
				 
				
				 if (jsonArray == null || jsonArray.length() == 0){
					 vi = inflater.inflate(R.layout.no_events_listing_row, parent, false);
					 return vi;
				 }
				

				 if (sOwnerSecColor != null && sOwnerSecColor.equalsIgnoreCase("") == false){
					 // The stripped value is written back to the field, so the replace has no
					 // further effect on later rows.
					 sOwnerSecColor  = sOwnerSecColor.replace("#", "");
					 // "ee" alpha prefix, out of "ff"
					 ColorDrawable backgroundColor = new ColorDrawable(Color.parseColor("#ee" + sOwnerSecColor));
					 LinearLayout layout = (LinearLayout) vi.findViewById(R.id.dateBackground);
					 layout.setBackground(backgroundColor);
				 }

				 // Starts a new image download each time the row is built; the finished bitmap is
				 // cached in FeedAccount under the image URL.
				 if (jsonArray.getJSONObject(position).has("event_image")){
						String strImage = jsonArray.getJSONObject(position).getString("event_image");				    		
						ImageView ivThumbImage = (ImageView) vi.findViewById(R.id.thumbImageView);
						DownloadImageTask dlImageTask = new DownloadImageTask(ivThumbImage, new DownloadImageTask.DownloadImageDelegate()
								 {
								@Override
								public void imageDownloadFinished(ImageView thumbImageView, Bitmap bitmap) {
									// Cache thumb image
									FeedAccount.getInstance().cacheImage(strImage, bitmap);
								}
						});
						
						dlImageTask.execute(strImage);
				 }
				 

				 if (jsonArray.getJSONObject(position).has("event_start")){
					// The pattern expects a day name, day, month name, four-digit year, 24-hour
					// time and zone; text that does not match makes parse throw, which is caught
					// below and leaves the date fields empty.
					SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
					
					Date eventDate = inputFormat.parse(jsonArray.getJSONObject(position).getString("event_start"));
					if (eventDate != null){
						SimpleDateFormat outputFormatMonth = new SimpleDateFormat("MMM", Locale.US);
						TextView tvMonth = (TextView) vi.findViewById(R.id.monthTextView);
						tvMonth.setText(outputFormatMonth.format(eventDate));

						SimpleDateFormat outputFormatDay = new SimpleDateFormat("d", Locale.US);
						TextView tvDay = (TextView) vi.findViewById(R.id.dayTextView);
						tvDay.setText(outputFormatDay.format(eventDate));
					}
				 }
				 
				 // Title, location and dark colors are applied only when a title is present. The
				 // location line falls back to the phone number when the location is missing or
				 // empty.
				 if (jsonArray.getJSONObject(position).has("event_title")){
					TextView textViewTitle = (TextView) vi.findViewById(R.id.titleTextView);
					textViewTitle.setText(jsonArray.getJSONObject(position).getString("event_title"));	
					
					
					TextView textViewLocation = (TextView) vi.findViewById(R.id.locationTextView);
					if (jsonArray.getJSONObject(position).has("event_location") && jsonArray.getJSONObject(position).getString("event_location").equalsIgnoreCase("") == false){
						textViewLocation.setText(jsonArray.getJSONObject(position).getString("event_location"));	
					}else{
						if (jsonArray.getJSONObject(position).has("event_phone") && jsonArray.getJSONObject(position).getString("event_phone").equalsIgnoreCase("") == false){
							textViewLocation.setText(jsonArray.getJSONObject(position).getString("event_phone"));	
						}
					}
					
					if (bDarkTheme == true){
						textViewTitle.setTextColor(Color.WHITE);
						textViewLocation.setTextColor(Color.WHITE);
						vi.setBackgroundColor(Color.BLACK);
					}
				 }
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	catch (Exception e) {	
				e.printStackTrace();
			}
			
			return vi;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Nothing has been stored before a successful load, so taps do nothing until then.
		if (FeedAccount.getInstance().getItemArrayDict(FeedAccount.getInstance().eventsJSONURL()) == null){
			return;
		}
		
		FeedAccount.getInstance().setSelectionIndex(position);
  		// The details screen reads the selected item through this key and the selection index.
  		FeedAccount.getInstance().setJsonKey(FeedAccount.getInstance().eventsJSONURL());	
  		Intent nextIntent = new Intent(getActivity(), EventDetailsActivity.class);
  		startActivity(nextIntent);
  		
	}


	public void scrollToTop() {
		if (itemsListView != null){
			// Does nothing until the view has been created and the list field set.
			itemsListView.smoothScrollToPosition(0);
		}
	}
}
