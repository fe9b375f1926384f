/*
 * Shows the event list screen: it sets up a toolbar as the action bar, tints it with an owner
 * color from preferences, then adds an EventListFragment into the main frame. onStart tells the
 * fragment its page is selected, which starts the first download and the analytics hits. The
 * refresh menu item and the Home button either forward to the fragment or close the activity. The
 * fragment field is set only in onCreate, so onStart and menu handling rely on onCreate having run
 * first.
 */
package com.lorrolor.events;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

public class EventListActivity extends BVActivity {

	private EventListFragment eventListFragment;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_with_toolbar);

    	Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarCommon);
    	setSupportActionBar(myToolbar);       
    	
    	ActionBar ab = getSupportActionBar();
    	ab.setHomeButtonEnabled(true);
    	ab.setDisplayHomeAsUpEnabled(true);   	

    	ab.setTitle(getTitle());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing or empty preference falls back to the color resource, so the bar is tinted
        // unless both are empty.
        String sOwnerColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        if (sOwnerColor == null || sOwnerColor.equalsIgnoreCase("")){
        	sOwnerColor = getResources().getString(R.color.action_bar_bg_color);
        }
        
        if (sOwnerColor != null && sOwnerColor.equalsIgnoreCase("") == false){       
        	
		    try{
		    	// Stripping any '#' and adding one back lets both "336699" and "#336699" parse; a
		    	// malformed value makes parseColor throw, which is caught below and leaves the
		    	// default bar color.
		    	sOwnerColor = sOwnerColor.replace("#", "");
	        	ColorDrawable abColorDrawable = new ColorDrawable(Color.parseColor("#" + sOwnerColor));
	        	ab.setBackgroundDrawable(abColorDrawable);
		    	
		    	// setStatusBarColor exists only from API 21 on.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		    		Window window = getWindow();
		    		window.setStatusBarColor(Color.parseColor("#" + sOwnerColor));
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
        }
        
        // Reuse a restored Fragment or create a new one to be placed in the activity layout
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	
    	// Kept in a field because onStart and onOptionsItemSelected call into this instance.
    	eventListFragment = (EventListFragment) fm.findFragmentById(R.id.mainFrame);
    	if (eventListFragment == null) {
    		eventListFragment = new EventListFragment();

	        // Add the fragment to the 'mainFrame' layout
	    	ft.add(R.id.mainFrame, eventListFragment).commit();
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// super.onStart runs first so the fragment manager carries out the committed add;
    	// onPageSelected uses the fragment's views and tracker, which are set in its onCreateView.
    	eventListFragment.onPageSelected();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.action_refresh) {
    		eventListFragment.refresh();
    	}else if (item.getItemId() == android.R.id.home){
    		finish();
    	}
    	// Returns true for every item, so all selections count as handled, even ones neither
    	// branch matches.
    	return true;
    }
}
