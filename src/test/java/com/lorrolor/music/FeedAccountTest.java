/*
 * Checks FeedAccount.shouldUpdateHeader against the modification time of a cached header file in
 * the app's file directory. The file's time is set from a parsed header-style date, and header
 * dates one day later and one day earlier must give true and false respectively.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedAccountTest {

	/** A header date newer than the cached header image asks for a new one; an older date does not. */
	@Test
	public void shouldUpdateHeaderOnlyForNewerDate() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File cached = context.getFileStreamPath("feed_header_music.jpg");
		// An empty file is enough, because the test sets nothing on it but its last-modified time.
		new FileOutputStream(cached).close();
		// The pattern matches HTTP-style dates, and Locale.US lets the English day and month names
		// parse whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		// setLastModified returns false when the time cannot be set, so it is asserted to keep the
		// comparison meaningful.
		assertTrue(cached.setLastModified(format.parse("Mon, 3 Jun 2019 12:00:00 GMT").getTime()));

		assertTrue(FeedAccount.getInstance().shouldUpdateHeader(context, "Tue, 4 Jun 2019 08:30:00 GMT"));
		assertFalse(FeedAccount.getInstance().shouldUpdateHeader(context, "Sun, 2 Jun 2019 08:30:00 GMT"));
	}
}
