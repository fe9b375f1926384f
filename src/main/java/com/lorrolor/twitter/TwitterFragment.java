/*
 * Downloads the owner's timeline on a background task, parses the JSON array into maps with text
 * and created_at, and binds them to a two-line list. onCreateView reuses a list already held, so a
 * recreated view does not download again. Otherwise, and on swipe-to-refresh, refreshTwitterFeed
 * shows the progress bar and starts DownloadTimelineTask. Its text comes back on the main thread
 * to setTimeline, which stores the list, hides the progress indicators and rebinds the adapter.
 */
package com.lorrolor.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lorrolor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "twitter" tab: the owner's timeline (TwitterAPI.getUserTimeline), one tweet a row with
 * its date under it.
 */
public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ListView itemsListView;
	private ProgressBar loadingBar;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Null until a download parses; a failed parse leaves the previous list in place.
	 */
	private List<Map<String, String>> tweets;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feed_list, container, false);
		itemsListView = (ListView) view.findViewById(R.id.listView);
		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		refreshLayout.setOnRefreshListener(this);

		// A list kept from an earlier view is shown as is, without a new request.
		if(tweets == null) {
			refreshTwitterFeed();
		}
		else {
			showTweets();
		}
		return view;
	}

	public void onPageSelected() {
		if(getActivity() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("@" + TwitterAPI.getTwitterHandle(getActivity()));
		}
	}

	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	public void refreshTwitterFeed() {
		if(getActivity() == null) {
			return;
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		new DownloadTimelineTask(getActivity().getApplicationContext()).execute();
	}

	public void onRefresh() {
		refreshTwitterFeed();
	}

	/**
	 * Replaces tweets only when the whole array parses. The "" returned on error is not a JSON
	 * array and throws, as does any entry without "text". A missing created_at becomes "".
	 */
	private void setTimeline(String json) {
		try {
			JSONArray statuses = new JSONArray(json);
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for(int i = 0; i < statuses.length(); i++) {
				JSONObject status = statuses.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("text", status.getString("text"));
				map.put("created_at", status.optString("created_at", ""));
				items.add(map);
			}
			tweets = items;
		}
		catch(Exception e) {
			Log.w(getClass().getSimpleName(), "No timeline: " + e);
		}
		// The task can finish after the fragment has left its activity; the view work then stops
		// here.
		if(getActivity() == null) {
			return;
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
		if(refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		// The toast shows only when no list has loaded yet or the newest array was empty. A failed
		// refresh over an earlier list keeps that list and shows no toast.
		if(tweets == null || tweets.size() == 0) {
			Toast.makeText(getActivity(), R.string.no_tweets, Toast.LENGTH_LONG).show();
		}
		showTweets();
	}

	private void showTweets() {
		if(itemsListView == null || tweets == null) {
			return;
		}
		// Binds "text" to the first line and "created_at" to the second of the platform's two-line
		// row.
		itemsListView.setAdapter(new SimpleAdapter(getActivity(), tweets, android.R.layout.simple_list_item_2,
				new String[] {"text", "created_at"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	private class DownloadTimelineTask extends AsyncTask<Void, Void, String> {
		private Context context;

		public DownloadTimelineTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(Void... params) {
			return TwitterAPI.getUserTimeline(context);
		}

		protected void onPostExecute(String json) {
			setTimeline(json);
		}
	}
}
