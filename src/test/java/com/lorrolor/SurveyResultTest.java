package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.stubs.StandInServer;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The survey row, and what MainActivity does with the results that come back to it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyResultTest {

	/** The row asks the survey SDK for the feed's survey (request 0); MainActivity thanks for a response and offers rating, or says the survey expired. */
	@Test
	public void surveyRowAndItsResults() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) {
			// what MainActivity started on its own (the storage permission request)
		}
		// More's News row (MoreFragment builds this intent) opens the list that carries the survey row
		BlogsActivity news = Robolectric.buildActivity(BlogsActivity.class,
				new Intent().putExtra("categoryid", "1").putExtra("categorytext", "News")).setup().get();
		ListView list = (ListView) news.findViewById(R.id.listView);
		int row = -1;
		long end = System.currentTimeMillis() + 10000;
		while (row < 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				row = list.getAdapter().getView(i, null, list).findViewById(R.id.titleTextViewSurvey) != null ? i : row;
			}
		}
		list.performItemClick(null, row, row);
		String asked = ShadowLog.getLogsForTag("SurveyMonkey").get(0).msg;
		assertTrue(asked, asked.startsWith("Survey CONTRABAND01 requested by BlogsActivity (request 0"));

		main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("smRespondent", "respondent-1"));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Survey Complete", shadowOf(done).getTitle().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor.contraband", shadowOf(main).getNextStartedActivity().getDataString());

		main.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("smError", new SMError(4, "Survey closed")));
		AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Survey Expired", shadowOf(expired).getTitle().toString());
		expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Survey Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The live event splash's result (BlogsFragment's request 1) goes to the fragment that asked, not to the survey branch. */
	@Test
	public void liveEventResultIsNotTheSurveys() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment tab = new Fragment();  // in place of a blogs tab, which asks for the splash as this does
		main.getSupportFragmentManager().beginTransaction().add(tab, "blogs").commitNow();
		tab.startActivityForResult(new Intent(main, LiveEventActivity.class), 1);
		IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		while (!splash.intent.getComponent().getClassName().equals(LiveEventActivity.class.getName())) {
			splash = shadowOf(main).getNextStartedActivityForResult();  // past the storage permission request
		}
		shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, new Intent().putExtra("function", "launchEvent"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
