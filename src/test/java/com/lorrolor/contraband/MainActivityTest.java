package com.lorrolor.contraband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.SearchActivity;
import com.lorrolor.SearchFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.music.SavedFragment;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.StandInServer;
import com.lorrolor.video.YoutubeActivity;
import com.lorrolor.video.YoutubeGridFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher (README start command): home feed, slides, featured tapes, home buttons, tabs and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeTestBase {

	@Test
	public void homeShowsSliderButtonsAndTapesAndRefreshes() throws Exception {
		final MainFragment home = home(launch());
		ExtendedViewPager slider = (ExtendedViewPager) home.getView().findViewById(R.id.mainSlider);
		GridView buttons = (GridView) home.getView().findViewById(R.id.buttonsCollection);
		assertEquals(4, slider.getAdapter().getCount());
		assertEquals(6, buttons.getAdapter().getCount());
		assertEquals("TRENDING", title(buttons, 0));
		assertEquals("RADIO", title(buttons, 5));
		assertEquals(4, tapes(home).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, home.getView().findViewById(R.id.txtFeaturedTapes).getVisibility());
		assertEquals(2, FeedAccount.getInstance().getRadioArray().length());

		// Clearing both arrays first gives the condition below something to wait for: it turns
		// true only once onRefresh has stored new arrays, and without the clearing it would
		// already be true.
		home.buttonsArray = null;
		home.tapesArray = null;
		home.onRefresh();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.buttonsArray != null && home.tapesArray != null;
			}
		});
		assertEquals(6, buttons.getAdapter().getCount());
	}

	@Test
	public void offlineRetryButtonLoadsWhenBackOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored later; setting null afterwards
		// makes the device look offline when the activity starts.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = start(MainActivity.class, null);
		final MainFragment home = fragment(activity, MainFragment.class);
		View retry = home.getView().findViewById(R.id.btnNoContent);
		assertEquals(View.VISIBLE, retry.getVisibility());

		retry.performClick();
		// While offline, the retry tap shows the No Connection dialog and the grid gets no
		// adapter.
		assertEquals("No Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		final GridView buttons = (GridView) home.getView().findViewById(R.id.buttonsCollection);
		assertNull(buttons.getAdapter());

		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buttons.getAdapter() != null;
			}
		});
		// After the reload succeeds, the retry button is made INVISIBLE.
		assertEquals(View.INVISIBLE, retry.getVisibility());
		assertEquals(6, buttons.getAdapter().getCount());
	}

	@Test
	public void slideTappedByType() throws Exception {
		MainActivity activity = launch();
		ExtendedViewPager slider = (ExtendedViewPager) home(activity).getView().findViewById(R.id.mainSlider);

		// Slides 0 to 3 each carry a different kind of item, and each tap is checked through what
		// it left behind before the next tap.
		tapSlide(slider, 0); // a tape
		Intent tape = shadowOf(activity).getNextStartedActivity();
		assertEquals(MixtapeActivity.class.getName(), tape.getComponent().getClassName());
		// Tapping the tape slide also stores the tape in the music FeedAccount under
		// savedmixtapes, with id 1001 as its first entry.
		assertEquals("1001", com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict("savedmixtapes").getJSONObject(0).getString("id"));

		tapSlide(slider, 1); // a YouTube video
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());
		// The captured intent is started as a real YoutubeActivity to check the title it shows and
		// the video URL its WebView loaded.
		YoutubeActivity player = start(YoutubeActivity.class, video);
		assertEquals("Studio Session", player.getTitle().toString());
		assertTrue(shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl().contains("vid-studio-01"));

		tapSlide(slider, 2); // a single
		awaitPlaying(activity, StandInServer.BASE + "/audio/1005.mp3", "Slow Burn");

		tapSlide(slider, 3); // a link
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(StandInServer.BASE + "/more_site_3", link.getDataString());
	}

	@Test
	public void featuredTapeTapped() throws Exception {
		MainActivity activity = launch();
		RecyclerView tapes = tapes(home(activity));

		// Row 1 is a tape. The tap leaves the music FeedAccount's json key and selection index
		// pointing at it and starts MixtapeActivity with btnBack set to Main.
		tapes.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MixtapeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Main", intent.getStringExtra("btnBack"));
		com.lorrolor.music.FeedAccount music = com.lorrolor.music.FeedAccount.getInstance();
		assertEquals("Lowlight Sessions", music.getAmTrackArrayDict(music.getJsonKey()).getJSONObject(music.getSelectionIndex()).getString("title"));
		MixtapeActivity mixtape = start(MixtapeActivity.class, intent);
		ListView songs = (ListView) mixtape.findViewById(R.id.itemsListView);
		assertEquals(4, songs.getAdapter().getCount());
		// Building row 3 with getView and no recycled view reads its title without needing the
		// list to be laid out.
		assertEquals("Static", ((TextView) songs.getAdapter().getView(3, null, songs).findViewById(R.id.titleTextView)).getText().toString());

		// Row 3 is a single, so it plays directly rather than opening a screen.
		tapes.findViewHolderForAdapterPosition(3).itemView.performClick();
		awaitPlaying(activity, StandInServer.BASE + "/audio/1005.mp3", "Slow Burn");
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		MainActivity activity = launch();
		GridView buttons = (GridView) home(activity).getView().findViewById(R.id.buttonsCollection);
		// Each row holds the button title, the activity class it starts and the expected
		// defaultTab extra; the first four reopen com.lorrolor.MainActivity on tabs 0 to 3.
		// Because getIntExtra defaults to 0, the rows expecting 0 also pass when the extra is
		// absent.
		String[][] expected = {
				{ "TRENDING", com.lorrolor.MainActivity.class.getName(), "0" },
				{ "SINGLES", com.lorrolor.MainActivity.class.getName(), "1" },
				{ "TAPES", com.lorrolor.MainActivity.class.getName(), "2" },
				{ "HIP HOP", com.lorrolor.MainActivity.class.getName(), "3" },
				{ "INDIE", IndieActivity.class.getName(), "0" },
				{ "RADIO", RadioActivity.class.getName(), "0" } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], title(buttons, i));
			Intent intent = tapButton(activity, buttons, i);
			assertEquals(expected[i][1], intent.getComponent().getClassName());
			assertEquals(Integer.parseInt(expected[i][2]), intent.getIntExtra("defaultTab", 0));
		}
		// Starting that MainActivity with defaultTab 2 must leave its pager on page 2, which
		// checks that the extra takes effect.
		com.lorrolor.MainActivity tapes = start(com.lorrolor.MainActivity.class, new Intent(activity, com.lorrolor.MainActivity.class).putExtra("defaultTab", 2));
		assertEquals(2, ((ViewPager) tapes.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void tabsSwitchAndMenuItems() throws Exception {
		final MainActivity activity = launch();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, tabs.getTabCount());
		// the title reads light on the dark toolbar
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbarCommon);
		TextView title = null;
		// The loop keeps the last TextView child, which is taken as the toolbar's title view.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof TextView) title = (TextView) toolbar.getChildAt(i);
		}
		assertEquals("Contraband", title.getText().toString());
		// A luminance above 0.5 means a light colour.
		assertTrue(android.graphics.Color.luminance(title.getCurrentTextColor()) > 0.5f);
		Class<?>[] kinds = { SearchFragment.class, YoutubeGridFragment.class, SavedFragment.class, MainFragment.class };
		for (int i = 0; i < kinds.length; i++) {
			// Positions run 1, 2, 3, 0, so kinds[i] is the fragment expected after selecting tab
			// (i + 1) % 4; for i = 3 that is tab 0 and MainFragment.
			int position = (i + 1) % kinds.length;
			tabs.getTabAt(position).select();
			idle();
			assertEquals(position, pager.getCurrentItem());
			assertNotNull(((Fragment) fragment(activity, kinds[i])).getView());
		}
		// The video grid fills asynchronously, so its adapter is polled until it has rows.
		final GridView videos = (GridView) fragment(activity, YoutubeGridFragment.class).getView().findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return videos.getAdapter() != null && videos.getAdapter().getCount() > 0;
			}
		});
		assertTrue(videos.getAdapter().getCount() > 0);

		// Tab 2 is selected before the menu is read, because the items looked up below are taken
		// from the toolbar menu shown with that tab.
		tabs.getTabAt(2).select();
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarCommon)).getMenu();
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_search)));
		assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_saved)));
		assertEquals(SavedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_donate)));
		assertEquals(DonationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// More: rate and recommend (RATE_APP_ID, RECOMMEND_ID)
		assertTrue(activity.onOptionsItemSelected(menu.findItem(1236)));
		// The rate item opens the app's Play Store details page.
		assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor.contraband", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotNull(menu.findItem(1237));

		// Log Out rebuilds the tabs: each page shows its fragment again
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.logoutButtonMenu)));
		idle();
		assertTrue(pager.getChildCount() > 0);
		assertNotNull(home(activity).getView());
		tabs.getTabAt(2).select();
		idle();
		// A real login against the loginUrl resource with these credentials; the condition waits
		// until the task has finished.
		final LoginTask login = new LoginTask(activity, activity, "listener", "listen123");
		login.execute(activity.getString(R.string.loginUrl));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.getStatus() == android.os.AsyncTask.Status.FINISHED;
			}
		});
		// logins counts one after this login and zero after the next log-out; the tab count stays
		// 4 through both rebuilds.
		assertEquals(1, logins(activity));
		// the login rebuilt the tabs; back to the tab whose menu offers Log Out
		tabs.getTabAt(2).select();
		idle();
		menu = ((Toolbar) activity.findViewById(R.id.toolbarCommon)).getMenu();
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.logoutButtonMenu)));
		assertEquals(0, logins(activity));
		assertEquals(4, tabs.getTabCount());
	}
}
