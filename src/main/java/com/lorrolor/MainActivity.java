/*
 * Runs the app's main screen: a toolbar, a tab strip and a swipe pager whose pages come from the
 * string resources tab1 to tab5 and are built by tab name into fragments. onCreate sets up the
 * layout, colors, preferences, login, push setup and background services. It then calls setTabs,
 * which fills parallel lists of tab names and icons and attaches a TabsPagerAdapter that asks
 * getTabFragment for each page. Fragments are cached in static fields, and the tab listener, menu
 * handlers and the refresh, scroll and selection dispatchers all reach a page through its field by
 * matching the tab name string. A login result or a logout calls setTabs again, which removes the
 * old fragments and rebuilds the tabs; the rest handles menu actions, the storage permission
 * answer and survey results.
 */
package com.lorrolor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrolor.account.LoginFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.auto.AutoMediaService;
import com.lorrolor.categories.CategoriesFragment;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.events.EventListActivity;
import com.lorrolor.events.EventListFragment;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.music.MusicListingFragment;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.photo.PhotoGalleryFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.RadioListFragment;
import com.lorrolor.radio.SpreakerFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.twitter.TwitterFragment;
import com.lorrolor.video.VideoChannelsListFragment;
import com.lorrolor.video.VideoEmbedFragment;
import com.lorrolor.video.VideoStreamingFragment;
import com.lorrolor.video.YoutubeGridFragment;
import com.lorrolor.video.YoutubeListFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.iid.FirebaseInstanceId;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the tab strip and the pager. It is also the LoginTask delegate, so a finished
 * login comes back through loginTaskComplete, which rebuilds the tabs.
 */
@SuppressLint("NewApi")
public class MainActivity extends BVActivity implements LoginTask.LoginTaskDelegate {

