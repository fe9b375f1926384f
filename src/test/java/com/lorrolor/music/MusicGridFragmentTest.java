/*
 * Starts MainActivity on tab 0, takes the MusicGridFragment that has a view, and checks that each
 * visible grid cell shows a title. It then follows the slider's SEE MORE into
 * MusicListingActivity. The slides stored in FeedAccount under "slider3" supply both the expected
 * first title of that list and the count it must exceed. A tap in the list must open
 * MixtapeActivity, which needs the list to keep its items.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.StandInServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicGridFragmentTest {

	/** The first tab (musicgrid3, "trending" with its slider): the full grid, the slider's "SEE MORE" opening the whole list. */
	@Test
	public void gridSliderAndSeeMore() throws Exception {
		StandInServer.startOnce();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("defaultTab", 0)).setup().get();
		MusicGridFragment grid = null;
		// More than one MusicGridFragment may be attached; the grid == null test keeps the first
		// one whose view has been created.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MusicGridFragment && f.getView() != null && grid == null) {
				grid = (MusicGridFragment) f;
			}
		}
		final GridView gridView = (GridView) grid.getView().findViewById(R.id.gridView);
		// the grid below the slider (which takes five of the list) is full: each shown cell has its track
		MusicListingActivityTest.waitFor(() -> gridView.getAdapter() != null && gridView.getAdapter().getCount() > 5);
		for (int p = 0; p < gridView.getAdapter().getCount(); p++) {
			View cell = gridView.getAdapter().getView(p, null, gridView);
			TextView title = (TextView) cell.findViewById(R.id.titleTextView);
			// A cell passes when it has no title view, is not visible, or shows non-empty text;
			// the message names the position that failed.
			assertTrue("cell " + p, title == null || cell.getVisibility() != View.VISIBLE || title.getText().length() > 0);
		}
		// The slides are stored in FeedAccount once loaded, which can happen after the grid fills,
		// so this is waited for separately.
		MusicListingActivityTest.waitFor(() -> FeedAccount.getInstance().getAmTrackArrayDict("slider3") != null);
		final String firstSlide = FeedAccount.getInstance().getAmTrackArrayDict("slider3").getJSONObject(0).getString("title");

		ArrayList<View> more = new ArrayList<>();
		MusicListingActivityTest.waitFor(() -> {
			// The button appears only after the slider has loaded, so the whole window is searched
			// on every poll, with matches collected into more.
			main.getWindow().getDecorView().findViewsWithText(more, "SEE MORE", View.FIND_VIEWS_WITH_TEXT);
			return !more.isEmpty();
		});
		((View) more.get(0).getParent()).performClick();
		// The click lands on the label's parent; the started intent is only recorded, and the
		// listing is built from it afterwards.
		Intent seeMore = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MusicListingActivity.class.getName(), seeMore.getComponent().getClassName());

		MusicListingActivity listing = Robolectric.buildActivity(MusicListingActivity.class, seeMore).setup().get();
		final ListView list = (ListView) listing.findViewById(R.id.musicListView);
		MusicListingActivityTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The list opened from the slider loads with the AT_AUDIOMACK_DICT account type.
		assertEquals(FeedAccount.AccountType.AT_AUDIOMACK_DICT, FeedAccount.getInstance().getAcctType());
		// the whole list of the slider's source (its slides and the rest), kept so that a tape tapped in it opens
		assertEquals(firstSlide, MusicListingActivityTest.title(list, 1));
		// Having more rows than there are slides shows that the list holds the source's whole list
		// and not only the slides.
		assertTrue(list.getAdapter().getCount() > FeedAccount.getInstance().getAmTrackArrayDict("slider3").length());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(MixtapeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
