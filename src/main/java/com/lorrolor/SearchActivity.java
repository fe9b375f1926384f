/*
 * MainActivity's search screen: a toolbar over a SearchFragment, laid out as AboutActivity lays out
 * its fragment (inside the mini player's panel when bMiniPlayer is "Y", so a tapped track can play
 * there). The up button closes it.
 */
package com.lorrolor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SearchActivity extends BVActivity {

	/**
	 * Set in onCreate, so onStart and the Up button can rely on it not being null.
	 */
	private SearchFragment searchFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean bMiniPlayer = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y");
		if (bMiniPlayer) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against the panel only to get its layout parameters, then added as child 0,
			// which SlidingUpPanelLayout treats as the main content under the sliding panel.
			View mainView = inflater.inflate(R.layout.activity_with_toolbar, slidingUpPanelLayout, false);
			mainView.setId(MAIN_LAYOUT_ID);
			slidingUpPanelLayout.addView(mainView, 0);
		} else {
			setContentView(R.layout.activity_with_toolbar);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getResources().getString(R.string.search_title));

		String colorStr = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
		if (colorStr == null || colorStr.equalsIgnoreCase(""))
			colorStr = getResources().getString(R.color.action_bar_bg_color);
		try {
			// Same colour rule as the other toolbar screens: '#' stripped and one added, so values
			// with or without it parse; an unparseable colour is caught and the default look
			// stays.
			colorStr = colorStr.replace("#", "");
			bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + colorStr)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getWindow().setStatusBarColor(Color.parseColor("#" + colorStr));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After a recreate the fragment manager has already restored the SearchFragment in
		// mainFrame, so it is reused instead of a second one being added on top.
		searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.mainFrame);
		if (searchFragment == null) {
			searchFragment = new SearchFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, searchFragment).commit();
		}

		if (bMiniPlayer) {
			initMiniPlayer();
			// The mini player is shown again only when the player service still has a player open.
			if (MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reruns the search for whatever is in the box each time the screen is shown, so results
		// follow the current database.
		searchFragment.onPageSelected();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Hides the keyboard and drops the search box's focus before the screen closes.
			searchFragment.onPageUnselected();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
