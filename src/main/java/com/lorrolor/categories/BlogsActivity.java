/*
 * Shows one swipeable tab page per blog feed item, starting at the item FeedAccount has selected.
 * The page can be embedded in a sliding mini-player layout when the bMiniPlayer resource is "Y".
 * onCreate themes the action bar and status bar from a stored primary colour. It then wires a
 * TabLayout to a ViewPager whose adapter creates a BlogsFragment for each remaining item.
 * Fragments are collected in the static aTabs list. A tab selection notifies the fragment the
 * adapter holds for that position.
 */
package com.lorrolor.categories;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.BVActivity;
import com.lorrolor.BlogsFragment;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class BlogsActivity extends BVActivity {
  private static List<String> tabTitles;
  private TabLayout mTabLayout;
  private ViewPager pager;
  private int iCurIndex = 0;
  /**
   * Static, but reset to a new list on every onCreate. The adapter appends to it each time it
   * creates a page.
   */
  private static List<com.lorrolor.BlogsFragment> aTabs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
      setContentView(R.layout.view_with_mini_player);
      SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
      // The blog content is inflated into the sliding panel at child index 0, ahead of the
      // mini-player views added to that layout.
      View mContent = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.blog_container, slidingUpPanelLayout, false);
      mContent.setId(MAIN_LAYOUT_ID);
      slidingUpPanelLayout.addView(mContent, 0);
    } else {
      setContentView(R.layout.blog_container);
    }

    aTabs = new ArrayList<BlogsFragment>();

    setSupportActionBar((Toolbar) findViewById(R.id.toolbarCommon));
    ActionBar ab = getSupportActionBar();
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    ab.setTitle("Main");
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
    Log.i(getClass().getSimpleName(), "Primary Color: " + sPrimaryColor);

    if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
      // Falls back to the colour resource, read as a string, when no owner colour is stored.
      sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
    }

    if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
      try {
        // Removing any '#' and adding one back lets both "RRGGBB" and "#RRGGBB" parse the same
        // way. A value that cannot be parsed is caught, and the bar keeps its default background.
        sPrimaryColor = sPrimaryColor.replace("#", "");
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
            + sPrimaryColor)));

        // The status bar colour can only be set on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
          if (getWindow() != null) {
            getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
          }
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    tabTitles = new ArrayList<String>();

    for (int ii = 0; ii < FeedAccount.getInstance().getTitleArray().length; ii++) {
      tabTitles.add(FeedAccount.getInstance().getTitleArray()[ii]);
    }

    pager = (ViewPager) findViewById(R.id.pager);

    pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
    // Keeps up to two pages on each side of the current one alive, so their fragments are not
    // rebuilt on every swipe.
    pager.setOffscreenPageLimit(2);
    mTabLayout = (TabLayout) findViewById(R.id.tabs);
    mTabLayout.setSelectedTabIndicatorHeight(0);

    mTabLayout.setupWithViewPager(pager);
    mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        int iIndex = tab.getPosition();
        pager.setCurrentItem(iIndex);
        BlogsActivity.this.supportInvalidateOptionsMenu();
        // Tells the fragment the adapter holds for this position that it is now shown, and skips
        // a page that is not a BlogsFragment.
        pager.getAdapter().startUpdate(pager);
        Object oPage = pager.getAdapter().instantiateItem(pager, iIndex);
        pager.getAdapter().finishUpdate(pager);
        if(oPage instanceof BlogsFragment) {
          ((BlogsFragment) oPage).onPageSelected();
        }
        Log.i(getClass().getSimpleName(), "onTabSelected");
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources()
        .getString(R.color.action_bar_tab_bg_color))));

    if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
      initMiniPlayer();
      
      // The mini player is only loaded when the player service reports that a player is already
      // open.
      if(MediaPlayerService.getInstance().isPlayerOpen()) {
        loadMiniPlayer(false, true);
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    // Returns true for every item, so all menu selections are treated as handled; only home does
    // anything, which is to close the activity.
    return true;
  }

  public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      // Page positions start at the selected feed item. With selection index 2, page 0 shows item
      // 2 and page 1 shows item 3. Only page 0 is flagged as the first page.
      iCurIndex = FeedAccount.getInstance().getSelectionIndex() + index;


        if (iCurIndex < FeedAccount.getInstance().getItemIDArray().length) {

            com.lorrolor.BlogsFragment blogsFragment = new com.lorrolor.BlogsFragment(index == 0, iCurIndex);
            aTabs.add(blogsFragment);
            return blogsFragment;
        } else {

            // A position past the end of the item array gets an empty placeholder Fragment.
            return new Fragment();
        }
    }

    @Override
    public int getCount() {
      // Counts the items from the selection onward. For example, 5 items with selection index 2
      // give 3 pages.
      return FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex();
    }

    @Override
    public CharSequence getPageTitle(int index) {
      return tabTitles.get(FeedAccount.getInstance().getSelectionIndex() + index);
    }

  }

}
