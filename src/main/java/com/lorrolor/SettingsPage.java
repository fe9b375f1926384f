/*
 * The settings row of MoreFragment: the preferences the content polling and push services read
 * (PREF_REFRESH_CONTENT in hours, PREF_VIBRATE and PREF_VISUAL_NOTIFY as "1"/"0"), kept as strings
 * in the default shared preferences.
 */
package com.lorrolor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsPage extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		addPreferencesFromResource(R.xml.settings_page);
	}
}
