package com.lorrolor.contraband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

	/**
	 * Activities of a test end as they would when left, so that the next launcher starts afresh; first the
	 * feeds still loading finish, so that none of them answers into the next test.
	 */
	@After
	public void finish() throws Exception {
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
			}
		});
		idle();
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
		final GridView buttons = (GridView) home.getView().findViewById(R.id.buttonsCollection);
		final LinearLayout column = (LinearLayout) home.getView().findViewById(R.id.mainFragment);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buttons.getAdapter() != null && ((RecyclerView) column.getChildAt(column.getChildCount() - 1)).getAdapter() != null;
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
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 10));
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

	/** Rows of LoginTask's Login table (none while the table does not exist yet). */
	static int logins(Activity activity) {
		SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), Context.MODE_PRIVATE, null);
		try {
			return (int) DatabaseUtils.queryNumEntries(db, "Login");
		} catch (SQLiteException e) {
			return 0;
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