	/**
	 * Item ids for entries added in code to the overflow submenu. onOptionsItemSelected matches
	 * these same values next to the XML menu ids, so each must stay distinct from the others and
	 * from those ids.
	 */
	private static final int TWITTER_ID = 1235;
	private static final int RATE_APP_ID = 1236;
	private static final int RECOMMEND_ID = 1237;
	private static final int HOME_MENU_ID = 1238;
	private static final int MORE_ID = 1239;
	private static final int EVENTS_ID = 1240;
	/**
	 * Both view fields are reassigned on every setTabs rebuild. The menu code reads the selected
	 * page through mTabLayout.getSelectedTabPosition().
	 */
	private TabLayout mTabLayout;
	private ViewPager pager;
	/**
	 * Tab names in pager order, replaced by each setTabs call. Index i here is pager position i,
	 * and the menu, tab listener and adapter all look names up by that position. The list is null
	 * until setTabs first runs.
	 */
	private List<String> aTabNames = null;
	/**
	 * Position of the last selected tab. onTabReselected compares against it so that only a second
	 * tap on the same tab scrolls to the top.
	 */
	private int iCurrentTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize Android Auto
		if (getResources().getString(R.string.android_auto_enabled).equalsIgnoreCase("Y")) {
			AutoMediaService.ValidateAndroidAutoService(this);
		}
		// See if we have a Mini Player
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			// findViewById for the toolbar, tabs and pager works in both branches, because
			// R.layout.main ends up in the view tree either way. With the mini player it is
			// inflated without attaching (false), then added by hand at index 0 so it sits under
			// the sliding panel.
			setContentView(R.layout.view_with_mini_player);
			// Find the sliding up panel
			SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflate the main activity layout into the sliding panel
			View mainLayout = inflater.inflate(R.layout.main, slidingLayout, false);
			// Give the main view a fixed ID
			mainLayout.setId(MAIN_LAYOUT_ID);
			// This will add the main view below the sliding panel
			slidingLayout.addView(mainLayout, 0);
			// Get and set up the MINI_PLAYER controls
			initMiniPlayer();
		} else {
			// The default old way
			setContentView(R.layout.main);
		}

		// Set the main Blogs URL
		setBlogsURL();

		// Set our toolbar from xml.main now
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		// Set new action bar configuration
		ActionBar actionBar = getSupportActionBar();
		// The header logo is shown as the home icon without being made a clickable home button.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.header_logo);
		// When headerFont names a font, the app name is wrapped in a TypefaceSpan from 0 to
		// s.length(), so the whole title uses it. An empty headerFont keeps the default title
		// font.
		if(!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
			SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
			s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);
		} else {
			actionBar.setTitle(getResources().getString(R.string.app_name));
		}
		// We are setting the background color for the action bar, but we also need to set it for the status bar
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The owner's primary color from preferences wins over the bundled action_bar_bg_color.
		// The action bar gets it, and so does the status bar from Lollipop on.
		String sPrimary = prefs.getString("OWNER_PRIMARYCOLOR","");
		if(sPrimary.equalsIgnoreCase("")) {
			sPrimary = getResources().getString(R.color.action_bar_bg_color);
		}
		if(sPrimary != null && !sPrimary.equalsIgnoreCase("")) {
			try {
				// Every '#' is stripped and one put back, so 'ff0000' and '#ff0000' parse the
				// same. A value Color.parseColor rejects throws IllegalArgumentException, which is
				// caught below, and the bars then keep their theme color.
				sPrimary = sPrimary.replace("#", "");
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimary)));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimary));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Store the default secondary color if none is set yet
		String strSecondaryColor = prefs.getString("OWNER_SECCOLOR","");
		// The secondary color is seeded from owner_sec_color only while the key is unset, so an
		// owner value saved earlier is never overwritten. Tab tinting prepends '#' to this value,
		// so it is expected without one.
		if(strSecondaryColor == null || strSecondaryColor.equalsIgnoreCase("")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("OWNER_SECCOLOR", getResources().getString(R.string.owner_sec_color));
			editor.commit();
		}
		// Set the Base Context of the Application
		com.lorrolor.photo.FeedAccount.getInstance().setBaseContext(this);
		// Prepare a PendingIntent to register Crashes
		PendingIntent mPendingIntent = PendingIntent.getActivity(com.lorrolor.photo.FeedAccount.getInstance().getBaseContext(), 0, new Intent(getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_CANCEL_CURRENT);
		// The PendingIntent relaunches this activity with its original intent in a fresh task
		// (NEW_TASK plus CLEAR_TASK). FLAG_CANCEL_CURRENT replaces any matching one left from an
		// earlier launch before the singleton keeps it.
		com.lorrolor.photo.FeedAccount.getInstance().setCrashIntent(mPendingIntent);
		// Get Preferences file to store the last update check
		SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// The value is null when no update time was ever saved, and it is passed as is to
		// setLastUpdate.
		String lastUpdate = preferences.getString("lastUpdate", null);

		// Make sure we have files created in order to save the last Update
		if (getFilesDir() == null) {
			// Without a files directory onCreate stops here, so login, tabs, push setup, services
			// and the default tab are all skipped.
			return;
		}

		// Save the cache in the files directory
		com.lorrolor.photo.FeedAccount.getInstance().setLastUpdate(lastUpdate, null);
		// Cached data goes to a 'cache' subfolder of the app's private files directory.
		com.lorrolor.photo.FeedAccount.getInstance().setSaveFileDir(getFilesDir().getAbsolutePath() + File.separator + "cache");

		// Authenticate the User - Get Session ID
		if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
			// LoginTask runs asynchronously. The setTabs(false) call just after it builds tabs for
			// the logged-out state, and loginTaskComplete rebuilds them once the result arrives.
			new LoginTask(MainActivity.this, MainActivity.this, true).execute(getResources().getString(R.string.loginUrl));
		}

		// Define Toolbar Tabs
		setTabs(false);

		// See if we need to register for Push Notifications
		SharedPreferences.Editor editor = prefs.edit();
	    // Push setup runs only while PUSH_REGISTERED is empty and refresh is not switched off
	    // ('0'). On an Amazon device refresh becomes '0', so this test fails on every later
	    // launch. Elsewhere '-1' is written and the Firebase instance id is requested, and the
	    // test repeats on later launches for as long as PUSH_REGISTERED stays empty.
	    if(prefs.getString("PUSH_REGISTERED","").equalsIgnoreCase("") && !prefs.getString("PREF_REFRESH_CONTENT","").equalsIgnoreCase("0")) {
	    	// We need a special condition for our Kindle Apps
	        if(!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
		        // Set the Refresh Content to -1 to init the Push Notification Service
		        editor.putString("PREF_REFRESH_CONTENT", "-1");
		        editor.commit();
				// Request the Firebase instance ID
				FirebaseInstanceId.getInstance().getInstanceId();
	        } else {
		        editor.putString("PREF_REFRESH_CONTENT", "0");
		        editor.commit();
	        }
	    }
	    // Let's keep track if we have received a push notification
	    editor.putString("PUSH_RECEIVED", "N");
	    // PUSH_RECEIVED is reset to 'N' on every creation, after the push block, whichever branch
	    // ran.
	    editor.commit();
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// myTracker is the inherited analytics tracker that rateApp and the Recommend item use
		// later.
		myTracker = application.getDefaultTracker();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 // From Android 6 (M) the storage permission is granted at run time. Request code 100
			 // is the one onRequestPermissionsResult handles.
			 int hasWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			 if (hasWRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
				 ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							100);
			 }
		 }
		// See if the Background Download Service is running and if not restart
		if(!isMyServiceRunning(SongDownloaderService.class)) {
			// The downloader is started only when isMyServiceRunning finds no running service with
			// its class name. Calling startService on a running service would instead deliver
			// another start command to it.
			startService(new Intent(this, SongDownloaderService.class));
		}
		// Check once for new content (AlarmService stops at once when the refresh setting is off)
		startService(new Intent(this, AlarmService.class));

		// Check if we have a Blogs Tab, if not then go check for the Latest Blogs and Settings. 
		if(!isMainTab("blogs")) {
			// isMainTab checks only tab1 to tab4. When none of them is 'blogs', a BlogsFragment
			// (not featured) is created only to run checkForBlogs, so the latest posts and
			// settings are still fetched.
			Log.i(getClass().getSimpleName(), "We don't have a blogs tab so check for Latest Blogs and Settings");
			new BlogsFragment(false).checkForBlogs(MainActivity.this);
		}

		// Let's see if we have a default tab in the intent extras
		if(getIntent() != null && getIntent().getExtras() != null) {
			Bundle config = getIntent().getExtras();
			// defaultTab comes from the launching intent's extras. It defaults to 0, which leaves
			// the pager on its first page and skips this block.
			final int defaultTab = config.getInt("defaultTab", 0);
			
			if(defaultTab > 0) {
				try {
					// The pager moves at once, but callPageSelected runs 100 ms later on the main
					// looper. The bounds check inside skips an index past the end, e.g. defaultTab
					// 6 with 5 tabs.
					pager.setCurrentItem(defaultTab);
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed( new Runnable() {
					    @Override
					    public void run() {
							if (defaultTab < aTabNames.size()) {
								callPageSelected(aTabNames.get(defaultTab));
							}
					    }
					}, 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Recording the tab here makes a later tap on it count as a reselection, which
				// scrolls to the top.
				iCurrentTab = defaultTab;
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Need to clear all of the notifications
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			// Opening or returning to the main screen clears every notification this app has
			// posted; onStart and onDestroy do the same.
			notificationManager.cancelAll();
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Need to clear all of the notifications
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancelAll();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Need to clear all of the notifications
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancelAll();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Menus are chosen by the name of the selected tab. Appending ',' and searching a
		// comma-terminated list compares whole names. 'musicgrid2' becomes 'musicgrid2,', which is
		// in the grid list. 'music' becomes 'music,', which appears in the refresh list but not in
		// the grid list.
		if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",") && getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
			inflater.inflate(R.menu.saved_menu, menu);
		}

		if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",") && getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
			inflater.inflate(R.menu.search_menu, menu);
		}
		if ("blogs,photos,videos,music,twitter,categories,blogs2,music2,music3,spreaker,videochannels,radiolist,videoembed,events,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")) {
			inflater.inflate(R.menu.refresh_menu, menu);
		}
		if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radio")) {
			inflater.inflate(R.menu.radio_menu, menu);
		}
		if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("web")) {
			inflater.inflate(R.menu.web_menu, menu);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Owner preferences override the bundled homeMenuURL and homeMenuText. A home item appears
		// only when both are non-empty.
		String strHomeMenuURL = prefs.getString("OWNER_HOME_MENU_URL",getResources().getString(R.string.homeMenuURL));
		String strHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT",getResources().getString(R.string.homeMenuText));
		// On the first tab the home link is a toolbar item from home_menu showing the owner's
		// text. On other tabs it goes into the overflow submenu instead.
		if (mTabLayout.getSelectedTabPosition() == 0 && strHomeMenuURL != null && !strHomeMenuURL.equalsIgnoreCase("") && strHomeMenuText != null && !strHomeMenuText.equalsIgnoreCase("")) {
		    inflater.inflate(R.menu.home_menu, menu);
		    final MenuItem homeMenuItem = menu.findItem(R.id.action_home_menu);
			if(homeMenuItem != null) {
				homeMenuItem.setTitle(strHomeMenuText);
			}
		}
		// iMenuID is the order value inside the overflow submenu. It grows by one after each of
		// Twitter, Home and Rate, so Recommend, More and Events share the last value.
		int iMenuID = 1;		
		// Get our MORE Menu for the toolbar
		// Add the Twitter menu item	
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, Menu.FIRST, iMenuID, null);
		if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("twitter")) {
			subMenu.add(Menu.NONE, TWITTER_ID, iMenuID, getString(R.string.menu_twitter));
			iMenuID++;
		} 		
		// Add the Home Menu item if we have one and are not on the first or "more" tab
		if (mTabLayout.getSelectedTabPosition() != 0 && !aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("more") && strHomeMenuURL != null && !strHomeMenuURL.equalsIgnoreCase("") && strHomeMenuText != null && !strHomeMenuText.equalsIgnoreCase("")) {
			// The home item is left out on the 'more' tab and on the first tab, where it already
			// shows as a toolbar item.
			MenuItem menuItem = subMenu.add(Menu.NONE, HOME_MENU_ID, iMenuID, strHomeMenuText);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			iMenuID++;
		}
		String rateApp = getString(R.string.rate_app);
		MenuItem menuItem = subMenu.add(Menu.NONE, RATE_APP_ID, iMenuID, rateApp);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		iMenuID++;
		String recommendApp = getString(R.string.recommend_app);
		if (recommendApp.equals("Y")) {
			subMenu.add(Menu.NONE, RECOMMEND_ID, iMenuID, recommendApp);
		}
		// The More and Events items appear only when that screen is not already a tab; each opens
		// as a separate activity.
		if (!aTabNames.contains("more")) {
			subMenu.add(Menu.NONE, MORE_ID, iMenuID, getString(R.string.tabMore));
		}
		if (!aTabNames.contains("events")) {
			subMenu.add(Menu.NONE, EVENTS_ID, iMenuID, getString(R.string.tabEvents));
		}
		// Set the behavior and look for the MORE menu item
		MenuItem subMenuItem = subMenu.getItem();
	    // The submenu itself is the overflow button: it is always shown in the toolbar with the
	    // overflow icon.
	    subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the tab strip from the tab1 to tab5 resources. bLoginValid decides whether the
	 * login-gated slots 2 to 4 appear; slots 1 and 5 are never gated. Names and icon ids go into
	 * two lists kept in step, then the old fragments are removed, a new adapter is attached and
	 * each tab gets a custom icon view. It touches views, so it must run on the main thread.
	 */
	public void setTabs(boolean bLoginValid) {
		Log.i(getClass().getSimpleName(), "MainActivity: setTabs");
		// We're going to dynamically add/remove tabs (hooray for ViewPager and custom TabBarItems)
		aTabNames = new ArrayList<String>();
		// This list is local and kept in step with aTabNames: the icon for aTabNames.get(i) is
		// aTabResources.get(i).
		List<Integer> aTabResources = new ArrayList<Integer>();
		// Tab 1
		if (!getResources().getString(R.string.tab1).equalsIgnoreCase("")) {
			// A tabN_icon resource name wins over the built-in icon for the tab's type.
			// getIdentifier looks the name up among this package's drawables.
			if (!getResources().getString(R.string.tab1_icon).equalsIgnoreCase("")) {
				int iResourceID = getResources().getIdentifier(getResources().getString(R.string.tab1_icon), "drawable", getPackageName());
				aTabResources.add(iResourceID);
			} else {
				aTabResources.add(getTabIcon(getResources().getString(R.string.tab1)));
			}
			aTabNames.add(getResources().getString(R.string.tab1));
		}
		// Tab 2
		if (!getResources().getString(R.string.tab2).equalsIgnoreCase("") && isShowTab(bLoginValid, "2")) {
			if (!getResources().getString(R.string.tab2_icon).equalsIgnoreCase("")) {
				int iResourceID = getResources().getIdentifier(getResources().getString(R.string.tab2_icon), "drawable", getPackageName());
				aTabResources.add(iResourceID);
			} else {
				aTabResources.add(getTabIcon(getResources().getString(R.string.tab2)));
			}
			aTabNames.add(getResources().getString(R.string.tab2));
		} // Otherwise show the Login tab
        else if(getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
            // When login is required and slot 2 is empty or gated by a failed login, a 'login' tab
            // takes its place. For example, loginRequiredTabs '2' with bLoginValid false gives
            // tab1, login, and so on.
            aTabResources.add(getTabIcon("login"));
            aTabNames.add("login");
        }
		// Tab 3
		if (!getResources().getString(R.string.tab3).equalsIgnoreCase("") && isShowTab(bLoginValid, "3")) {
			if (!getResources().getString(R.string.tab3_icon).equalsIgnoreCase("")) {
				int iResourceID = getResources().getIdentifier(getResources().getString(R.string.tab3_icon), "drawable", getPackageName());
				aTabResources.add(iResourceID);
			} else {
				aTabResources.add(getTabIcon(getResources().getString(R.string.tab3)));
			}
			aTabNames.add(getResources().getString(R.string.tab3));
		}// Tab 4
		// Slots 3 and 4 are simply left out when empty or gated, so later tabs shift left. With
		// slots 1 and 2 present and slot 3 hidden, slot 4's page takes position 2.
		if (!getResources().getString(R.string.tab4).equalsIgnoreCase("") && isShowTab(bLoginValid, "4")) {
			if (!getResources().getString(R.string.tab4_icon).equalsIgnoreCase("")) {
				int iResourceID = getResources().getIdentifier(getResources().getString(R.string.tab4_icon), "drawable", getPackageName());
				aTabResources.add(iResourceID);
			} else {
				aTabResources.add(getTabIcon(getResources().getString(R.string.tab4)));
			}
			aTabNames.add(getResources().getString(R.string.tab4));
		}// Tab 5
		if (!getResources().getString(R.string.tab5).equalsIgnoreCase("")) {
			if (!getResources().getString(R.string.tab5_icon).equalsIgnoreCase("")) {
				int iResourceID = getResources().getIdentifier(getResources().getString(R.string.tab5_icon), "drawable", getPackageName());
				aTabResources.add(iResourceID);
			} else {
				aTabResources.add(getTabIcon(getResources().getString(R.string.tab5)));
			}
			aTabNames.add(getResources().getString(R.string.tab5));
		}

		
		// The fragments the activity's FragmentManager still holds are collected before the pager
		// is reset. On the first call from onCreate there may be none.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// The old pager lets go of its fragments (it detaches them) before they are removed, so none is taken up again by its tag
		((ViewPager) findViewById(R.id.pager)).setAdapter(null);
		if (fragments != null) {
			Log.i(getClass().getSimpleName(), "List size: " + fragments.size());
			for (int fragment = 0; fragment < fragments.size(); fragment++) {
				if (fragments.get(fragment) != null) {
					// Each removal is committed as its own transaction. They all run together at
					// executePendingTransactions below.
					getSupportFragmentManager().beginTransaction().remove(fragments.get(fragment)).commit();
				}
			}
			// Remove them now: the new pager below would otherwise take them up again before the removals run
			getSupportFragmentManager().executePendingTransactions();
			// Only these six cached fields are cleared. The other static fragment fields keep
			// their instances, and getTabFragment hands those same objects to the new pager.
			blogsFragment = null;
			radioFragment = null;
            loginFragment = null;
			musicFragment = null;
			moreFragment = null;
			webFragment = null;
		}

		// Create Our View Pager instance
		pager = (ViewPager) findViewById(R.id.pager);
		TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(tabsPagerAdapter);
		// Pages within three positions of the current one stay created. With five tabs, every page
		// exists once the user is on position 1, 2 or 3; from position 0 only pages 0 to 3 exist.
		pager.setOffscreenPageLimit(3);
		// Set up the tab layout with the pager
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager creates one tab per adapter page. The tab count therefore equals
		// aTabNames.size(), which lets the custom views below be set by index.
		mTabLayout.setupWithViewPager(pager);

		// Change the Background of the Tab
		mTabLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_toolbar));
		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int i = tab.getPosition();
				// Only the login and grid tabs react to being left; see callPageUnselected.
				callPageUnselected(aTabNames.get(i));
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The options menu is invalidated next, so onCreateOptionsMenu runs again and the
				// refresh, search, saved, radio and web items follow the new tab.
				int i = tab.getPosition();

				// Force an options menu to show
				supportInvalidateOptionsMenu();
				// Loop through and set all icons back to the default colors
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				String strSecondaryColor = prefs.getString("OWNER_SECCOLOR","");
				for(int t=0;t<mTabLayout.getTabCount();t++) {
					// Each custom view is the RelativeLayout built in setTabs, with the ImageView
					// as child 0. Tabs without a custom view are skipped.
					RelativeLayout mView = ((RelativeLayout)mTabLayout.getTabAt(t).getCustomView());
					if(mView != null) {
						ImageView mImage = (ImageView) mView.getChildAt(0);
						if (t == i) {
							// Tint the selected tab icon with the secondary color
							if (strSecondaryColor != null && !strSecondaryColor.equalsIgnoreCase("") && !strSecondaryColor.equalsIgnoreCase("ffffff") && getResources().getString(R.string.bChangeTabColor).equalsIgnoreCase("Y")) {
								// The selected icon takes the secondary color only when that color
								// is set, is not 'ffffff' and bChangeTabColor is 'Y'. Otherwise it
								// keeps its current tint, while every other icon goes back to
								// tab_default_color.
								mImage.setColorFilter(Color.parseColor("#" + strSecondaryColor));
							}
						} else {
							// Set Tab Icon Back to default color
							mImage.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
						}
					}
				}
				try {
					// Tapping a tab moves the pager there, and then the page's fragment is told it
					// is shown. Any exception is only logged, and iCurrentTab is updated either
					// way.
					pager.setCurrentItem(i);
					callPageSelected(aTabNames.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
				iCurrentTab = i;
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				int i = tab.getPosition();
				// A reselect counts only when the tab matches iCurrentTab, the one last recorded
				// as selected.
				if (i == iCurrentTab) {
					scrollToTop(aTabNames.get(i));
				}
			}
		});

		int iIndex = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		String strSecondaryColor = prefs.getString("OWNER_SECCOLOR","");

		for (String tabName : aTabNames)
		{
			Log.i(getClass().getSimpleName(), "Add Tab: " + tabName);
			ImageView mImage = new ImageView(this);
			mImage.setImageDrawable(ContextCompat.getDrawable(this, aTabResources.get(iIndex)));

			// At build time only the first icon takes the secondary color, matching the pager's
			// starting page 0. The bChangeTabColor and 'ffffff' tests apply only on later
			// selections.
			if(iIndex == 0 && !strSecondaryColor.equalsIgnoreCase("")) {
				try {
					mImage.setColorFilter(Color.parseColor("#" + strSecondaryColor));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Set Tab Icon Back to default color
				mImage.setColorFilter(Color.parseColor(getResources().getString(R.string.tab_default_color)));
			}

			// Each icon sits in a centered RelativeLayout that is tabIconSize wide and full
			// height, with tabPadding above and below. getDimension returns pixels as a float and
			// the int cast truncates it, e.g. 24.6 becomes 24.
			RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.tabIconSize), RelativeLayout.LayoutParams.MATCH_PARENT);

			Log.i(getClass().getSimpleName(), "Tab Icon Size: " + getResources().getDimension(R.dimen.tabIconSize));

			RelativeLayout layout = new RelativeLayout(this);

			layout.setGravity(Gravity.CENTER);

			Log.i(getClass().getSimpleName(), "Tab Icon Padding: " + getResources().getDimension(R.dimen.tabPadding));

			// Top / Bottom Padding on the Image
			layout.setPadding(0, (int)getResources().getDimension(R.dimen.tabPadding),0,(int)getResources().getDimension(R.dimen.tabPadding));

			layout.setLayoutParams(layout_param);

			layout.addView(mImage);

			// getTabAt(iIndex) matches icon to tab because the tabs were created from the same
			// aTabNames list through the adapter.
			mTabLayout.getTabAt(iIndex).setCustomView(layout);
			iIndex++;
		}

	}

    /**
     * Returns false only when login is required, strTabNumber appears in loginRequiredTabs and
     * bLoginValid is false. The test is a substring match, so loginRequiredTabs '2,4' gates '2'
     * and '4' and leaves '3' shown.
     */
    private boolean isShowTab(boolean bLoginValid, String strTabNumber) {
        boolean bReturnValue = true;

        // Check if we are using Login
        if(getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
            // Check if the login tab is required
            if(getResources().getString(R.string.loginRequiredTabs).contains(strTabNumber)) {
                bReturnValue = bLoginValid;
            }
        }

        return bReturnValue;
    }

	/**
	 * LoginTask calls this back. After 500 ms on the main looper the tabs are rebuilt for the
	 * login result, which shows or hides the gated slots and the login tab. aAccountName is not
	 * read here.
	 */
	@Override
	public void loginTaskComplete(final Boolean bLoginValid, final String aAccountName) {
		// Okay, we've returned for the Login Task, so try to setTabs again
		// Wait half a second before rebuilding the tabs
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed( new Runnable() {
		    @Override
		    public void run() {
				setTabs(bLoginValid);
		    }
		}, 500);
	}


	/**
	 * These fragments are static, so they outlive this activity instance and are shared with any
	 * later one. getTabFragment creates each one on first use, and the dispatchers below call into
	 * them by tab name, expecting the field to be set already.
	 */
	private static BlogsFragment blogsFragment;
	private static BlogsFragment blogsFragment2;
	private static MusicListingFragment musicFragment;
	private static MusicListingFragment musicFragment2;
	private static MusicListingFragment musicFragment3;
	private static PhotoGalleryFragment photoGalleryFragment;
	private static YoutubeListFragment youtubeListFragment;
	private static YoutubeGridFragment youtubeGridFragment;
	private static CategoriesFragment categoriesFragment;
	private static VideoChannelsListFragment videoChannelsListFragment;
	private static VideoStreamingFragment videoStreamingFragment;
	private static VideoEmbedFragment videoEmbedFragment;
	private static RadioListFragment radioListFragment;
	private static RadioFragment radioFragment;
	private static MusicGridFragment musicGridFragment;
	private static MusicGridFragment musicGridFragment2;
	private static MusicGridFragment musicGridFragment3;
	private static MusicGridFragment musicGridFragment4;
	private static MusicGridFragment musicGridFragment5;
	private static SpreakerFragment spreakerFragment;
	private static EventListFragment eventListFragment;
	private static WebFragment webFragment;
	private static LoginFragment loginFragment;
	private static TwitterFragment twitterFragment;
	private static AboutFragment aboutFragment;
	private static MoreFragment moreFragment;
	
	/**
	 * Maps a tab name, compared ignoring case, to its cached fragment, creating and configuring it
	 * on first use. iTabPosition matters only for blogs and blogs2. An unknown name, including '',
	 * gets a new plain Fragment each time, which is never cached.
	 */
	private Fragment getTabFragment(final String strTabName, final int iTabPosition) {
		// Return the appropriate page fragment for the selected ViewPager
		if(strTabName.equalsIgnoreCase("blogs")) {
			if(blogsFragment == null) {
				boolean bFeatured = false;
				// The blogs page is featured only when it sits on the first tab. Since the
				// instance is cached, the position at first creation decides this.
				if(iTabPosition == 0) {
					bFeatured = true;
				}
				blogsFragment = new BlogsFragment(bFeatured);
				// Check for a default category
				String CATEGORYID = getCategoryID(iTabPosition);				

				// getCategoryID goes by pager position, not by tab slot: blogs at position 1 reads
				// tab2_categoryid even when it came from slot 3. The id is null only for positions
				// past 3; an empty id string still counts as set.
				if(CATEGORYID != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + CATEGORYID + " for Blogs tab = " + iTabPosition);
					blogsFragment.setCategoryId(CATEGORYID);
				}
			}
			return blogsFragment;
		} else if(strTabName.equalsIgnoreCase("blogs2")) {
			if(blogsFragment2 == null) {
				// Check for a default category
				blogsFragment2 = new BlogsFragment(false);
				String CATEGORYID = getCategoryID(iTabPosition);				

				if(CATEGORYID != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + CATEGORYID + " for Blogs tab = " + iTabPosition);
					blogsFragment2.setCategoryId(CATEGORYID);
					// For blogs2 the category name is taken from tabBlogs2, and only when a
					// category id exists.
					blogsFragment2.setCategory(getResources().getString(R.string.tabBlogs2));
				}
			}
			return blogsFragment2;
		} else if(strTabName.equalsIgnoreCase("music")) {
			if(musicFragment == null) {
				musicFragment = new MusicListingFragment();	
				// The first music tab takes its type and source overrides from tabMusicType and
				// tabMusicSource.
				musicFragment.setMusicTypeOverride(getResources().getString(R.string.tabMusicType));
				musicFragment.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource));
			}
			return musicFragment;
		} else if(strTabName.equalsIgnoreCase("music2")) {
			if(musicFragment2 == null) {
				musicFragment2 = new MusicListingFragment();
				musicFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
				musicFragment2.setSecondMusicTab(true);
			}
			return musicFragment2;
		} else if(strTabName.equalsIgnoreCase("music3")) {
			if(musicFragment3 == null) {
				musicFragment3 = new MusicListingFragment();
				musicFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
				musicFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
				musicFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
				musicFragment3.setShowLargeHeader(false);
			}
			return musicFragment3;
		} else if(strTabName.equalsIgnoreCase("photos")) {
			if(photoGalleryFragment == null) {
				photoGalleryFragment = new PhotoGalleryFragment();
			}
			return photoGalleryFragment;
		} else if(strTabName.equalsIgnoreCase("videos")) {
			if(youtubeListFragment == null) {
				youtubeListFragment = new YoutubeListFragment();
			}
			return youtubeListFragment;
		} else if(strTabName.equalsIgnoreCase("videochannels")) {
			if (videoChannelsListFragment == null) {
				videoChannelsListFragment = new VideoChannelsListFragment();
			}
			return videoChannelsListFragment;
		} else if(strTabName.equalsIgnoreCase("videosgrid")) {
			if(youtubeGridFragment == null) {
				youtubeGridFragment = new YoutubeGridFragment();
			}
			return youtubeGridFragment;
		} else if(strTabName.equalsIgnoreCase("radio")) {
			if(radioFragment == null) {
				radioFragment = new RadioFragment();
			}
			return radioFragment;
		} else if(strTabName.equalsIgnoreCase("categories")) {
			if(categoriesFragment == null) {
				categoriesFragment = new CategoriesFragment();
			}
			return categoriesFragment;
		} else if(strTabName.equalsIgnoreCase("twitter")) {
			if(twitterFragment == null) {
				twitterFragment = new TwitterFragment();
			}
			return twitterFragment;
		} else if(strTabName.equalsIgnoreCase("events")) {
			if(eventListFragment == null) {
				eventListFragment = new EventListFragment();
			}
			return eventListFragment;
		} else if(strTabName.equalsIgnoreCase("spreaker")) {
			if(spreakerFragment == null) {
				spreakerFragment = new SpreakerFragment();
			}
			return spreakerFragment;
		} else if(strTabName.equalsIgnoreCase("musicgrid")) {
			if(musicGridFragment == null) {
				musicGridFragment = new MusicGridFragment();
			}
			return musicGridFragment;
		} else if(strTabName.equalsIgnoreCase("musicgrid2")) {
			if(musicGridFragment2 == null) {
				musicGridFragment2 = new MusicGridFragment();
				musicGridFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
				musicGridFragment2.setSecondMusicTab(true);
				musicGridFragment2.setMusicSourceOverride(getResources().getString(R.string.SecondMusicTabSource));
				musicGridFragment2.setMusicSliderSource("slider2",getResources().getString(R.string.SecondMusicTabSliderSource));
				musicGridFragment2.setMusicSliderMax(getResources().getString(R.string.SecondMusicTabSliderMax));
				musicGridFragment2.setMusicSliderMore(getResources().getString(R.string.SecondMusicTabSliderMore).equalsIgnoreCase("Y"));
			}
			return musicGridFragment2;
		} else if(strTabName.equalsIgnoreCase("musicgrid3")) {
			if(musicGridFragment3 == null) {
				musicGridFragment3 = new MusicGridFragment(true);
				musicGridFragment3.setMusicTab(3);
				musicGridFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
				musicGridFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
				musicGridFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
				musicGridFragment3.setMusicSliderSource("slider3",getResources().getString(R.string.tabMusicSliderSource3));
				musicGridFragment3.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax3));
				musicGridFragment3.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore3).equalsIgnoreCase("Y"));
			}
			return musicGridFragment3;
		} else if(strTabName.equalsIgnoreCase("musicgrid4")) {
			if(musicGridFragment4 == null) {
				musicGridFragment4 = new MusicGridFragment();
				// Each further grid tab reads its own numbered resources and slider key;
				// musicgrid4, for example, uses setMusicTab(4), the *4 resources and slider key
				// 'slider4'.
				musicGridFragment4.setMusicTab(4);
				musicGridFragment4.setActionBarTitle(getResources().getString(R.string.tabMusic4));
				musicGridFragment4.setMusicTypeOverride(getResources().getString(R.string.tabMusicType4));
				musicGridFragment4.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource4));
				musicGridFragment4.setMusicSliderSource("slider4",getResources().getString(R.string.tabMusicSliderSource4));
				musicGridFragment4.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax4));
				musicGridFragment4.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore4).equalsIgnoreCase("Y"));
			}
			return musicGridFragment4;
		} else if(strTabName.equalsIgnoreCase("musicgrid5")) {
			if(musicGridFragment5 == null) {
				musicGridFragment5 = new MusicGridFragment();
				musicGridFragment5.setMusicTab(5);
				musicGridFragment5.setActionBarTitle(getResources().getString(R.string.tabMusic5));
				musicGridFragment5.setMusicTypeOverride(getResources().getString(R.string.tabMusicType5));
				musicGridFragment5.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource5));
				musicGridFragment5.setMusicSliderSource("slider5",getResources().getString(R.string.tabMusicSliderSource5));
				musicGridFragment5.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax5));
				musicGridFragment5.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore5).equalsIgnoreCase("Y"));
			}
			return musicGridFragment5;
		} else if(strTabName.equalsIgnoreCase("videolive")) {
			if(videoStreamingFragment == null) {
				videoStreamingFragment = new VideoStreamingFragment();
			}
			return videoStreamingFragment;
		} else if(strTabName.equalsIgnoreCase("radiolist")) {
			if(radioListFragment == null) {
				radioListFragment = new RadioListFragment();
			}
			return radioListFragment;
		} else if(strTabName.equalsIgnoreCase("about")) {
			if(aboutFragment == null) {
				aboutFragment = new AboutFragment();
			}
			return aboutFragment;
        } else if(strTabName.equalsIgnoreCase("login")) {
            if(loginFragment == null) {
                loginFragment = new LoginFragment();
            }
            return loginFragment;
		} else if(strTabName.equalsIgnoreCase("web")) {
			if (webFragment == null) {
				webFragment = new WebFragment();
			}
			return webFragment;
		} else if(strTabName.equalsIgnoreCase("videoembed")) {
			if(videoEmbedFragment == null) {
				videoEmbedFragment = new VideoEmbedFragment();
			}
			return videoEmbedFragment;
		} else if(strTabName.equalsIgnoreCase("more")) {
			if(moreFragment == null) {
				moreFragment = new MoreFragment();
			}
			return moreFragment;
		}
			
		// Default
		return new Fragment();
	}
	
	/**
	 * Positions 0 to 3 map to tab1_categoryid through tab4_categoryid by way of iTabPosition+1;
	 * position 4 or higher gives null. For example, position 2 hits case 3 and returns
	 * tab3_categoryid.
	 */
	private String getCategoryID(int iTabPosition) {
		// Return the category id based on the tab for the fragment
		String CATEGORYID = null;
		
		switch(iTabPosition+1) {
		case 1:
			CATEGORYID = getResources().getString(R.string.tab1_categoryid);
	        break;
		case 2:
			CATEGORYID = getResources().getString(R.string.tab2_categoryid);
			break;
		case 3:
			CATEGORYID = getResources().getString(R.string.tab3_categoryid);
			break;
		case 4:
			CATEGORYID = getResources().getString(R.string.tab4_categoryid);
			break;
		}
		
		return CATEGORYID;
	}
	
	/**
	 * Tells the named tab's fragment that it became visible. The fields are read without null
	 * checks, so if the fragment was not built yet the NullPointerException is caught and logged
	 * and the call is lost.
	 */
	private void callPageSelected(final String strTabName) {
		try {
			// Call the on page selected method in the fragment if available
			if(strTabName.equalsIgnoreCase("blogs")) {						
				blogsFragment.onPageSelected();								
			} else if(strTabName.equalsIgnoreCase("photos")) {						
				photoGalleryFragment.onPageSelected();							
			} else if(strTabName.equalsIgnoreCase("videos")) {														
				youtubeListFragment.onPageSelected();										
			} else if(strTabName.equalsIgnoreCase("music")) {														
				musicFragment.onPageSelected();									
			} else if(strTabName.equalsIgnoreCase("more")) {														
				moreFragment.onPageSelected();										
			} else if(strTabName.equalsIgnoreCase("radio")) {														
				radioFragment.onPageSelected();										
			} else if(strTabName.equalsIgnoreCase("twitter")) {
				twitterFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("videochannels")) {
				videoChannelsListFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("categories")) {
				categoriesFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("blogs2")) {
				blogsFragment2.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("music2")) {
				musicFragment2.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("music3")) {
				musicFragment3.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("spreaker")) {
				spreakerFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("videolive")) {
				videoStreamingFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("radiolist")) {
				radioListFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("musicgrid")) {
				musicGridFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("musicgrid2")) {
				musicGridFragment2.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("musicgrid3")) {
				musicGridFragment3.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("musicgrid4")) {
				musicGridFragment4.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("musicgrid5")) {
				musicGridFragment5.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("videosgrid")) {
				youtubeGridFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("about")) {
				aboutFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("login")) {
				loginFragment.onPageSelected();
			} else if (strTabName.equalsIgnoreCase("web")) {
				webFragment.onPageSelected();
			} else if (strTabName.equalsIgnoreCase("videoembed")) {
				videoEmbedFragment.onPageSelected();
			} else if(strTabName.equalsIgnoreCase("events")) {
				eventListFragment.onPageSelected();
			}
		} catch (Exception e) {									
			e.printStackTrace();
	    }
	}

	/**
	 * Only login and the grid tabs get an unselected call. Login is null-checked; the grid calls
	 * rely on the catch below.
	 */
	private void callPageUnselected(final String strTabName) {
		try {
			// Call the on page UnSelected method in the fragment if available
			if (strTabName.equalsIgnoreCase("login")) {
				if(loginFragment != null) {
					loginFragment.onPageUnselected();
				}
			}  else if(strTabName.equalsIgnoreCase("musicgrid")) {
				musicGridFragment.onPageUnselected();
			} else if(strTabName.equalsIgnoreCase("musicgrid2")) {
				musicGridFragment2.onPageUnselected();
			} else if(strTabName.equalsIgnoreCase("musicgrid3")) {
				musicGridFragment3.onPageUnselected();
			} else if(strTabName.equalsIgnoreCase("musicgrid4")) {
				musicGridFragment4.onPageUnselected();
			} else if(strTabName.equalsIgnoreCase("musicgrid5")) {
				musicGridFragment5.onPageUnselected();
			} else if(strTabName.equalsIgnoreCase("videosgrid")) {
				youtubeGridFragment.onPageUnselected();
			}
		} catch (Exception e) {									
			e.printStackTrace();
	    }
	}
	
	/**
	 * Pager adapter whose pages are the entries of aTabNames. FragmentPagerAdapter calls getItem
	 * only for a position it has no fragment for, looked up by a tag built from the pager id and
	 * position. That is why setTabs removes the old fragments first.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// An index past the end of the list gets a plain Fragment through the unknown-name
			// path of getTabFragment.
			if (aTabNames.size() > index) {
				return getTabFragment(aTabNames.get(index), index);
			} else {
				return getTabFragment("", 0);
			}
		}

		@Override
		public int getCount() {
			// The count is read from aTabNames on each call; setTabs replaces the list and the
			// adapter together.
			return aTabNames.size();
		}
	}
	
	/**
	 * Built-in icon for each tab name, compared ignoring case, used when no tabN_icon is
	 * configured. Several names share an icon, and an unknown name gets the launcher icon.
	 */
	private Integer getTabIcon(final String strTabName) {
		
		if(strTabName.equalsIgnoreCase("blogs")) {
			return R.drawable.tab_icon_home;
        } else if(strTabName.equalsIgnoreCase("photos")) {
        	return R.drawable.tab_icon_pictures;
        } else if(strTabName.equalsIgnoreCase("videos")) {
        	return R.drawable.tab_icon_videos;
        } else if(strTabName.equalsIgnoreCase("music")) {
        	return R.drawable.tab_icon_music;
        } else if(strTabName.equalsIgnoreCase("more")) {
        	return R.drawable.tab_icon_more;
        } else if(strTabName.equalsIgnoreCase("radio")) {
        	return R.drawable.tab_icon_microphone;
        } else if(strTabName.equalsIgnoreCase("twitter")) {
        	return R.drawable.tab_icon_twitter;        	
        } else if(strTabName.equalsIgnoreCase("videochannels")) {
        	return R.drawable.tab_icon_videos;
        } else if(strTabName.equalsIgnoreCase("categories")) {
        	return R.drawable.tab_icon_home;
        } else if(strTabName.equalsIgnoreCase("blogs2")) {
        	return R.drawable.tab_icon_blogs2;
        } else if(strTabName.equalsIgnoreCase("music2")) {
        	return R.drawable.tab_icon_music2;
        } else if(strTabName.equalsIgnoreCase("music3")) {
        	return R.drawable.tab_icon_music;
        } else if(strTabName.equalsIgnoreCase("spreaker")) {
        	return R.drawable.tab_icon_microphone;
        } else if(strTabName.equalsIgnoreCase("videolive")) {
        	return R.drawable.tab_icon_tv;
        } else if(strTabName.equalsIgnoreCase("radiolist")) {
        	return R.drawable.tab_icon_microphone;
        } else if(strTabName.equalsIgnoreCase("musicgrid")) {
        	return R.drawable.tab_icon_music;
        } else if(strTabName.equalsIgnoreCase("musicgrid2")) {
        	return R.drawable.tab_icon_music2;
        } else if(strTabName.equalsIgnoreCase("musicgrid3")) {
        	return R.drawable.tab_icon_music3;
        } else if(strTabName.equalsIgnoreCase("musicgrid4")) {
        	return R.drawable.tab_icon_music4;
        } else if(strTabName.equalsIgnoreCase("musicgrid5")) {
        	return R.drawable.tab_icon_music5;
        } else if(strTabName.equalsIgnoreCase("videosgrid")) {
        	return R.drawable.tab_icon_videos;
        } else if(strTabName.equalsIgnoreCase("about")) {
        	return R.drawable.tab_icon_about;
        } else if(strTabName.equalsIgnoreCase("login")) {
        	return R.drawable.tab_icon_login;
		} else if(strTabName.equalsIgnoreCase("web")) {
			return R.drawable.tab_icon_web;
        } else if(strTabName.equalsIgnoreCase("videoembed")) {
        	return R.drawable.tab_icon_tv;
        } else if(strTabName.equalsIgnoreCase("events")) {
        	return R.drawable.tab_icon_events;
        }
        
        // Default
        return R.drawable.ic_launcher;
	}
	
	/**
	 * Scrolls the named tab's list back to the top. spreaker and videolive (matched by exact
	 * case), about and videoembed have nothing to scroll; radio, web and login match no branch and
	 * do nothing.
	 */
	private void scrollToTop(final String strTabName) {
		try {
			// Scroll the fragment of the tab back to the top if available
			if(strTabName.equalsIgnoreCase("blogs")) {						
				blogsFragment.scrollToTop();								
			} else if(strTabName.equalsIgnoreCase("photos")) {						
				photoGalleryFragment.scrollToTop();							
			} else if(strTabName.equalsIgnoreCase("videos")) {														
				youtubeListFragment.scrollToTop();										
			} else if(strTabName.equalsIgnoreCase("music")) {														
				musicFragment.scrollToTop();									
			} else if(strTabName.equalsIgnoreCase("more")) {														
				moreFragment.scrollToTop();										
			} else if(strTabName.equalsIgnoreCase("twitter")) {
				twitterFragment.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("videochannels")) {
				videoChannelsListFragment.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("categories")) {
				categoriesFragment.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("blogs2")) {
				blogsFragment2.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("music2")) {
				musicFragment2.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("music3")) {
				musicFragment3.scrollToTop();
			}  else if(strTabName.equals("spreaker") || strTabName.equals("videolive")) {
				// Nothing to scroll
			} else if(strTabName.equalsIgnoreCase("radiolist")) {
				radioListFragment.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("musicgrid")) {
				musicGridFragment.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("musicgrid2")) {
				musicGridFragment2.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("musicgrid3")) {
				musicGridFragment3.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("musicgrid4")) {
				musicGridFragment4.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("musicgrid5")) {
				musicGridFragment5.scrollToTop();
			} else if(strTabName.equalsIgnoreCase("videosgrid")) {
				youtubeGridFragment.scrollToTop();
			} else if (strTabName.equalsIgnoreCase("about")) {
				// Nothing to scroll
			} else if (strTabName.equalsIgnoreCase("videoembed")) {
				// Nothing to scroll
			} else if(strTabName.equalsIgnoreCase("events")) {
				eventListFragment.scrollToTop();
			}
		} catch (Exception e) {									
			e.printStackTrace();
	    }
	}
	
	/**
	 * Dispatches by item id, covering both XML menu ids and the ids assigned in code. It returns
	 * true for every item without calling the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Check if this is a refresh
		if(item.getItemId() == R.id.action_refresh) {
			// Refresh goes to the selected tab's fragment by name through menuRefresh.
			menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
		} else if(item.getItemId() == R.id.action_home_menu || item.getItemId() == HOME_MENU_ID) {
			// Let's launch the Home Menu URL
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			String strHomeMenuURL = prefs.getString("OWNER_HOME_MENU_URL",getResources().getString(R.string.homeMenuURL));
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strHomeMenuURL));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (item.getItemId() == R.id.shareButtonMenu) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			String strTitle = prefs.getString("OWNER_AUDIOSTREAMNAME", "");
			// The share title starts as the owner's stream name and is replaced by the radio's
			// current title when that fragment exists and has a non-empty one. bShareHideURLRadio
			// 'Y' drops the site URL from the share.
			if (radioFragment != null && radioFragment.getCurrentTitle() != null && !radioFragment.getCurrentTitle().equalsIgnoreCase("")) {
				strTitle = radioFragment.getCurrentTitle();
			}
			String strShareUrl = prefs.getString("OWNER_SITE", "");
			if(getResources().getString(R.string.bShareHideURLRadio).equalsIgnoreCase("Y")) {
				strShareUrl = "";
			}
			ShareItem shareItem = new ShareItem(this);
			// Use the stream Title, site URL and header image for the share
			shareItem.ShareDownloadImage(strTitle, strShareUrl, com.lorrolor.radio.FeedAccount.getHeaderURL());
		} else if (item.getItemId() == TWITTER_ID) {
			// "Would you like to open @appName's Twitter page?"
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			String strTwitterHandle = prefs.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));
			// An empty handle still shows the dialog, which then reads '@'s Twitter page'. On Ok,
			// TwitterAPI opens the profile itself; this handle is used only in the message.
			if(strTwitterHandle == null || strTwitterHandle.equalsIgnoreCase("")) {
				strTwitterHandle = "";
			}
			AlertDialog.Builder builder = null;
	        
	        // From Lollipop the dialog uses the Material light alert theme; older versions get the
	        // default dialog theme.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        	builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}
	        
	        builder
	        	.setTitle("Notice")
	        	.setMessage("Would you like to open @" + strTwitterHandle + "'s Twitter page?")
	        	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) { 
	        			// The profile page is opened only when the user taps Ok.
	        			TwitterAPI.openTwitterProfilePage(MainActivity.this);
	        		}
	        	})
	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
	        		public void onClick(DialogInterface dialog, int which) { 
            			// Nothing to do
            		}
            	})
            .show();
		} else if (item.getItemId() == RATE_APP_ID) {
			// This is the same rateApp that the survey thanks dialogs offer.
			rateApp();
		} else if (item.getItemId() == RECOMMEND_ID) {
			// The recommendation goes out by email with no recipient, so the user enters the
			// address in the chosen app. An analytics event with the app name as category and
			// action 'Recommend' follows.
			String recomendStr = "You should try " + getResources().getString(R.string.app_name) + " mobile app!  You can download it for free here:\n\n" +
			"http://apps.example/" + getResources().getString(R.string.username) + "\n\n" + 
			"Reply if you have any questions.";
			String subjectStr = "Cool App by " + getResources().getString(R.string.app_name);
			sendEmail("", subjectStr, recomendStr);
			// Send Google Analytics on RECOMMEND!
			myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Recommend")
				.setLabel(null)
				.build());
		} else if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; close this activity
			finish();
		} else if (item.getItemId() == R.id.action_search) {
			launchSearch(null);
		} else if (item.getItemId() == R.id.action_saved) {
			launchSaved(null);
		} else if (item.getItemId() == MORE_ID) {
			// More and Events open as their own activities. The menu offers them only when they
			// are not already tabs.
			startActivity(new Intent(this, MoreActivity.class));
		} else if (item.getItemId() == EVENTS_ID) {
			startActivity(new Intent(this, EventListActivity.class));
		} else if (item.getItemId() == R.id.action_donate) {
			startActivity(new Intent(this, DonationActivity.class));
		} else if (item.getItemId() == R.id.logoutButtonMenu) {
			LoginTask loginTask = new LoginTask(MainActivity.this, MainActivity.this, true);
			// Logging out rebuilds the tabs at once with bLoginValid false, so the login-gated
			// slots disappear and, when login is required, the login tab returns.
			loginTask.logout();
			setTabs(false);
		}
		
		return true;
	}
	
	/**
	 * The View parameter matches the onClick handler signature; the menu code passes null.
	 */
	public void launchSearch(View v) {
		Intent mSearchActivity = new Intent(this, SearchActivity.class);
		startActivity(mSearchActivity);
	}
	
	public void launchSaved(View v) {
		Intent mSearchActivity = new Intent(this, SavedActivity.class);
		startActivity(mSearchActivity);
	}
	
	/**
	 * Same action as the Refresh menu item, with a View parameter so it fits an onClick handler.
	 */
	public void refresh(View v) {
		menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
	}
	
	public void exitActivity(View v) {
		finish();
	}
	
	/**
	 * Reloads the named tab. Unlike the other dispatchers it catches nothing, so the tab's
	 * fragment field must already be set. Twitter uses refreshTwitterFeed; more, radio and
	 * videolive do nothing, and names such as web, about and login match no branch.
	 */
	private void menuRefresh(final String strTabName) {
		if(strTabName.equalsIgnoreCase("blogs")) {								
			blogsFragment.refresh();									
		} else if(strTabName.equalsIgnoreCase("photos")) {									
			photoGalleryFragment.refresh();									
		} else if(strTabName.equalsIgnoreCase("videos")) {																
			youtubeListFragment.refresh();											
		} else if(strTabName.equalsIgnoreCase("music")) {																
			musicFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("twitter")) {
			twitterFragment.refreshTwitterFeed();
		} else if(strTabName.equalsIgnoreCase("more")) {
			// Nothing to refresh
		} else if(strTabName.equalsIgnoreCase("radio")) {
			// Nothing to refresh
		} else if(strTabName.equalsIgnoreCase("videochannels")) {
			videoChannelsListFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("categories")) {
			categoriesFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("blogs2")) {
			blogsFragment2.refresh();
		} else if(strTabName.equalsIgnoreCase("music2")) {
			musicFragment2.refresh();
		} else if(strTabName.equalsIgnoreCase("music3")) {
			musicFragment3.refresh();
		} else if(strTabName.equalsIgnoreCase("spreaker")) {
			spreakerFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("videolive")) {
			// Nothing to refresh
		} else if(strTabName.equalsIgnoreCase("radiolist")) {
			radioListFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("musicgrid")) {
			musicGridFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("musicgrid2")) {
			musicGridFragment2.refresh();
		} else if(strTabName.equalsIgnoreCase("musicgrid3")) {
			musicGridFragment3.refresh();
		} else if(strTabName.equalsIgnoreCase("musicgrid4")) {
			musicGridFragment4.refresh();
		} else if(strTabName.equalsIgnoreCase("musicgrid5")) {
			musicGridFragment5.refresh();
		} else if(strTabName.equalsIgnoreCase("videosgrid")) {
			youtubeGridFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("videoembed")) {
			videoEmbedFragment.refresh();
		} else if(strTabName.equalsIgnoreCase("events")) {
			eventListFragment.refresh();
		}
	}
	
	/**
	 * Builds an ACTION_SEND intent typed message/rfc822, a type that email apps register for, and
	 * shows a chooser. A non-empty address goes in as a one-element array; an empty one is put as
	 * an empty string.
	 */
	private void sendEmail(final String strEmail, final String strSubject, final String strMessage) {
		// Let the user pick an email app with the address, subject and message filled in
		
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if(!strEmail.equals("")) {
        	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{strEmail});
        } else {
        	emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, strMessage);

        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
	
	public void launchURL(final String strURL) {
		// This will launch the device's default browser with the input URL
		String aURL = strURL;
		// Check for string http://, https:// or amzn://
		if(!aURL.startsWith("http://") && !aURL.startsWith("https://") && !aURL.startsWith("amzn://")) {
			aURL = "http://" + aURL;
		}
        Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
		startActivity(intent);
	}

	/**
	 * Builds the two feed URLs and stores them in default preferences as URL_GETBLOGS and
	 * URL_GETLATESTBLOGID. The blogs URL appends id and username, then a device code: 1 when
	 * os.name is 'qnx'; otherwise 2, or 4 when the manufacturer is Amazon.
	 */
	public void setBlogsURL() {
		String strURL = new String(getResources().getString(R.string.url_getBlogs)) + "&id="+getResources().getString(R.string.userid);
		strURL += "&username="+getResources().getString(R.string.username);
		// Check if this is BlackBerry vs. Android vs. other devices (amazon)
	    if(System.getProperty("os.name").equalsIgnoreCase("qnx")) {
	        strURL += "&device=1";
	    } else {
	    	if(!Build.MANUFACTURER.equalsIgnoreCase("amazon")){
	    		strURL += "&device=2";
	    	} else {
	    		strURL += "&device=4";
	    	}
	    	// Only the non-qnx branch adds pin, version, model, os and carrier; on qnx the URL
	    	// ends after device=1.
	    	strURL += "&pin="+getDeviceId_2();
	    	// Version, model and OS release go through encodeParam. The pin is appended as
	    	// returned, and getCarrier encodes the carrier itself.
	    	strURL += "&version="+encodeParam(getVersionName());
	    	strURL += "&model="+encodeParam(Build.MODEL);
		    strURL += "&os="+encodeParam(Build.VERSION.RELEASE);
			strURL += "&carrier="+getCarrier();
		}

		Log.i(getClass().getSimpleName(), "Blogs XML URL: " + strURL);
		
		// The latest-blog URL is a template in which the literal tokens USERID and USERNAME are
		// replaced by the userid and username resources.
		String strLatestBlogsURL = new String(getResources().getString(R.string.url_getLatestBlogID)).replace("USERID", getResources().getString(R.string.userid)).replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:"+strLatestBlogsURL);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("URL_GETBLOGS", strURL);
		editor.putString("URL_GETLATESTBLOGID", strLatestBlogsURL);
		editor.commit();
	}
	
    /**
     * Returns the first non-empty value of the telephony device id, Build.SERIAL and the Wi-Fi MAC
     * address. A failed telephony call, such as a SecurityException without phone permission, is
     * logged and the next source is tried.
     */
    private String getDeviceId_2() {
        String identifier = "";
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
        	identifier = tm.getDeviceId();
        } catch (Exception e) {
        	e.printStackTrace();
       	}
        if (identifier == null  || identifier.equals("") == true) {
            identifier = Build.SERIAL;
            if (identifier == null || identifier.equals("") == true) {
            	android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager ) getSystemService(Context.WIFI_SERVICE);
                identifier = wm.getConnectionInfo().getMacAddress();
            }
        }
        return identifier;
    }
    
	/**
	 * Version name from the package manager. It stays '' if the package lookup fails, and
	 * encodeParam turns a null versionName into 'null'.
	 */
	private String getVersionName(){
		String versionName = "";
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Network operator name URL-encoded as UTF-8, e.g. 'My Net' becomes 'My+Net'. If the telephony
	 * lookup fails, '' is returned.
	 */
	private String getCarrier() {
		String strCarrier = "";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
	         strCarrier = telephonyManager.getNetworkOperatorName();
	         strCarrier = URLEncoder.encode(strCarrier, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return strCarrier;
	}

	/**
	 * UTF-8 form encoding of one query value: spaces become '+' and '&' becomes '%26', so 'A&B 2'
	 * turns into 'A%26B+2'. Null gives the literal text 'null', and if encoding is refused the raw
	 * value is returned.
	 */
	private String encodeParam(final String strValue) {
		if (strValue == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(strValue, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return strValue;
		}
	}

	/**
	 * Handles only request 100 from onCreate. A denial shows an explanation only when
	 * shouldShowRequestPermissionRationale is true, that is, when the user refused without
	 * choosing not to be asked again. Its Settings button opens this app's details page through a
	 * 'package:' URI.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 100: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
						} else {
							builder = new AlertDialog.Builder(this);
						}
						// Show permission explanation dialog...
						builder.setTitle("Permissions Request")
						.setMessage("" + getResources().getString
								(R.string.app_name)
						+ " saves files locally for faster access and sharing photots.\n\nPlease turn on this permission in Settings.")
						.setNegativeButton("Close",  null)
						.setPositiveButton("Settings",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}
						})
						.show();
					}
				}
				return;
			}
		}
	}

	public void rateApp() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

		// Here we check which OS we are rating on

		Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));

		if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {
			// We are rating on BlackBerry
			String strBBWorld = prefs.getString("OWNER_BBWORLD","");
			if(strBBWorld != null) {
				launchURL("http://appworld.blackberry.com/webstore/content/" + strBBWorld);
			} else {
				launchURL("http://apps.example/"+getResources().getString(R.string.username));
			}
		} else {
			// We are rating on Android
			if(!Build.MANUFACTURER.equalsIgnoreCase("amazon")){
				String strPackage = prefs.getString("OWNER_PACKAGE","");
				if(strPackage == null || strPackage.equalsIgnoreCase("")) {
					strPackage = "com.lorrolor." + getResources().getString(R.string.username);
				}
				// With no OWNER_PACKAGE and username 'demo', the id becomes com.lorrolor.demo.
				launchURL("https://play.google.com/store/apps/details?id=" + strPackage);
			} else {
				// We are rating on Amazon
				String strAmazon = prefs.getString("OWNER_AMAZON","");
				if(strAmazon == null || strAmazon.equalsIgnoreCase("")) {
					launchURL("http://apps.example/"+getResources().getString(R.string.username));
				} else {
					launchURL("amzn://apps/android?asin=" +strAmazon);
				}
			}
		}
		// Send Google Analytics on RATE!
		myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction("Rate This App")
			.setLabel(null)
			.build());
	}

	/*
	 * Survey Monkey Native SDK
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the survey's result (request 0) is handled here; a fragment's request (the live event's) went to the fragment
		if (requestCode != 0) {
			return;
		}

		// RESULT_OK carries the respondent data. It is logged, and the thanks dialog offers to
		// rate the app.
		if (resultCode == Activity.RESULT_OK) {
			String smData = data.getStringExtra("smRespondent");
			Log.d("SM", smData);
            AlertDialog.Builder builder = null;			
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}
            builder.setTitle("Survey Complete")
            .setMessage(getString(R.string.survey_thanks))
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) { 
            	rateApp();
            	} 
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() { 
            	public void onClick(DialogInterface dialog, int which) { 
                } 
            })
            .show();
		} else {
			// err stays 0 when the result has no data or no SMError, which lands in the default
			// case and shows nothing.
			SMError smError = null;
			int err = 0;
			// The result intent may be missing, e.g. when the survey is cancelled
			if (data != null && (smError = (SMError) data.getSerializableExtra("smError")) != null) {
				err = smError.getErrorCode();
				Log.d("SM-ERROR", smError.getDescription());
			}
            AlertDialog.Builder builder = null;			
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}			
			// Codes 4 and 6 show the expired dialog with a contact button. Codes 5 and 7 show the
			// same thanks dialog as a success, and 2 and 10 show an error dialog with the SDK's
			// description. Any other code shows nothing.
			switch (err) {
				case 4:
				case 6:
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    final String sOwnerEmail;
                    // The contact address is the owner's OWNER_EMAIL when set, else the bundled
                    // email resource. It is final so the click listener can capture it.
                    if(prefs.getString("OWNER_EMAIL","") != null && !prefs.getString("OWNER_EMAIL","").equalsIgnoreCase("")) {
                        sOwnerEmail = prefs.getString("OWNER_EMAIL","");
                    } else {
                        sOwnerEmail = getString(R.string.email);
                    }
		            builder.setTitle("Survey Expired")
		            .setMessage(getString(R.string.survey_expired))
		            .setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {
                            sendEmail(sOwnerEmail,"Survey Feedback","");
		            	}
		            })
		            .setNegativeButton("Close", new DialogInterface.OnClickListener() { 
		            	public void onClick(DialogInterface dialog, int which) { 
		                } 
		            })
		            .show();
					break;
				case 5:
				case 7:
		            builder.setTitle("Survey Complete")
		            .setMessage(getString(R.string.survey_thanks))
		            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) { 
		            	rateApp();
		            	} 
		            })
		            .setNegativeButton("No", new DialogInterface.OnClickListener() { 
		            	public void onClick(DialogInterface dialog, int which) { 
		                } 
		            })
		            .show();
					break;
				case 2:
				case 10:
					builder.setTitle("Survey Error")
		            .setMessage(getString(R.string.survey_error) + "\n\n" + smError.getDescription())
		            .setNegativeButton("Close", new DialogInterface.OnClickListener() { 
		            	public void onClick(DialogInterface dialog, int which) { 
		                } 
		            })
		            .show();
		            break;
				default:
					break;
			}
		}
	}

	/**
	 * Compares the class name with each running service's component; Integer.MAX_VALUE asks for no
	 * limit. From Android 8 this call lists only the caller's own services, which covers the
	 * downloader checked here.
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

	/**
	 * True when any of tab1 to tab4 equals the name, ignoring case. Slot 5 and the login fallback
	 * are not checked, and login gating is ignored.
	 */
	private boolean isMainTab(final String strTabName) {
		boolean bResult = false;

		if(getResources().getString(R.string.tab1).equalsIgnoreCase(strTabName)) {
			bResult = true;
		} else if(getResources().getString(R.string.tab2).equalsIgnoreCase(strTabName)) {
			bResult = true;
		} else if(getResources().getString(R.string.tab3).equalsIgnoreCase(strTabName)) {
			bResult = true;
		} else if(getResources().getString(R.string.tab4).equalsIgnoreCase(strTabName)) {
			bResult = true;
		}

		return bResult;
	}

}
