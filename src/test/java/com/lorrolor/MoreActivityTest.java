/*
 * Drives the More screen and its About and Links pages under Robolectric. MainActivity's overflow
 * click yields an intent, which is used to build MoreActivity twice. On each visit every row is
 * clicked, and the intent that row starts is reduced by describe() to a short string for substring
 * checks. About and Links are checked through the HTML their WebView last received, using values
 * seeded into the default shared preferences beforehand.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorrolor.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** More (opened from MainActivity's overflow), About and Links. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/** MainActivity's overflow "More" opens MoreActivity; each row starts what it names. */
	@Test
	public void moreRowsDoWhatTheyName() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Called between setup and the menu click, so the click happens after MainActivity's
		// startup work has had a chance to run.
		BlogsFragmentTest.idle();
		shadowOf(main).clickMenuItem(1239);
		// Pops the next started intent from the shadow's queue, which is the one produced by the
		// menu click.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), intent.getComponent().getClassName());

		// The same intent is reused on both passes, so each MoreActivity gets identical extras.
		for (int visit = 0; visit < 2; visit++) {  // a second visit (new fragment) still dials and texts
			MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
			ListView list = (ListView) more.findViewById(R.id.moreListView);
			List<String> seen = new ArrayList<String>();
			for (int row = 0; row < list.getAdapter().getCount(); row++) {
				String title = BlogsFragmentTest.text(list, row, R.id.rowTextView);
				// No row view is passed, so the row's click handling has to work from the position
				// alone.
				list.performItemClick(null, row, row);
				// Taking the intent off the queue here means each row is paired only with what it
				// started itself; a row that starts nothing gives null, which describe() reports
				// as "nothing".
				Intent started = shadowOf(more).getNextStartedActivity();
				// A row titled About that starts AboutActivity is recorded as "About ->
				// AboutActivity".
				seen.add(title + " -> " + describe(started));
			}
			// The list's toString joins the entries as "[a, b, ...]". Each check below is a
			// substring match, so row order is not tested and extra rows such as Settings are
			// allowed.
			String all = seen.toString();
			assertTrue(all, all.contains("About -> AboutActivity"));
			assertTrue(all, all.contains("Call 555-0100 -> android.intent.action.DIAL tel:555-0100"));
			assertTrue(all, all.contains("Text 555-0101 -> android.intent.action.SENDTO sms:555-0101"));
			assertTrue(all, all.contains("News -> BlogsActivity categoryid=1"));
			assertTrue(all, all.contains("Interviews -> BlogsActivity categoryid=2"));
			assertTrue(all, all.contains("Home Page -> android.intent.action.VIEW " + StandInServer.BASE + "/homeMenuURL"));
		}
	}

	/** About: the owner's description from the settings feed, in the page with the version. */
	@Test
	public void aboutShowsOwnerDescription() throws Exception {
		// Seeded before the activity is built, so AboutActivity finds the value when it creates
		// its page.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("OWNER_DESCRIPTION", "Independent label").commit();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// data is the HTML string handed to loadDataWithBaseURL.
		String html = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		// The trailing '<' requires the version text to end at a tag, so a longer version such as
		// 1.0.5 would not match.
		assertTrue(html, html.contains("Independent label") && html.contains("Version 1.0<"));
	}

	/** Links: the page from the links feed, titled with its label (the stored one from the start). */
	@Test
	public void linksPageFromFeed() throws Exception {
		StandInServer.startOnce();
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("OWNER_LINKS_LABEL", "Links").commit();
		// a failed download that lands after the user left the page shows nothing
		LinksActivity left = Robolectric.buildActivity(LinksActivity.class).setup().get();
		// The activity is finished first; only then is the null feed delivered, which is how a
		// failed download lands after the user left.
		left.finish();
		// Whatever dialog was latest beforehand, possibly null, is remembered so that any new
		// dialog shows up as a different object.
		Object shown = ShadowAlertDialog.getLatestAlertDialog();
		left.setFeedItems(null);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		{
			final LinksActivity links = Robolectric.buildActivity(LinksActivity.class).setup().get();
			assertEquals("Links", links.getSupportActionBar().getTitle());
			// The links feed arrives asynchronously, so this polls until the WebView has been
			// given data.
			BlogsFragmentTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf((WebView) links.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null;
				}
			});
			String html = shadowOf((WebView) links.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("Submit your music"));
			// Checked again after the page loads, so the feed must not replace the stored label.
			assertEquals("Links", links.getSupportActionBar().getTitle());
		}
	}

	/**
	 * Gives an intent that names a component the simple class name, made by stripping everything
	 * up to the last dot, plus any categoryid extra. An intent without a component gets its action
	 * and data URI instead, and null gives "nothing". For example, com.lorrolor.BlogsActivity with
	 * categoryid "1" becomes "BlogsActivity categoryid=1".
	 */
	static String describe(Intent i) {
		if (i == null) return "nothing";
		if (i.getComponent() != null) {
			return i.getComponent().getShortClassName().replaceAll(".*\\.", "")
					+ (i.hasExtra("categoryid") ? " categoryid=" + i.getStringExtra("categoryid") : "");
		}
		return i.getAction() + " " + i.getData();
	}
}
