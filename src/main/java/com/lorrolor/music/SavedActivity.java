/*
 * Shows the user's saved music as a single list: a heading, the single tracks, then a second
 * heading and the mixtapes or albums. From the list the user can search, sort, play, open or
 * delete entries. Each resume, query change, sort choice or deletion calls searchDB, which starts
 * a SearchTask. Its searchMusicComplete callback splits the results into aTracks and aMixtapes and
 * installs a fresh SearchRowAdapter. As the adapter builds each data row, it records an index and
 * search type under that row's list position. onItemClick reads that record to hand the right
 * array and index to FeedAccount before opening a player or mixtape screen.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.DownloadImageTask.DownloadImageDelegate;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.TypefaceSpan;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click handler, search query listener and SearchTask delegate, so all
 * results come back through searchMusicComplete on this instance.
 */
public class SavedActivity extends BVActivity implements OnItemClickListener,  SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {
	
	/**
	 * Menu item ids for the three sort choices added to the overflow sub-menu;
	 * onOptionsItemSelected matches on these values.
	 */
	private static final int  SAVED_SORT_RELEASE 	= 1501;
	private static final int  SAVED_SORT_ARTIST 	= 1502;
	private static final int  SAVED_SORT_TITLE 		= 1503;
	
	/**
	 * Created on first use by SearchRowAdapter's constructor and then shared by every adapter
	 * built afterwards.
	 */
	private LayoutInflater	inflater=null;
		    
    /**
     * Saved results as last delivered by searchMusicComplete: entries whose track_type is "1" go
     * to aMixtapes and all others go to aTracks. aVideos is counted with them in getCount.
     */
    private JSONArray               aTracks;
    private JSONArray               aMixtapes; 
    private JSONArray               aVideos;
    
	private ListView	 			itemsListView;
	/**
	 * Order string passed to SearchTask. It stays null until a sort item is chosen, and it then
	 * persists for later searches.
	 */
	private String	 				strOrder;
	private SearchView				searchView;

	private LoadBannerTask			bannerAd;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	Log.i(getClass().getSimpleName(), "Start");
		super.onCreate(savedInstanceState);
		View	v;
		
