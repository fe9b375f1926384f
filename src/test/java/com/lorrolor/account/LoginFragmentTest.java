/*
 * Hosts LoginFragment in a small AppCompatActivity that is LoginTask's delegate. logIn() types the
 * credentials, clicks login and polls until the login button is enabled. A good login has to reach
 * the delegate with TRUE and leave a row in the Login table. A bad one must leave the delegate
 * uncalled and show the refusal message.
 */
package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	/** Stands in for MainActivity: the delegate a good login is handed to. */
	public static class Host extends AppCompatActivity implements LoginTask.LoginTaskDelegate {
		/**
		 * Stays null unless loginTaskComplete runs, which is how the bad-login test tells that the
		 * delegate was never called.
		 */
		Boolean result;
		LoginFragment fragment = new LoginFragment();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate, because AppCompat needs an AppCompat theme
			// when the activity is created.
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			// commitNow makes the fragment's views exist once setup returns, so logIn() can find
			// the login fields by id.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		}

		@Override
		public void loginTaskComplete(Boolean result, String message) {
			// The message is ignored; only the outcome is recorded.
			this.result = result;
		}
	}

	@Test
	public void goodLoginIsHandedToTheHostAndStored() throws Exception {
		StandInServer.startOnce();
		Host host = logIn("contraband", "contraband-pass");
		assertEquals(Boolean.TRUE, host.result);
		SQLiteDatabase db = host.openOrCreateDatabase(host.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT userId, username FROM Login WHERE loginId = ?", new String[] { "1" });
		c.moveToFirst();
		assertEquals("1001", c.getString(0));
		assertEquals("contraband", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void badLoginIsRefusedWithItsMessage() throws Exception {
		StandInServer.startOnce();
		Host host = logIn("contraband", "wrong-pass");
		// Null rather than FALSE: a refused login never reaches the delegate.
		assertNull(host.result);
		assertEquals("Invalid Username/Password. Please try again",
				((TextView) host.findViewById(R.id.loginMessage)).getText().toString());
	}

	private static Host logIn(String username, String password) throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		((EditText) host.findViewById(R.id.loginUsername)).setText(username);
		((EditText) host.findViewById(R.id.loginPassword)).setText(password);
		host.findViewById(R.id.loginButton).performClick();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds, idling the main looper, until the button is enabled again;
		// the callers' assertions then report whatever state was reached.
		while (!host.findViewById(R.id.loginButton).isEnabled() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return host;
	}
}
