package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.OneStringResources;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTaskTest.LoginRequired.class)
public class LoginTaskTest {

	/** Resources of a build for an owner whose loginRequired setting is "Y" (this build's is "N"); nothing else differs. */
	@Implements(Resources.class)
	public static class LoginRequired extends OneStringResources {
		public LoginRequired() {
			super(R.string.loginRequired, "Y");
		}
	}

	/** Tabs 2-4 (loginRequiredTabs) wait behind the login tab; a bad login is refused, a good one shows them and is kept; logout hides them. */
	@Test
	public void tabsNeedingLoginShownOnlyWhileLoggedIn() throws Exception {
		StandInServer.startOnce();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		awaitTabsRebuilt(activity);  // the stored-login check found none
		assertEquals(3, tabs.getTabCount());
		assertPagesShown(activity);
		LoginFragment login = loginTab(activity);

		logIn(login, "contraband", "wrong-pass");
		assertEquals("Invalid Username/Password. Please try again", ((TextView) login.getView().findViewById(R.id.loginMessage)).getText().toString());
		assertEquals(3, tabs.getTabCount());

		logIn(login, "contraband", "contraband-pass");
		awaitTabsRebuilt(activity);
		assertEquals(5, tabs.getTabCount());
		assertPagesShown(activity);
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1") instanceof LoginFragment);

		// the login is kept: the next start shows all tabs once it has checked it
		first.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitTabsRebuilt(again);
		tabs = (TabLayout) again.findViewById(R.id.tabs);
		assertEquals(5, tabs.getTabCount());

		assertTrue(shadowOf(again).clickMenuItem(R.id.logoutButtonMenu));
		assertEquals(3, tabs.getTabCount());
		assertPagesShown(again);
		assertTrue(loginTab(again) != null);
		// every tab shows its own content again: the radio tab (last) holds the radio page, not the old third tab's
		assertTrue(again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2") instanceof com.lorrolor.radio.RadioFragment);
	}

	/** Each page the pager keeps (the first four) shows its tab's fragment, none is left blank by the rebuild. */
	private static void assertPagesShown(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < Math.min(4, pager.getAdapter().getCount()); i++) {
			Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			assertTrue("page " + i, page != null && page.isAdded() && page.getView() != null);
		}
	}

	/** The login tab's fragment, once the pager has laid it out. */
	private static LoginFragment loginTab(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof LoginFragment && f.getView() != null) {
				return (LoginFragment) f;
			}
		}
		return null;
	}

	private static void logIn(LoginFragment login, String username, String password) throws Exception {
		((EditText) login.getView().findViewById(R.id.loginUsername)).setText(username);
		((EditText) login.getView().findViewById(R.id.loginPassword)).setText(password);
		View button = login.getView().findViewById(R.id.loginButton);
		button.performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!button.isEnabled() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	/** Waits until MainActivity has set up its tabs anew (it does so half a second after a login answer). */
	private static void awaitTabsRebuilt(MainActivity activity) throws Exception {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		Object before = pager.getAdapter();
		long end = System.currentTimeMillis() + 10000;
		while (pager.getAdapter() == before && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}
}
