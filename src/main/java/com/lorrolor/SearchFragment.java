/*
 * The search tab (and the body of SearchActivity): a search box over the local database. Each
 * change of the query runs SearchTask twice, for music (stored tracks and the songs of stored
 * mixtapes) and for videos, and lists what matches, music first. A tapped result opens the way the
 * Saved screens open theirs: music through the music FeedAccount in the mini player or
 * MusicPlayerActivity, a video through the video FeedAccount in YoutubeActivity.
 */
package com.lorrolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.video.YoutubeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

	/**
	 * Passed as the limit to each of the two SearchTasks started for a query.
	 */
	private static final int MAX_RESULTS = 50;
	/**
	 * Key under which the result arrays are stored in the music and video FeedAccounts, so the
	 * players read the search list and not another screen's.
	 */
	private static final String SEARCH_KEY = "search";

	private ListView itemsListView;
	private SearchView searchView;
	private SearchRowAdapter adapter;
	/**
	 * Tracks and videos form one list in the adapter: rows 0 to aTracks.length() - 1 are tracks,
	 * the rest are videos. Both start empty and are only ever replaced with non-null arrays.
	 */
	private JSONArray aTracks = new JSONArray();
	private JSONArray aVideos = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_fragment, container, false);

		itemsListView = (ListView) v.findViewById(R.id.listView);
		searchView = (SearchView) v.findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(this);

		adapter = new SearchRowAdapter();
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);

		return v;
	}

	/**
	 * Called by the hosting screen when this page is shown; running the search again picks up
	 * items stored since the last time.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		searchDB();
	}

	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		searchDB();
		// Returning false leaves SearchView's own handling in place; every change, deleting
		// characters included, starts a new search.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchDB();
		return false;
	}

	/**
	 * Trimmed, so "  rap " and "rap" are the same query; replies are matched against this same
	 * trimmed text.
	 */
	private String currentQuery() {
		return (searchView == null) ? "" : searchView.getQuery().toString().trim();
	}

	private void searchDB() {
		// Nothing to do before onCreateView has built the adapter or once the fragment has left
		// its activity.
		if (getActivity() == null || adapter == null) {
			return;
		}
		String q = currentQuery();
		Log.v(getClass().getSimpleName(), "Search: " + q);
		// An empty box clears both lists without querying, and noResults is false for an empty
		// query, so the list shows no rows at all.
		if (q.equals("")) {
			aTracks = new JSONArray();
			aVideos = new JSONArray();
			adapter.notifyDataSetChanged();
			return;
		}
		// The two tasks run independently and may answer in either order; each reply fills only
		// its own array.
		new SearchTask(this, getActivity(), SearchTask.SearchType.ST_MUSIC, q, MAX_RESULTS).execute("");
		new SearchTask(this, getActivity(), SearchTask.SearchType.ST_VIDEOS, q, MAX_RESULTS).execute("");
	}

	@Override
	public void searchMusicComplete(JSONArray tracks, String searchTerm) {
		// a reply for an older query is dropped
		if (adapter == null || !currentQuery().equals(searchTerm)) {
			return;
		}
		// Example: typing "ra" then "rap" starts four tasks, and a music reply tagged "ra" that
		// arrives after the box reads "rap" fails the check above. A null reply is stored as an
		// empty array so the lengths stay readable.
		aTracks = (tracks == null) ? new JSONArray() : tracks;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void searchVideosComplete(JSONArray videos, String searchTerm) {
		if (adapter == null || !currentQuery().equals(searchTerm)) {
			return;
		}
		aVideos = (videos == null) ? new JSONArray() : videos;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes the host is a BVActivity, which loadMiniPlayer needs.
		BVActivity activity = (BVActivity) getActivity();
		if (activity == null) {
			return;
		}
		// Positions map back to the arrays: with 3 tracks and 2 videos, position 2 is track 2 and
		// position 4 is video 4 - 3 = 1. The lone "no results" row has position 0 with both arrays
		// empty, so it fails both tests and a tap on it does nothing.
		if (position < aTracks.length()) {
			// Both the browsing fields and the player fields point at the search list, so the
			// player plays from these results starting at the tapped track.
			FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
			FeedAccount.getInstance().setAmTrackArrayDict(SEARCH_KEY, aTracks);
			FeedAccount.getInstance().setSelectionIndex(position);
			FeedAccount.getInstance().setJsonKey(SEARCH_KEY);
			FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
			FeedAccount.getInstance().setJsonKeyPlayer(SEARCH_KEY);
			FeedAccount.getInstance().setSelectionIndexPlayer(position);

			if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
				activity.loadMiniPlayer(true, false);
			} else {
				startActivity(new Intent(activity, MusicPlayerActivity.class)
						.putExtra("accttype", "")
						.putExtra("btnBack", getResources().getString(R.string.search_title))
						.putExtra("origin", getClass().getSimpleName()));
			}
		} else if (position - aTracks.length() < aVideos.length()) {
			com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict(SEARCH_KEY, aVideos);
			com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex(position - aTracks.length());
			com.lorrolor.video.FeedAccount.getInstance().setJsonKey(SEARCH_KEY);
			startActivity(new Intent(activity, YoutubeActivity.class));
		}
	}

	private class SearchRowAdapter extends BaseAdapter {

		/**
		 * True only when both arrays are empty and the box is not; that case shows one message row
		 * instead of zero rows.
		 */
		private boolean noResults() {
			return aTracks.length() + aVideos.length() == 0 && !currentQuery().equals("");
		}

		@Override
		public int getCount() {
			return noResults() ? 1 : aTracks.length() + aVideos.length();
		}

		@Override
		public Object getItem(int position) {
			// optJSONObject gives null for an index that holds no object, and getView then leaves
			// that row blank.
			if (position < aTracks.length()) {
				return aTracks.optJSONObject(position);
			}
			return aVideos.optJSONObject(position - aTracks.length());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (noResults()) {
				View v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				((TextView) v.findViewById(android.R.id.text1)).setText(R.string.search_no_results);
				return v;
			}
			View v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			JSONObject item = (JSONObject) getItem(position);
			if (item != null) {
				((TextView) v.findViewById(android.R.id.text1)).setText(item.optString("title"));
				// The second line shows the artist for a track and a fixed label for a video.
				if (position < aTracks.length()) {
					((TextView) v.findViewById(android.R.id.text2)).setText(item.optString("artist"));
				} else {
					((TextView) v.findViewById(android.R.id.text2)).setText(R.string.search_video_label);
				}
			}
			return v;
		}
	}
}
