/*
 * The donation screen (MainActivity's action_donate, BlogsFragment's btnDonate): a short note and
 * a button that opens the donation page named by the donation_url setting in the browser.
 */
package com.lorrolor.donation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.R;

public class DonationActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donation);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		// The up arrow enabled here comes back as android.R.id.home in onOptionsItemSelected,
		// which closes this screen.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getResources().getString(R.string.donation_title));

		findViewById(R.id.donationButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The URL is read from resources on every click, so the button opens whatever
				// donation_url holds at that moment.
				String url = getResources().getString(R.string.donation_url);
				Log.i(getClass().getSimpleName(), "Donate: " + url);
				// If no app can handle the view intent, startActivity throws; the error is only
				// printed and the screen stays open with no message.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes, returning to whatever screen started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
