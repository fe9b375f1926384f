/*
 * Builds the home screen: a banner pager that changes page on a timer, a grid of navigation
 * buttons and a horizontal strip of featured tapes. All three are filled from two network requests
 * that refreshContent starts together. The home request's JSON goes through loadAppHome, which
 * builds the pager and grid adapters and stores its main and radio arrays in the contraband
 * FeedAccount singleton; the tapes request's array goes to loadFeaturedTapes. Taps either start
 * other activities, chosen by a button's numeric id or a slide's type, or reach loadSong, which
 * writes the chosen list, key and index into the music FeedAccount singleton before opening a
 * player or mixtape screen or loading the mini player. One inflater field is shared by both
 * adapters and created lazily by whichever adapter is built first.
 */
package com.lorrolor.contraband;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveAudioMackTask;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for three sources: taps on the button grid (onItemClick with an
 * AdapterView), pull-to-refresh (onRefresh) and taps on featured tapes (onItemClick with a View
 * and a position).
 */
public class MainFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RecycleViewAdapter.ItemClickListener{

	/**
	 * Source name and storage key for the featured-tapes request; the key is also where the
	 * fetched array is kept in FeedAccount.
	 */
	private static final String FEATURED_TAPES_SOURCE = "featured-artist-1";
	private static final String FEATURED_TAPES_KEY = "featuredTapesMain";

	private ExtendedViewPager mainSlider;
	public JSONArray sliderArray;
	private GridView buttonsCollection;
	public JSONArray buttonsArray;
	public JSONArray radioArray;

	private LayoutInflater inflater=null;

	private RecyclerView featuredTapes;
	public JSONArray tapesArray;
	private TextView txtFeaturedTapes;

	/**
	 * Values of the id field in each buttons entry of the home JSON; onItemClick maps them to
	 * screens, and an id outside these six does nothing.
	 */
	private static final int BUTTONS_TRENDING = 1;
	private static final int BUTTONS_SINGLES = 2;
	private static final int BUTTONS_HIPHOP = 3;
	private static final int BUTTONS_TAPES = 4;
	private static final int BUTTONS_RADIO = 5;
	private static final int BUTTONS_INDIE = 6;

	/**
	 * Fraction of the screen height used for the tapes strip; on a 1920-pixel-tall display this
	 * gives (int)(1920*0.12) = 230 pixels.
	 */
	private static final float TAPES_HEIGHT_PERCENTAGE = 0.12f;

	private Tracker myTracker;

	private ImageButton btnNoContent;
	private ProgressBar progressNoContent;

	/**
	 * Pixel height of the tapes strip, computed once in onCreateView and later passed to
	 * RecycleViewAdapter in loadFeaturedTapes.
	 */
	private int TAPES_HEIGHT;

