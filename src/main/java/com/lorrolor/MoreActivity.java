/*
 * Hosts a MoreFragment below a toolbar colored from the owner's saved primary color. onCreate adds
 * the fragment to mainFrame and keeps it in a field, so onStart can call its onPageSelected each
 * time the activity becomes visible. The up button closes the activity.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class MoreActivity extends BVActivity {

	private MoreFragment moreFragment;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_toolbar);
		
		// Instantiate the toolbar from the layout
	    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarCommon);
	    setSupportActionBar(toolbar);
		
		// Get a support ActionBar corresponding to this toolbar
	    ActionBar myActionBar = getSupportActionBar();
	    myActionBar.setHomeButtonEnabled(true);
	    myActionBar.setDisplayHomeAsUpEnabled(true);
	    myActionBar.setTitle(getTitle());
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
		
	    // An empty saved color falls back to the action_bar_bg_color resource.
	    if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor=getResources().getString(R.color.action_bar_bg_color);
		}
						
		if(sPrimaryColor != null && !(sPrimaryColor.equalsIgnoreCase(""))) {
			try {
				// The '#' is stripped and added back so values with or without it parse alike; a
				// value that fails to parse is caught and leaves the default colors, and the
				// status bar is colored only from API 21.
				String sColor = sPrimaryColor.replace("#", "");
				myActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sColor)));
				if (Build.VERSION.SDK_INT >= 21) {
					Window window = this.getWindow();
					window.setStatusBarColor(Color.parseColor("#" + sColor));
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();		
			moreFragment = new MoreFragment();
			transaction.add(R.id.mainFrame, moreFragment).commit();
		} else {
			moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(R.id.mainFrame);
		}
		
	}

	/**
	 * Relies on onCreate having set moreFragment, and calls it on every start, not only the first.
	 */
	@Override
	public void onStart() {
	   super.onStart();
	   moreFragment.onPageSelected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }


	/**
	 * The up button finishes the activity; every item is reported as handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			default: {
				break;
			}
		}
		return true;
	}
	
	
}
