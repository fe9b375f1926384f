/*
 * Downloads a channel list as JSON on a background task, parses it into parallel arrays of
 * playlist ids and titles, and lists the titles. onCreateView reuses arrays already held, so a
 * recreated view does not download again. Otherwise, and on pull-to-refresh, refresh starts
 * DownloadChannelsTask. Its text comes back on the main thread to setChannels, which rebuilds the
 * arrays and the adapter. A tap writes the matching id and title into the FeedAccount singleton
 * before starting the list activity, which reads them back from there.
 */
package com.lorrolor.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorrolor.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "videochannels" tab: the channels of R.string.url_getVideoChannels
 * ({"channels":[{"title":..., "playlistId":...}]}) in a list. A channel tapped becomes the
 * channel of the video FeedAccount (id = its playlist) and YoutubeListActivity lists its videos.
 */
public class VideoChannelsListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Applied both to connecting and to each read of the response.
	 */
	private static final int timeoutMillis = 20000;

	private ListView itemsListView;
	private ProgressBar loadingBar;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Index-aligned with channelNames, so list position i selects channelIds[i]. Both are null
	 * together or set together.
	 */
	private String[] channelIds;
	private String[] channelNames;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feed_list, container, false);
		itemsListView = (ListView) view.findViewById(R.id.listView);
		loadingBar = (ProgressBar) view.findViewById(R.id.listProgressBar);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		refreshLayout.setOnRefreshListener(this);
		itemsListView.setOnItemClickListener(this);

		// Channels kept from an earlier view are shown as they are, without a new request.
		if(channelNames == null) {
			refresh();
		}
		else {
			showChannels();
		}
		return view;
	}

	public void onPageSelected() {
		if(getActivity() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabVideoChannels));
		}
	}

	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	public void refresh() {
		if(getActivity() == null) {
			return;
		}
		if(loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		new DownloadChannelsTask().execute(getResources().getString(R.string.url_getVideoChannels));
	}

	public void onRefresh() {
		refresh();
	}

	private void setChannels(String json) {
		// Cleared before parsing, so after a failed or malformed answer both stay null and
		// onItemClick ignores taps.
		channelIds = null;
		channelNames = null;
		try {
			// A missing "channels" key, a non-object entry or an empty download ("") throws and
			// falls into the catch.
			JSONArray channels = new JSONObject(json).getJSONArray("channels");
			String[] ids = new String[channels.length()];
			String[] names = new String[channels.length()];
			for(int i = 0; i < channels.length(); i++) {
				JSONObject channel = channels.getJSONObject(i);
				ids[i] = channel.getString("playlistId");
				names[i] = channel.getString("title");
			}
			// Assigned only after every entry has parsed, so neither array is ever partly filled.
			channelIds = ids;
			channelNames = names;
		}
		catch(Exception e) {
			Log.w(getClass().getSimpleName(), "No channels: " + e);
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
		// The toast shows when the parse failed or the server listed no channels.
		if(channelNames == null || channelNames.length == 0) {
			Toast.makeText(getActivity(), R.string.no_video_channels, Toast.LENGTH_LONG).show();
		}
		showChannels();
	}

	private void showChannels() {
		if(itemsListView == null || channelNames == null) {
			return;
		}
		itemsListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, channelNames));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(channelIds == null || channelNames == null) {
			return;
		}
		// The channel id and the playlist id both take the entry's playlistId.
		FeedAccount.getInstance().setChannelID(channelIds[position]);
		FeedAccount.getInstance().setChannelName(channelNames[position]);
		FeedAccount.getInstance().setPlaylistId(channelIds[position]);
		startActivity(new Intent(getActivity(), YoutubeListActivity.class));
	}

	/**
	 * Returns whatever text was read before a failure, or "" if nothing was read; never null.
	 */
	private class DownloadChannelsTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... urls) {
			StringBuilder json = new StringBuilder();
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while((line = reader.readLine()) != null) {
					json.append(line).append('\n');
				}
			}
			catch(Exception e) {
				Log.w(getClass().getSimpleName(), "Channels not loaded: " + e);
			}
			finally {
				if(reader != null) {
					try {
						reader.close();
					}
					catch(Exception ignored) {
					}
				}
				// Runs even after a failed read, so the connection is released on every path.
				if(connection != null) {
					connection.disconnect();
				}
			}
			return json.toString();
		}

		protected void onPostExecute(String json) {
			setChannels(json);
		}
	}
}
