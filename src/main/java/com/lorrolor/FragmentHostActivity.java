/*
 * A base screen that hosts one fragment: subclasses supply the fragment to show and say what
 * happens when the page comes into view or the refresh item is tapped. onCreate builds the
 * toolbar, colours it and puts the fragment in R.id.mainFrame.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows one tab's fragment on its own screen, under a toolbar in the owner's colour with Up and a
 * refresh menu (the screens More's rows open).
 */
public abstract class FragmentHostActivity extends BVActivity {

	/**
	 * Called once in each onCreate; its result replaces whatever fragment R.id.mainFrame holds,
	 * including one the fragment manager restored after the activity was recreated.
	 */
	protected abstract Fragment createFragment();

	protected abstract void pageSelected();

	protected abstract void refreshFragment();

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
			// Every '#' is stripped and one put back, so "1A2B3C" and "#1A2B3C" both parse; a
			// value Color.parseColor rejects throws and is caught here, leaving the default bar
			// and status bar colour.
			sOwnerColor = sOwnerColor.replace("#", "");
			ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sOwnerColor)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(Color.parseColor("#" + sOwnerColor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, createFragment()).commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, not only the first time.
		pageSelected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			refreshFragment();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Consumes every menu item, including ones neither branch handles.
		return true;
	}
}
