package com.lorrolor.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.OneStringResources;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

/**
 * The shadow applies to every test in the class, so MainActivity builds its first tab as
 * categories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CategoriesFragmentTest.CategoriesTab.class)
public class CategoriesFragmentTest {

	/** Resources of a build whose first tab is "categories" (this build's tab1 is a music grid); nothing else differs. */
	@Implements(Resources.class)
	public static class CategoriesTab extends OneStringResources {
		public CategoriesTab() {
			super(R.string.tab1, "categories");
		}
	}

	/** The categories tab: survey row, slider, a picture for each category; a tapped category opens its posts in tabs. */
	@Test
	public void gridWithPicturesSurveyRowAndCategoryPostsInTabs() throws Exception {
		StandInServer.startOnce();
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = host.get();
		final GridView grid = (GridView) main.findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rows are filled in after the feeds load, so the test waits for the adapter and
				// all six rows before reading any.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 6;
			}
		});
		// row 0 the survey, rows 1-2 the slider (categoriesSliderId is set), then the three categories
		String rows = dump(grid.getAdapter().getView(0, null, grid));
		assertEquals("[Tell us what you think of the app]", rows);
		final View slider = grid.getAdapter().getView(1, null, grid);
		// The slider row holds a ViewPager that must have at least one page.
		assertTrue(((ViewPager) slider.findViewById(R.id.pagerView)).getAdapter().getCount() > 0);
		final View[] cells = new View[3];
		// Positions 3 to 5 are the three category cells.
		for (int i = 0; i < 3; i++) cells[i] = grid.getAdapter().getView(3 + i, null, grid);
		assertEquals("[Releases][Radio][Community]", dump(cells[0]) + dump(cells[1]) + dump(cells[2]));
		// Thumbnails arrive after the text, so this waits until every cell's image is a decoded
		// bitmap.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (View c : cells) if (!(((ImageView) c.findViewById(R.id.thumbImageView)).getDrawable() instanceof BitmapDrawable)) return false;
				return true;
			}
		});
		for (View c : cells) assertTrue(((ImageView) c.findViewById(R.id.thumbImageView)).getDrawable() instanceof BitmapDrawable);

		// peek does not consume the intent, so comparing by identity shows that the slider tap
		// started nothing.
		Intent before = shadowOf(main).peekNextStartedActivity();
		grid.performItemClick(null, 1, 1);  // the slider's row opens nothing
		assertSame(before, shadowOf(main).peekNextStartedActivity());
		grid.performItemClick(null, 4, 4);  // "Radio"
		// getNextStartedActivity consumes the intent, and BlogsActivity is then built from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogsActivity.class.getName(), intent.getComponent().getClassName());
		BlogsActivity blogs = Robolectric.buildActivity(BlogsActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) blogs.findViewById(R.id.pager);
		TabLayout tabs = (TabLayout) blogs.findViewById(R.id.tabs);
		// Tapping Radio yields tabs for Radio and Community only; Releases, which comes before it,
		// gets none.
		assertEquals(2, tabs.getTabCount());
		assertEquals("Radio", String.valueOf(tabs.getTabAt(0).getText()));
		assertEquals("Community", String.valueOf(tabs.getTabAt(1).getText()));
		// instantiateItem on the pager returns the first tab's fragment, whose view holds the post
		// list.
		final ListView list = (ListView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && rows(list).contains("Classic Hour");
			}
		});
		String posts = rows(list);
		assertTrue(posts, posts.contains("[Contraband Radio Ep. 12: the summer recap]") && posts.contains("[Classic Hour returns]"));
		// Posts of other categories must not appear in the Radio tab.
		assertTrue(posts, !posts.contains("Northside") && !posts.contains("Block Party"));
		host.pause().stop().destroy();  // MainActivity keeps its tab fragments in static fields for the next start
	}

	/** Cached categories are shown and kept while the server has no newer post; a category with no pictured post is left out. */
	@Test
	public void cacheKeptWhileNoNewerPostAndCategoriesWithoutPicturesLeftOut() throws Exception {
		StandInServer.startOnce();
		Context app = RuntimeEnvironment.getApplication();
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// The stored version equals the installed versionCode, so the start is not treated as a
		// new version.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_CURRENT_VERSION", "" + versionCode).putLong("LATEST_BLOG_ID", 118).commit();  // a returning user
		String cats = get(StandInServer.BASE + "/url_getCategories?id=1001&username=contraband");
		// Renaming Releases marks rows that can only come from the cache; the appended item adds
		// category 9 with no posts.
		write(app, CategoriesFragment.cacheFilename, cats.replace("Releases", "Cached Releases")
				.replace("</channel>", "<item><categoryid>9</categoryid><category>No Posts</category></item></channel>"));
		// blogs.xml is seeded from the live blogs feed, so the cached category has posts in the
		// cache too.
		write(app, "blogs.xml", get(StandInServer.BASE + "/url_getBlogs?&id=1001&username=contraband"));
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = host.get();
		final GridView grid = (GridView) main.findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 3;
			}
		});
		// 50 rounds of idling and 30 ms sleeps give background checks time to finish before the
		// rows are read.
		for (int i = 0; i < 50; i++) {  // time for the latest-post check (and a refresh, were there one)
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r < grid.getAdapter().getCount(); r++) rows.append(dump(grid.getAdapter().getView(r, null, grid)));
		// The list ends with the three cached names, so it was not refreshed, and the category
		// without posts is left out.
		assertTrue(rows.toString(), rows.toString().endsWith("[Cached Releases][Radio][Community]"));
		host.pause().stop().destroy();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void write(Context app, String name, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any file of that name.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// Concatenates the dump of every row, so a check can search the whole list as one string.
		for (int r = 0; r < list.getAdapter().getCount(); r++) b.append(dump(list.getAdapter().getView(r, null, list)));
		return b.toString();
	}

	/**
	 * Walks depth-first and brackets each TextView's text, including subclasses such as buttons;
	 * other views with no children add nothing.
	 */
	static String dump(View v) {
		if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/**
	 * Polls up to 10 s in 30 ms steps and returns quietly on timeout; the caller's assertions
	 * catch failure.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}
}
