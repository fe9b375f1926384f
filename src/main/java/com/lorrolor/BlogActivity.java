/*
 * Shows a swipeable pager of blog posts that starts at the feed's selection index and has one page
 * for each remaining item, with a tab strip and an action bar coloured from preferences. onCreate
 * chooses one of two layouts from a string resource, and in the mini-player case nests the blog
 * container inside a sliding panel, then wires up the ViewPager, its adapter and the TabLayout.
 * The adapter records each BlogFragment it creates or restores in the static aTabs list, so that
 * selecting a tab can call onPageSelected on the matching fragment. The share action reads the
 * feed's current index, which BlogFragment.onPageSelected sets.
 */
package com.lorrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class BlogActivity extends BVActivity {

    private ViewPager pager;
    private static List<String> tabTitles;
    /**
     * Indexed by pager position; a slot stays null until the adapter creates or restores the
     * fragment for it.
     */
    private static List<BlogFragment> aTabs;
    private TabLayout mTabLayout;
    /**
     * Holds the feed index most recently computed in getItem; nothing else writes it.
     */
    private int iCurIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource is matched case-insensitively against "Y", and the same flag decides below
        // whether the mini player is initialised.
        String bShowMiniPlayer = getResources().getString(R.string.bMiniPlayer);
        if (bShowMiniPlayer.equalsIgnoreCase("Y"))
        {
            setContentView(R.layout.view_with_mini_player);

            SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated against the panel for its layout params but not attached, then
            // given MAIN_LAYOUT_ID and inserted at position 0, ahead of the panel's existing
            // children.
            View scollView = inflater.inflate(R.layout.blog_container, slidingPanel, false);
            scollView.setId(MAIN_LAYOUT_ID);
            slidingPanel.addView(scollView, 0);
        }
        else
            setContentView(R.layout.blog_container);

        // Recreated on every onCreate, so no fragment from an earlier activity instance is left in
        // the list.
        aTabs = new ArrayList<BlogFragment>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(FeedAccount.getInstance().getBlogTitle());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sColor = sharedPref.getString("OWNER_PRIMARYCOLOR", "");
        // An empty or missing preference falls back to the resource colour.
        if ( (sColor == null) || (sColor.equalsIgnoreCase("")))
            sColor = getResources().getString(R.color.action_bar_bg_color);

        if ((sColor != null) && (!sColor.equalsIgnoreCase("")))
        {
            try {
                // Any '#' is removed and then one is prefixed, so "FF0000" and "#FF0000" both
                // parse; a value that fails to parse is printed and the default bar colours stay.
                sColor = sColor.replace("#", "");
                ab.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#" + sColor)));
                // Setting the status bar colour is only possible from Lollipop onwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    getWindow().setStatusBarColor(android.graphics.Color.parseColor("#" + sColor));
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        tabTitles = new ArrayList<String>();
        // With no title array, tabTitles stays empty.
        if (FeedAccount.getInstance().getTitleArray() != null)
        {
            for (int i=0; i<FeedAccount.getInstance().getTitleArray().length; i++)
            {
                tabTitles.add( FeedAccount.getInstance().getTitleArray()[i]);
            }
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(pager);
        // The listener moves the pager itself and rebuilds the options menu for the newly selected
        // page.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                pager.setCurrentItem(pos);
                supportInvalidateOptionsMenu();

                // Guards against positions the adapter has not filled yet, whether past the end of
                // the list or holding a null slot.
                if (pos < aTabs.size() && aTabs.get(pos) != null)
                    aTabs.get(pos).onPageSelected();

                Log.i(this.getClass().getSimpleName(), "onTabSelected");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Drawable myDrawable = new ColorDrawable(android.graphics.Color.parseColor(getResources().getString(R.color.action_bar_tab_bg_color)));
        getSupportActionBar().setStackedBackgroundDrawable(myDrawable);
        if (bShowMiniPlayer.equalsIgnoreCase("Y"))
        {
            initMiniPlayer();
            // The mini player is loaded only if the service reports that a player is already open.
            if (MediaPlayerService.getInstance().isPlayerOpen())
                loadMiniPlayer(false, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater headerMenuInflater = getMenuInflater();
        headerMenuInflater.inflate(R.menu.blog_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.shareButtonMenu)
        {
            String strImage;
            // Uses the index that the visible fragment published through onPageSelected; "-s.jpg"
            // becomes ".jpg", so "photo-s.jpg" is shared as "photo.jpg".
            strImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getCurrentIndex()];
            strImage = strImage.replace("-s.jpg", ".jpg");

            ShareItem shareItem = new ShareItem(this);
            shareItem.ShareDownloadImage(
                    FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getCurrentIndex()],
            FeedAccount.getInstance().getLinkArray()[FeedAccount.getInstance().getCurrentIndex()],
            strImage);
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else
            return true;
    }

    /**
     * Maps each pager position to a feed index offset by the selection index, and keeps aTabs in
     * step with the fragments in use.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int index) {
            Fragment fragment = null;

            // With selection index 3, position 2 shows feed item 5; a position that maps past the
            // item ID array gets an empty Fragment.
            iCurIndex =  FeedAccount.getInstance().getSelectionIndex() + index;
            if (iCurIndex < FeedAccount.getInstance().getItemIDArray().length) {
                BlogFragment blogFrag = new BlogFragment(iCurIndex);
                setTab(index, blogFrag);
                fragment = blogFrag;
            } else {
                fragment = new Fragment();
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can hand back a fragment that already exists in the
            // FragmentManager without calling getItem, so the tab list is filled here as well.
            Object item = super.instantiateItem(container, position);
            if (item instanceof BlogFragment)
                setTab(position, (BlogFragment) item);
            return item;
        }

        private void setTab(int position, BlogFragment frag) {
            // Pads with nulls up to the position, so with size 1 and position 3, three nulls are
            // added and slot 3 is then set.
            while (aTabs.size() <= position)
                aTabs.add(null);
            aTabs.set(position, frag);
        }

        @Override
        public int getCount() {
            if (FeedAccount.getInstance().getItemIDArray() == null)
                return 0;
            else
                return FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex();
        }
    }
}
