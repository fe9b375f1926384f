/*
 * Runs the app's main screen. On creation it picks a layout, optionally placing the main layout
 * inside a sliding panel with a mini player, and colours the toolbar from stored owner settings.
 * It then writes request URLs and start-up state to shared preferences and to the FeedAccount
 * singleton, builds four fixed tabs and starts background services. setTabs rebuilds the pager and
 * tab strip and runs again when a login completes or on logout. The tab name list it fills is what
 * menu building, refresh, the selection callbacks and scroll-to-top look up by the selected
 * position, and the tab fragments are cached in static fields so all of these reach the same
 * instances.
 */
package com.lorrolor.contraband;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.SearchFragment;
import com.lorrolor.ShareItem;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.account.LoginTask;
import com.lorrolor.auto.AutoMediaService;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.SavedFragment;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.photo.FeedAccount;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.video.YoutubeGridFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the LoginTask delegate so a finished login rebuilds the tabs. MAIN_LAYOUT_ID,
 * initMiniPlayer and myTracker are not declared in this class and come from outside it.
 */
@SuppressLint("NewApi") public class MainActivity extends BVActivity implements LoginTask.LoginTaskDelegate {

    /**
     * Reassigned on every setTabs call; the tab listener and menu code read whichever pager is
     * current.
     */
    private ViewPager pager;
    private TabLayout mTabLayout;
    /**
     * Tab names in pager order. They are null until setTabs first runs, and every lookup by the
     * TabLayout's selected position indexes this list, so it must stay the same length and order
     * as the adapter's pages.
     */
    private List<String> aTabNames = null;

    /**
     * Filled lazily by getTabFragment, one per known tab name. Being static, they outlive this
     * activity instance and are handed out again to later instances. callPageSelected,
     * callPageUnselected and scrollToTop wrap their calls in try/catch.
     */
    private static SearchFragment searchFragment = null;
    private static YoutubeGridFragment youtubeGridFragment = null;
    private static SavedFragment savedFragment = null;
    private static MainFragment mainFragment = null;

    /**
     * Position last recorded by onTabSelected; onTabReselected compares against it. It starts at
     * 0, matching the first tab that setTabs shows as selected.
     */
    private int iCurrentTab = 0;

    /**
     * Item ids for the overflow submenu built in onCreateOptionsMenu and matched in
     * onOptionsItemSelected; they must differ from each other and from the submenu's own id of 1.
     */
    private static final int TWITTER_ID = 1235;
    private static final int RATE_APP_ID = 1236;
    private static final int RECOMMEND_ID = 1237;
    private static final int HOME_MENU_ID = 1238;

    /**
     * The steps run in a fixed order. The content view must be set before the toolbar and pager
     * are looked up, and FeedAccount's base context must be set before the restart PendingIntent
     * is built from it. If getFilesDir() is null the method returns before tabs, preference
     * updates, the permission request and services, leaving aTabNames null.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* For Android Auto - Validate Permission and Register */
        if (this.getResources().getString(R.string.android_auto_enabled).equalsIgnoreCase("Y")) {
            // Runs only when the android_auto_enabled string resource is Y, compared without
            // regard to case.
            AutoMediaService.ValidateAndroidAutoService(this);
        }

        /* Mini Player Mode */
        if (this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            // The sliding layout becomes the root. The main layout is inflated with attachToRoot
            // false so it can receive MAIN_LAYOUT_ID before being added at index 0, the position
            // the sliding panel layout treats as main content, ahead of the panel child.
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout mSlidingUpPanelMini = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View activityView = inflater.inflate(R.layout.main, mSlidingUpPanelMini, false);
            activityView.setId(MAIN_LAYOUT_ID);
            mSlidingUpPanelMini.addView(activityView, 0);
            initMiniPlayer();
        } else {
            setContentView(R.layout.main);
        }

        // Stores the request URLs in default preferences each time the main screen is created,
        // before anything below runs.
        setBlogsURL();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The header logo is shown as an icon that does not act as a home button;
        // android.R.id.home is still handled in onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.header_logo);

        // Set Header Font
        if (!this.getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
            SpannableString s = new SpannableString(this.getResources().getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this, this.getResources().getString(R.string.headerFont)), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Update the action bar title with the TypefaceSpan instance
            actionBar.setTitle(s);
        } else {
            actionBar.setTitle(this.getResources().getString(R.string.app_name));
        }

