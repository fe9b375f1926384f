/*
 * Hosts a BlogsFragment under a colored toolbar, optionally inside a sliding mini-player panel.
 * onCreate picks the layout from the bMiniPlayer flag, tints the bars from preferences, passes the
 * category extras to the fragment and adds the fragment to the matching container. After that,
 * onStart and the refresh menu item drive the fragment.
 */
package com.lorrolor;

import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

@SuppressWarnings("deprecation")
public class BlogsActivity extends BVActivity {

    private BlogsFragment blogsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the flag is "Y", the toolbar layout is inflated into the sliding panel at index 0
        // and given id MAIN_LAYOUT_ID, the id the fragment transaction below targets.
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_with_toolbar, layout, false);
            view.setId(MAIN_LAYOUT_ID);
            layout.addView(view, 0);
        } else {
            // Without the mini player, the fragment goes into R.id.mainFrame from this layout.
            setContentView(R.layout.activity_with_toolbar);
        }

        // Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getResources().getString(R.string.tabPhotos));

        // Change action bar color
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String strPrimaryColor = mPrefs.getString("OWNER_PRIMARYCOLOR", "");

        // An empty stored value means no owner color is set, so the color resource is used; it
        // still carries its '#'.
        if (strPrimaryColor.equalsIgnoreCase("")) {
            strPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        }

        if (!strPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Stripping '#' and adding it back accepts both "3F51B5" and "#3F51B5". A value
                // that parseColor rejects is caught, and the theme colors stay.
                strPrimaryColor = strPrimaryColor.replace("#","");

                // Change action bar color
                actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + strPrimaryColor)));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + strPrimaryColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        blogsFragment = new BlogsFragment();
        // The category id and text are set on the fragment before it is committed, and only when
        // they are present and non-empty. An empty extra therefore leaves the fragment's defaults
        // in place.
        if(getIntent().getExtras()!=null) {
            String strCategory = getIntent().getExtras().getString("categoryid");
            if(strCategory!=null && !strCategory.equalsIgnoreCase("")) {
                Log.i(getClass().getSimpleName(), "Set Category = " + strCategory);

                blogsFragment.setCategoryId(strCategory);
            }
            String strCategoryText = getIntent().getExtras().getString("categorytext");
            if(strCategoryText!=null && !strCategoryText.equalsIgnoreCase("")) {
                Log.i(getClass().getSimpleName(), "Set Action Bar Text = " + strCategoryText);
                blogsFragment.setCategory(strCategoryText);
            }
        }
        // commit schedules the add, so the fragment is attached after this call rather than during
        // it.
        int frameId = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ? MAIN_LAYOUT_ID : R.id.mainFrame;
        if (fm.findFragmentById(frameId) instanceof BlogsFragment) {
            blogsFragment = (BlogsFragment) fm.findFragmentById(frameId);
        } else {
            ft.add(frameId, blogsFragment).commit();
        }

        // initialize mini player
        if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // When a player is already open, the mini player is loaded as soon as the screen is
            // created.
            if (MediaPlayerService.getInstance().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another activity, so the fragment is told
        // it is visible each time. onCreate has always set blogsFragment by this point.
        blogsFragment.onPageSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Refresh is handed to the fragment, since the activity holds no data of its own.
            blogsFragment.refresh();
        }

        if (id == android.R.id.home) {
            finish();
        }
        // Every item press is reported as handled.
        return true;
    }

}
