/*
 * Builds a radio screen with three parts: an auto-scrolling slider of featured items, three
 * pull-to-refresh lists (episodes, classics and affiliate stations), and a button that fetches a
 * station feed and plays its first entry. Feed data lives in FeedAccount singletons under string
 * keys. onCreate first shows whatever those caches already hold, then refetches every source
 * unless all three lists were cached. Episodes and classics arrive through RetrieveAudioMackTask
 * callbacks. Affiliates and the button's feed arrive through the inner GetDataFromServerTask,
 * which parses on a background thread and routes the result by key in onPostExecute. A tap never
 * passes data to the player directly; it first writes the chosen array, key and selection index
 * into the shared FeedAccount state, then starts the mini player or a player, mixtape or video
 * activity.
 */
package com.lorrolor.contraband;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveAudioMackTask;
import com.lorrolor.photo.ExtendedViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.soundcloud.api.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MAIN_LAYOUT_ID, myTracker, initMiniPlayer and loadMiniPlayer are not declared here, so they come
 * from BVActivity or its ancestors.
 */
public class RadioActivity extends BVActivity {
	private final String PAGE_TITLE = "RADIO";
	/**
	 * Created lazily by whichever adapter is built first, then shared by both adapters; the local
	 * inflater in onCreate shadows it and leaves it unset.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Passed to enableAutoScroll; onPause stops the autoscroll and onResume restarts it.
	 */
	private final static int AUTOSCROLL_SECS=4;
	/**
	 * Feed source names; each is given to the retrieve task and to getAudioMackTracksURL, which
	 * requests page 1.
	 */
	private final static String EPISODES_SOURCE = "radio-page";
	private final static String CLASSICS_SOURCE = "classic-radio";

	//Types of data supported
	private final static String EPISODES_KEY = "episodesRadio";
	/**
	 * Cache keys. Episodes, classics and the button's feed are stored in the music FeedAccount,
	 * and affiliates in the radio FeedAccount. GetDataFromServerTask also compares its key against
	 * these to choose how to parse and where to send the result.
	 */
	private final static String CLASSICS_KEY = "classicsRadio";
	private final static String AFFILIATES_KEY = "affiliatesRadio";
	private final static String CONTRABAND_RADIO_KEY = "contrabandRadio";

	//gui components
	private ListView episodesListView;
	private ListView classicsListView;
	private ListView affiliatesListView;
	/**
	 * Top pager; it is filled only from FeedAccount's radio array, never from a fetch made in this
	 * class.
	 */
	private ExtendedViewPager radioSlider;

	/**
	 * Started in onCreate; onResume and onPause are forwarded to it.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Shown by retrieveContrabandRadio and dismissed when the result arrives or the activity is
	 * destroyed; it is cancelable so the user can back out of a slow fetch.
	 */
	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Check if mini Player enabled
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false so the view receives the panel's layout params without being
			// added yet; it is added explicitly at index 0 below.
			View vi = inflater.inflate(R.layout.radio, layout, false);
			vi.setId(MAIN_LAYOUT_ID);
			// SlidingUpPanelLayout treats its first child as the main content, so inserting at 0
			// keeps the page under the sliding panel.
			layout.addView(vi, 0);

