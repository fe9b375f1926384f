/*
 * Fetches the photo list only while the shared FeedAccount holds no URLs; otherwise onCreateView
 * builds the pager at once. DownloadPhotosTask reads the whole response on a background thread and
 * hands the text to setPhotos on the main thread. setPhotos parses it into parallel title and URL
 * arrays, stores them in FeedAccount and installs a fresh adapter. Each page is built in code and
 * starts its own image download when instantiated, and the adapter reads the arrays from
 * FeedAccount on every call.
 */
package com.lorrolor.photo;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "photos" tab: the photos of R.string.url_getPhotos ({"photos":[{"title":..., "url":...}]}),
 * kept in the photo FeedAccount, one a page in a pager of zoomable TouchImageViews with the
 * title at the bottom.
 */
public class PhotoGalleryFragment extends Fragment {
	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int timeoutMillis = 20000;

	private ExtendedViewPager pagerView;
	private ProgressBar loadingBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_gallery, container, false);
		pagerView = (ExtendedViewPager) view.findViewById(R.id.pagerView);
		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);

		// A null array means no load has succeeded yet in this process. An empty array counts as
		// loaded and is shown without refetching.
		if(FeedAccount.getInstance().getPicArray() == null) {
			refresh();
		}
		else {
			showPhotos();
		}
		return view;
	}

	public void onPageSelected() {
		if(getActivity() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabPhotos));
		}
	}

	public void scrollToTop() {
		if(pagerView != null) {
			pagerView.setCurrentItem(0);
		}
	}

	public void refresh() {
		// A detached fragment can't reach its resources, so a refresh then does nothing.
		if(getActivity() == null) {
			return;
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// The response text reaches setPhotos on the main thread through onPostExecute.
		new DownloadPhotosTask().execute(getResources().getString(R.string.url_getPhotos));
	}

	private void setPhotos(String json) {
		try {
			// A failed download yields text that is not a JSON object, so parsing throws here. The
			// catch keeps any earlier arrays, so a failed refresh leaves the previous photos in
			// place.
			JSONArray photos = new JSONObject(json).getJSONArray("photos");
			String[] titles = new String[photos.length()];
			String[] pics = new String[photos.length()];
			for(int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.getJSONObject(i);
				titles[i] = photo.optString("title", "");
				// A missing title becomes "", but a missing url throws and drops the whole batch,
				// not just that entry.
				pics[i] = photo.getString("url");
			}
			// Stored only after the loop finishes, so partly filled arrays are never published.
			FeedAccount.getInstance().setTitleArray(titles);
			FeedAccount.getInstance().setPicArray(pics);
		}
		catch(Exception e) {
			Log.w(getClass().getSimpleName(), "No photos: " + e);
		}
		// The task can finish after the fragment is detached. The arrays are still stored for the
		// next view.
		if(getActivity() == null) {
			return;
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		// The same toast covers a load that never produced data and an empty list. For an empty
		// list showPhotos still installs an adapter with no pages.
		if(FeedAccount.getInstance().getPicArray() == null || FeedAccount.getInstance().getPicArray().length == 0) {
			Toast.makeText(getActivity(), R.string.no_photos, Toast.LENGTH_LONG).show();
		}
		showPhotos();
	}

	private void showPhotos() {
		if(pagerView == null || FeedAccount.getInstance().getPicArray() == null) {
			return;
		}
		// A new adapter makes the pager drop its old pages and rebuild them from the current
		// arrays.
		pagerView.setAdapter(new PhotoPagerAdapter());
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Reached only after showPhotos has checked the array for null. The count follows the
			// URL array, so the title array must be at least as long.
			return FeedAccount.getInstance().getPicArray().length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			RelativeLayout page = new RelativeLayout(container.getContext());
			container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			TouchImageView img = new TouchImageView(container.getContext());
			page.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// Hidden by DownloadImageTask when the photo is in
			ProgressBar bar = new ProgressBar(container.getContext());
			bar.setId(R.id.progressBar);
			RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			page.addView(bar, barParams);

			TextView title = new TextView(container.getContext());
			title.setText(FeedAccount.getInstance().getTitleArray()[position]);
			title.setTextColor(Color.WHITE);
			title.setGravity(Gravity.CENTER);
			// These values are raw pixels, not dp.
			title.setPadding(5, 5, 5, 10);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			page.addView(title, titleParams);

			// Each instantiation starts a new download, so a page the pager dropped and recreated
			// fetches its image again.
			new DownloadImageTask(img).execute(FeedAccount.getInstance().getPicArray()[position]);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the RelativeLayout returned by instantiateItem, so removing it takes
			// the whole page away.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class DownloadPhotosTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			StringBuilder json = new StringBuilder();
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
				// Lines are rejoined with '\n'. That is enough for JSON, where newlines are only
				// whitespace between tokens.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while((line = reader.readLine()) != null) {
					json.append(line).append('\n');
				}
			}
			catch(Exception e) {
				// On any failure the text read so far is still returned, possibly partial, and
				// setPhotos decides whether it parses.
				Log.w(getClass().getSimpleName(), "Photos not loaded: " + e);
			}
			finally {
				if(reader != null) {
					try {
						reader.close();
					}
					catch(Exception e) {
						Log.w(getClass().getSimpleName(), "Photos reader not closed: " + e);
					}
				}
				if(connection != null) {
					connection.disconnect();
				}
			}
			return json.toString();
		}

		protected void onPostExecute(String json) {
			setPhotos(json);
		}
	}
}
