/*
 * Follows the donation path in one test. MainActivity's donate menu item and the blogs list's
 * Donate button must each start DonationActivity. The donation button there must start a VIEW
 * intent whose address StandInServer serves with a page holding the support text.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrolor.donation.DonationActivity;
import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {

	/** MainActivity's Donate item and the blogs list's Donate button open DonationActivity; its button opens the donation page in the browser. */
	@Test
	public void donateOpensDonationPage() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work the activity posted during setup before the menu is used.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).clickMenuItem(R.id.action_donate);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DonationActivity.class.getName(), intent.getComponent().getClassName());

		main.setBlogsURL();  // as MoreFragment's "blog" row opens the blogs list
		BlogsActivity blogs = Robolectric.buildActivity(BlogsActivity.class,
				new Intent().putExtra("categoryid", "1").putExtra("categorytext", "News")).setup().get();
		blogs.findViewById(R.id.btnDonate).performClick();
		assertEquals(DonationActivity.class.getName(), shadowOf(blogs).getNextStartedActivity().getComponent().getClassName());

		// The donation screen is built from the intent the menu item produced, not the one from
		// the button.
		DonationActivity donation = Robolectric.buildActivity(DonationActivity.class, intent).setup().get();
		donation.findViewById(R.id.donationButton).performClick();
		Intent browser = shadowOf(donation).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Opens the address from the browser intent directly and checks the served page, so the
		// link must point at a reachable page.
		try (InputStream in = new URL(browser.getDataString()).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("Support the station"));
		}
	}
}
