/*
 * Builds a bare Activity as host and runs ShareItem.Share with a blank 300x200 bitmap. It then
 * picks an entry of the "Share via" dialog by index. Entry 0 must produce an email chooser with a
 * 600x600 card, written to external storage and exposed through the FileProvider. Entry 2, with no
 * matching app installed under Robolectric, must open a web share URL.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing as the mixtape page does it: artist, song and the cover picture, through the "Share via" choices. */
@RunWith(RobolectricTestRunner.class)
public class ShareItemTest {

	/**
	 * Artist and song are set before Share is called, and the dialog choice is made at once, so
	 * callers only read what the host started.
	 */
	private Activity share(int choice) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ShareItem shareItem = new ShareItem(host);
		shareItem.setArtist("Kilo Vance");
		shareItem.setSong("Northside");
		shareItem.Share("Kilo Vance - Northside", "http://localhost:18080/song/kilo-vance/northside", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		// The index is a position in the dialog's list of entries, so reordering those entries
		// changes which path each test exercises.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return host;
	}

	@Test
	public void emailCarriesComposedCardFromFileProvider() throws Exception {
		Activity host = share(0);
		// The send intent is wrapped in a chooser and has to be unwrapped from EXTRA_INTENT.
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Kilo Vance - Northside", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://localhost:18080/song/kilo-vance/northside", send.getStringExtra(Intent.EXTRA_TEXT));
		// Without this read grant, the receiving app could not open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// The file the email path writes the composed card to, in the external storage root.
		File card = new File(Environment.getExternalStorageDirectory(), "shareimage.jpg");
		Bitmap written = BitmapFactory.decodeFile(card.getPath());
		assertEquals(600, written.getWidth()); // the share template's size, picture laid on it
		assertEquals(600, written.getHeight());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The fileprovider authority, with external_files as the path segment that stands for the
		// external storage root.
		assertEquals("content://com.lorrolor.fileprovider/external_files/shareimage.jpg", uri.toString());
		// Querying the URI proves the provider resolves it back to the same file: its display name
		// and size must match the file on disk.
		try (Cursor served = host.getContentResolver().query(uri, null, null, null, null)) { // the provider maps it back
			served.moveToFirst();
			assertEquals("shareimage.jpg", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(card.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void twitterWithoutItsAppOpensWebShare() {
		Intent web = shadowOf(share(2)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Every parameter is URL-encoded, and spaces in the text become '+'.
		assertEquals("http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.radio-app.example%2Fcontraband%2F"
				+ "&url=http%3A%2F%2Flocalhost%3A18080%2Fsong%2Fkilo-vance%2Fnorthside&text=Kilo+Vance+-+Northside&via=contraband",
				web.getDataString());
	}
}