			initMiniPlayer();
		} else {
			setContentView(R.layout.radio);
		}

		//Slider
		radioSlider = (ExtendedViewPager) findViewById(R.id.radioSlider);

		//Tabs
		episodesListView = (ListView) findViewById(R.id.episodesListView);
		classicsListView = (ListView) findViewById(R.id.classicsListView);
		affiliatesListView = (ListView) findViewById(R.id.affiliatesListView);

		// Autoscroll is configured before any adapter is set, because the slider may stay empty
		// when no radio array is cached.
		radioSlider.enableAutoScroll(this,AUTOSCROLL_SECS);

		TextView pageTitle;
		pageTitle = (TextView) findViewById(R.id.pageTitle);

		//Set font text
		if(!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
			SpannableString ss = new SpannableString(PAGE_TITLE);
			// The span covers the whole title, from 0 to its length.
			ss.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pageTitle.setText(ss);
		} else {
			pageTitle.setText(PAGE_TITLE);
		}

		//Allows user to refresh with a swipe down
		final SwipeRefreshLayout swipeRefreshLayoutEpisodes = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutEpisodes);
		// Each list has its own refresh layout, so a swipe refetches only that list's source.
		swipeRefreshLayoutEpisodes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshEpisodes();
			}
		});

		final SwipeRefreshLayout swipeRefreshLayoutClassics = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutClassics);
		swipeRefreshLayoutClassics.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshClassics();
			}
		});

		final SwipeRefreshLayout swipeRefreshLayoutAffiliates = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutAffiliates);
		swipeRefreshLayoutAffiliates.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshAffiliates();
			}
		});

		// The button's fetch shows loadingDialog and ends in launchContrabandRadio.
		ImageButton btnLaunchRadio = (ImageButton) findViewById(R.id.btnLaunchRadio);
		btnLaunchRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveContrabandRadio();
			}
		});

		//Load Slider if content already set
		if(FeedAccount.getInstance().getRadioArray() != null) {
			RadioSliderAdapter sliderAdapter = new RadioSliderAdapter(this, FeedAccount.getInstance().getRadioArray());

			radioSlider.setAdapter(sliderAdapter);
			radioSlider.setCurrentItem(0);
		}

		//Preload Episodes
		int preloadedContent=0;
		if(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(EPISODES_KEY) != null) {
			preloadedContent++;
			loadEpisodes(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(EPISODES_KEY));
		}
		//Preload Classics
		if(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(CLASSICS_KEY) != null) {
			preloadedContent++;
			loadClassics(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(CLASSICS_KEY));
		}

		//Preload Affiliates
		if(com.lorrolor.radio.FeedAccount.getInstance().getTrackArrayDict(AFFILIATES_KEY) != null) {
			preloadedContent++;
			loadAffiliates(com.lorrolor.radio.FeedAccount.getInstance().getTrackArrayDict(AFFILIATES_KEY));
		}

		//Refresh if not all data available local
		if(preloadedContent < 3) {
			refreshContent();
		}

		//Check if mini Player enabled
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			// Restores the mini panel when the media player service already has a player open,
			// such as after returning from another screen.
			initMiniPlayer();

			//Check if player is active
			if(MediaPlayerService.getInstance().isPlayerOpen()) {
				//Show Minipanel
				loadMiniPlayer(false,true);
			}
		}

		//Banner ad
		bannerAd = new LoadBannerTask(this);
		// The banner task is kept in a field so lifecycle events can be forwarded to it.
		bannerAd.execute();

		// Built once here and reused for every tap on the radio button.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading...");

		//Google Analytics
		myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}

	/**
	 * Both null checks let these run safely even if onCreate stopped before assigning the fields.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(bannerAd != null)
			bannerAd.onResume();
		if(radioSlider != null)
			radioSlider.startAutoscroll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(bannerAd != null)
			bannerAd.onPause();
		if(radioSlider != null)
			radioSlider.stopAutoscroll();
	}

	/**
	 * The dialog is dismissed before super.onDestroy so its window is not left attached to a
	 * finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The View parameter matches the signature Android uses for XML onClick handlers.
	 */
	public void exitActivity(View view) {
		finish();
	}

	/**
	 * Rebuilds the slider from cache and then starts all three fetches, which run in parallel and
	 * each update only their own list.
	 */
	private void refreshContent() {
		//Load Slider
		if(FeedAccount.getInstance().getRadioArray() != null) {
			RadioSliderAdapter sliderAdapter = new RadioSliderAdapter(this, FeedAccount.getInstance().getRadioArray());

			radioSlider.setAdapter(sliderAdapter);
			radioSlider.setCurrentItem(0);
		}
		//Refresh all Sources
		refreshEpisodes();
		refreshClassics();
		refreshAffiliates();
	}

	/**
	 * The spinner is switched on here and switched off in the callback whatever the result. A null
	 * array leaves both the cached list and the shown list untouched.
	 */
	private void refreshEpisodes() {
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutEpisodes);
		swipeRefreshLayout.setRefreshing(true);

		RetrieveAudioMackTask task = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
			@Override
			public void audioMackComplete(String urlFeed, JSONArray among, String layout) {
				swipeRefreshLayout.setRefreshing(false);
				if (among == null)
					return;
				// The array must be cached before loadEpisodes runs, because the row click reads
				// the list back from FeedAccount rather than from the adapter.
				com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict(EPISODES_KEY, among);
				loadEpisodes(among);
			}
		}, this, EPISODES_KEY, EPISODES_SOURCE, null, 1, 0);
		task.execute(com.lorrolor.music.FeedAccount.getInstance().getAudioMackTracksURL(EPISODES_SOURCE,1));

	}

	/**
	 * Same flow as refreshEpisodes, using the classics source, key and refresh layout.
	 */
	private void refreshClassics() {
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutClassics);
		swipeRefreshLayout.setRefreshing(true);

		RetrieveAudioMackTask task = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
			@Override
			public void audioMackComplete(String urlFeed, JSONArray among, String layout) {
				swipeRefreshLayout.setRefreshing(false);
				if (among == null)
					return;
				com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict(CLASSICS_KEY, among);
				loadClassics(among);
			}
		}, this, CLASSICS_KEY, CLASSICS_SOURCE, null, 1, 0);
		task.execute(com.lorrolor.music.FeedAccount.getInstance().getAudioMackTracksURL(CLASSICS_SOURCE,1));
	}

	/**
	 * Unlike the other two lists, this does not switch the spinner on; a user swipe shows it, and
	 * loadAffiliates clears it when onPostExecute delivers the result, including a null one.
	 */
	private void refreshAffiliates() {
		GetDataFromServerTask fetchData = new GetDataFromServerTask(this, AFFILIATES_KEY);
		fetchData.execute(getResources().getString(R.string.url_radioStations));
	}

	/**
	 * Called from the preload in onCreate and from the refresh callback. Each call installs a new
	 * adapter over the given array.
	 */
	private void loadEpisodes(JSONArray trackArray) {
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutEpisodes);
		// Cleared here as well, because the preload path calls this method without going through
		// the callback.
		swipeRefreshLayout.setRefreshing(false);

		ListViewAdapter adapter = new ListViewAdapter (this, trackArray);
		episodesListView.setAdapter(adapter);
		episodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.i(getClass().getSimpleName(), "Launch Episodes");
				// The position indexes the cached EPISODES_KEY array; this matches the rows
				// because the refresh callback caches the array before loading it.
				loadSong(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(EPISODES_KEY),position);
			}
		});
	}

	private void loadClassics(JSONArray trackArray) {
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutClassics);
		swipeRefreshLayout.setRefreshing(false);

		ListViewAdapter adapter = new ListViewAdapter (this, trackArray);
		classicsListView.setAdapter(adapter);
		classicsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.i(getClass().getSimpleName(), "Launch Classics");
				loadSong(com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict(CLASSICS_KEY),position);
			}
		});
	}

	/**
	 * The spinner is stopped before the null check, so a failed fetch still ends the refresh and
	 * keeps the previous list.
	 */
	private void loadAffiliates(final JSONArray trackArray) {
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layoutAffiliates);
		swipeRefreshLayout.setRefreshing(false);

		if (trackArray == null)
			return;

		ListViewAdapter adapter = new ListViewAdapter (this, trackArray);
		affiliatesListView.setAdapter(adapter);
		affiliatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.i(this.getClass().getSimpleName(),"Launch Affiliate");

				try {
					// Each radio array is replaced by a one-slot array so the selected station
					// sits alone at index 0.
					com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
					com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

					// The row's rid, name, streamurl and radio_image fields fill slot 0. A missing
					// field makes getString throw, and the catch below skips the launch.
					com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = trackArray.getJSONObject(position).getString("rid");
					com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = trackArray.getJSONObject(position).getString("name");
					com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = trackArray.getJSONObject(position).getString("streamurl");
					com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = trackArray.getJSONObject(position).getString("radio_image");
					// The radio selection and the player selection are both set to 0, and the
					// player type to AT_LISTENLIVE, before the mini panel opens. The slider's
					// radio case uses the same sequence.
					com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

					//Setup Player
					com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
					com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(0);

					//Launch Player
					loadMiniPlayer(true,false);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Any failure is caught and only printed, including a null array, which raises
	 * NullPointerException, and an index outside the array, which raises JSONException.
	 */
	public void loadSong(JSONArray amTrackArrayDict, int position) {
		try {
			JSONObject item = (JSONObject) amTrackArrayDict.get(position);
			if (item==null)
				return;
			//Check if item is a mixtape
			if(item.has("tracks") || (item.has("track_type") && item.getString("track_type").equalsIgnoreCase("1"))) {
				//If so then launch Mixtape activity
				com.lorrolor.music.FeedAccount.getInstance().setAcctType(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				// The whole array is stored under a fixed key, not only the tapped item, so the
				// next screen can reach the neighbouring items through the selection index.
				com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", amTrackArrayDict);
				com.lorrolor.music.FeedAccount.getInstance().setSelectionIndex(position);
				com.lorrolor.music.FeedAccount.getInstance().setJsonKey("savedmixtapes");
				// The extras tell the mixtape screen its back-button label and which activity
				// opened it.
				startActivity(new Intent(RadioActivity.this, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Main").putExtra("origin",getClass().getSimpleName()));
			} else {
				//Launch Player
				com.lorrolor.music.FeedAccount.getInstance().setAcctType(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", amTrackArrayDict);
				com.lorrolor.music.FeedAccount.getInstance().setSelectionIndex(position);
				com.lorrolor.music.FeedAccount.getInstance().setJsonKey("savedsingles");

				//Setup Player
				com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				com.lorrolor.music.FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
				com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);

				// Singles also set the player-side type, key and index, so the mini panel or
				// MusicPlayerActivity finds the same selection.
				if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
					loadMiniPlayer(true,false);
				} else {
					startActivity(new Intent(RadioActivity.this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Main").putExtra("origin",getClass().getSimpleName()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One adapter class serves all three lists, and rows are built straight from the JSON array.
	 */
	public class ListViewAdapter extends BaseAdapter {

		public BVActivity activity;
		private JSONArray trackArray;

		/**
		 * The shared inflater is created on the first use of either adapter class.
		 */
		public ListViewAdapter(BVActivity a, JSONArray tracks) {
			activity = a;
			trackArray = tracks;
			if (inflater == null)
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// A null array gives an empty list rather than an exception.
			if (trackArray==null)
				return 0;
			return trackArray.length();
		}

		/**
		 * Returns the position rather than the JSON object; click handlers index the cached arrays
		 * themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call, so no image or progress state carries over from an
		 * earlier row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			vi = inflater.inflate(R.layout.radio_list_item, parent, false);
			ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();

			// Each row is a square whose side is the episodes list's width, and all three lists
			// use that same width.
			layoutParams.height = episodesListView.getWidth();
			layoutParams.width = episodesListView.getWidth();

			try {

				JSONObject trackObject = (JSONObject) trackArray.get(position);
				
				//Find ImageView component
				ImageView pic = (ImageView) vi.findViewById(R.id.thumbImageView);

				String strImage;
				// Affiliate stations carry radio_image; episode and classic tracks fall back to
				// artwork_url, and a missing artwork_url throws into the catch, leaving the row
				// without an image.
				if(trackObject.has("radio_image"))
					strImage = trackObject.getString("radio_image");
				else
					strImage = trackObject.getString("artwork_url");

				//Load existing bitmap from cache if available
				Bitmap bmp = com.lorrolor.music.FeedAccount.getInstance().getImage(strImage);
				// Images are cached by URL in the music FeedAccount. On a hit the bitmap is set at
				// once; on a miss with a non-empty URL, a download starts and the progress bar is
				// shown.
				if(bmp != null) {
					pic.setImageBitmap(bmp);
				} else if (strImage != null && !strImage.equalsIgnoreCase("")) {
					// The listener keeps the URL so the downloaded bitmap can be cached under it,
					// letting later rows with the same URL use the cache.
					new DownloadImageTask(pic, new DownloadImageListener(strImage)).execute(strImage);

					//Activate image ProgressBar
					if(vi != null) {
						// The progress bar is looked up as a sibling inside the thumbnail's
						// parent; DownloadImageListener hides it with the same lookup.
						View picParent = (View) vi.findViewById(R.id.thumbImageView).getParent();
						if(picParent != null) {
							ProgressBar pb = (ProgressBar) picParent.findViewById(R.id.progressBar);
							if(pb != null)
								pb.setVisibility(View.VISIBLE);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}			

	        return vi;  
		}
	}

	/**
	 * Needed because the delegate callback receives only the view and the bitmap, not the URL it
	 * was loaded from.
	 */
	private class DownloadImageListener implements DownloadImageTask.DownloadImageDelegate {

		String url;

		//Default Constructor
		public DownloadImageListener(String urlLink) {
			super();
			url = urlLink;
		}

		@Override
		public void imageDownloadFinished(ImageView imageView, Bitmap bmp) {
			// With no view there is nothing to show, so the bitmap is also not cached.
			if(imageView == null)
				return;
			imageView.setImageBitmap(bmp);
			// Caching after display means a rebuilt row finds the image without another download.
			com.lorrolor.music.FeedAccount.getInstance().cacheImage(url,bmp);

			//Deactivate image ProgressBar
			View parent = (View) imageView.getParent();
			// The spinner is hidden through the same parent lookup that getView used to show it.
			if(parent != null) {
				ProgressBar pb = (ProgressBar) parent.findViewById(R.id.progressBar);
				if(pb != null)
					pb.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * One task type serves two feeds. The key picks the JSON branch in doInBackground and the
	 * receiving method in onPostExecute.
	 */
	public class GetDataFromServerTask extends AsyncTask<String, Void, JSONArray> {
		private RadioActivity activity;
		private String key;
		public GetDataFromServerTask(RadioActivity a, String itemKey) {
			activity = a;
			key = itemKey;
		}

		@Override
		protected JSONArray doInBackground(String... source) {
    		try {    			
    			// Only the first URL passed to execute is used.
    			String urlFeed = source[0];
				Log.i(getClass().getSimpleName(),"Retreiving Data from BV Server: " + urlFeed);


    			// sendRequest returns the body as a String, so the request completes on this
    			// background thread.
    			String responseStr = (new OAuthRequest(urlFeed,"","","")).sendRequest();
    			if(responseStr != null && responseStr != "") {
					responseStr = Http.formatJSON(responseStr);
					Log.i(getClass().getSimpleName(),"json=" + responseStr);
					JSONObject json = new JSONObject(responseStr);


					// Affiliates are read from the radiolist array inside response. A missing key
					// makes getJSONObject or getJSONArray throw, and the outer catch turns that
					// into a null result.
					if(key.equalsIgnoreCase(AFFILIATES_KEY)) {
						JSONObject results = json.getJSONObject("response");
						if (results == null)
							return null;
						JSONArray trackArray = results.getJSONArray("radiolist");
						if (trackArray == null)
							return null;
						// The list is cached while still on the background thread, so the next
						// onCreate can preload it.
						com.lorrolor.radio.FeedAccount.getInstance().setTrackArrayDict(AFFILIATES_KEY, trackArray);
						return trackArray;
					} else if (key.equalsIgnoreCase(CONTRABAND_RADIO_KEY)) {
						JSONArray results = json.getJSONArray("results");
						if (results == null)
							return null;
						com.lorrolor.music.FeedAccount.getInstance().setAmTrackArrayDict(CONTRABAND_RADIO_KEY, results);
						return results;
					}
    			} else {
    				return null;
    			}

    			// Any other key gets a null result.
    			return null;
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
			
			return null;
		}

		/**
		 * Runs on the main thread, so the views can be updated here. For example, AFFILIATES_KEY
		 * with a failed fetch calls loadAffiliates(null), which only stops the spinner.
		 */
		@Override
		protected void onPostExecute(JSONArray result) {
			//Load results in main thread
			if(key.equalsIgnoreCase(RadioActivity.AFFILIATES_KEY)) {
				activity.loadAffiliates(result);
			} else if(key.equalsIgnoreCase(RadioActivity.CONTRABAND_RADIO_KEY)) {
				// A null result still reaches launchContrabandRadio, which dismisses the dialog;
				// loadSong then catches the failure on the null array.
				activity.launchContrabandRadio(result);
			}
		}
	}

	/**
	 * Each page is a RelativeLayout, and that same layout serves as the page's key object, which
	 * is why isViewFromObject compares by identity.
	 */
	public class RadioSliderAdapter extends PagerAdapter {
		private Activity activity;
		private JSONArray sliderArray;

		//Default Constructor
		public RadioSliderAdapter(Activity activity, JSONArray sliderList) {
			this.activity = activity;
			this.sliderArray = sliderList;

			//Use the context passed from Activity to initiate the inflater
			if (inflater == null)
				inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		//Number of slides, the size of the slider array
		@Override
		public int getCount() {
			//Return size of sliderList or 0 if empty
			if(sliderArray != null)
				return sliderArray.length();
			else
				return 0;
		}

		/**
		 * These are not PagerAdapter overrides; like ListViewAdapter's, they return the position.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		//Returns the view that contains a single slide
		//"position" is the slide's number in the slider like 0,1,2,3 ..... so on
		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			//Declare a new layout for every page/slide of the viewpager that will be returned by this method
			final RelativeLayout rl = new RelativeLayout(container.getContext());
			//Here we are adding the "layout" to the "container"
			//container in this case is the main ViewPager which is defined in the activity
			container.addView(rl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// The page layout is already in the container, so a slide with no artwork_url stays as
			// an empty page instead of breaking the pager.
			try{

				//Get item from array
				final JSONObject slide = (JSONObject) sliderArray.get(position);

				final String strImage = slide.getString("artwork_url");

				//Create the ImageView
				ImageView imgDisplay = new ImageView(container.getContext());
				// CENTER_CROP fills the whole page, cropping the image rather than leaving bars.
				imgDisplay.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				imgDisplay.setLayoutParams(params);
				rl.addView(imgDisplay);

				//Check if slide exists before adding listener
				if(sliderArray.length() > position) {
					//Set click listener for each slide item
					imgDisplay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Based on type field navigate user to page
							if(sliderArray != null && sliderArray.length() >= position) {
								try {
									// The type field is a numeric string matched against
									// FeedAccount's SLIDE_ constants. A non-numeric value throws
									// into the catch below, and a value that matches no case does
									// nothing.
									int parentType = Integer.parseInt(slide.getString("type"));
									switch (parentType) {
										case FeedAccount.SLIDE_SINGLE:
										case FeedAccount.SLIDE_MIXTAPE:
											// Copies value to id and artist_name to artist so the
											// slide has the fields loadSong expects, then plays it
											// as a one-item array. These puts change the slide
											// object held in sliderArray, so the added fields
											// remain on later taps. Whether it opens as a mixtape
											// still depends on the tracks and track_type fields,
											// not on the slide type.
											slide.put("id", slide.get("value"));
											slide.put("artist", slide.get("artist_name"));
											JSONArray trackArray = new JSONArray();
											trackArray.put(slide);
											loadSong(trackArray, 0);
											break;
										case FeedAccount.SLIDE_VIDEO:

											//Video
											slide.put("videoid", slide .get("value"));
											slide.put("title", slide.get("slider_title"));
											slide.put("description", "");
											JSONArray trackArray2 = new JSONArray();
											trackArray2.put(slide);
											com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("mainSlider",trackArray2);
											com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex(0);
											com.lorrolor.video.FeedAccount.getInstance().setJsonKey("mainSlider");

											//Launch Youtube activity
											startActivity(new Intent(activity, YoutubeActivity.class));
											break;
										case FeedAccount.SLIDE_LINK:
											// The value opens with any app that handles
											// ACTION_VIEW. If no app can handle it, startActivity
											// throws, and the analytics event below is not sent.
											String externalURL = slide.getString("value");
											Log.i(getClass().getSimpleName(), "Slider Link=" + externalURL);

											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setData(Uri.parse(externalURL));
											startActivity(i);

											// The event uses the app name as category and the
											// opened URL as label.
											myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Launch Site").setLabel(externalURL).build());

											break;
										case FeedAccount.SLIDE_RADIO:
											//Radio stream
											try {
												// Same single-station setup as an affiliate tap, but
												// filled from the slide's id, title, value and
												// artwork_url fields.
												com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
												com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
												com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
												com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

												//Set View URL
												com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = slide.getString("id");
												com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = slide.getString("title");
												com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = slide.getString("value");
												com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = slide.getString("artwork_url");
												com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

												//Setup Player
												com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
												com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(0);

												//Launch Player
												loadMiniPlayer(true,false);
											} catch (Exception e) {
												e.printStackTrace();
											}

											break;
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					});

					//Load existing bitmap from cache if available
					Bitmap bmp = com.lorrolor.music.FeedAccount.getInstance().getImage(strImage);
					// Slides share the URL-keyed image cache with the lists.
					if (bmp != null) {
						//If so then set slider view to bitmap
						imgDisplay.setImageBitmap(bmp);
					} else if (strImage != null && !strImage.equalsIgnoreCase("")) {
						//Activate image ProgressBar
						ProgressBar pb = new ProgressBar(container.getContext());
						// A centred spinner is added to the page before the download starts.
						pb.setId(R.id.progressBar);
						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params2.addRule(RelativeLayout.CENTER_VERTICAL);
						pb.setLayoutParams(params2);
						rl.addView(pb);

						//Otherwise launch async task to load image and overwrite slideshow view
						new DownloadImageTask(imgDisplay, new DownloadImageTask.DownloadImageDelegate() {
							@Override
							public void imageDownloadFinished(ImageView imageView, Bitmap bmp) {
								// Caching matters here because the pager destroys off-screen
								// pages, and recreating a page then finds the bitmap in the cache.
								imageView.setImageBitmap(bmp);
								com.lorrolor.music.FeedAccount.getInstance().cacheImage(strImage, bmp);
							}
						}).execute(strImage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The returned layout is the key object that destroyItem later removes.
			return rl;
		}

		/**
		 * The cast holds because instantiateItem always returns a RelativeLayout.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			//Remove the layout from the container we are returning
			container.removeView((RelativeLayout)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}

	/**
	 * Runs from onPostExecute and plays the feed's first item through loadSong, which chooses
	 * between the mixtape screen and the player.
	 */
	private void launchContrabandRadio(JSONArray trackArray) {
		Log.i(getClass().getSimpleName(),"launchContrabandRadio()");

		loadingDialog.dismiss();

		loadSong(trackArray,0);
	}

	private void retrieveContrabandRadio() {
		Log.i(getClass().getSimpleName(),"retrieveContrabandRadio()");

		// The dialog is shown before the fetch starts, and launchContrabandRadio dismisses it when
		// the result arrives.
		loadingDialog.show();

		GetDataFromServerTask fetchData = new GetDataFromServerTask(this, CONTRABAND_RADIO_KEY);

		fetchData.execute(getResources().getString(R.string.url_contrabandRadio));
	}
}
