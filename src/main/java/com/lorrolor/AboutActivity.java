/*
 * Builds the about screen: it picks a layout based on whether the mini player resource flag is
 * "Y", sets up the toolbar as the action bar with up navigation and a color, then adds an
 * AboutFragment to the content container. With the mini player on, the toolbar layout is inflated
 * into the sliding panel under MAIN_LAYOUT_ID, so that both the fragment transaction and
 * BVActivity.initMiniPlayer can find it. The mini player is reopened if the service says it is
 * open. onStart asks the fragment to redraw and report a screen view, which relies on onCreate
 * having created the fragment.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class AboutActivity extends BVActivity {

	private AboutFragment aboutFragment;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the panel as parent with attachToRoot false gives the view layout params
			// from the panel, and index 0 makes it the panel's first child, ahead of the player
			// content.
			View playerView = inflater.inflate(R.layout.activity_with_toolbar, slidingUpPanelLayout, false);
			playerView.setId(MAIN_LAYOUT_ID);
			slidingUpPanelLayout.addView(playerView, 0);
		}
		else {
			setContentView(R.layout.activity_with_toolbar);
		}
		// set up the Action Bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);		
		bar.setTitle(getTitle());
		
		//set action bar color
		String colorStr = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).getString("OWNER_PRIMARYCOLOR", "");
		// An empty stored color falls back to the color resource read as a string.
		if(colorStr==null || colorStr.equalsIgnoreCase(""))
			colorStr = getResources().getString(R.color.action_bar_bg_color);
		
		if(colorStr!=null && !colorStr.equalsIgnoreCase("")){
			try {
				// Stripping "#" first means "FF0000" and "#FF0000" both parse as "#FF0000". A
				// malformed value throws, and the catch leaves the default bar and status bar
				// colors.
				colorStr = colorStr.replace("#", "");
				bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + colorStr)));
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
					getWindow().setStatusBarColor(Color.parseColor("#" + colorStr));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		aboutFragment = new AboutFragment();

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			ft.replace(MAIN_LAYOUT_ID, aboutFragment).commit();
		else
			ft.replace(R.id.mainFrame, aboutFragment).commit();

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			initMiniPlayer();
			// The arguments (false, true) restore the existing player collapsed, without loading a
			// new track.
			if (MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onPageSelected redraws through the fragment's getView(), which skips drawing if no view
		// exists yet.
		aboutFragment.onPageSelected();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// process a tap on a menu item
		switch (item.getItemId()) {
		case android.R.id.home:
			//app icon in action bar clicked; go back
			finish();
			break;
		default:
			break;
		}
		// Returning true for every item, handled or not, marks every menu tap as consumed here.
		return true;
	}  

}
