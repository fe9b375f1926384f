/*
 * Runs MainActivity against StandInServer. The tests cover tabs built from the tab settings and
 * opened at the launcher's defaultTab, and the intents started by the options menu. With the tab5
 * string overridden by a Resources shadow, they also cover the twitter tab's refresh and profile
 * link. Each test ends by pausing, stopping and destroying the activity, and assertStarts clicks
 * one item and compares the started intent's description.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.stubs.StandInServer;
import com.lorrolor.twitter.TwitterFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Tabs from tab1..tab5, opened on the defaultTab the launcher sends; the settings feed is read (no blogs tab). */
	@Test
	public void tabsFromSettingsAndDefaultTab() throws Exception {
		StandInServer.startOnce();
		Intent intent = new Intent().putExtra("defaultTab", 2);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final MainActivity activity = c.get();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// OWNER_PRIMARYCOLOR is stored once the settings feed has been read, so a non-empty value
		// ends the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getString("OWNER_PRIMARYCOLOR", "").isEmpty();
			}
		});
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(5, tabs.getTabCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("1C1C1C", prefs.getString("OWNER_PRIMARYCOLOR", ""));
		// The first four tabs must be music grids and the fifth the radio tab, each with its view
		// created.
		for (int i = 0; i < 5; i++) {
			Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertTrue(f.toString(), (i < 4 ? f instanceof MusicGridFragment : f instanceof RadioFragment) && f.getView() != null);
		}
		c.pause().stop().destroy();  // MainActivity keeps its tab fragments in static fields for the next start
	}

	/** A defaultTab past the last tab opens on the last one; the delayed page selection skips it. */
	@Test
	public void defaultTabPastTheTabs() throws Exception {
		StandInServer.startOnce();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultTab", 9)).setup();
		// Advances the main looper 200 ms so the delayed page selection runs. Index 4 is the last
		// of the five tabs, where a defaultTab of 9 must land.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(4, ((ViewPager) c.get().findViewById(R.id.pager)).getCurrentItem());
		c.pause().stop().destroy();
	}

	/** The menu of the first tab: home link, search, saved, rate, recommend, donate, logout; the radio tab's share. */
	@Test
	public void menuItemsDoWhatTheyName() throws Exception {
		StandInServer.startOnce();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = c.get();
		// Lets startup work finish so the options menu exists.
		BlogsFragmentTest.idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Home Page", menu.findItem(R.id.action_home_menu).getTitle().toString());
		// The home item starts a VIEW of the homeMenuURL served by StandInServer.
		assertStarts(activity, R.id.action_home_menu, "android.intent.action.VIEW " + StandInServer.BASE + "/homeMenuURL");
		assertStarts(activity, R.id.action_search, "SearchActivity");
		assertStarts(activity, R.id.action_saved, "SavedActivity");
		// Item 1236 starts a VIEW of the app's store listing.
		assertStarts(activity, 1236, "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.lorrolor.contraband");
		assertStarts(activity, R.id.action_donate, "DonationActivity");
		// Item 1237 starts a chooser, and the subject of its inner intent names the app.
		shadowOf(activity).clickMenuItem(1237);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cool App by " + activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
		BlogsFragmentTest.idle();
		shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
		Intent share = BlogsFragmentTest.share(activity, 0);
		assertEquals("Contraband FM", share.getStringExtra(Intent.EXTRA_SUBJECT));
		c.pause().stop().destroy();
	}

	/** Resources of a build whose fifth tab (tab5) is "twitter" instead of "radio"; nothing else differs. */
	@Implements(Resources.class)
	public static class TwitterTab extends OneStringResources {
		public TwitterTab() {
			super(R.string.tab5, "twitter");
		}
	}

	/** The twitter tab's menu: refresh fetches the timeline again; Twitter, once confirmed, opens the owner's profile. */
	@Test
	@Config(shadows = TwitterTab.class)
	public void twitterTabRefreshAndProfile() throws Exception {
		// TwitterTab is applied as a Resources shadow for this test only, so the fifth tab is
		// built as a TwitterFragment.
		StandInServer.startOnce();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = c.get();
		((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		TwitterFragment twitter = (TwitterFragment) pager.getAdapter().instantiateItem(pager, 4);
		final ListView list = (ListView) twitter.getView().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// Keeps the first adapter, so the refresh can be recognised by a new adapter instance of
		// the same size.
		final ListAdapter first = list.getAdapter();
		assertTrue(first != null && first.getCount() > 0);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// performIdentifierAction returns true when the item was found and handled.
		assertTrue(menu.performIdentifierAction(R.id.action_refresh, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != first;
			}
		});
		assertTrue(list.getAdapter() != first && list.getAdapter().getCount() == first.getCount());

		assertEquals("Twitter", menu.findItem(1235).getTitle().toString());
		shadowOf(activity).clearNextStartedActivities();  // the storage permission request made at start
		assertTrue(menu.performIdentifierAction(1235, 0));
		// The Twitter item asks for confirmation first, and the profile opens only after the
		// positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.intent.action.VIEW https://twitter.com/contraband", MoreActivityTest.describe(shadowOf(activity).getNextStartedActivity()));
		c.pause().stop().destroy();  // MainActivity keeps its tab fragments in static fields for the next start
	}

	/**
	 * Clicks the item and compares MoreActivityTest.describe of the next started activity.
	 * getNextStartedActivity consumes intents one at a time, so each call sees its own item's
	 * intent.
	 */
	static void assertStarts(MainActivity activity, int itemId, String expected) {
		shadowOf(activity).clickMenuItem(itemId);
		assertEquals(expected, MoreActivityTest.describe(shadowOf(activity).getNextStartedActivity()));
	}

	/**
	 * Polls like BlogsFragmentTest.waitFor, up to ten seconds in 30 ms steps, and returns without
	 * an assertion on timeout.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}
}
