/*
 * Drives the blog screens against StandInServer. newsIntent and openNews open the News list,
 * openArticle taps a post into the article pager, and share follows the share dialog into the
 * chooser. rows and dump flatten list rows into bracketed text, so assertions can search for
 * titles and dates. Downloads finish on other threads, so idle and waitFor alternate running the
 * main looper with short sleeps. The tests share the app's default preferences and the cache file
 * named by BlogsFragment.cacheFilename.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Blogs list (More's "News" row opens BlogsActivity), an article, its picture; the caching rules. */
@RunWith(RobolectricTestRunner.class)
public class BlogsFragmentTest {

	/**
	 * Feed address for id 1001 and username contraband. get fetches it directly, so the cache can
	 * be seeded with exactly what the server returns.
	 */
	static final String FEED = StandInServer.BASE + "/url_getBlogs?&id=1001&username=contraband";

	/** More's blog row: category 1 listed from the feed, channel settings stored, cached as blogs.xml. */
	@Test
	public void categoryFeedListedAndSettingsStored() throws Exception {
		StandInServer.startOnce();
		ActivityController<BlogsActivity> controller = openNews();
		BlogsActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// the survey row (the channel has a survey), then the posts of category 1, newest first
		String rows = rows(list);
		assertTrue(rows, rows.contains("[Tell us what you think of the app]"));
		// Newest first means the later post's title appears before the earlier post's
		// title-and-date pair in the flattened rows.
		assertTrue(rows, rows.indexOf("[Northside Tape Vol. 1 is out now]") < rows.indexOf("[Mara Quinn announces Lowlight Sessions][Sep 05, 2024]"));
		assertFalse(rows, rows.contains("Block Party"));
		assertEquals("News", activity.getSupportActionBar().getTitle());
		// The feed's channel settings land in default preferences. 118 is the newest post id, the
		// same value the cache test expects after its refresh.
		assertEquals(118L, prefs.getLong("LATEST_BLOG_ID", 0));
		assertEquals("C0392B", prefs.getString("OWNER_SECCOLOR", ""));
		assertEquals("CONTRABAND01", prefs.getString("OWNER_SURVEY", ""));
		assertEquals("Links", prefs.getString("OWNER_LINKS_LABEL", ""));
		assertTrue(activity.getFileStreamPath(BlogsFragment.cacheFilename).exists());

		// recreated by the system, the screen keeps its category and title
		controller.recreate();
		final ListView again = (ListView) controller.get().findViewById(R.id.listView);
		// After recreation the new ListView starts without rows, so the test waits again until it
		// holds more than one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter() != null && again.getAdapter().getCount() > 1;
			}
		});
		assertEquals("News", controller.get().getSupportActionBar().getTitle());
		assertFalse(rows(again), rows(again).contains("Block Party"));

		// a failed download that lands after the list's view is gone
		BlogsFragment fragment = null;
		for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof BlogsFragment) fragment = (BlogsFragment) f;
		}
		// Detaching with commitNow destroys the fragment's view at once, so the callback below
		// arrives with no list to fill.
		controller.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
		// A null item list stands for the failed download, and the fragment must still raise the
		// Network Error dialog.
		fragment.setFeedItems(null);
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The cached feed is shown and kept while the server has no newer post; a newer post id makes it download again. */
	@Test
	public void cacheShownAndRefreshedOnlyWhenServerHasNewerPost() throws Exception {
		StandInServer.startOnce();
		// This plain Activity never runs its lifecycle; it serves only as a Context for
		// preferences, package info and private files.
		Activity app = Robolectric.buildActivity(Activity.class).get();
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_CURRENT_VERSION", "" + versionCode).commit();
		String feed = get(FEED);
		// Seeds the cache with the server's own feed but one title changed, so the rows reveal
		// whether the cached copy or a fresh download is shown.
		writeCache(app, feed.replace("Mara Quinn announces", "Cached: Mara Quinn announces"));
		ListView list = (ListView) Robolectric.buildActivity(BlogsActivity.class, newsIntent()).setup().get().findViewById(R.id.listView);
		// Fifty idle() calls add up to about ten seconds of sleeps, long enough for a download to
		// replace the cached rows if the screen started one.
		for (int i = 0; i < 50; i++) idle();
		assertTrue(rows(list), rows(list).contains("[Cached: Mara Quinn announces Lowlight Sessions]"));

		// The (?s) flag lets the non-greedy pattern span lines, so replaceFirst removes exactly
		// the first item block, which is the newest post in a newest-first feed.
		writeCache(app, feed.replaceFirst("(?s)<item>.*?</item>", ""));  // the cache lacks the newest post
		final ListView list2 = (ListView) Robolectric.buildActivity(BlogsActivity.class, newsIntent()).setup().get().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list2.getAdapter() != null && rows(list2).contains("Northside");
			}
		});
		assertTrue(rows(list2), rows(list2).contains("[Northside Tape Vol. 1 is out now]"));
		// the refresh stored the server's newest post, so the next new-content check announces nothing
		assertEquals(118L, PreferenceManager.getDefaultSharedPreferences(app).getLong("LATEST_BLOG_ID", 0));
		// startCommand(0, 1) runs onCreate and onStartCommand with start id 1. The wait below ends
		// once the service has stopped itself, and only then is the notification count checked.
		final AlarmService alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(alarm).isStoppedBySelf());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	/**
	 * Overwrites the cache file in private app storage (mode 0 is MODE_PRIVATE) with the feed as
	 * UTF-8 bytes. try-with-resources closes the stream even if the write throws.
	 */
	static void writeCache(Activity app, String feed) throws Exception {
		try (FileOutputStream out = app.openFileOutput(BlogsFragment.cacheFilename, 0)) {
			out.write(feed.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** An article: swipe to the next post, its text and picture, share it. */
	@Test
	public void articleSwipesShowsTextAndPictureAndShares() throws Exception {
		StandInServer.startOnce();
		ActivityController<BlogActivity> controller = openArticle();
		BlogActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// Asks the adapter for the page-0 fragment and reads its view. The variable is final so
		// the wait below can poll the page's image.
		final View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
		assertEquals("Northside Tape Vol. 1 is out now", ((TextView) page.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("Fri, September 13, 2024", ((TextView) page.findViewById(R.id.dateTextView)).getText().toString());
		// The article body is checked in the HTML last passed to loadDataWithBaseURL, including
		// the script call that loads the story image.
		String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Kilo Vance drops the first Northside tape") && html.contains("handleStoryImage('divBlogPage_Image1', 'bvimg1')"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) page.findViewById(R.id.logoImageView)).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertTrue(((ImageView) page.findViewById(R.id.logoImageView)).getDrawable() instanceof BitmapDrawable);

		// Swiping to page 1 must move FeedAccount's current index, so the share that follows is
		// for the second post.
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, FeedAccount.getInstance().getCurrentIndex());
		shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
		Intent mail = share(activity, 0);
		assertEquals("Mara Quinn announces Lowlight Sessions", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(StandInServer.BASE + "/news/115", mail.getStringExtra(Intent.EXTRA_TEXT));

		// recreated by the system, the second page still shows its own article
		controller.recreate();
		idle();
		ViewPager again = (ViewPager) controller.get().findViewById(R.id.pager);
		View second = ((android.support.v4.app.Fragment) again.getAdapter().instantiateItem(again, 1)).getView();
		assertEquals("Mara Quinn announces Lowlight Sessions", ((TextView) second.findViewById(R.id.titleTextView)).getText().toString());
	}

	/** The article's picture: full screen; a tap hides the bars and the title, another shows them; long press saves. */
	@Test
	public void photoTogglesBarsAndSavesOnLongPress() throws Exception {
		StandInServer.startOnce();
		BlogActivity article = openArticle().get();
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		View page = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
		page.findViewById(R.id.logoImageView).performClick();
		Intent intent = shadowOf(article).getNextStartedActivity();
		assertEquals(BlogPhotoActivity.class.getName(), intent.getComponent().getClassName());

		final BlogPhotoActivity activity = Robolectric.buildActivity(BlogPhotoActivity.class, intent).setup().get();
		final ViewGroup pageView = (ViewGroup) ((ViewPager) activity.findViewById(R.id.pagerView)).getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) pageView.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
			}
		});
		// The title overlay is found by the numeric id 12340, not by a resource id.
		TextView title = (TextView) activity.findViewById(12340);
		assertEquals("Northside Tape Vol. 1 is out now", title.getText().toString());
		pageView.getChildAt(0).performClick();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.INVISIBLE, title.getVisibility());
		pageView.getChildAt(0).performClick();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, title.getVisibility());

		pageView.getChildAt(0).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Save Image to Photo Gallery?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.database.Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertNotNull(c);

		shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
		assertEquals("Northside Tape Vol. 1 is out now", share(activity, 0).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/**
	 * Returns the extras BlogsActivity reads: category id 1, and News as the title shown in the
	 * action bar.
	 */
	static Intent newsIntent() {
		// the feed addresses MainActivity stores before More can be reached
		Robolectric.buildActivity(MainActivity.class).get().setBlogsURL();
		// as MoreFragment's "blog" row builds it
		return new Intent().putExtra("categoryid", "1").putExtra("categorytext", "News");
	}

	/**
	 * setup runs create, start and resume. The wait, at most ten seconds, needs more than one row,
	 * which means the survey row plus at least one post.
	 */
	static ActivityController<BlogsActivity> openNews() throws Exception {
		ActivityController<BlogsActivity> controller = Robolectric.buildActivity(BlogsActivity.class, newsIntent()).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1;
			}
		});
		return controller;
	}

	/** Taps the first post of the News list and opens the article screen it starts. */
	static ActivityController<BlogActivity> openArticle() throws Exception {
		BlogsActivity blogs = openNews().get();
		ListView list = (ListView) blogs.findViewById(R.id.listView);
		// Scans the rows for the first one containing Northside. If none does, the loop stops on
		// the last row instead of running past the adapter.
		int row = 0;
		while (row < list.getAdapter().getCount() - 1 && !dump(list.getAdapter().getView(row, null, list)).contains("Northside")) row++;
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(blogs).getNextStartedActivity();
		assertEquals(BlogActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<BlogActivity> controller = Robolectric.buildActivity(BlogActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Waits for ShareItem's "Share via" dialog, picks an entry, returns the intent inside the chooser it starts. */
	static Intent share(final AppCompatActivity activity, int entry) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& "Share via".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Returns the text of the TextView with the given id in a freshly built view of that row.
	 * Returns null when the adapter gives no view or the row has no such TextView.
	 */
	static String text(ListView list, int row, int id) {
		View v = list.getAdapter().getView(row, null, list);
		TextView t = v == null ? null : (TextView) v.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	/**
	 * Builds one line per adapter row. getView with a null convertView builds each row anew, so
	 * the result does not depend on what is on screen.
	 */
	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int r = 0; r < list.getAdapter().getCount(); r++) b.append(dump(list.getAdapter().getView(r, null, list))).append('\n');
		return b.toString();
	}

	/**
	 * Flattens a view tree depth first. Each TextView, including subclasses such as Button,
	 * becomes its text in brackets, and other leaves add nothing; a row with a title and a date
	 * gives "[title][date]".
	 */
	static String dump(View v) {
		if (v == null) return "";
		if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Runs ten rounds of the main looper with 20 ms sleeps between them, about 200 ms in all, so
	 * results posted from background threads get handled.
	 */
	static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Polls the condition every 30 ms while running the main looper, for at most 10 000 ms. On
	 * timeout it returns silently, so the caller's own assertions report the failure.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}
}
