package com.lorrolor.video;

import android.support.v4.app.Fragment;
import android.view.View;

import com.lorrolor.FragmentHostActivity;

/**
 * Shows YoutubeListFragment under a toolbar: the owner's playlist (More's videos row), or the
 * channel VideoChannelsListFragment put in the video FeedAccount. Leaving clears the channel,
 * so the video tabs list the owner's playlist again.
 */
public class YoutubeListActivity extends FragmentHostActivity {

	private YoutubeListFragment youtubeListFragment;

	@Override
	protected Fragment createFragment() {
		// This screen loads its own list, whatever the tabs loaded before
		FeedAccount.getInstance().setFirstLoad(true);
		youtubeListFragment = new YoutubeListFragment();
		return youtubeListFragment;
	}

	@Override
	protected void pageSelected() {
		youtubeListFragment.onPageSelected();
	}

	@Override
	protected void refreshFragment() {
		youtubeListFragment.refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FeedAccount.getInstance().setChannelID("");
		FeedAccount.getInstance().setChannelName("");
		FeedAccount.getInstance().setFirstLoad(true);
	}

	// Target of the Refresh button in the videos_grid layout
	public void refresh(View v) {
		youtubeListFragment.refresh();
	}
}
