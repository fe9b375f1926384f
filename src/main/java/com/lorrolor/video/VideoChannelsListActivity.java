/*
 * Hosts one VideoChannelsListFragment in the shared fragment host and passes page-selected and
 * refresh to it.
 */
package com.lorrolor.video;

import android.support.v4.app.Fragment;

import com.lorrolor.FragmentHostActivity;

/**
 * Shows VideoChannelsListFragment under a toolbar (More's video list row).
 */
public class VideoChannelsListActivity extends FragmentHostActivity {

	/**
	 * Set in createFragment; the two forwarding methods need it to have run.
	 */
	private VideoChannelsListFragment videoChannelsListFragment;

	@Override
	protected Fragment createFragment() {
		videoChannelsListFragment = new VideoChannelsListFragment();
		return videoChannelsListFragment;
	}

	@Override
	protected void pageSelected() {
		videoChannelsListFragment.onPageSelected();
	}

	@Override
	protected void refreshFragment() {
		videoChannelsListFragment.refresh();
	}
}