        // Set Action Bar Color
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored owner colour wins over the resource default. Any # is stripped and exactly one
        // is added back, so 'ff0000' and '#ff0000' both parse as #ff0000.
        String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        if (sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = this.getResources().getString(R.color.action_bar_bg_color);
        }
        if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            // A colour string that Color.parseColor rejects throws; the exception is printed and
            // the toolbar and status bar keep their theme colours.
            try {
                sPrimaryColor = sPrimaryColor.replace("#", "");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));
                // Set Status Bar Color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set Second Color to Default only if it's blank
        String mSecColor = prefs.getString("OWNER_SECCOLOR", "");
        // Seeds the default only when nothing is stored, so a colour saved earlier is kept.
        // setTabs and onTabSelected prepend # to this value, so it is kept as bare hex.
        if (mSecColor.equalsIgnoreCase("")) {
            SharedPreferences.Editor mEditor = prefs.edit();
            mEditor.putString("OWNER_SECCOLOR", this.getResources().getString(R.string.owner_sec_color));
            mEditor.apply();
        }

        // Gives the singleton a context; the PendingIntent below is created from the context read
        // back from it.
        FeedAccount.getInstance().setBaseContext(this);

        // The launching intent is copied with NEW_TASK and CLEAR_TASK, so firing it starts this
        // activity fresh in a new task. FLAG_CANCEL_CURRENT drops any earlier matching
        // PendingIntent with request code 0, so the stored one carries the current intent's
        // extras.
        Intent crashIntent = new Intent(getIntent());
        crashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(FeedAccount.getInstance().getBaseContext(), 0,
                crashIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        com.lorrolor.photo.FeedAccount.getInstance().setCrashIntent(pendingIntent);

        // A named preferences file, separate from the default preferences used elsewhere in this
        // class.
        SharedPreferences settings = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String sLastUpdate = settings.getString("lastUpdate", null);

        if (this.getFilesDir() == null) {
            return;
        }
        FeedAccount.getInstance().setLastUpdate(sLastUpdate, null);
        // The cache lives at <filesDir>/cache.
        FeedAccount.getInstance().setSaveFileDir(this.getFilesDir().getAbsolutePath() + File.separator + "cache");

        // Set Tabs
        setTabs(false);

        SharedPreferences.Editor editor = prefs.edit();

        // Register for Notifications
        String sPushEnabled = prefs.getString("PUSH_REGISTERED", "");
        String sRefreshContent = prefs.getString("PREF_REFRESH_CONTENT", "");
        // Runs while PUSH_REGISTERED is unset and refresh has not been set to 0. Devices whose
        // manufacturer is not amazon store -1 and request an instance id, so this repeats on each
        // launch until PUSH_REGISTERED is stored. Devices whose manufacturer is amazon store 0, so
        // on their second launch the test fails and the block is skipped.
        if (sPushEnabled.equalsIgnoreCase("") && !sRefreshContent.equalsIgnoreCase("0")) {
            if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                editor.putString("PREF_REFRESH_CONTENT", "-1");
                editor.commit();

                // The returned task is not kept; the call only starts asynchronous id retrieval.
                FirebaseInstanceId.getInstance().getInstanceId();

            } else {
                editor.putString("PREF_REFRESH_CONTENT", "0");
                editor.commit();
            }
        }

        // Mark received push notification in settings
        editor.putString("PUSH_RECEIVED", "N");
        // commit writes synchronously, so the reset is on disk before the services below start.
        editor.commit();

        // Get tracker for Google Analytics
        myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        // Runtime permissions exist from API 23. Request code 100 is the one
        // onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
        }

        // Start downloading saved songs, if service hasn't been already been started
        if (!isMyServiceRunning(SongDownloaderService.class)) {
            // Start the download service
            Intent intent = new Intent(this, SongDownloaderService.class);
            // The running-service check means a live downloader is not sent another start command
            // each time the activity is created.
            startService(intent);
        }
        // Poll for new content (PushService stops at once when the refresh setting is off)
        if (!isMyServiceRunning(com.lorrolor.PushService.class)) {
            startService(new Intent(this, com.lorrolor.PushService.class));
        }

    }

    /**
     * Built from the selected tab's name and rebuilt by supportInvalidateOptionsMenu on each tab
     * selection. A name matches a list when the name followed by a comma appears anywhere in it.
     * Of the four tabs setTabs builds, only videosgrid matches the first list (saved and search
     * items, each behind its own flag), and none matches the refresh list, radio or twitter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout
                .getSelectedTabPosition()) + ",")) {
            if (this.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
                inflater.inflate(R.menu.saved_menu, menu);
            }
        }

        if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout
                .getSelectedTabPosition()) + ",")) {
            if (this.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
                inflater.inflate(R.menu.search_menu, menu);
            }

        }
        if ("blogs,photos,videos,music,twitter,categories,blogs2,music2,music3,spreaker,videochannels,radiolist,videoembed,events,"
                .contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")) {
            inflater.inflate(R.menu.refresh_menu, menu);
        }
        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radio")) {
            inflater.inflate(R.menu.radio_menu, menu);
        }

        // Untitled submenu with id 1 shown as the overflow icon. It always holds at least the rate
        // item.
        SubMenu subMenu1 = menu.addSubMenu(Menu.NONE, 1, 1, null);

        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("twitter")) {
            subMenu1.add(0, TWITTER_ID, 1, this.getString(R.string.menu_twitter));
        }
        subMenu1.add(0, RATE_APP_ID, 1, this.getString(R.string.rate_app));
        // Unlike the other flags, this check is case-sensitive: recommend_app must be exactly Y.
        if (this.getString(R.string.recommend_app).equals("Y")) {
            subMenu1.add(0, RECOMMEND_ID, 1, this.getString(R.string.recommend_app));
        }

        MenuItem subMenu1Item = subMenu1.getItem();

        subMenu1Item.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
        // Always shown on the bar instead of folding into the system overflow.
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds the pager and tab strip once a login finishes, passing the login result on as
     * bLocal.
     */
    public void loginTaskComplete(Boolean bLoginValid, String aAccountName) {
        setTabs(bLoginValid);
    }

    /**
     * The order matters: the name list is built first, since the adapter's count and getItem read
     * it. Old fragments are detached and removed before the new adapter is installed. The
     * selection listener is set before the tabs get custom views.
     */
    public void setTabs(boolean bLocal) {
        Log.i(getClass().getSimpleName(), "MainActivity: setTabs");

        aTabNames = new ArrayList<String>();
        List<Integer> aTabIcons = new ArrayList<Integer>();

        aTabNames.add("main");
        aTabIcons.add(getTabIcon("main"));

        aTabNames.add("search");
        aTabIcons.add(getTabIcon("search"));

        aTabNames.add("videosgrid");
        aTabIcons.add(getTabIcon("videosgrid"));

        aTabNames.add("saved");
        aTabIcons.add(getTabIcon("saved"));

        // Have to remove fragments first, for when Account has changed
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The old pager lets go of its fragments (it detaches them) before they are removed, so none is taken up again by its tag
        ((ViewPager) findViewById(R.id.pager)).setAdapter(null);
        // getFragments can yield null when nothing was added, and entries in the list can be null,
        // so both are skipped.
        if (fragments != null) {
            Log.i(getClass().getSimpleName(), "List size: " + fragments.size());
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) != null) {
                    // Each removal is its own transaction, and commit only queues it.
                    getSupportFragmentManager().beginTransaction().remove(fragments.get(i)).commit();
                }
            }
            // Remove them now: the new pager below would otherwise take them up again before the removals run
            getSupportFragmentManager().executePendingTransactions();
        }

        pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        // With four tabs, a limit of 3 keeps every page's fragment alive whichever tab is shown;
        // on tab 0, pages 1 to 3 stay created.
        pager.setOffscreenPageLimit(3);

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per adapter page, which is why getTabAt(i) in the loop below exists for
        // each name. onTabSelected still calls pager.setCurrentItem itself.
        mTabLayout.setupWithViewPager(pager);

        mTabLayout.setBackground(ContextCompat
                .getDrawable(this, R.drawable.background_toolbar));

        // This is called when swiped
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // TabLayout reports the old tab as unselected before the new one as selected, so a
            // page's unselected hook runs before the next page's selected hook.
            public void onTabUnselected(TabLayout.Tab tab) {
                int iPosition = tab.getPosition();
                callPageUnselected(aTabNames.get(iPosition));
            }

            // Invalidates the menu, recolours every tab icon, moves the pager and notifies the
            // page, then records the position for onTabReselected.
            public void onTabSelected(TabLayout.Tab tab) {
                int iPosition = tab.getPosition();

                supportInvalidateOptionsMenu();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String mSecColor = prefs.getString("OWNER_SECCOLOR", "");

                // The selected icon is tinted with the second colour only when that colour is set,
                // is not ffffff, and bChangeTabColor is Y. Otherwise it keeps its previous filter.
                // With 'ff0000' and the flag Y, the selected icon becomes #ff0000 and all others
                // get tab_default_color.
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                    RelativeLayout tabItem = (RelativeLayout) mTabLayout.getTabAt(i).getCustomView();

                    // Tabs without a custom view are skipped
                    if (tabItem != null) {
                        ImageView imageView = (ImageView) tabItem.getChildAt(0);

                        if (i == iPosition) {
                            if (mSecColor != null && !mSecColor.equalsIgnoreCase("")) {
                                if (!mSecColor.equalsIgnoreCase("ffffff")) {
                                    if (MainActivity.this.getResources().getString(R.string.bChangeTabColor).equalsIgnoreCase("Y")) {
                                        imageView.setColorFilter(Color.parseColor("#" + mSecColor));
                                    }
                                }
                            }
                        } else {
                            imageView.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
                        }
                    }
                }

                // Failures in the pager or the page callback are printed, and iCurrentTab is still
                // updated below.
                try {
                    pager.setCurrentItem(iPosition);
                    callPageSelected(aTabNames.get(iPosition));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                iCurrentTab = iPosition;
            }

            // Scrolls only when the reselected tab is the one last recorded. Since iCurrentTab
            // starts at 0, reselecting the first tab before any selection also passes, and for
            // main scrollToTop does nothing.
            public void onTabReselected(TabLayout.Tab tab) {
                int iPosition = tab.getPosition();
                if (iPosition == iCurrentTab) {
                    scrollToTop(aTabNames.get(iPosition));
                }
            }
        });

        // Tab 0 starts as the selected tab, so only its icon gets the second colour. If that
        // colour fails to parse, the icon stays untinted, because the catch sets no filter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String mSecColor = prefs.getString("OWNER_SECCOLOR", "");

        int i = 0;
        for (String sTabName : aTabNames) {
            Log.i(getClass().getSimpleName(), "Add Tab: " + sTabName);

            ImageView img = new ImageView(this);

            // aTabIcons is filled in step with aTabNames, so index i gives this tab's icon.
            img.setImageDrawable(ContextCompat.getDrawable(this, aTabIcons.get(i)));
            // Make 1st tab color of the second color
            if (i == 0 && !mSecColor.equalsIgnoreCase("")) {
                try {
                    img.setColorFilter(Color.parseColor("#" + mSecColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                img.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
            }

            // Each tab view has a fixed width of tabIconSize and fills the tab's height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.tabIconSize),
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            Log.i(getClass().getSimpleName(), "Tab Icon Size: " + getResources().getDimension(R.dimen.tabIconSize));

            RelativeLayout relativeLayout = new RelativeLayout(MainActivity.this);
            relativeLayout.setGravity(Gravity.CENTER);

            Log.i(getClass().getSimpleName(), "Tab Icon Padding: " + this.getResources().getDimension(R.dimen.tabPadding));

            relativeLayout.setPadding(0, (int) getResources().getDimension(R.dimen.tabPadding), 0,
                    (int) getResources().getDimension(R.dimen.tabPadding));
            relativeLayout.setLayoutParams(layoutParams);
            relativeLayout.addView(img);

            // Replaces the default tab view created by setupWithViewPager; onTabSelected later
            // reads child 0 of this layout as the ImageView.
            mTabLayout.getTabAt(i).setCustomView(relativeLayout);

            i++;
        }
    }

    /**
     * Returns true for every item, including ones matched by no branch, marking all as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh)
            menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
        else if (item.getItemId() == R.id.action_home_menu || item.getItemId() == HOME_MENU_ID) {
            // Any failure to start a viewer for the stored link, such as no activity for it, is
            // printed and ignored.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String sLink = prefs.getString("OWNER_HOME_MENU_URL", "");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sLink)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (item.getItemId() == R.id.shareButtonMenu) {
            // Get Info from preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Shares the stored stream name and site URL with a header image from the radio
            // FeedAccount. The URL is blanked when bShareHideURLRadio is Y.
            String sStreamName = prefs.getString("OWNER_AUDIOSTREAMNAME", "");
            String sURL = "";
            sURL = prefs.getString("OWNER_SITE", "");
            if (this.getResources().getString(R.string.bShareHideURLRadio).equalsIgnoreCase("Y")) {
                sURL = "";
            }
            ShareItem shareItem = new ShareItem(this);
            shareItem.ShareDownloadImage(sStreamName, sURL, com.lorrolor.radio.FeedAccount.getHeaderURL());
        } else if (item.getItemId() == TWITTER_ID) {
            // Twitter Page
            String sTwitterHandle = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The resource handle is the default when no owner handle is stored; null or empty
            // values become empty. The handle only fills the dialog text, and TwitterAPI picks the
            // profile to open.
            sTwitterHandle = prefs.getString("OWNER_TWITTER", this.getResources().getString(R.string.twitter));
            if (sTwitterHandle == null || sTwitterHandle.equalsIgnoreCase("")) {
                sTwitterHandle = "";
            }
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            AlertDialog.Builder alertDialogBuilder;
            // The Material light alert theme exists only from API 21.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alertDialogBuilder = new AlertDialog.Builder(this);
            }
            alertDialogBuilder
                    .setTitle("Notice")
                    .setMessage("Would you like to open @" + sTwitterHandle + "'s Twitter page?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TwitterAPI.openTwitterProfilePage(MainActivity.this);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel only dismisses the dialog.
                public void onClick(DialogInterface dialog, int id) {
                }
            }).show();

        } else if (item.getItemId() == RATE_APP_ID) {
            rateApp();
        } else if (item.getItemId() == RECOMMEND_ID) {
            // Send email
            String sBody = "You should try " + this.getResources().getString(R.string.app_name)
                    + " mobile app!  You can download it for free here:\n\nhttp://appmaker.example/"
                    + this.getResources().getString(R.string.username) + "\n\nReply if you have any questions.";
            // The recipient is left empty so the user picks one in the mail app; the
            // recommendation is logged as an analytics event.
            sendEmail("", "Cool App by " + this.getResources().getString(R.string.app_name), sBody);
            myTracker.send(new HitBuilders.EventBuilder().setCategory(this.getResources().getString(R.string.app_name))
                    .setAction("Recommend").setLabel(null).build());
        } else if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, com.lorrolor.SearchActivity.class));
        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(this, com.lorrolor.music.SavedActivity.class));
        } else if (item.getItemId() == R.id.action_donate) {
            startActivity(new Intent(this, DonationActivity.class));
        } else if (item.getItemId() == R.id.logoutButtonMenu) {
            // Logs out, then rebuilds the tabs so pages from the old session are removed from the
            // FragmentManager.
            LoginTask logOnTask = new LoginTask(this, this, true);
            logOnTask.logout();
            // Reset Tabs
            setTabs(false);
        }

        return true;
    }

    /**
     * Takes a View so a layout can use it as a click handler; it refreshes the same way as the
     * refresh menu item.
     */
    public void refresh(View v) {
        menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
    }

    /**
     * Only the videosgrid tab refreshes; any other name does nothing.
     */
    private void menuRefresh(String sTabName) {
        if (sTabName.equalsIgnoreCase("videosgrid")) {
            youtubeGridFragment.refresh();
        }
    }

    /**
     * FragmentPagerAdapter tags each page fragment by pager id and position and calls getItem only
     * when no fragment with that tag is attached. That is why setTabs removes old fragments before
     * installing a new adapter.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // An index past the list returns the fallback, a new blank Fragment.
            if (aTabNames.size() > index) {
                return getTabFragment(aTabNames.get(index), index);
            } else {
                return getTabFragment("", 0);
            }

        }

        @Override
        public int getCount() {
            return aTabNames.size();
        }

    }

    /**
     * Creates one static instance per known name on first use and returns that same instance each
     * time; an unknown name gets a new empty Fragment on every call.
     */
    private Fragment getTabFragment(String sTab, int id) {

        if (sTab.equalsIgnoreCase("main")) {
            if (mainFragment == null) {
                mainFragment = new MainFragment();
            }
            return mainFragment;

        } else if (sTab.equalsIgnoreCase("search")) {
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
            }
            return searchFragment;
        } else if (sTab.equalsIgnoreCase("videosgrid")) {
            if (youtubeGridFragment == null) {
                youtubeGridFragment = new YoutubeGridFragment();
            }
            return youtubeGridFragment;
        } else if (sTab.equalsIgnoreCase("saved")) {
            if (savedFragment == null) {
                savedFragment = new SavedFragment();
            }
            return savedFragment;
        } else {
            return new Fragment();
        }

    }

    /**
     * Dispatches by tab name. Exceptions, for example from a fragment that is still null, are
     * printed so tab switching carries on.
     */
    private void callPageUnselected(String sTab) {
        try {
            if (sTab.equalsIgnoreCase("main")) {
                mainFragment.onPageUnselected();
            } else if (sTab.equalsIgnoreCase("search")) {
                searchFragment.onPageUnselected();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.onPageUnselected();
            } else if (sTab.equalsIgnoreCase("saved")) {
                savedFragment.onPageUnselected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirror of callPageUnselected for the newly shown page, with the same exception handling.
     */
    private void callPageSelected(String sTab) {
        try {
            if (sTab.equalsIgnoreCase("main")) {
                mainFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("search")) {
                searchFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.onPageSelected();
            } else if (sTab.equalsIgnoreCase("saved")) {
                savedFragment.onPageSelected();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown names fall back to the launcher icon.
     */
    private Integer getTabIcon(String sTab) {
        if (sTab.equalsIgnoreCase("main")) {
            return R.drawable.tab_icon_main;
        } else if (sTab.equalsIgnoreCase("search")) {
            return R.drawable.tab_icon_main_search;
        } else if (sTab.equalsIgnoreCase("videosgrid")) {
            return R.drawable.tab_icon_main_videos;
        } else if (sTab.equalsIgnoreCase("saved")) {
            return R.drawable.tab_icon_main_saved;
        } else {
            return R.drawable.ic_launcher;
        }
    }

    /**
     * The main tab deliberately does nothing; other unknown names also do nothing.
     */
    private void scrollToTop(String sTab) {
        try {
            if (sTab.equalsIgnoreCase("main")) {
                // Don't Do Anything
            } else if (sTab.equalsIgnoreCase("videosgrid")) {
                youtubeGridFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("search")) {
                searchFragment.scrollToTop();
            } else if (sTab.equalsIgnoreCase("saved")) {
                savedFragment.scrollToTop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message/rfc822 type steers the chooser towards mail apps. With an empty recipient,
     * EXTRA_EMAIL is set to a string rather than an array.
     */
    private void sendEmail(String sTo, String header, String body) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (!sTo.equals("")) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sTo});
        } else {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, header);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(sendIntent, "Send email..."));
    }

    public void launchURL(String sURL) {
        if (!(sURL.startsWith("http://") || sURL.startsWith("https://") || sURL.startsWith("amzn://"))) {
            sURL = "http://" + sURL;
        }
        Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sURL)));
    }

    /**
     * Each parameter is added with a leading &, so url_getBlogs is expected to end inside an
     * existing query. Both URLs are stored in default preferences under URL_GETBLOGS and
     * URL_GETLATESTBLOGID.
     */
    public void setBlogsURL() {
        String sBlogs;
        String sLatestBlogID;
        // 1.) URL_GETBLOGS
        sBlogs = new String(this.getResources().getString(R.string.url_getBlogs));
        sBlogs += "&id=" + this.getResources().getString(R.string.userid);
        // 2.) UserName
        sBlogs += "&username=" + this.getResources().getString(R.string.username);
        // When os.name is qnx only device=1 is added. Otherwise the device code is 4 for
        // manufacturer amazon and 2 for all others, followed by pin, version, model, os and
        // carrier.
        if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
            // 3.) Device type only
            sBlogs += "&device=1";
        } else {
            // 3.) Device type
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                sBlogs += "&device=4";
            } else {
                sBlogs += "&device=2";
            }
            // 4.) Device ID
            sBlogs += "&pin=" + this.getDeviceId_2();

            String str = this.getVersionName();
            // 5.) App Version
            sBlogs += "&version=" + str;
            // 6.) Phone Model
            try {
                // The model is URL-encoded because it may contain spaces, so 'Pixel 3' becomes
                // 'Pixel+3'. If encoding throws, the model parameter is left out.
                sBlogs += "&model=" + URLEncoder.encode(android.os.Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 7.) OS Version
            sBlogs += "&os=" + android.os.Build.VERSION.RELEASE;

            // 8.) Carrier Name
            sBlogs += "&carrier=" + getCarrier();
        }

        Log.i(getClass().getSimpleName(), "Blogs XML URL: " + sBlogs);

        sLatestBlogID = new String(this.getResources().getString(R.string.url_getLatestBlogID));

        // String.replace substitutes every occurrence of each placeholder, not just the first.
        sLatestBlogID = sLatestBlogID.replace("USERID", getResources().getString(R.string.userid));
        sLatestBlogID = sLatestBlogID.replace("USERNAME", getResources().getString(R.string.username));

        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + sLatestBlogID);

        // Add To preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("URL_GETBLOGS", sBlogs);
        prefsEditor.putString("URL_GETLATESTBLOGID", sLatestBlogID);
        prefsEditor.commit();
    }

    // Device identifier, falling back to the serial number and then the Wi-Fi MAC address
    private String getDeviceId_2() {
        // Empty means unknown, and each later source is tried only when the earlier one gave null
        // or empty.
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Exceptions from getDeviceId, such as a SecurityException without phone-state
            // permission, are printed and fall through to the serial.
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceId == null || deviceId.equals(""))
            deviceId = Build.SERIAL;
        if (deviceId == null || deviceId.equals("")) {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            deviceId = info.getMacAddress();
        }
        return deviceId;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getVersionName() {
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the URL-encoded operator name, so 'My Carrier' becomes 'My+Carrier'. If the lookup
     * throws before assignment, it returns ''.
     */
    private String getCarrier() {
        String sCarrier = "";
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            sCarrier = manager.getNetworkOperatorName();
            sCarrier = URLEncoder.encode(sCarrier, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sCarrier;
    }

    /**
     * Handles only request code 100 from onCreate. The dialog appears only when the permission was
     * denied and the system still allows a rationale, which is not the case once the user has
     * chosen not to be asked again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder alertDialogBuilder;
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                        } else {
                            alertDialogBuilder = new AlertDialog.Builder(this);
                        }
                        alertDialogBuilder
                                .setTitle("Permissions Request")
                                .setMessage(this.getResources().getString(R.string.app_name) + " saves files locally for faster access and sharing photots.\n\nPlease turn on this permission in Settings.")
                                .setNegativeButton("Close", null)
                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A package: URI makes the settings screen open this app's
                                        // details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks a store link by platform. On qnx it uses the OWNER_BBWORLD id or a fallback page. When
     * the manufacturer is amazon it uses the amzn scheme with the OWNER_AMAZON id or the same
     * fallback. Otherwise it uses the store page for OWNER_PACKAGE, or com.lorrolor.<username>
     * when none is stored, so username demo gives id=com.lorrolor.demo. The event is logged after
     * the launch.
     */
    public void rateApp() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));
        if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
            String bbID = prefs.getString("OWNER_BBWORLD", "");
            if (bbID != null && !bbID.equalsIgnoreCase("")) {
                launchURL("http://appworld.blackberry.com/webstore/content/" + bbID);
            } else {
                launchURL("http://appmaker.example/" + this.getResources().getString(R.string.username));
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            String amazonID = prefs.getString("OWNER_AMAZON", "");
            if (amazonID != null && !amazonID.equalsIgnoreCase("")) {
                launchURL("amzn://apps/android?asin=" + amazonID);
            } else {
                launchURL("http://appmaker.example/" + this.getResources().getString(R.string.username));
            }
        } else {
            String package_name = prefs.getString("OWNER_PACKAGE", "");
            if (package_name == null || package_name.equalsIgnoreCase("")) {
                package_name = "com.lorrolor." + this.getResources().getString(R.string.username);
            }
            launchURL("https://play.google.com/store/apps/details?id=" + package_name);
        }
        // Log an Event
        myTracker.send(new HitBuilders.EventBuilder().setCategory(this.getResources().getString(R.string.app_name))
                .setAction("Rate This App").setLabel(null).build());
    }

    /**
     * Matches by class name against the running services. From API 26, getRunningServices returns
     * only the caller's own services, which is enough here because both services checked belong to
     * this app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
