/*
 * A Robolectric test of the photo gallery screen fed by the StandInServer. It clears the cached
 * photo list so the activity has to load the feed, and polls until the pager gets an adapter. Then
 * it reads the same photos feed directly to check that there is one page per photo and that page 0
 * shows its title and an image that loads.
 */
package com.lorrolor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

	/** More's photos row: every photo of the feed a page, the first one loaded into the zoomable view under its title. */
	@Test
	public void galleryFromFeed() throws Exception {
		StandInServer.startOnce();
		// With no cached photo array, the activity has to fetch the feed.
		FeedAccount.getInstance().setPicArray(null);
		PhotoGalleryActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
		ExtendedViewPager pager = (ExtendedViewPager) activity.findViewById(R.id.pagerView);
		// Polls for up to 10 s, running main-looper tasks and sleeping so background loading can
		// finish; a timeout falls through to the assertions.
		long end = System.currentTimeMillis() + 10000;
		while (pager.getAdapter() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		JSONArray photos;
		// The feed is read again straight from the server so that counts and titles are compared
		// with the real data.
		try (InputStream in = new URL(activity.getString(R.string.url_getPhotos)).openStream()) {
			photos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("photos");
		}
		assertTrue(photos.length() > 0);
		assertEquals(photos.length(), pager.getAdapter().getCount());

		// Page 0 is built into a throwaway parent; child 0 is the zoomable image and child 2 the
		// title text.
		ViewGroup page = (ViewGroup) pager.getAdapter().instantiateItem(new FrameLayout(activity), 0);
		ImageView image = (ImageView) page.getChildAt(0);
		assertTrue(image instanceof TouchImageView);
		assertEquals(photos.getJSONObject(0).getString("title"), ((TextView) page.getChildAt(2)).getText().toString());
		end = System.currentTimeMillis() + 10000;
		// The image is filled in asynchronously, so the loop waits for its drawable.
		while (image.getDrawable() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(image.getDrawable() != null);
	}
}
