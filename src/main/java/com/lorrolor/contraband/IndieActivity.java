/*
 * Shows one fixed feed of tracks, stored under the key indie, as a three-column grid, placed
 * inside a sliding mini-player panel when the bMiniPlayer resource is Y. On create, an array
 * already held by the shared FeedAccount singleton is shown; otherwise, and on every
 * pull-to-refresh, RetrieveAudioMackTask fetches it, the result is stored under that key and a new
 * MusicGridAdapter is built. A tap reads the stored array back, and loadSong writes the selection,
 * key and account type into the singleton before opening the mixtape screen, the full player or
 * the mini player.
 */
package com.lorrolor.contraband;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.music.RetrieveAudioMackTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndieActivity  extends BVActivity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	private final String PAGE_TITLE = "INDIE SPOTLIGHT";
	private final String INDIE_KEY = "indie";
	private final String INDIE_SOURCE = "indyhiphop";

	private LayoutInflater inflater = null;
	private GridView gridView;
	private LoadBannerTask bannerAd;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The grid layout is inflated into the sliding panel at index 0 and given MAIN_LAYOUT_ID,
		// so the panel holds the same grid that the plain layout uses on its own.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);

			SlidingUpPanelLayout layout = findViewById(R.id.sliding_layout);

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.music_grid, layout, false);
			view.setId(MAIN_LAYOUT_ID);
			layout.addView(view, 0);

			initMiniPlayer();
		} else {
			setContentView(R.layout.music_grid);
		}

		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#30012F"));
		RelativeLayout background = findViewById(R.id.mainFrame);
		background.setBackground(colorDrawable);

		gridView = findViewById(R.id.gridView);
		gridView.setNumColumns(3);
		gridView.setHorizontalSpacing(5);

		SwipeRefreshLayout ptrLayout = findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);

		// A stored array lets a later visit skip the network; only a null array starts a fetch,
		// and an empty one is still shown as an empty grid.
		JSONArray savedArray = FeedAccount.getInstance().getAmTrackArrayDict(INDIE_KEY);
		if (savedArray == null) {
			refreshContent();
		} else {
			loadContent(FeedAccount.getInstance().getAmTrackArrayDict(INDIE_KEY));
		}

		TextView pageTitle = findViewById(R.id.pageTitle);
		// When a header font name is configured, a TypefaceSpan covering the whole title applies
		// it; otherwise the title keeps the view's default font.
		if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
			SpannableString s = new SpannableString(PAGE_TITLE);
			s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pageTitle.setText(s);
		} else {
			pageTitle.setText(PAGE_TITLE);
		}

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			initMiniPlayer();
			if (MediaPlayerService.getInstance().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}

		// The banner task reference is kept so onResume and onPause can forward lifecycle calls to
		// it; both skip the call while it is null.
		bannerAd =  new LoadBannerTask(this);
		bannerAd.execute();

		myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerAd != null) {
			bannerAd.onPause();
		}
	}

	public void exitActivity(View v) {
		finish();
	}

	@Override
	public void onRefresh() {
		refreshContent();
	}

	/**
	 * Turns the spinner on before the asynchronous fetch; the callback either stops it directly
	 * when no array arrived, leaving the current grid in place, or passes the new array to
	 * loadContent, which stops it.
	 */
	private void refreshContent() {
		Log.i(this.getClass().getSimpleName(), "Refresh Content");

		SwipeRefreshLayout swipeContainer = findViewById(R.id.ptr_layout);
		swipeContainer.setRefreshing(true);

		RetrieveAudioMackTask songsTask = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
			public void audioMackComplete(String urlString, JSONArray trackArray, String message) {
				if (trackArray == null) {
					((SwipeRefreshLayout) findViewById(R.id.ptr_layout)).setRefreshing(false);
					return;
				}

				// Stored before display so onItemClick, which reads this key rather than the
				// adapter, indexes the same array the grid shows.
				FeedAccount.getInstance().setAmTrackArrayDict(INDIE_KEY, trackArray);
				loadContent(trackArray);

			}
		}, this, INDIE_KEY, INDIE_SOURCE, null, 1, 0);
		songsTask.execute(FeedAccount.getInstance().getAudioMackTracksURL(INDIE_SOURCE, 1));
	} // refreshContent


	/**
	 * Every call builds a new adapter, replacing the whole grid rather than updating it, and ends
	 * any running refresh spinner.
	 */
	private void loadContent(JSONArray trackArray) {
		Log.i(this.getClass().getSimpleName(), "Load Content");

		SwipeRefreshLayout swipeContainer = findViewById(R.id.ptr_layout);
		swipeContainer.setRefreshing(false);

		MusicGridAdapter adapter = new MusicGridAdapter(this, trackArray);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

	} // loadContent

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		JSONArray savedSingles = FeedAccount.getInstance().getAmTrackArrayDict(INDIE_KEY);
		loadSong(savedSingles, position);
	}

	/**
	 * Does nothing for a null array; JSON or other errors during the lookup are printed and
	 * swallowed, so a failed tap opens no screen.
	 */
	public void loadSong(JSONArray trackArray, int position) {
		if (trackArray == null || trackArray.length() < position) {
			return;
		}

		try {
			JSONObject obj = (JSONObject) trackArray.get(position);
			if (obj == null) {
				return;
			}

			// An item counts as a mixtape when it has a tracks field or a track_type equal to 1,
			// compared ignoring case; the whole array goes under savedmixtapes with the tapped
			// index, and the singleton rather than the intent carries that selection.
			if (obj.has("tracks") || (obj.has("track_type") && obj.getString("track_type").equalsIgnoreCase("1"))) { // load mixtape into detail view activity
				FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", trackArray);

				FeedAccount.getInstance().setSelectionIndex(position);
				FeedAccount.getInstance().setJsonKey("savedmixtapes");

				Intent intent = new Intent(this, MixtapeActivity.class);
				intent.putExtra("accttype", "").putExtra("btnBack", "Indie").putExtra("origin", this.getClass().getSimpleName());
				this.startActivity(intent);
			} else {
				FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", trackArray);

				FeedAccount.getInstance().setSelectionIndex(position);
				FeedAccount.getInstance().setJsonKey("savedsingles");

				// Singles also set the player-side account type, key and index, kept in separate
				// fields from the browsing selection set just above, before either player is
				// opened.
				FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
				FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
				FeedAccount.getInstance().setSelectionIndexPlayer(position);

				if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
					loadMiniPlayer(true, false);
				} else {
					Intent intent = new Intent(this, MusicPlayerActivity.class);
					intent.putExtra("accttype", "").putExtra("btnBack", "Indie").putExtra("origin", this.getClass().getSimpleName());
					this.startActivity(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	} // loadSong


	/**
	 * Renders each grid cell from the track array; it shares the activity's inflater field,
	 * creating it only on first use, and reads gridView to size thumbnails.
	 */
	public class MusicGridAdapter extends BaseAdapter {
		private JSONArray tracksArray;

		public MusicGridAdapter(BVActivity parentActivity, JSONArray trackArray){
			this.tracksArray = trackArray;

			if (inflater == null) {
				inflater = (LayoutInflater)
						parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public int getCount() {
			if (tracksArray != null) {
				return tracksArray.length();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON object, so callers must look the item up
			// in the array.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A new cell is inflated on every call and convertView is never reused; when parent is
			// null nothing is inflated and convertView comes back as given.
			if (parent != null) {
				try {
					vi = inflater.inflate(R.layout.indie_item, parent, false);

					if (tracksArray != null && tracksArray.length() > position) {
						final ImageView thumbImageView = vi.findViewById(R.id.thumbImageView);

						if (gridView != null) {
							ViewGroup.LayoutParams params = thumbImageView.getLayoutParams();
							// Height is a third of the grid width to match three columns, e.g. 900
							// px wide gives 300 px; before layout getWidth returns 0, so the
							// height becomes 0.
							params.height = gridView.getWidth() / 3;
						}

						final JSONObject obj = (JSONObject) tracksArray.get(position);

						// The has check guards getString, which throws for a missing key;
						// Locale.US keeps upper-casing independent of the device language.
						if (obj.has("artist_name") && obj.getString("artist_name") != null) {
							final TextView artistTextView = (TextView) vi.findViewById(R.id.artistTextView);
							artistTextView.setText(obj.getString("artist_name").toUpperCase(Locale.US));
						}

						if (obj.has("title") && obj.getString("title") != null) {
							final TextView titleTextView = (TextView) vi.findViewById(R.id.titleTextView);
							titleTextView.setText(obj.getString("title").toUpperCase(Locale.US));
						}

						// getString throws when artwork_url is missing, and the catch below then
						// returns the cell with its text but no image.
						final String strImage = obj.getString("artwork_url");

						// The cache is checked first, keyed by URL, so an image downloaded for an
						// earlier cell is reused without a network call.
						Bitmap bmp = FeedAccount.getInstance().getImage(strImage);
						if (bmp != null) {
							thumbImageView.setImageBitmap(bmp);
						} else {
							// An empty URL starts no download and leaves the thumbnail unset.
							if (strImage != null && !strImage.equalsIgnoreCase("")) {
								// show the progress bar next to the thumbnail while it downloads
								View parentView = (View) vi.findViewById(R.id.thumbImageView).getParent();
								if (parentView != null) {
									ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
									if (progressBar != null) {
										progressBar.setVisibility(View.VISIBLE);
									}
								}

								// Because each call inflates a fresh view, no other position
								// shares this ImageView, so the callback sets the bitmap without
								// checking its URL, then hides the spinner and caches the image
								// for later cells.
								new DownloadImageTask(thumbImageView, new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(ImageView destination, Bitmap bm) {
										thumbImageView.setImageBitmap(bm);
										View thumbParent = (View) thumbImageView.getParent();
										if (thumbParent != null) {
											View doneProgressBar = thumbParent.findViewById(R.id.progressBar);
											if (doneProgressBar != null) {
												doneProgressBar.setVisibility(View.INVISIBLE);
											}
										}
										FeedAccount.getInstance().cacheImage(strImage, bm);
									}
								}).execute(strImage);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return vi;
		}
	}
}
