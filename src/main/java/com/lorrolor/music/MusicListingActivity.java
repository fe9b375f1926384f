/*
 * Shows the music listing screen and hosts a MusicListingFragment configured from intent extras. A
 * string resource decides whether the toolbar layout is placed inside a sliding mini-player panel
 * or used directly, and the fragment is added to whichever container results. The title comes from
 * a resource unless an extra overrides it, and the toolbar and status bar are tinted from a saved
 * color preference with a resource fallback. onStart tells the fragment its page is selected, and
 * the refresh menu item forwards to the fragment.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MusicListingActivity extends BVActivity {
    private MusicListingFragment musicListingFragment;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In mini-player mode the toolbar layout is inflated into the sliding panel at index 0,
        // ahead of the panel's other children.
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout slidingPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            LayoutInflater factory = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View acountLayout = factory.inflate(R.layout.activity_with_toolbar, slidingPanelLayout, false);
            // The fragment transaction below adds into this same id, so the two values must match.
            acountLayout.setId(MAIN_LAYOUT_ID);
            slidingPanelLayout.addView(acountLayout, 0);
        }
        else {
            setContentView(R.layout.activity_with_toolbar);
        }
        String title = this.getResources().getString(R.string.tabMusic);
        // A "title" extra replaces the default tab title.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("title") != null){
            title = this.getIntent().getExtras().getString("title");
        }
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default sends the code to the resource color fallback further down.
        String hexColor = sharedPreferences.getString("OWNER_PRIMARYCOLOR", "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        int frameId = this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ? MAIN_LAYOUT_ID : R.id.mainFrame;
        musicListingFragment = (MusicListingFragment) fm.findFragmentById(frameId);
        if (musicListingFragment == null) {
            musicListingFragment = new MusicListingFragment();
            transaction.add(frameId, musicListingFragment).commit();
        }
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // Reopens the mini player when the service reports it open, passing false so playback
            // is not started.
            if (MediaPlayerService.getInstance().isPlayerOpen()) {
                loadMiniPlayer(false, true);
            }
        }
        musicListingFragment.setActionBarTitle(title);
        if (this.getIntent().getExtras() != null) {
            String bSecondTab = this.getIntent().getExtras().getString("bSecondMusicTab");
            if (bSecondTab != null) {
                Log.i(getClass().getSimpleName(), "bSecondMusicTab: " + bSecondTab);
                // Matched case-sensitively against "Y", unlike bRemoveRegHeader, which ignores
                // case; a match also replaces the title with the second tab's name.
                if (bSecondTab.equals("Y")) {
                    musicListingFragment.setSecondMusicTab(true);
                    title = this.getResources().getString(R.string.SecondMusicTabName);
                    musicListingFragment.setActionBarTitle(title);
                }
            }
            String bRemoveRegHeader = this.getIntent().getExtras().getString("bRemoveRegHeader");
            if (bRemoveRegHeader != null) {
                Log.i(getClass().getSimpleName(), "bRemoveRegHeader: " + bRemoveRegHeader);
                if (bRemoveRegHeader.equalsIgnoreCase("Y")) {
                    musicListingFragment.setRemoveRegHeader(true);
                }
            }

            String dictKey = this.getIntent().getExtras().getString("dictKey");
            if (dictKey != null) {
                Log.i(getClass().getSimpleName(), "dictKey: " + dictKey);
                musicListingFragment.setDictKey(dictKey);
            }
            String dictSource = this.getIntent().getExtras().getString("dictSource");
            if (dictSource != null) {
                Log.i(getClass().getSimpleName(), "dictSource: " + dictSource);
                musicListingFragment.setDictSource(dictSource);
            }
            // Uses music_listing_row when the extra is absent.
            int rowAdapter = this.getIntent().getExtras().getInt("rowAdapter",R.layout.music_listing_row);
            musicListingFragment.setRowAdapter(rowAdapter);
        }

        if (hexColor == null || hexColor.equalsIgnoreCase("")){
            hexColor = this.getResources().getString(R.color.action_bar_bg_color);
        }

        if (hexColor != null && !hexColor.equalsIgnoreCase("")) {
            try {
                // Strips any '#' and adds one back, so "1A2B3C" and "#1A2B3C" both parse as
                // "#1A2B3C".
                hexColor = hexColor.replace("#","");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + hexColor)));

                // Status bar coloring needs API 21, so older devices only get the toolbar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.setStatusBarColor(Color.parseColor("#" + hexColor));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, not only after onCreate.
        musicListingFragment.onPageSelected();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the fragment's list, and home finishes the activity; every item returns
        // true, marking it handled.
        if (item.getItemId() == R.id.action_refresh) {
            musicListingFragment.refresh();
        } else if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }
}
