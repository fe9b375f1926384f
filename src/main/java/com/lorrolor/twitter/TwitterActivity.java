/*
 * Hosts one TwitterFragment in the shared fragment host, passing the host's page-selected and
 * refresh callbacks straight to it.
 */
package com.lorrolor.twitter;

import android.support.v4.app.Fragment;

import com.lorrolor.FragmentHostActivity;

/**
 * Shows TwitterFragment under a toolbar (More's twitter row).
 */
public class TwitterActivity extends FragmentHostActivity {

	/**
	 * Set only in createFragment, so pageSelected and refreshFragment need the host to call
	 * createFragment first.
	 */
	private TwitterFragment twitterFragment;

	@Override
	protected Fragment createFragment() {
		twitterFragment = new TwitterFragment();
		return twitterFragment;
	}

	@Override
	protected void pageSelected() {
		twitterFragment.onPageSelected();
	}

	@Override
	protected void refreshFragment() {
		twitterFragment.refreshTwitterFeed();
	}
}
