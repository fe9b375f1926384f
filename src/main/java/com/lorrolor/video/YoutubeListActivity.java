package com.lorrolor.video;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/**
 * Shows YoutubeListFragment under a toolbar: the owner's playlist (More's videos row), or the
 * channel VideoChannelsListFragment put in the video FeedAccount. Leaving clears the channel,
 * so the video tabs list the owner's playlist again.
 */
public class YoutubeListActivity extends BVActivity {

	private YoutubeListFragment youtubeListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_toolbar);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(myToolbar);

		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sOwnerColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
		if (sOwnerColor == null || sOwnerColor.equalsIgnoreCase("")) {
			sOwnerColor = getResources().getString(R.color.action_bar_bg_color);
		}
		try {
			sOwnerColor = sOwnerColor.replace("#", "");
			ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sOwnerColor)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(Color.parseColor("#" + sOwnerColor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This screen loads its own list, whatever the tabs loaded before
		FeedAccount.getInstance().setFirstLoad(true);
		youtubeListFragment = new YoutubeListFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, youtubeListFragment).commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		youtubeListFragment.onPageSelected();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FeedAccount.getInstance().setChannelID("");
		FeedAccount.getInstance().setChannelName("");
		FeedAccount.getInstance().setFirstLoad(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			youtubeListFragment.refresh();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	// Target of the Refresh button in the videos_grid layout
	public void refresh(View v) {
		youtubeListFragment.refresh();
	}
}