	/**
	 * Seconds between automatic page changes of the banner pager.
	 */
	private static final int AUTOSCROLL_SECS = 4;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, container, false);

		Log.i(this.getClass().getSimpleName(), "Start");

		super.onCreate(savedInstanceState);

		BVActivity bvActivity = (BVActivity)getActivity(); //To make code clearer, assign activity to variable with our custom class name
		mainSlider = (ExtendedViewPager)view.findViewById(R.id.mainSlider);

		buttonsCollection = (GridView) view.findViewById(R.id.buttonsCollection);
		txtFeaturedTapes = (TextView)view.findViewById(R.id.txtFeaturedTapes);
		btnNoContent = (ImageButton)view.findViewById(R.id.btnNoContent);
		progressNoContent = (ProgressBar)view.findViewById(R.id.progressNoContent);

		//Set up Featured Tapes
		DisplayMetrics metrics = new DisplayMetrics();
		// Reads the display size; both the tapes strip height and the minimum refresh area height
		// below are derived from it.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TAPES_HEIGHT = (int)(metrics.heightPixels*TAPES_HEIGHT_PERCENTAGE);
		LinearLayout mainFragmentLinLayout = (LinearLayout)view.findViewById(R.id.mainFragment);
		RelativeLayout.LayoutParams rElayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				TAPES_HEIGHT);
		// The tapes strip is created in code rather than taken from the layout, and is appended as
		// the last child of the main linear layout at full width and TAPES_HEIGHT tall.
		featuredTapes = new RecyclerView(getActivity());
		featuredTapes.setLayoutParams(rElayoutParams);
		mainFragmentLinLayout.addView(featuredTapes);

		// Autoscroll is configured here, then stopped or restarted by the lifecycle and page
		// callbacks below.
		mainSlider.enableAutoScroll((BVActivity)getActivity(), AUTOSCROLL_SECS);

	    // Set the title font
	    if(!this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")){
			// When a header font is configured, the whole label text is wrapped in a TypefaceSpan;
			// otherwise the label keeps its default font.
			SpannableString s = new SpannableString(txtFeaturedTapes.getText());
			s.setSpan(new TypefaceSpan(bvActivity, this.getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtFeaturedTapes.setText(s);
	    }

		// With the mini player enabled, it is shown only if the media service reports an open
		// player and is removed otherwise, so returning to this screen reflects the current
		// playback state.
		if(this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
			if(bvActivity != null){
				if(MediaPlayerService.getInstance().isPlayerOpen()){
					bvActivity.loadMiniPlayer(false, true);
				}
				else{
					bvActivity.unloadMiniPlayer();
				}
			}
		}

		SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) view.findViewById( R.id.ptr_layout );
		ptrLayout.setOnRefreshListener(this);

		// Minimum height for the pull-to-refresh area: two thirds of the screen width plus 80
		// pixels, with integer division, so a 1080-pixel-wide screen gives 720 + 80 = 800.
		float fTotalViewHeight = ( (metrics.widthPixels*2)/3 ) + 80;

		//Check to see if the Refresh View is smaller than the total size of the contents.  If so, adjust the refresh view size to fit the contents.
		ViewGroup.LayoutParams layoutParams = ptrLayout.getLayoutParams();
		// A MATCH_PARENT or WRAP_CONTENT height is negative, so it always loses this comparison
		// and is replaced by the fixed minimum; a larger fixed height is kept.
		if(fTotalViewHeight > layoutParams.height){
			layoutParams.height = (int) fTotalViewHeight;
			ptrLayout.setLayoutParams(layoutParams);
		}


		// Online, the spinner shows and both requests start at once; offline, only the retry
		// button is shown and nothing loads until it is tapped.
		if(Connectivity.isNetworkOnline(getActivity())){
			progressNoContent.setVisibility(View.VISIBLE);
			refreshContent();
		}
		else{
			btnNoContent.setVisibility(View.VISIBLE);
	        // Each tap checks connectivity again; if the device is still offline a dialog appears
	        // instead, and the button stays visible because only refreshContent hides it.
	        btnNoContent.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	        		//Check the connection again
	        		if(Connectivity.isNetworkOnline(getActivity())){
	        			progressNoContent.setVisibility(View.VISIBLE);
	        			refreshContent();
	        		} else {

						AlertDialog.Builder alert;

						// Lollipop and later get the Material light alert theme; older releases
						// use the default dialog theme.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
						} else {
							alert = new AlertDialog.Builder(getActivity());
						}

						alert.setTitle("No Connection")
								.setMessage("There's no connection to the Internet. Please try again later.")
								.setPositiveButton("OK", null)
								.show();
					}
	            }
	        });
		}

	    //Get the tracker from our Application.
	    myTracker = ((AnalyticsApplication) bvActivity.getApplication()).getDefaultTracker();

		// Sends a Main event each time the view is created; the tracker is fetched just before
		// this because onStart also uses it.
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Main")
				.setLabel(null)
		        .build());

		return view;
	}

	/**
	 * Stops banner autoscroll when the fragment is destroyed; the null check covers a fragment
	 * destroyed before its view was created.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();

	    Log.i(this.getClass().getSimpleName(), "onDestroy: " + this.getClass().getCanonicalName());

	    if (mainSlider != null) {
	    	mainSlider.stopAutoscroll();
	    }
	};

	/**
	 * Autoscroll is stopped here and restarted in onResume, in the same way as the page callbacks
	 * below.
	 */
	public void onPause() {
	    super.onPause();

	    Log.i(this.getClass().getSimpleName(), "onPause: " + this.getClass().getCanonicalName());

	    if (mainSlider != null) {
	    	mainSlider.stopAutoscroll();
	    }
	}

	public void onResume() {
	    super.onResume();

	    Log.i(this.getClass().getSimpleName(), "onResume: " + this.getClass().getCanonicalName());

	    if (mainSlider != null) {
	    	mainSlider.startAutoscroll();
	    }
	}

	/**
	 * Public hook that restarts autoscroll when this fragment's page is selected; onPageUnselected
	 * is its counterpart and stops it.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		if (mainSlider != null) {
			mainSlider.startAutoscroll();
		}
	}

	public void onPageUnselected() {
		Log.i(this.getClass().getSimpleName(), "onPageUnselected: " + this.getClass().getCanonicalName());
		if (mainSlider != null) {
			mainSlider.stopAutoscroll();
		}
	}

	/**
	 * Reports a screen view named after the app each time the fragment starts; myTracker is set in
	 * onCreateView, which runs before onStart in the fragment lifecycle.
	 */
	@Override
    public void onStart() {
        super.onStart();
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fetches the home JSON off the main thread and hands it to the fragment it was given in
     * onPostExecute, which AsyncTask runs on the UI thread.
     */
    public class GetContrabandAppHomeTask extends AsyncTask<String, Void, String>{

    	private BVActivity activity;
    	private MainFragment fragment;

    	public GetContrabandAppHomeTask(BVActivity activity, MainFragment fragment){
    		this.activity = activity;
    		this.fragment = fragment;
    	}

    	@Override
    	protected String doInBackground(String... params){
    		// Starts empty so that a failure in the request or in formatting yields an empty
    		// string, which loadAppHome treats as nothing to load.
    		String strJSON = "";

    		try{
    			String url = params[0];
    			Log.i(this.getClass().getSimpleName(), "Retreiving Data from Contraband Server: " + url);

                // Signs a POST to the given URL with the client id and secret taken from the app's
                // resources.
                OAuthRequest r = new OAuthRequest(url, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM), "");
                r.setRequestMethod("POST");

                strJSON = r.sendRequest();

                strJSON = Http.formatJSON(strJSON);

                Log.i(this.getClass().getSimpleName(), "json=" + strJSON);

    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}

    		return strJSON;
    	}

    	@Override
    	protected void onPostExecute(String strJSON){
    		// Runs even when the request failed; the empty-string case is filtered inside
    		// loadAppHome.
    		fragment.loadAppHome(strJSON);
    	}
	}

    /**
     * Starts the home request and the featured-tapes request side by side; they finish
     * independently and neither waits for the other. Called on first load, by the retry button and
     * by pull-to-refresh.
     */
    private void refreshContent(){

    	// Hides the retry button as soon as a load is attempted.
    	btnNoContent.setVisibility(View.INVISIBLE);

    	BVActivity activity = (BVActivity)getActivity();
    	GetContrabandAppHomeTask task = new GetContrabandAppHomeTask(activity, this);
    	task.execute(activity.getResources().getString(R.string.url_appHome));

    	//Load the tapes
    	String sourceName = FEATURED_TAPES_SOURCE;
    	String amTrackArrayKey = FEATURED_TAPES_KEY;

    	// The tapes delegate ignores a null array, stores a non-null one in FeedAccount under
    	// FEATURED_TAPES_KEY, and shows the Featured Tapes title only when the array has at least
    	// one entry.
    	RetrieveAudioMackTask task2 = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate(){
    		@Override
    		public void audioMackComplete(String jsonStr, JSONArray jsonArray, String jsonKey){
    			if(jsonArray == null){
    				return;
    			}

    			FeedAccount.getInstance().setAmTrackArrayDict(FEATURED_TAPES_KEY, jsonArray);
 			    txtFeaturedTapes.setVisibility( (jsonArray.length() > 0) ? View.VISIBLE : View.INVISIBLE );

    			if(MainFragment.this.featuredTapes != null){
    				MainFragment.this.loadFeaturedTapes(jsonArray);
    			}
    		}
    	}, getActivity(), amTrackArrayKey, sourceName, null, 1, 0);
    	// The tracks URL comes from FeedAccount for the same source name that was passed to the
    	// task.
    	final String url = FeedAccount.getInstance().getAudioMackTracksURL(sourceName, 1);
    	task2.execute(url);

    }

    /**
     * Parses the home JSON and fills the banner and the button grid; the main and radio arrays are
     * also stored in the contraband FeedAccount. Null or empty input returns before anything
     * changes, so the spinner and the refresh indicator stay as they are.
     */
    private void loadAppHome(String strJSON){

    	if(strJSON == null || strJSON.equalsIgnoreCase("")){
    		return;
    	}

        try {
        	// getView is null when the fragment's view is gone, so the refresh indicator is only
        	// touched when a view exists.
        	View localView = getView();

        	//Turn off the refresh indicator
        	if(localView != null){
        		SwipeRefreshLayout swipeView = (SwipeRefreshLayout)localView.findViewById(R.id.ptr_layout);
        		swipeView.setRefreshing(false);
        	}

        	progressNoContent.setVisibility(View.INVISIBLE);

			JSONObject jsonObj = new JSONObject(strJSON);

			// A missing main, buttons or radio key throws JSONException; the catch below then
			// stops at that point, and any parts already set stay applied.
			sliderArray = jsonObj.getJSONArray("main");
			MainSliderAdapter mainSlideAdapter = new MainSliderAdapter(getActivity(), this, sliderArray);
			mainSlider.setAdapter(mainSlideAdapter);
			// Every refresh installs a new adapter in place of the old one, and the pager returns
			// to the first slide.
			mainSlider.setCurrentItem(0);

			buttonsArray = jsonObj.getJSONArray("buttons");
		    ButtonsAdapter buttonsAdapter = new ButtonsAdapter(getActivity(), this, buttonsArray);
			buttonsCollection.setAdapter(buttonsAdapter);
			buttonsCollection.setOnItemClickListener(this);

			com.lorrolor.contraband.FeedAccount.getInstance().setMainArray(jsonObj.getJSONArray("main"));
			com.lorrolor.contraband.FeedAccount.getInstance().setRadioArray(jsonObj.getJSONArray("radio"));


		}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Grid adapter over the buttons array; each cell is inflated from buttons_item and shows a
	 * title and an image, which is taken from the music FeedAccount cache or downloaded and then
	 * cached.
	 */
	public class ButtonsAdapter extends BaseAdapter {

		private Activity activity;
		private Fragment fragment;
	    private JSONArray buttonsArray;

	    public ButtonsAdapter(Activity a, Fragment f, JSONArray jArr) {
	    	setActivity(a);
	    	setFragment(f);
	    	buttonsArray = jArr;

	    	// Uses the fragment's shared inflater field and creates it from the adapter's activity
	    	// only if neither adapter has done so yet.
	    	if(inflater == null){
	    		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	}
	    }

	    public int getCount() {
	    	if(buttonsArray != null){
	    		return buttonsArray.length();
	    	}
	    	else{
	    		return 0;
	    	}
	    }

	    /**
	     * Items are identified only by position; clicks read the button data from buttonsArray
	     * directly.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Ignores any recycled view and always inflates a new one; when parent is null it returns
	     * the passed view unchanged. Any JSON or view error is logged and the partly filled cell
	     * is returned.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	       try {
	    	   if(parent != null){
	    	       //Inflate the button layout
	    	       convertView = inflater.inflate(R.layout.buttons_item, parent, false);

					if(buttonsArray != null && buttonsArray.length() > position) {
                        ImageView thumbImageView = (ImageView) convertView.findViewById(R.id.thumbImageView);

                        //Set the height of the thumbnails to a third of the grid width
                        if (buttonsCollection != null) {
                            // The image height is a third of the grid width, so a 900-pixel-wide
                            // grid gives 300-pixel-tall images.
                            int columnWidth = buttonsCollection.getWidth() / 3;
                            thumbImageView.getLayoutParams().height = columnWidth;
                        }

                        JSONObject jObject = (JSONObject) buttonsArray.get(position);

                        TextView lblTitle = (TextView) convertView.findViewById(R.id.titleTextView);

                        // The plain title is set first, then replaced by the styled one when a
                        // header font is configured.
                        lblTitle.setText(jObject.getString("title"));

                        // Set the title font
                        if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
                            SpannableString s = new SpannableString(jObject.getString("title"));
                            s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            lblTitle.setText(s);
                        }

                        String strImage = jObject.getString("artwork_url");

                        // The cache lookup is keyed by the artwork URL string; on a hit the image
                        // is shown at once and no download starts.
                        Bitmap bmImage = FeedAccount.getInstance().getImage(strImage);
                        if (bmImage != null) {
                            thumbImageView.setImageBitmap(bmImage);
                        } else {
                            // A null or empty URL leaves the image unset with no spinner;
                            // otherwise the sibling progress bar is shown until the download
                            // callback hides it.
                            if (strImage != null && !strImage.equalsIgnoreCase("")){
                                View imgView = convertView.findViewById(R.id.thumbImageView);
                                View parentView = (View) imgView.getParent();
                                if (parentView != null) {
                                    ProgressBar pb = (ProgressBar) parentView.findViewById(R.id.progressBar);
                                    if (pb != null) {
                                        pb.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The callback writes to the captured thumbImageView, stores the
                                // bitmap in the cache under the same URL, and hides the progress
                                // bar found through the image's parent.
                                DownloadImageTask task = new DownloadImageTask(thumbImageView, new DownloadImageTask.DownloadImageDelegate() {
                                    public void imageDownloadFinished(ImageView imageView, Bitmap bmImage) {
                                        if (thumbImageView == null) {
                                            return;
                                        }
                                        thumbImageView.setImageBitmap(bmImage);
                                        FeedAccount.getInstance().cacheImage(strImage, bmImage);

                                        View imgView = (View) thumbImageView.getParent();
                                        if (imgView != null) {
                                            ProgressBar pb = (ProgressBar) imgView.findViewById(R.id.progressBar);
                                            if (pb != null) {
                                                pb.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                });

                                task.execute(strImage);
                            }

                        }
                    }
				}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }

	        return convertView;
	    }

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public Activity getActivity() {
			return activity;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Handles taps on the button grid by reading the tapped entry's id and starting the matching
	 * screen. The four MainActivity targets differ only in the defaultTab extra, and the indie and
	 * radio pages get the entry's title as pageTitle.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(this.getClass().getSimpleName(), "onItemClick - Buttons");

		if(buttonsArray == null || buttonsArray.length() < position){
			return;
		}

		JSONObject jObject;
		try {
			jObject = (JSONObject) buttonsArray.get(position);

			if(jObject == null){
				return;
			}

			BVActivity bvActivity = (BVActivity)this.getActivity(); //To make code clearer, assign activity to variable with our custom class name

			if(bvActivity == null){
				return;
			}

			// The tab number does not follow the constant's value: tapes (4) opens tab 2, hip-hop
			// (3) opens tab 3, and trending passes no tab extra.
			int buttonId = jObject.getInt("id");

			switch(buttonId){
				case BUTTONS_TRENDING:
				    startActivity(new Intent(bvActivity, com.lorrolor.MainActivity.class));
				    break;
				case BUTTONS_SINGLES:
				    startActivity(new Intent(bvActivity, com.lorrolor.MainActivity.class).putExtra("defaultTab", 1));
				    break;
				case BUTTONS_TAPES:
				    startActivity(new Intent(bvActivity, com.lorrolor.MainActivity.class).putExtra("defaultTab", 2));
				    break;
				case BUTTONS_HIPHOP:
				    startActivity(new Intent(bvActivity, com.lorrolor.MainActivity.class).putExtra("defaultTab", 3));
				    break;
				case BUTTONS_INDIE:
				    startActivity(new Intent(bvActivity, IndieActivity.class).putExtra("pageTitle", jObject.getString("title")));
				    break;
				case BUTTONS_RADIO:
				    startActivity(new Intent(bvActivity, RadioActivity.class).putExtra("pageTitle", jObject.getString("title")));
				    break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the array in tapesArray, which onItemClick later indexes, and installs a new
	 * horizontal layout manager and adapter on each call, with the fragment receiving item taps.
	 */
	private void loadFeaturedTapes(JSONArray jArray){

		tapesArray = jArray;

		//use a linear layout manager
	    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
	    featuredTapes.setLayoutManager(mLayoutManager);

	    // specify an adapter
	    RecycleViewAdapter mAdapter = new RecycleViewAdapter(getActivity(), this, tapesArray, TAPES_HEIGHT);
	    mAdapter.setClickListener(this);

	    featuredTapes.setAdapter(mAdapter);
	}

	/**
	 * Tap positions come from the adapter built over tapesArray, so they index that same array.
	 */
	@Override
	public void onItemClick(View view, int position) {
		Log.i(this.getClass().getSimpleName(), "onItemClick - Tapes - " + position);
		loadSong(tapesArray, position);
	}

	/**
	 * Opens a track list at the given position: entries with a tracks key or a track_type of 1 go
	 * to the mixtape screen, and all others play as singles. Both paths save the array, key and
	 * index in the music FeedAccount before any screen starts. The banner also uses this method,
	 * with a one-element array and position 0.
	 */
	public void loadSong(JSONArray jArray, int position){
		BVActivity bvActivity = (BVActivity)getActivity(); //To make code clearer, assign activity to variable with our custom class name

		if(bvActivity == null){
			return;
		}

		try {
			Log.i(this.getClass().getSimpleName(), "Load Index = " + position + ".  Array Length = " + jArray.length());

			if(position > jArray.length()){
				Log.e(this.getClass().getSimpleName(), "Index = " + position + " is greater than length of array = " + jArray.length());
				return;
			}

			JSONObject jObject = (JSONObject) jArray.get(position);

			if(jObject == null){
				return;
			}

			//If it's a tracks array or a mixtape, send it to Mixtapes.  Otherwise play it as a single
			if(jObject.has("tracks") || (jObject.has("track_type") && jObject.getString("track_type").equalsIgnoreCase("1"))){

				// Mixtape path: the list is saved under savedmixtapes and only the browsing
				// selection is set; the player fields are left unchanged.
				FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", jArray);
				FeedAccount.getInstance().setSelectionIndex(position);
				FeedAccount.getInstance().setJsonKey("savedmixtapes");

				Intent intent = new Intent(getActivity(), MixtapeActivity.class);
				intent.putExtra("accttype", "");
				intent.putExtra("btnBack", "Main");
				intent.putExtra("origin", this.getClass().getSimpleName());

				startActivity(intent);
			}
			else{

				// Single path: the list is saved under savedsingles, and the same key and index
				// are also written to the player fields before the mini player or the full player
				// screen is opened.
				FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", jArray);
				FeedAccount.getInstance().setSelectionIndex(position);
				FeedAccount.getInstance().setJsonKey("savedsingles");
				FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
				FeedAccount.getInstance().setSelectionIndexPlayer(position);

				// With the mini player flag set to Y, playback goes through the activity's mini
				// player instead of a separate player screen.
				if(this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
					bvActivity.loadMiniPlayer(true, false);
				}
				else{
					Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
					intent.putExtra("accttype", "");
					intent.putExtra("btnBack", "Main");
					intent.putExtra("origin", this.getClass().getSimpleName());

					startActivity(intent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pull-to-refresh reloads both sources; loadAppHome turns the indicator off once the home JSON
	 * arrives.
	 */
	@Override
	public void onRefresh() {
		refreshContent();
	}


	/**
	 * Banner pager adapter: each page is a RelativeLayout holding a center-cropped image, an
	 * optional progress bar and a caption frame at the bottom left, and that layout is also the
	 * key object returned to the pager.
	 */
	public class MainSliderAdapter extends PagerAdapter{

		private Activity activity;
		private Fragment fragment;

	    private JSONArray sliderArray;

	    public MainSliderAdapter(Activity a, Fragment f, JSONArray jArr) {
	    	this.activity = a;
	    	setFragment(f);
	    	this.sliderArray = jArr;

	    	// Same lazy, shared inflater setup as ButtonsAdapter.
	    	if(inflater == null){
	    		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	}
	    }

		@Override
		public int getCount() {
			if(sliderArray != null){
				return sliderArray.length();
			}
			else{
				return 0;
			}
		}

		public Object getItem(int position) {
	        return position;
	    }

		/**
		 * Works because instantiateItem returns the page view itself as its key.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * The page layout is added to the container before any JSON is read, so a malformed slide
		 * still yields an empty page instead of failing.
		 */
		public View instantiateItem(ViewGroup container, final int position) {

			RelativeLayout rLayout = new RelativeLayout(container.getContext());
			container.addView(rLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

	    	try {
	    		JSONObject jObject = (JSONObject) sliderArray.get(position);

	    		String strImage = jObject.getString("artwork_url");

	    		ImageView thumbImageView = new ImageView(container.getContext());
	    		thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            thumbImageView.setLayoutParams(imageParams);
	            rLayout.addView(thumbImageView);

	            // Final copy so the click listener can capture and modify this slide.
	            final JSONObject slideObject = jObject;

	            if(sliderArray.length() > position){

		            thumbImageView.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	if(sliderArray == null || sliderArray.length() < position){
		                		return;
		                	}

		                	try {
								// The type field is a string parsed as an int; a non-numeric value
								// throws and the tap is only logged, and a type matching none of
								// the four cases does nothing.
								switch(Integer.parseInt(slideObject.getString("type"))){
									case com.lorrolor.contraband.FeedAccount.SLIDE_SINGLE:
									case com.lorrolor.contraband.FeedAccount.SLIDE_MIXTAPE:
										//Load the slide as a song

										//put slideObject values under "id"
										slideObject.put("id", slideObject.get("value"));
										slideObject.put("artist", slideObject.get("artist_name"));

										// The slide's value and artist_name were just written onto
										// its own object under id and artist, which also changes
										// that entry in sliderArray; the slide is then played as a
										// one-item list.
										JSONArray jArray = new JSONArray();
										jArray.put(slideObject);

										loadSong(jArray,0);
										break;
									// Video slides become a one-item list in the video FeedAccount
									// under the key mainSlider, with value as videoid and
									// slider_title as title, before YoutubeActivity starts.
									case com.lorrolor.contraband.FeedAccount.SLIDE_VIDEO:
										//This will be youtube video.  Simply base it off main slider ID
										slideObject.put("videoid", slideObject.get("value"));
										slideObject.put("title", slideObject.get("slider_title"));
										slideObject.put("description", "");

										JSONArray tracksYTArray = new JSONArray();
										tracksYTArray.put(slideObject);

										com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("mainSlider", tracksYTArray);
										com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex(0);
										com.lorrolor.video.FeedAccount.getInstance().setJsonKey("mainSlider");

										startActivity(new Intent(activity, YoutubeActivity.class));
										break;
									// Link slides open value as a URI with ACTION_VIEW, then log a
									// Launch Site event labelled with that URL.
									case com.lorrolor.contraband.FeedAccount.SLIDE_LINK:
										String strURL = slideObject.getString("value");
										Log.i(this.getClass().getSimpleName(), "Slider Link=" + strURL);

										Intent intentLaunchSite = new Intent(Intent.ACTION_VIEW);
										intentLaunchSite.setData(Uri.parse(strURL));
										startActivity(intentLaunchSite);

										//Track the event
										myTracker.send(new HitBuilders.EventBuilder()
												.setCategory(getActivity().getResources().getString(R.string.app_name))
												.setAction("Launch Site")
												.setLabel(strURL)
												.build());
										break;

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

		                }
		            });

	                // Same cache-then-download order as the button grid, keyed by the artwork URL.
	                Bitmap bmImage = FeedAccount.getInstance().getImage(strImage);
	                if(bmImage != null){
	                	thumbImageView.setImageBitmap(bmImage);
	                }
	                else{
	                	if(strImage != null && !strImage.equalsIgnoreCase("")){

	                		//Add the progress bar
	        	            ProgressBar progressBar = new ProgressBar(container.getContext());
	        	            // The progress bar is added only when a download starts, and it is
	        	            // given the progressBar id.
	        	            progressBar.setId(R.id.progressBar);
	        	            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        	            progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        	            progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
	        	            progressBar.setLayoutParams(progressParams);
	        	            rLayout.addView(progressBar);

		                	DownloadImageTask task = new DownloadImageTask(thumbImageView, new DownloadImageTask.DownloadImageDelegate(){
		    	        		public void imageDownloadFinished(ImageView imageView, Bitmap bmImage){
		        					// Uses the image view the task passes back, and caches the
		        					// bitmap under the slide's artwork URL.
		        					imageView.setImageBitmap(bmImage);
		        					FeedAccount.getInstance().cacheImage(strImage, bmImage);
		    	        		}
		                	});

		                    task.execute(strImage);
	                	}

	                }

	                //Add the caption frame
	                RelativeLayout captionFrame = new RelativeLayout(container.getContext());
	                RelativeLayout.LayoutParams captionFrameParams = new RelativeLayout.LayoutParams(
	                		ViewGroup.LayoutParams.WRAP_CONTENT,
	                		ViewGroup.LayoutParams.WRAP_CONTENT);
	                captionFrameParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
	                // These margins are raw pixels, unlike the label padding, which goes through
	                // getDPSize.
	                captionFrameParams.setMargins(20, 0, 0, 20);

	                // The frame and label ids are the position plus fixed offsets, so they differ
	                // from slide to slide.
	                captionFrame.setId(position+7777);
	                captionFrame.setClipChildren(false);
	                captionFrame.setLayoutParams(captionFrameParams);
	                // The background color is read as a string from a color resource and then
	                // parsed, so that resource must hold a color string that Color.parseColor
	                // accepts.
	                captionFrame.setBackgroundColor(Color.parseColor(this.activity.getResources().getString(R.color.gridLabelBg)));

	                rLayout.addView(captionFrame);

	                //Add the caption label
				    TextView lblCaption = new TextView(container.getContext());
				    RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				    lblCaption.setId(position+1234);
				    lblCaption.setText(slideObject.getString("slider_title"));
				    lblCaption.setTextColor(Color.WHITE);
				    lblCaption.setGravity(Gravity.START);
				    lblCaption.setPadding(getDPSize(5), 0, getDPSize(5), 0);
				    lblCaption.setTextSize(16);
				    // A single line with an ellipsis at the end keeps long titles from wrapping
				    // over the image.
				    lblCaption.setLines(1);
				    lblCaption.setEllipsize(TextUtils.TruncateAt.END);
				    lblCaption.setLayoutParams(captionParams);

				    captionFrame.addView(lblCaption);
	            }

			} catch (Exception e) {
	    		e.printStackTrace();
			}

	    	return rLayout;

	    }

		public Fragment getFragment() {
			return fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Converts dp to pixels with rounding: at density 2.0, 5 dp gives (int)(10 + 0.5) = 10,
		 * and at density 1.5 it gives (int)(7.5 + 0.5) = 8.
		 */
		private int getDPSize(int size){
	    	final float scale = getResources().getDisplayMetrics().density;
	    	int px = (int) (size * scale + 0.5f);
	    	return px;
	    }

		/**
		 * Removes the layout created in instantiateItem; the object is that layout, so the cast
		 * holds.
		 */
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        // Remove the layout from the ViewPager
	        container.removeView((RelativeLayout) object);
	    }

		public long getItemId(int position) {
	        return position;
	    }
	}

}
