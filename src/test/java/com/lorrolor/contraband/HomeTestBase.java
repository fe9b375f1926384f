package com.lorrolor.contraband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrolor.SearchFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.music.SavedFragment;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.StandInServer;
import com.lorrolor.video.YoutubeActivity;
import com.lorrolor.video.YoutubeGridFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts what the contraband tests share: the stand-in server, playable audio, the launcher, waits and taps. */
abstract class HomeTestBase {

	static final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void serve() {
		StandInServer.startOnce();
		for (String id : new String[] { "1004", "1005", "1006", "1007" }) {
			playable(StandInServer.BASE + "/audio/" + id + ".mp3");
		}
	}

	/** Activities of a test end as they would when left, so that the next launcher starts afresh. */
	@After
	public void finish() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		started.clear();
		MediaPlayerService.getInstance().release();
		MediaPlayerService.getInstance().clearInstance();
	}

	/** Starts the launcher as Android does and waits until its home feed and featured tapes are shown. */
	static MainActivity launch() throws Exception {
		MainActivity activity = start(MainActivity.class, null);
		final MainFragment home = home(activity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.buttonsArray != null && home.tapesArray != null;
			}
		});
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// what the launcher started on its own (the storage permission request) is not a tap's
		}
		return activity;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	static MainFragment home(MainActivity activity) {
		return fragment(activity, MainFragment.class);
	}

	@SuppressWarnings("unchecked")
	static <T> T fragment(MainActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " tab");
	}

	/** Taps home button i as the grid does and returns the screen it starts. */
	static Intent tapButton(MainActivity activity, GridView buttons, int i) {
		buttons.performItemClick(buttons.getAdapter().getView(i, null, buttons), i, i);
		return shadowOf(activity).getNextStartedActivity();
	}

	static String title(GridView grid, int i) {
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.titleTextView)).getText().toString();
	}

	/** The featured tapes row (added by MainFragment below the buttons), laid out. */
	static RecyclerView tapes(MainFragment home) {
		LinearLayout column = (LinearLayout) home.getView().findViewById(R.id.mainFragment);
		RecyclerView row = (RecyclerView) column.getChildAt(column.getChildCount() - 1);
		row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 2000, 200);
		return row;
	}

	static void tapSlide(ViewPager slider, int position) {
		ViewGroup page = (ViewGroup) slider.getAdapter().instantiateItem(new FrameLayout(slider.getContext()), position);
		page.getChildAt(0).performClick();
	}

	static void playable(String url) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 10));
	}

	/** Waits until the mini player of the activity plays url and shows title (null: a live stream, whose ICY title may replace it). */
	static void awaitPlaying(Activity activity, final String url, final String title) throws Exception {
		final TextView shown = (TextView) activity.findViewById(R.id.miniView).findViewById(R.id.titleTextView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.equals(MediaPlayerService.getInstance().getCurrentURL()) && MediaPlayerService.getInstance().isPlaying()
						&& (title == null || title.equals(shown.getText().toString()));
			}
		});
		assertEquals(url, MediaPlayerService.getInstance().getCurrentURL());
		assertTrue(MediaPlayerService.getInstance().isPlaying());
		assertTrue(MediaPlayerService.getInstance().isPlayerOpen());
		if (title != null) {
			assertEquals(title, shown.getText().toString());
		}
	}

	static int logins(Activity activity) {
		SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
			return (int) android.database.DatabaseUtils.queryNumEntries(db, "Login");
		} finally {
			db.close();
		}
	}

	/** Runs what the main looper has due, letting 50 ms of its clock pass (the mini player starts after a delay). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(30);
		}
	}
}
