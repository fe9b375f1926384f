package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

	/** More's last row opens the settings page; a choice made there is stored as the string the push service reads. */
	@Test
	public void settingsRowOpensPageThatStoresChoices() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(1239);  // MainActivity.MORE_ID
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) more.findViewById(R.id.moreListView);
		int last = rows.getAdapter().getCount() - 1;
		assertEquals("Settings", ((TextView) rows.getAdapter().getView(last, null, rows).findViewById(R.id.rowTextView)).getText().toString());
		rows.performItemClick(null, last, last);
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(SettingsPage.class.getName(), intent.getComponent().getClassName());

		SettingsPage page = Robolectric.buildActivity(SettingsPage.class, intent).setup().get();
		ListView prefs = page.getListView();
		choose(prefs, 1, "On");   // PREF_VIBRATE
		choose(prefs, 0, "Every 6 hours");  // PREF_REFRESH_CONTENT
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(page);
		assertEquals("1", stored.getString("PREF_VIBRATE", ""));
		assertEquals("6", stored.getString("PREF_REFRESH_CONTENT", ""));
	}

	/** Taps a preference's row, then the entry of its list dialog. */
	private static void choose(ListView prefs, int row, String entry) {
		prefs.performItemClick(prefs.getAdapter().getView(row, null, prefs), row, row);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView entries = dialog.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		// the preference closes its dialog through a post to the dialog's window, which Robolectric doesn't run
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
