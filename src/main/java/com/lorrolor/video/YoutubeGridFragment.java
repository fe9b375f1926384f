/*
 * Shows a scrollable grid of videos from a YouTube JSON playlist feed, with an optional image
 * slider inside the grid and further pages loaded when the user scrolls to the bottom. State is
 * shared with other screens through the FeedAccount singleton, which holds the next-page token,
 * the parsed items, parallel title/id/description arrays, an image cache and the selection index
 * set before YoutubeActivity starts. onCreateView configures the account and starts
 * LoadCachedFilesTask to show the cached first page. refresh, onRefresh and loadNextFeedPage each
 * start DownloadRSSTask, which downloads, caches page one, parses through parseJSON (appending
 * when a page token is held, recording rows in SQLite) and hands the list to setFeedItems to
 * rebuild the adapter. When the slider is on, grid positions 2 and 3 hold the slider and a hidden
 * placeholder, so later positions map to item index position minus two.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.support.v7.app.AppCompatActivity;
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
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class YoutubeGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	/**
	 * Private file holding the raw JSON of the first page; LoadCachedFilesTask reads it and
	 * DownloadRSSTask writes it. With a channel ID it becomes per-channel, e.g. channel "abc"
	 * gives "listingabc.xml".
	 */
	private String cacheFilename = "listing.xml";
	private ProgressBar loadingBar;
	private LoadBannerTask bannerAd;

	/**
	 * Set by parseJSON when the response carries no usable next-page token; while true, scrolling
	 * to the end starts no further page loads.
	 */
	private boolean bPageEnd = false;
	/**
	 * True from DownloadRSSTask construction until its onPostExecute, so onScroll cannot start a
	 * second page load while one is running.
	 */
	private boolean bRefreshing = false;

	private Tracker myTracker; // Google Tracker
	private LayoutInflater inflater = null;

	/**
	 * True only when the tabVideosSliderSource resource is non-empty; it adds two grid positions
	 * and enables slider fetching.
	 */
	private boolean bSlider = false;
	/**
	 * Key for the slider's JSONArray in FeedAccount's dictionary and part of the slider cache file
	 * name "videos_slider1.xml".
	 */
	private String strSliderKey;
	private String strSliderSource;
	private boolean bSliderSameAcct = false;
	/**
	 * Assigned when the grid adapter inflates the slider cell; until then it is null, which is why
	 * every autoscroll call and loadSliderContent check it first.
	 */
	private ExtendedViewPager pagerView = null;
	
	/**
	 * Caps both the number of slider items requested and the number of slider pages shown.
	 */
	private final int MAX_ITEMS_SLIDER = 5;
	private final String SLIDER_CHANNEL_ID = "2";

	/**
	 * Makes the banner task start once, the first time the last visible grid position exceeds 3.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Mirrors setUserVisibleHint; onResume skips its ad, mini-player and autoscroll work while
	 * this is false.
	 */
	private boolean bVisible = false;

	private GridView itemsListView;
	/**
	 * Applied to both the connect and the read timeout of the feed request, converted to 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	private static final int AUTOSCROLL_SECS = 4;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.videos_grid, container, false);
		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
		itemsListView = (GridView) view.findViewById(R.id.gridView);
		strSliderSource = getResources().getString(R.string.tabVideosSliderSource);
		// Any non-empty source turns the slider on; the comparison ignores case, though only the
		// empty string matters here.
		bSlider = (strSliderSource != null && !strSliderSource.equalsIgnoreCase(""));
		strSliderKey = "slider1";

		// The account identity is set before the feed URL is built and logged, since that URL is
		// derived from FeedAccount state.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		Log.i(getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL());
		Log.v(getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());

		// With no channel ID, the default feed is used: the YouTube account and playlist come from
		// stored preferences, each falling back to its string resource when the preference is
		// empty.
		if(FeedAccount.getInstance().getChannelID() == "") {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String strYoutube = prefs.getString("OWNER_YOUTUBE", "");
			Log.v(getClass().getSimpleName(), "YouTube: " + strYoutube);
			if(strYoutube == null || strYoutube.equalsIgnoreCase("")) {
				strYoutube = getResources().getString(R.string.youtube);
				Log.v(getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
			}
			FeedAccount.getInstance().setYoutube(strYoutube);
			
			String strPlaylistId = prefs.getString("OWNER_PLAYLISTID", "");
			Log.v(getClass().getSimpleName(), "Playlist Id: " + strPlaylistId);
			if(strPlaylistId == null || strPlaylistId.equalsIgnoreCase("")) {
				strPlaylistId = getResources().getString(R.string.playlistid);
				Log.v(getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylistId);
			}
			FeedAccount.getInstance().setPlaylistId(strPlaylistId);
		}
		else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID()+".xml");
		}

		SwipeRefreshLayout search = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		search.setOnRefreshListener(this);
		final Fragment fragment = this;
		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(itemsListView.getAdapter() == null) {
					return;
				}
				// The next page loads only when the last adapter position is visible and the last
				// child's bottom fits inside the grid. For example, with 10 positions, last
				// visible position 9 and a child bottom of 980 in a 1000 px grid, a load starts.
				View lastItem = itemsListView.getChildAt(itemsListView.getChildCount() - 1);
				if((itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1) && lastItem != null && (lastItem.getBottom() <= itemsListView.getHeight())) {
					if(!bPageEnd && !bRefreshing) {
						Log.i(getClass().getSimpleName(), "Load Next Set of Data");
						loadNextFeedPage();
					}
				}
				// Scroll-driven ad loading; bAdLoaded is set right after execute so later scroll
				// callbacks do not start another banner task.
				if(bAdLoaded == false && itemsListView.getLastVisiblePosition() > 3) {
					bannerAd = new LoadBannerTask(getActivity(), fragment);
					bannerAd.execute();
					bAdLoaded = true;
				}
			}
		});

		//Google Analytics
		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		// Reads the cached first page at creation so the grid has content before any network
		// refresh completes.
		new LoadCachedFilesTask(this).execute();
		
		return view;
	}

	/**
	 * Sets the action bar title from the channel name, or the tab title when the name is empty,
	 * applying headerFont as a span over the whole title when that resource is set. It triggers
	 * the network refresh on the first selection only, sends tracker hits and resumes slider
	 * autoscroll.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: "+getClass().getCanonicalName());
		if(getActivity() != null) {
			String title = "";
			if(FeedAccount.getInstance().getChannelName() != "") {
				title = FeedAccount.getInstance().getChannelName();
			}
			else {
				title = getResources().getString(R.string.tabVideos);
			}
			if(!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
				SpannableString s = new SpannableString(title);
				s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((BVActivity)getActivity()).getSupportActionBar().setTitle(s);
			}
			else {
				((BVActivity)getActivity()).getSupportActionBar().setTitle(title);
			}
		}
		// The first-load flag lives in FeedAccount and is cleared after refresh, so later
		// selections reuse already loaded items instead of downloading again.
		if(FeedAccount.getInstance().getFirstLoad()) {
			refresh();
			FeedAccount.getInstance().setFirstLoad(false);
		}
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Videos").setLabel(null).build());
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
			if (pagerView != null) {
				pagerView.startAutoscroll();
			}
		}
	}

	/**
	 * Stops slider autoscroll when this tab leaves the screen; onPageSelected restarts it.
	 */
	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: "+getClass().getCanonicalName());
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
			if (pagerView != null) {
				pagerView.stopAutoscroll();
			}
		}
	}

	public void onResume() {
		super.onResume();
		Log.i(getClass().getSimpleName(), "onResume");
		// The resume work below runs only for the visible fragment, as recorded by
		// setUserVisibleHint.
		if(!bVisible) {
			return;
		}
		if(bannerAd != null) {
			bannerAd.onResume();
		}
		// The mini player is reloaded only when the media service reports an open player and the
		// activity is still attached.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			BVActivity act = (BVActivity)this.getActivity();
			if(act != null && MediaPlayerService.getInstance().isPlayerOpen()) {
				act.loadMiniPlayer(false, true);
			}
		}
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
			if (pagerView != null) {
				pagerView.startAutoscroll();
			}
		}
	}

	public void setUserVisibleHint(boolean bVisibleToUser) {
        super.setUserVisibleHint(bVisibleToUser);
        bVisible = bVisibleToUser;
    }

	
	/**
	 * Requests youtubeJSONURL() just as refresh does. Because FeedAccount still holds the
	 * next-page token here, parseJSON appends the response to the existing items instead of
	 * starting a new list.
	 */
	private void loadNextFeedPage() {
		loadingBar.setVisibility(View.VISIBLE);
		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(FeedAccount.getInstance().youtubeJSONURL());
	}

	public void onStart() {
		super.onStart();
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}

	/**
	 * Fetches slider items only when the slider is on and FeedAccount has no array under the
	 * slider key. The delegate stores the result and fills the pager if it already exists;
	 * otherwise the grid adapter fills it when it builds the slider cell.
	 */
	private void checkSlider() {
		if(!bSlider) {
			return;
		}
		if(bSliderSameAcct) {
			return;
		}
		if(FeedAccount.getInstance().getItemArrayDict(strSliderKey) == null) {
			RetrieveYouTubeTask task = new RetrieveYouTubeTask(
					new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
						public void youTubeComplete(String albumId, JSONArray jArray) {
							if(jArray == null) {
								return;
							}
							FeedAccount.getInstance().setItemArrayDict(strSliderKey, jArray);
							if(pagerView != null) {
								loadSliderContent(jArray);
							}
						}
					}, getActivity(), strSliderKey, SLIDER_CHANNEL_ID, null, "", MAX_ITEMS_SLIDER);
			task.execute(FeedAccount.getInstance().youtubeJSONURL(strSliderSource, "", MAX_ITEMS_SLIDER));
		}
	}

	/**
	 * Resets paging before downloading: an empty token makes parseJSON start a new list and makes
	 * DownloadRSSTask rewrite the cache file. Clearing the slider entry forces checkSlider to
	 * fetch again. The grid stays disabled until setFeedItems re-enables it.
	 */
	public void refresh() {
		FeedAccount.getInstance().setNextPageToken("");
		bPageEnd = false;
		FeedAccount.getInstance().setFeedItems(null);
		if(bSlider) {
			FeedAccount.getInstance().setItemArrayDict(strSliderKey, null);
		}
		if(FeedAccount.getInstance().getChannelID() == "") {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String strYoutube = prefs.getString("OWNER_YOUTUBE", "");
			Log.v(getClass().getSimpleName(), "YouTube: " + strYoutube);
			if(strYoutube == null || strYoutube.equalsIgnoreCase("")) {
				strYoutube = getResources().getString(R.string.youtube);
				Log.v(getClass().getSimpleName(), "Use YouTube Override: " + strYoutube);
			}
			FeedAccount.getInstance().setYoutube(strYoutube);
			
			String strPlaylistId = prefs.getString("OWNER_PLAYLISTID", "");
			Log.v(getClass().getSimpleName(), "Playlist Id: " + strPlaylistId);
			if(strPlaylistId == null || strPlaylistId.equalsIgnoreCase("")) {
				strPlaylistId = getResources().getString(R.string.playlistid);
				Log.v(getClass().getSimpleName(), "Use Playlist ID Override: " + strPlaylistId);
			}
			FeedAccount.getInstance().setPlaylistId(strPlaylistId);
		}
		else {
			cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID()+".xml");
		}
		
		// UI updates are wrapped so a refresh triggered before or after the view exists still
		// reaches the download.
		try {
			if(getView() != null) {
				SwipeRefreshLayout search = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				search.setRefreshing(true);
			}
			if(loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			if(itemsListView != null) {
				itemsListView.setEnabled(false);
			}
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		// Runs after the slider entry was cleared above, so with the slider on it always starts a
		// new slider fetch.
		checkSlider();

		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(FeedAccount.getInstance().youtubeJSONURL());
	}

	/**
	 * Loads the cached first page and, when the slider is on, the cached slider items on a
	 * background thread. Results are posted to the main looper because setFeedItems touches views.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		public LoadCachedFilesTask(YoutubeGridFragment _activity) {
			 
		}

		protected String doInBackground(String... paths) {
			try {
				// With no cache file, nothing is shown and the grid stays empty until a network
				// load finishes.
				if(!getActivity().getFileStreamPath(cacheFilename).exists()) {
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
					return null;
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
				StringBuffer total = new StringBuffer();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line+"\n");
				}
				r.close();
					
				// fromCache=true means parseJSON neither stores a page token nor writes to the
				// database. Because the token stays empty, parseJSON also sets bPageEnd, so
				// scrolling does not page until refresh or onRefresh resets it. A null result is
				// thrown into the catch, so nothing is shown.
				final List<Map<String, String>> finalItems = parseJSON(total.toString(), true);
				if(finalItems == null) {
					throw new Exception();
				}
				if(bSlider) {
					String cacheFile = "videos_" + strSliderKey + ".xml";
					if(getActivity().getFileStreamPath(cacheFile).exists()) {
						r = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFile)));
						total = new StringBuffer();
						while ((line = r.readLine()) != null) {
							total.append(line+"\n");
						}
						r.close();
						// The slider cache is parsed with RetrieveYouTubeTask's parser and stored
						// under the slider key, where the grid adapter finds it when it builds the
						// slider cell.
						RetrieveYouTubeTask task = new RetrieveYouTubeTask();
						JSONArray itemArray = task.parseJSON(total.toString(), true);
						FeedAccount.getInstance().setItemArrayDict(strSliderKey, itemArray);
					}
				}

				Handler handler = new Handler(Looper.getMainLooper());
			    handler.post(new Runnable() {
				 @Override
				 public void run() {
					 setFeedItems(finalItems);
				 }
			  });

				return null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Downloads one feed page over HTTPS, caches it when it is the first page, parses it and
	 * delivers the list on the main thread. Any failure leaves the result null, which setFeedItems
	 * reports with an error dialog.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		private YoutubeGridFragment activity;

		public DownloadRSSTask(YoutubeGridFragment _activity) {
			this.activity = _activity;
			// Set on the calling (main) thread at construction, so the flag is already true before
			// the background work starts.
			bRefreshing = true;
		}

		@SuppressLint("TrulyRandom")
		protected List<Map<String, String>> doInBackground(String... urls) {
			InputStream is = null;
			FileOutputStream fos = null;
			List<Map<String, String>> items = null;

			try {
				// Only the first URL argument is used; the log line below rebuilds the URL from
				// FeedAccount instead of printing this one.
				String url = urls[0];
				Log.i(getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL());
				String line, json = "";

				try {
					URL myUrl = new URL(url);
					HttpsURLConnection urlConnection = (HttpsURLConnection) myUrl.openConnection();
					urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					is = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					// Lines are joined without separators, which JSON parsing tolerates.
					while ((line = reader.readLine()) != null) {
						json += line;
					}
					reader.close();

					boolean fromCache = false;
					// Only the first page (empty token) is cached, so the cache always holds page
					// one. The cache receives the text as downloaded, before Http.formatJSON is
					// applied.
					if(FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("")) {
						fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
						fos.write(json.getBytes());
						fos.close();
					}
					json = Http.formatJSON(json);
					Log.i(getClass().getSimpleName(), "json=" + json);

					items = parseJSON(json, fromCache);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}
				if(fos != null) {
					try {
						fos.close();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}
			return items;
		}

		/**
		 * Views are updated only while the fragment is attached and has a view, so a
		 * late-finishing task does not touch a destroyed screen. bRefreshing is cleared in either
		 * case so paging can resume.
		 */
		protected void onPostExecute(List<Map<String, String>> result) {
			if(activity.isAdded() && activity.getView() != null) {
				activity.setFeedItems(result);
			}
			bRefreshing = false;
		}
	}

	/**
	 * Turns a playlist JSON page into maps with title, videoid, description and optional imageUrl.
	 * It also updates the page token and bPageEnd and, for network data, upserts each video into
	 * the Videos table. Any exception or OutOfMemoryError returns null.
	 */
	private List<Map<String, String>> parseJSON(String json, boolean fromCache) throws JSONException {
		List<Map<String, String>> items = null;
		String nextPageToken = "";
		SQLiteDatabase db = null;
		String channelId = FeedAccount.getInstance().getChannelID();

		try {
			// This check uses the token from before this response is read. After refresh clears
			// it, a new list starts; once page one stores token X, the next load sees X and
			// appends to FeedAccount's list.
			if(!FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("")) {
				items = FeedAccount.getInstance().getFeedItems();
			}
			// Rows for the default feed are stored with channel ID "1".
			if (channelId == null || channelId.equals("")) {
				channelId = "1";
			}
			JSONObject object = new JSONObject(json);
			if(object.has("nextPageToken")) {
				// A token from cached data is ignored, because the cache is always page one and
				// must not advance paging.
				if(!fromCache) {
					nextPageToken = object.getString("nextPageToken");
					Log.i(getClass().getSimpleName(), "NextPageToken: "+nextPageToken);
					FeedAccount.getInstance().setNextPageToken(nextPageToken);
				}
				else {
					Log.i(getClass().getSimpleName(), "NextPageToken: "+"Don't set from cache");
				}
			}
			else {
				Log.i(getClass().getSimpleName(), "NextPageToken: OBJECT NOT FOUND");
			}
			// The local token is set only from a network response, so cached data or a response
			// without a token marks the end of paging.
			if(nextPageToken == null || nextPageToken.equalsIgnoreCase("")) {
				bPageEnd = true;
			}
			else {
				bPageEnd = false;
			}
			JSONArray itemsArray = object.getJSONArray("items");

			if (itemsArray != null) {
				int len = itemsArray.length();
				if(items == null) {
					items = new ArrayList<Map<String, String>>();
				}
				// The database is opened only for network data. VideoId is the primary key, so
				// INSERT OR REPLACE overwrites a video seen again instead of adding a duplicate
				// row.
				if(!fromCache) {
					db = getActivity().openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
					db.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
				}

				for (int i = 0; i < len; i++) {
					JSONObject item = itemsArray.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					// title, resourceId.videoId and description are required; a missing one throws
					// JSONException and the whole page becomes null. Thumbnails are optional, and
					// without them the map has no imageUrl.
					map.put("title", item.getJSONObject("snippet").getString("title"));
					map.put("videoid", item.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
					map.put("description", item.getJSONObject("snippet").getString("description"));
					if(item.getJSONObject("snippet").has("thumbnails")) {
						map.put("imageUrl", item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));

					}
					items.add(map);

					if(!fromCache) {
						String strPublishedDate = item.getJSONObject("snippet").getString("publishedAt");
						// The non-lenient pattern requires milliseconds and a literal Z and is
						// read as UTC. A timestamp without the fractional part throws
						// ParseException, which is caught below and makes the page null.
						SimpleDateFormat temp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
						temp.setLenient(false);
						temp.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date publishedDate = temp.parse(strPublishedDate);
						if(publishedDate == null) {
							publishedDate = new Date();
						}

						String strSQL = "INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) "+
						" VALUES(?,?,?,?,?);";
						Log.i(getClass().getSimpleName(), "SQL: "+strSQL);
						// Values are bound as parameters; the date is stored as epoch milliseconds
						// from getTime().
						db.execSQL(strSQL, new Object[] {map.get("videoid"), channelId, map.get("title"), map.get("description"), publishedDate.getTime()});
					}
				}
			}
		}
		catch(JSONException exc) {
			exc.printStackTrace();
			items = null;
		}
		catch(OutOfMemoryError exc) {
			exc.printStackTrace();
			items = null;
		}
		catch(Exception exc) {
			exc.printStackTrace();
			items = null;
		}
		finally {
			if(db != null) {
				db.close();
			}
		}
		return items;
	}

	/**
	 * Swipe-to-refresh handler: it resets paging like refresh but does not clear the slider or
	 * recompute the cache file name. When a channel ID is set, the YouTube account is reset from
	 * the stored preference with no resource fallback.
	 */
	public void onRefresh() {
		FeedAccount.getInstance().setNextPageToken("");
		bPageEnd = false;
		FeedAccount.getInstance().setFeedItems(null);
		if(FeedAccount.getInstance().getChannelID() != "") {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String strYoutube = prefs.getString("OWNER_YOUTUBE", "");
			Log.v(getClass().getSimpleName(), "onRefresh - YouTube: " + strYoutube);
			FeedAccount.getInstance().setYoutube(strYoutube);
		}
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(FeedAccount.getInstance().youtubeJSONURL());
	}

	public void onPause() {
		super.onPause();
		Log.i(getClass().getSimpleName(), "onPause");
		if(bannerAd != null) {
			bannerAd.onPause();
		}
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
			if (pagerView != null) {
				pagerView.stopAutoscroll();
			}
		}
	}

	/**
	 * The banner reference is cleared after destroying it so no later lifecycle call reaches a
	 * destroyed ad.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
		if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
			if (pagerView != null) {
				pagerView.stopAutoscroll();
			}
		}
	}

	/**
	 * Applies a parsed list to the grid or, for null, shows an error dialog. The title is "Network
	 * Error" when the YouTube account is empty or "undefined" and "No Videos" otherwise; for
	 * example, account "undefined" gives "Network Error".
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		if(items == null) {
			Boolean bConfigError = FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined");
			String strTitle = "No Videos";
			if(bConfigError)
				strTitle = "Network Error";
			String strMessage = "There are no videos available at this time.  Please click Refresh on the Main tab or try again later.";
			if(bConfigError)
				strMessage = "Failed to connect to network. Please try again later.";
			AlertDialog.Builder alertbox;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				alertbox = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
			}
			else {
				alertbox = new AlertDialog.Builder(getActivity());
			}
			alertbox.setTitle(strTitle);
			alertbox.setMessage(strMessage);
			alertbox.setPositiveButton("OK", null);
			alertbox.show();

			loadingBar.setVisibility(View.INVISIBLE);
			itemsListView.setEnabled(true);
			if(getView() != null) {
				SwipeRefreshLayout search = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				search.setRefreshing(false);
			}

			// Only a failed first page (empty token) replaces the adapter with an empty one,
			// clearing stale items; a failed later page keeps the grid as it was.
			if(FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("")) {
			YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(this, null, null);
			
			GridView itemsListView = (GridView) getView().findViewById(R.id.gridView);
			itemsListView.setAdapter(adapter);
			itemsListView.setOnItemClickListener(this);
			}

			return;
		}

		// The four arrays are parallel: index i describes the same video in each. They are stored
		// in FeedAccount alongside the selection index set in onItemClick.
		FeedAccount.getInstance().setFeedItems(items);

		int len = items.size();
		String[] titles = new String[len];
		String[] urls = new String[len];
		String[] vids = new String[len];
		String[] descriptions = new String[len];
        for (int i = 0; i < len; i++) {
        	Map<String, String> map = items.get(i);
        	titles[i] = map.get("title");
        	String description = map.get("description");
        	urls[i] = map.get("imageUrl");
        	// Every "default" in the URL is replaced, choosing a larger thumbnail for wide grids:
        	// on a grid at least 800 px wide "default.jpg" becomes "hqdefault.jpg", otherwise
        	// "mqdefault.jpg".
        	if(urls[i] != null) {
        		if (itemsListView.getWidth() >= 800) {
        			urls[i] = urls[i].replace("default", "hqdefault");
        		}
        		else {
        			urls[i] = urls[i].replace("default", "mqdefault");
        		}
        	}
        	vids[i] = map.get("videoid");
        	descriptions[i] = description;
        }
		FeedAccount.getInstance().setDescriptionArray(descriptions);
		FeedAccount.getInstance().setVideoIDArray(vids);
		FeedAccount.getInstance().setTitleArray(titles);

		if(getView() != null) {
			// Scroll state is saved before the adapter is swapped and restored only while
			// FeedAccount holds a next-page token, which keeps the user's place after a page is
			// appended.
			Parcelable state = itemsListView.onSaveInstanceState();
			YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(this, titles, urls);
			if(itemsListView != null) {
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
				if(!FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("")) {
					itemsListView.onRestoreInstanceState(state);
				}
			}
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		if(getView() != null) {
			SwipeRefreshLayout search = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			search.setRefreshing(false);
		}
	}
	
	/**
	 * Grid adapter. Titles and thumbnail URLs come from setFeedItems; the slider, when enabled, is
	 * spliced in at positions 2 and 3.
	 */
	public class YoutubeGridRowAdapter extends BaseAdapter {
		private Fragment main;
		private String[] titleArray;
		private String[] imageURLArray;

		public YoutubeGridRowAdapter(Fragment main, String[] titleArray, String[] imageURLArray) {
			this.main = main;
			this.titleArray = titleArray;
			this.imageURLArray = imageURLArray;
			if(inflater == null) {
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}
		
		public int getCount() {
			// Null titles give 0 positions; an empty array gives 1, for the "no videos" row. The
			// slider adds 2, so 10 titles with the slider give 12 positions.
			int cnt = (titleArray != null ? Math.max(titleArray.length, 1) : 0);
			if(bSlider) {
				return cnt+2;
			}
			return cnt;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			try {
				// Position 2 is a square slider cell sized to the grid width and wired to this
				// fragment as page listener. Position 3 is a GONE placeholder of the same height.
				if(bSlider && position >= 2 && position <= 3) {
					if(position == 2) {
						vi = inflater.inflate(R.layout.categories_item_slider, parent, false);
						android.view.ViewGroup.LayoutParams params = vi.getLayoutParams();
						params.height = itemsListView.getWidth();
						params.width = itemsListView.getWidth();
						if(bSlider) {
							pagerView = (ExtendedViewPager) vi.findViewById(R.id.pagerView);
							pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener)main);
							if(getResources().getString(R.string.autoScroll).equalsIgnoreCase("Y")) {
								pagerView.enableAutoScroll((BVActivity)YoutubeGridFragment.this.getActivity(), AUTOSCROLL_SECS);
							}
							// If the slider items arrived before this cell existed, they are
							// loaded into the new pager here.
							if(FeedAccount.getInstance().getItemArrayDict(strSliderKey) != null) {
								loadSliderContent(FeedAccount.getInstance().getItemArrayDict(strSliderKey));
							}
						}
					}
					else {
						vi = inflater.inflate(R.layout.grid_item, parent, false);
						vi.getLayoutParams().height = itemsListView.getWidth();
						vi.setVisibility(View.GONE);
					}
					return vi;
				}
				int index = position;
				// Positions past the slider shift back by two, e.g. position 5 shows title index
				// 3; positions 0 and 1 map directly.
				if(bSlider && position > 3) {
					index = position - 2;
				}
				vi = inflater.inflate(R.layout.videos_item, parent, false);
				TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
				// A missing or empty title array replaces the inflated row with the no-videos row.
				if(titleArray == null || titleArray.length == 0) {
					vi = inflater.inflate(R.layout.no_videos_listing_row, parent, false);
					return vi;
				}
				titleTextView.setText(titleArray[index]);
				ImageView imageView = (ImageView) vi.findViewById(R.id.thumbImageView);
				if(itemsListView != null) {
					// The thumbnail is half the grid width tall.
					imageView.getLayoutParams().height = itemsListView.getWidth() / 2;
				}
	
				final String strImage = imageURLArray[index];
				// Thumbnails come from FeedAccount's cache keyed by URL; otherwise the row's
				// progress bar is shown and the download result is added to that cache for later
				// rows.
				Bitmap cachedImage = FeedAccount.getInstance().getImage(strImage);
				if(cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}
				else if(strImage != null && !strImage.equalsIgnoreCase("")) {
					View vg = (View) vi.findViewById(R.id.thumbImageView).getParent();
					if(vg != null) {
						ProgressBar bar = (ProgressBar) vg.findViewById(R.id.progressBar);
						if(bar != null) {
							bar.setVisibility(View.VISIBLE);
						}
					}
					new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
							@Override
							public void imageDownloadFinished(ImageView responder, Bitmap bm) {
								FeedAccount.getInstance().cacheImage(strImage, bm);
							}
						}
					).execute(strImage);
				}
			}
			catch(Exception exc) {
				exc.printStackTrace();
			}
			return vi;
		}
	}

	/**
	 * Slider pages: each page is built in code from a title and image URL and opens the selected
	 * item when tapped.
	 */
	public class TouchImageAdapter extends PagerAdapter {
		private String[] titleArray;
		private String[] imageURLArray;

		public TouchImageAdapter(String[] titleArray, String[] imageURLArray) {
			this.titleArray = titleArray;
			this.imageURLArray = imageURLArray;
			if(inflater == null) {
				inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		public int getCount() {
			// At least one page and at most MAX_ITEMS_SLIDER: 8 titles give 5 pages, 0 titles give
			// 1.
			int max = Math.max(titleArray.length, 1);
			if(max > MAX_ITEMS_SLIDER) {
				return MAX_ITEMS_SLIDER;
			}
			return max;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout slide = new RelativeLayout(container.getContext());
			container.addView(slide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			try {
				final ImageView iv = new ImageView(container.getContext());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				iv.setLayoutParams(params);
				slide.addView(iv);
				// The tap stores the slide position with the slider key as JSON key, unlike grid
				// taps which store an empty key, so the opened activity can tell the two sources
				// apart.
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FeedAccount.getInstance().setSelectionIndex(position);
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						startActivity( new Intent(getActivity(), YoutubeActivity.class));	
					}
				});
	
				// Length checks guard pages past the arrays, such as the single page shown for an
				// empty slider.
				if(imageURLArray.length > position) {
					final String strImage = imageURLArray[position];
		
					Bitmap cachedImage = FeedAccount.getInstance().getImage(strImage);
					if(cachedImage != null) {
						iv.setImageBitmap(cachedImage);
					}
					else if(strImage != null && !strImage.equalsIgnoreCase("")) {
						final ProgressBar bar = new ProgressBar(container.getContext());
						bar.setId(R.id.progressBar);
					    RelativeLayout.LayoutParams pbparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						pbparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						pbparams.addRule(RelativeLayout.CENTER_VERTICAL);
						bar.setLayoutParams(pbparams);
						slide.addView(bar);
						new DownloadImageTask(iv, new DownloadImageTask.DownloadImageDelegate() {
	
								public void imageDownloadFinished(ImageView responder, Bitmap bm) {
									FeedAccount.getInstance().cacheImage(strImage, bm);
								}
							}
						).execute(strImage);
					}
				}
	
				// The title band sits along the bottom of the slide, clipped to two lines with an
				// ellipsis.
				LinearLayout titleHolder = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				titleHolder.setClipChildren(false);
				titleHolder.setOrientation(LinearLayout.VERTICAL);
				titleHolder.setLayoutParams(layParams);
				titleHolder.setBackgroundColor(Color.parseColor("#dd942192"));
				slide.addView(titleHolder);
		
				if(titleArray.length > position) {
					TextView titleText = new TextView(container.getContext());
					titleText.setId(position+1234);
					titleText.setText(titleArray[position]);
					titleText.setTextColor(Color.WHITE);
					titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					titleText.setPadding(getDPSize(5), getDPSize(5), getDPSize(5), getDPSize(5));
					titleText.setTextSize(16);
					titleText.setLines(2);
					titleText.setEllipsize(TextUtils.TruncateAt.END);
					layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					titleText.setLayoutParams(layParams);
					titleHolder.addView(titleText);
				}
	
				// The indicator row also aligns to the bottom but is padded up by 57 dp, placing
				// it above the title band.
				LinearLayout pagerHolder = new LinearLayout(container.getContext());
				layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				pagerHolder.setLayoutParams(layParams);
				pagerHolder.setGravity(Gravity.CENTER);
				pagerHolder.setPadding(0, 0, 0, getDPSize(57));
	
				ImageView image;
				final List<ImageView> dots = new ArrayList<ImageView>();
				// One dot per title, with the dot at this page's position highlighted and the rest
				// gray.
				for (int i = 0; i < titleArray.length; i++) {
					image = new ImageView(getActivity());
					image.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
	
					if (i == position) {
						image.setColorFilter(Color.parseColor("#942192"));
					} else {
						image.setColorFilter(Color.GRAY);
					}
	
					image.setPadding(getDPSize(5), 0, getDPSize(5), 0);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					pagerHolder.addView(image, params2);
					dots.add(image);
				}
				slide.addView(pagerHolder);
			} catch(Exception exc) {
				exc.printStackTrace();
			}
			return slide;
		}
	
		/**
		 * Converts dp to pixels with rounding: 5 dp at density 1.5 is 7.5, plus 0.5 truncates to 8
		 * px.
		 */
		private int getDPSize(int size) {
			return (int)(size * getResources().getDisplayMetrics().density + 0.5f);
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the slide view itself, so identity is the match.
			return view == object;
		}
	}

	/**
	 * Ignores taps while no titles are loaded, such as on the no-videos row. Otherwise it maps the
	 * position as the adapter does, stores the index with an empty JSON key and opens
	 * YoutubeActivity.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(FeedAccount.getInstance().getTitleArray() == null || FeedAccount.getInstance().getTitleArray().length == 0) {
			return;
		}
		int index = position;
		if(bSlider && position > 3) {
			index = position - 2;
		}
		FeedAccount.getInstance().setSelectionIndex(index);
		FeedAccount.getInstance().setJsonKey("");
		Intent intent = new Intent(getActivity(), YoutubeActivity.class);
		startActivity(intent);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int position) {
	}

	/**
	 * Reacts to slider page state changes. When the grid's first visible child starts exactly at
	 * the top, the grid scrolls over 1000 ms so the third visible child's bottom meets the grid's
	 * bottom edge: a bottom of 1400 in a 1200 px grid scrolls 200 px.
	 */
	public void onPageScrollStateChanged(int state) {
		try {
			if(itemsListView == null || itemsListView.getAdapter() == null) {
				return;
			}
			View firstVis = itemsListView.getChildAt(0);
			View thirdVis = itemsListView.getChildAt(2);
			if(firstVis == null || thirdVis == null) {
				return;
			}
			if(firstVis.getTop() == 0) {
				itemsListView.smoothScrollBy(thirdVis.getBottom() - itemsListView.getHeight(), 1000);
			}
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	/**
	 * Builds title and image arrays from the slider JSON, with title required and imageUrl
	 * optional. A malformed item aborts without touching the pager; otherwise a new adapter is set
	 * and the first page selected.
	 */
	private void loadSliderContent(JSONArray itemArray) {
		if(pagerView == null) {
			return;
		}
		int len = itemArray.length();
		String[] titleArray = new String[len];
		String[] imageUrlArray = new String[len];
		for(int i=0; i< len; i++) {
			try {
				JSONObject item = itemArray.getJSONObject(i);
				titleArray[i] = item.getString("title");
				if(item.has("imageUrl")) {
					imageUrlArray[i] = item.getString("imageUrl");
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
				return;
			}
		}

		PagerAdapter adapter = new TouchImageAdapter(titleArray, imageUrlArray);
		pagerView.setAdapter(adapter);
		pagerView.setCurrentItem(0);
	}
}
