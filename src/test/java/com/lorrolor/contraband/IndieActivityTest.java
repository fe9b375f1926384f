/*
 * Opens the Indie page by tapping the fifth home button, then checks its three-column grid of four
 * items. Tapping one item plays its audio in the mini player; tapping another opens
 * MixtapeActivity and selects that tape in FeedAccount.
 */
package com.lorrolor.contraband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MixtapeActivity;
import com.lorrolor.stubs.StandInServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Indie page, opened from the home's INDIE button. */
@RunWith(RobolectricTestRunner.class)
public class IndieActivityTest extends HomeTestBase {

	@Test
	public void gridItemPlayedOrOpened() throws Exception {
		MainActivity home = launch();
		// Button index 4 is the one that starts IndieActivity, and its intent is started as
		// Android would start it.
		Intent intent = tapButton(home, (GridView) home(home).getView().findViewById(R.id.buttonsCollection), 4);
		IndieActivity indie = start(IndieActivity.class, intent);
		final GridView grid = (GridView) indie.findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null;
			}
		});
		assertEquals(3, grid.getNumColumns());
		assertEquals(4, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("JULES OKORO", ((TextView) cell.findViewById(R.id.artistTextView)).getText().toString());
		assertEquals("PAPER PLANES OVER FIFTH", ((TextView) cell.findViewById(R.id.titleTextView)).getText().toString());

		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// Item 1 is playable: its URL is registered as playable audio by HomeTestBase.
		awaitPlaying(indie, StandInServer.BASE + "/audio/1005.mp3", "Slow Burn");

		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		// Item 3 opens a tape instead, and the back label passed along is "Indie".
		Intent tape = shadowOf(indie).getNextStartedActivity();
		assertEquals(MixtapeActivity.class.getName(), tape.getComponent().getClassName());
		assertEquals("Indie", tape.getStringExtra("btnBack"));
		FeedAccount music = FeedAccount.getInstance();
		// The tape shown is the one FeedAccount has selected under its current JSON key and
		// selection index.
		assertEquals("Block Party Tape", music.getAmTrackArrayDict(music.getJsonKey()).getJSONObject(music.getSelectionIndex()).getString("title"));
	}
}