		// With the mini player enabled, the saved_list layout is inflated into the sliding panel
		// at child index 0 and given MAIN_LAYOUT_ID, instead of being the whole content view.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ) { 
		// Inflate View	
		setContentView(R.layout.view_with_mini_player);
		SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = layoutInflater.inflate(R.layout.saved_list, layout, false);
		v.setId(MAIN_LAYOUT_ID);
		layout.addView(v, 0);
		} else { setContentView(R.layout.saved_list); }
		
		// Get List View
		itemsListView = (ListView) findViewById(R.id.listView);
		
		final SavedActivity a = this;
		
		// Any touch on the list hides the keyboard and clears focus, so the search field stops
		// editing once the user scrolls or taps. Returning false lets the ListView's own scrolling
		// and clicking still run.
		itemsListView.setOnTouchListener( new OnTouchListener() {
	    		@Override
	    		public boolean onTouch(View v, MotionEvent e) {
	    			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    			if (a.getCurrentFocus() != null) { a.getCurrentFocus().clearFocus(); }
	    			if (e.getAction() == MotionEvent.ACTION_UP) 
	    				v.performClick();
	    			return false;
	    		}});
		
		String	bgColor			= PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", ""); 
		String 	title 			= this.getResources().getString(R.string.saved_title);
		
        // Set Header
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);

        setSupportActionBar(toolbar);    
        final ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
		if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
			SpannableString strTitle = new SpannableString(title);
			strTitle.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)) , 0, strTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			bar.setTitle(strTitle);
		} else { bar.setTitle(title); }

        // The stored owner colour wins; the resource colour is the fallback. Stripping '#' and
        // adding it back lets both "#RRGGBB" and "RRGGBB" forms parse. A bad value is caught and
        // leaves the default bar colour.
        if (bgColor == null || bgColor.equalsIgnoreCase("")) { bgColor = getResources().getString(R.color.action_bar_bg_color); } 
		if (bgColor != null && !bgColor.equalsIgnoreCase("")) {
		    try {
		    	bgColor = bgColor.replace("#", "");
		    	bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + bgColor)));
				// Window.setStatusBarColor exists only from API 21, so older devices keep the
				// theme's status bar.
				if (Build.VERSION.SDK_INT >= 21) {
	            	// Theme Dark Status bar
					this.getWindow().setStatusBarColor(Color.parseColor("#" + bgColor));
	            }
		    }
		    catch (Exception e) { e.printStackTrace(); }
		} 

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // If a player is already open when this screen starts, the mini player is shown straight
        // away.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ) { 
        	initMiniPlayer();
        	if (MediaPlayerService.getInstance().isPlayerOpen()) {
        		loadMiniPlayer(false,true);
        	}
        }
        
        // The banner task is kept so that onPause, onResume and onDestroy can forward the
        // lifecycle to it. It is nulled on destroy so that later calls are skipped.
        bannerAd = new LoadBannerTask(this);
		bannerAd.execute();
		
		// Tracker
		myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		myTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.app_name))
		.setAction("Saved")
		.setLabel(null)
		.build());
    }
    
    
	@Override
	protected void onPause() {

		super.onPause();
		if (bannerAd != null) { bannerAd.onPause(); }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) { bannerAd.onDestroy(); bannerAd = null;}
	}
	
	
    @Override
    public void onResume() {     
        // The list is re-queried on every resume, so downloads added or removed elsewhere show up
        // when the user returns here.
        super.onResume();
		if (bannerAd != null) { bannerAd.onResume(); }
			
		// Tracker
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		View currentFocus = getCurrentFocus();

		if (currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);
		}
		
		searchDB();
				
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ) { 
			if (MediaPlayerService.getInstance().isPlayerOpen()) {
				loadMiniPlayer(false,true);
			}
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu_saved_activity, menu);
        // The search action view can be absent, so the listener and hints are set only when it
        // exists. searchDB then treats a null searchView as an empty query.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView(); 
        if ( searchView != null) {
	        searchView.setQueryHint("Search My Music");
	        searchView.setIconified(true);
	        searchView.setIconifiedByDefault(true);
	        searchView.setOnQueryTextListener(this);
        }
        
        // A titled-less sub-menu holds the three sort items. Its item is shown as the overflow
        // icon in the action bar at all times.
        SubMenu sub = menu.addSubMenu(Menu.NONE, Menu.FIRST, Menu.FIRST, null);
        sub.add(Menu.NONE, SAVED_SORT_RELEASE, Menu.FIRST, getString(R.string.sort_by_release));
        sub.add(Menu.NONE, SAVED_SORT_ARTIST,  Menu.FIRST+1, getString(R.string.sort_by_artist));
        sub.add(Menu.NONE, SAVED_SORT_TITLE,   Menu.FIRST+2, getString(R.string.sort_by_title));
        MenuItem mi = sub.getItem();
        mi.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
       super.onStart();
       myTracker.setScreenName(getResources().getString(R.string.app_name));
       myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Home hides the keyboard and clears focus before finishing, so the keyboard does not stay
	    // up over the previous screen.
	    if (item.getItemId() == android.R.id.home) {
			View currentFocus = getCurrentFocus();
	    	
			if (currentFocus != null) {
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),0);
				getCurrentFocus().clearFocus();
			}
        	
	    	finish();
	    	
	    } else if (item.getItemId() == SAVED_SORT_RELEASE) {
    		// Each sort item stores its order string and reloads immediately. The choice then also
    		// applies to later searches and resumes, because strOrder is kept.
    		strOrder = "Tracks.trackDate DESC";
    		searchDB();
    		
	    } else if (item.getItemId() == SAVED_SORT_ARTIST) {
    		strOrder = "Tracks.artist ASC";
    		searchDB();
    		
	    } else if (item.getItemId() == SAVED_SORT_TITLE) {
    		strOrder = "title ASC";
    		searchDB();
	    }
		return true;
	}

	
	@Override
	public boolean onQueryTextChange(String newText) {
		Log.v(getClass().getSimpleName(), "Search: " + newText);
		searchDB();
		itemsListView.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.v(getClass().getSimpleName(), "Search Clicked: " + query);
        return false;
	}
	
    /**
     * Reads the current query, or "" before the menu exists, and starts an asynchronous SearchTask
     * for downloads. The results are delivered later to searchMusicComplete, not returned here.
     */
    private void searchDB() {  	    	
    	String q = "";
    	if (searchView != null) { q = searchView.getQuery().toString(); }
    	new SearchTask(this, this, SearchTask.SearchType.ST_DOWNLOADS, q, 50, "", strOrder).execute("");
    }
     
    /**
     * Rebuilds both arrays from scratch, so stale results never mix with new ones. A null result
     * leaves both arrays empty, and the adapter then shows one no-results row.
     */
    public void searchMusicComplete(JSONArray aResults, String q) {
    	aTracks 	= new JSONArray();
    	aMixtapes	= new JSONArray();

		if (aResults != null) {
	        try {
	    		for (int i=0; i<aResults.length(); i++) { 
	    			if (aResults.get(i) != null) {
	    				// Only an explicit track_type of "1" marks a mixtape. A missing key or any
	    				// other value files the entry as a single track.
	    				if (((JSONObject) aResults.get(i)).has("track_type") && 
    			       		((JSONObject) aResults.get(i)).getString("track_type").equalsIgnoreCase("1")) {
	    					aMixtapes.put(aResults.get(i));
	    				} else { aTracks.put(aResults.get(i)); }
	    			}
	    		}
	    	}catch (JSONException e) 		{ e.printStackTrace(); }
	    	catch (Exception e) 			{ e.printStackTrace(); }
		}
    	
    	// A new adapter is set on each search rather than notifying the old one. This also
    	// discards its position map, which getView fills again as rows are drawn.
    	SearchRowAdapter adapter = new SearchRowAdapter();		     	    		         	
    	itemsListView.setAdapter(adapter);
    	itemsListView.setOnItemClickListener(this);       	
    }
    
    public void searchVideosComplete(JSONArray aResults, String q) { }
    
    /**
     * Maps list positions onto aTracks and aMixtapes with header rows in between. It stores, per
     * data row, the map that onItemClick later receives through getItem.
     */
    public class SearchRowAdapter extends BaseAdapter {
    	
    	/**
    	 * Keyed by list position. Header and no-result rows are never stored, so getItem returns
    	 * null for them and onItemClick ignores those taps.
    	 */
    	private SparseArray<Map<String,Object>> aObjects = new SparseArray<Map<String,Object>>();
    	
    	public SearchRowAdapter() {
    		super();
    		if (inflater == null) { inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); }
    	}
    	
		public boolean areAllItemsSelectable() {
    		 return false;    
    	}
    	
    	@Override
    	public Object getItem(int position) {
            if (aObjects != null)
            	return aObjects.get(position);
            else
    			return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public int getCount() {
    		// Counts the data rows plus one top heading. It adds another row when there are no
    		// tracks (the no-result row under the heading), and one when mixtapes exist (their
    		// heading). For example, 3 tracks and 2 mixtapes give 5+1+1 = 7 rows; 0 tracks and 2
    		// mixtapes give 2+1+1+1 = 5 rows. An empty result gives 1 row.
    		int n = 0;
    		if (aTracks != null)	{ n += aTracks.length(); }
    		if (aMixtapes != null)  { n += aMixtapes.length(); }
    		if (aVideos != null)  { n += aVideos.length(); }
    		if (n == 0) { n = 1; } 
    		else { n++; if (aTracks != null && aTracks.length() == 0) { n+=1; } if (aMixtapes.length() > 0) { n +=1; } }
    		 
    		return n;
		}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {

    		View vi = convertView;
		
    		// With nothing at all to show, every position renders the no-results row.
    		if ((aTracks == null || aTracks.length() == 0) && 
    		    (aMixtapes == null || aMixtapes.length() == 0) && 
    		    (aVideos == null || aVideos.length() == 0) ) {
    			vi = inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
    		} else { // Show search Results
	    		
	    		if (position == 0) {
	    			vi = inflater.inflate(R.layout.search_header, parent,false);
	    			TextView tv = (TextView) vi.findViewById(R.id.listHeader);
	    			tv.setText(getResources().getString(R.string.savedHeading1));
	    		} else {
	    		
		    		try {
		    			// From here on, position counts from the first row under the top heading.
		    			// Adding 1 back when storing into aObjects restores the real list position
		    			// that getItem receives.
		    			position = position - 1;
		    			Map<String,Object> 	d = new HashMap<String,Object>();
		    			String 			artworkUrl;
		    			Bitmap			image = null;
		    			
		    			if (position < aTracks.length()) {
				    		vi = inflater.inflate(R.layout.saved_row_music, parent,false);
				    		JSONObject t = aTracks.getJSONObject(position);
				    		TextView artist = (TextView) vi.findViewById(R.id.artistTextView);
					        artist.setText(t.getString("artist"));
					        TextView title = (TextView) vi.findViewById(R.id.titleTextView);
					        title.setText(t.getString("title"));
					        artworkUrl = t.getString("artwork_url");
			    			
					        // Artwork is looked up in this order: a <id>.jpg file in the app's
					        // private files, then FeedAccount's in-memory cache, then a download
					        // further below. The download runs only when both earlier lookups give
					        // no image.
					        File loc = getFileStreamPath(t.getString("id") + ".jpg");
				    		if (loc.exists()) {
				    			FileInputStream fis = null;
				    			try {
				    				fis = new FileInputStream(loc); 

				    		        image = BitmapFactory.decodeStream(fis);
				    			} 
				    			catch (OutOfMemoryError e) { e.printStackTrace(); }
				    			catch (IOException e) { e.printStackTrace(); }
				    			finally { if (fis != null) { try { fis.close(); } catch (IOException e) { e.printStackTrace(); } } }
				    		}
	
				    		if (image == null) { image = FeedAccount.getInstance().getImage(artworkUrl);  }
				    		d.put("index", position);
				    		d.put("searchType", SearchType.ST_DOWNLOADS);
				    		aObjects.put(position + 1, d);
				    		final String trackId = t.getString("id");
				    		ImageView ib = (ImageView) vi.findViewById(R.id.moreButton);
				    		ib.setOnClickListener( new OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.i(getClass().getSimpleName(), "Show Row Menu");
									showPopupMenu(v, trackId, "0");
								}});
			    		} else if (position == 0 && aTracks.length() == 0) {
			    			return inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
			    		} else if (position == aTracks.length() || 
			    				   aTracks.length() == 0 && position == 1) {
			    			vi = inflater.inflate(R.layout.search_header, parent,false);
			    			TextView tv = (TextView) vi.findViewById(R.id.listHeader);
				    		tv.setText("Mixtapes/Albums");
				    		return vi;
			    		} else if (position > aTracks.length() && aMixtapes.length() > 0){
			    			// First mixtape's adjusted position: track count + 1 for the heading,
			    			// or 2 when there are no tracks (no-result row plus heading). With 3
			    			// tracks, adjusted position 4 gives m = 0.
			    			int mixtapeIndex = ((aTracks.length()==0)?aTracks.length()+1:aTracks.length()) + 1;
				    		int m = position - mixtapeIndex;
				    		if (m >= 0) {
				    			vi = inflater.inflate(R.layout.saved_row_music, parent,false);
				    		
					    		JSONObject t = aMixtapes.getJSONObject(m);
					    		TextView artist = (TextView) vi.findViewById(R.id.artistTextView);
						        artist.setText(t.getString("artist"));
						        TextView title = (TextView) vi.findViewById(R.id.titleTextView);
						        title.setText(t.getString("title"));
						        artworkUrl = t.getString("artwork_url");
				    			
						        File loc = getFileStreamPath(t.getString("id") + ".jpg");
					    		if (loc.exists()) {
					    			FileInputStream fis = null;
					    			try {
					    				fis = new FileInputStream(loc); 
	
					    		        image = BitmapFactory.decodeStream(fis);
					    			} 
					    			catch (OutOfMemoryError e) { e.printStackTrace(); }
					    			catch (IOException e) { e.printStackTrace(); }
					    			finally { if (fis != null) { try { fis.close(); } catch (IOException e) { e.printStackTrace(); } } }
					    		}
		
					    		if (image == null) { image = FeedAccount.getInstance().getImage(artworkUrl);  }
					    		// The index stored is m, the offset within aMixtapes, because
					    		// onItemClick passes aMixtapes itself to FeedAccount.
					    		d.put("index", m);
					    		d.put("searchType", SearchType.ST_MIXTAPES);
					    		aObjects.put(position + 1, d);
					    		final String trackId = t.getString("id");
					    		ImageView ib = (ImageView) vi.findViewById(R.id.moreButton);
					    		ib.setOnClickListener( new OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.i(getClass().getSimpleName(), "Show Row Menu");
										showPopupMenu(v, trackId, "1");
									}});
				    		} else { 
				    			return inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
				    		}
			    		} else { 
			    			return inflater.inflate(R.layout.no_search_listing_row_music, parent,false);
			    		}
		    		
					    		
						// Rows without an artwork URL keep the layout's default image. Downloaded
						// bitmaps are cached in the music or video FeedAccount that matches the
						// row's search type, so the next getView finds them.
						if (artworkUrl != null && !artworkUrl.equalsIgnoreCase("")) {
							ImageView im = (ImageView) vi.findViewById(R.id.imageView);
							if (image != null) {
								im.setImageBitmap(image);
							} else { 
								final SearchType p = (SearchType) d.get("searchType");
								final String u = artworkUrl;
					            new DownloadImageTask(im, new DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(ImageView iv, Bitmap b) {											
										switch (p) {
											case ST_MUSIC:
											case ST_DOWNLOADS:
											case ST_MIXTAPES:
												FeedAccount.getInstance().cacheImage(u, b);
												break;
											case ST_VIDEOS:
												com.lorrolor.video.FeedAccount.getInstance().cacheImage(u, b);
											default:
												break;
										}
									} }).execute(artworkUrl);
							}
						}		    			    		
					} catch (JSONException e) { e.printStackTrace(); }
			    	catch (Exception e) { e.printStackTrace(); }
	    		}
    		}		    	
		    return vi;
       	}
    }

	
	/**
	 * trackType "0" marks a single and "1" a mixtape, matching the check in deleteItem. After
	 * deleting, the popup closes and searchDB reloads the list so the removed row disappears.
	 */
	public void showPopupMenu(final View anchor, final String trackId, final String trackType) {
		
		final String items[] = {"Delete"};
		final ListPopupWindow popup = new ListPopupWindow(this);
		popup.setAdapter(new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, items));
		popup.setAnchorView(anchor);
		popup.setHeight(ListPopupWindow.WRAP_CONTENT);
		popup.setWidth(300);
		popup.setOnItemClickListener(new OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				switch(position) { 
					case 0:
						deleteItem(trackId, trackType);
						popup.dismiss();
						searchDB();
						break;
					default:
						break;				
				}					
			} });
		popup.show();
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// getItemAtPosition returns the adapter's stored map, or null for headings and no-result
		// rows.
		Object o = parent.getItemAtPosition(position);
		if (o != null) {
			try {
				Map<String,Object>	result = (Map<String,Object>) o;
			
				SearchType st = (SearchType) result.get("searchType");
				switch (st) {
					case ST_MUSIC:
					case ST_DOWNLOADS:
						// Singles set both the browsing and the player selection to the whole
						// aTracks array under "savedsingles". The stored index then picks the
						// tapped track within it.
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", aTracks);
						FeedAccount.getInstance().setSelectionIndex((Integer) result.get("index"));
						FeedAccount.getInstance().setJsonKey("savedsingles");
						FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
						FeedAccount.getInstance().setSelectionIndexPlayer((Integer) result.get("index"));
										
						if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) { 
							loadMiniPlayer(true,false);
						} else { 
							startActivity(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", getClass().getSimpleName())); 
						}
						break;
					case ST_MIXTAPES:
						// Mixtapes set only the browsing selection and always open
						// MixtapeActivity; the player selection is left unchanged.
						FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", aMixtapes);
						FeedAccount.getInstance().setSelectionIndex((Integer) result.get("index"));
						FeedAccount.getInstance().setJsonKey("savedmixtapes");
						startActivity(new Intent(this, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", getClass().getSimpleName()));
						break;
					case ST_VIDEOS:
						com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("saved",aVideos);
						com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) result.get("index"));
						com.lorrolor.video.FeedAccount.getInstance().setJsonKey("saved");
						startActivity(new Intent(this, YoutubeActivity.class));
					default:
						break;		
				}
			}
			catch (Exception e)	{ e.printStackTrace(); new AlertDialog.Builder(this).setTitle("Error").setMessage("Unable to load this item.  Please try searching again.").setPositiveButton("OK", null).show(); }
		}
	}
	
	
	private void deleteItem(String downloadId, String type) {
		
		SQLiteDatabase db = null;
		try {
	    	try { 				    		
	    		db = openOrCreateDatabase(getResources().getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);
	    		// Creating DownloadsQueue if absent lets the DELETE on it below run even in a
	    		// database where the table was never made.
	    		db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
	    		// For a mixtape, downloadId is a track id. Every song whose trackId matches loses
	    		// its Downloads and DownloadsQueue rows and its mp3 file. Rows are deleted before
	    		// the files, so a file error cannot leave rows behind.
	    		if (type.equalsIgnoreCase("1")) {
		    		String sql = "DELETE from Downloads WHERE downloadId in (select songId from Songs where trackId = ?);";
		    		Log.i(getClass().getSimpleName(), "SQL: " +  sql);
		    		db.execSQL(sql, new Object[] { downloadId });		
		    		
		    		sql = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";
		    		Log.i(getClass().getSimpleName(), "SQL: " + sql);
		    		db.execSQL(sql, new Object[] { downloadId });
		    		
		    		sql = "SELECT songId FROM Songs where trackId = ?";
		    		Log.i(getClass().getSimpleName(), "SQL: " + sql);
		    		Cursor res = db.rawQuery(sql, new String[] { downloadId });
		    		while (res.moveToNext()) {		
		    			deleteMusicFile(res.getString(0));
		    		}
		    		if (res != null && !res.isClosed()) { res.close(); }
	    		} else {
		    		// For a single, the id is the download id itself, used directly for both
		    		// tables and for the file name.
		    		String sql = "DELETE FROM  Downloads where downloadId = ?;";
		    		Log.i(getClass().getSimpleName(), "SQL: " +  sql);
		    		db.execSQL(sql, new Object[] { downloadId });		
		    		
		    		sql = "DELETE FROM  DownloadsQueue where downloadId = ?;";
		    		Log.i(getClass().getSimpleName(), "SQL: " +  sql);
		    		db.execSQL(sql, new Object[] { downloadId });		    	 
		    		deleteMusicFile(downloadId);
	    		}
	    	}catch (SQLException e) 		{ e.printStackTrace(); }
	    	catch (OutOfMemoryError e) 		{ e.printStackTrace();}
	    	catch (Exception e) 			{ e.printStackTrace();}
		} finally { 
			// The database is closed in every case, including after a caught SQL or memory error.
			if (db != null) {
		    	db.close(); 
			}
		}			    	

	}

	private void deleteMusicFile(String filename) {
		try {
			Log.i(getClass().getSimpleName(), "deleteMusicFile: " + filename);
	    	// Files live under the public Downloads directory, in a folder named after the
	    	// package, as <id>.mp3. A missing file is skipped quietly.
	    	String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/" + filename + ".mp3";
		    File file = new File(path); 
		    if (file.exists()) {
		    	Log.v(getClass().getSimpleName(), "Deleted File: " + file.toString());
		        file.delete();
		    }
		}
		catch (Exception e)	{ e.printStackTrace(); }		
	}

	@Override
	public void refreshActivityContent() {
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ) { 
			searchDB();						
		}
	}
}
