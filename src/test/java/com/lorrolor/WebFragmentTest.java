package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.lorrolor.stubs.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebFragmentTest.WebFirstTab.class)
public class WebFragmentTest {

	/** Resources of a build whose first tab (tab1) is "web"; nothing else differs. */
	@Implements(Resources.class)
	public static class WebFirstTab extends OneStringResources {
		/**
		 * Robolectric creates shadows through this no-argument constructor, which fixes the one
		 * string id and value to replace.
		 */
		public WebFirstTab() {
			super(R.string.tab1, "web");
		}
	}

	/** The "web" tab of MainActivity shows the stand-in server's page named by the web_tab_url setting. */
	@Test
	public void webTabLoadsPageOfSetting() throws Exception {
		StandInServer.startOnce();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling lets the pager create its fragments before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The cast fails unless tab 0 is a WebFragment, which the shadow's tab1 value arranges.
		WebFragment web = (WebFragment) pager.getAdapter().instantiateItem(pager, 0);
		WebView view = (WebView) web.getView().findViewById(R.id.webView);
		String url = activity.getString(R.string.web_tab_url);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// A real HTTP fetch of the same URL, so the server's page content is checked and not just
		// the URL string.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("Contraband on the web"));
		}
	}
}
