package com.lorrolor.contraband;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.StandInServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Radio page, opened from the home's RADIO button. */
@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest extends HomeTestBase {

	@Test
	public void listsLaunchRadioAndStation() throws Exception {
		final RadioActivity radio = open();
		assertEquals("RADIO", ((TextView) radio.findViewById(R.id.pageTitle)).getText().toString());
		assertEquals(2, ((ExtendedViewPager) radio.findViewById(R.id.radioSlider)).getAdapter().getCount());
		assertEquals(2, list(radio, R.id.episodesListView).getAdapter().getCount());
		assertEquals(2, list(radio, R.id.classicsListView).getAdapter().getCount());
		assertEquals(2, list(radio, R.id.affiliatesListView).getAdapter().getCount());

		radio.findViewById(R.id.btnLaunchRadio).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict("contrabandRadio") != null;
			}
		});
		// The expected URL comes from the first track the launch button loaded into
		// contrabandRadio: BASE/audio/ plus its id plus .mp3.
		JSONObject first = com.lorrolor.music.FeedAccount.getInstance().getAmTrackArrayDict("contrabandRadio").getJSONObject(0);
		awaitPlaying(radio, StandInServer.BASE + "/audio/" + first.getString("id") + ".mp3", first.getString("title"));

		tap(list(radio, R.id.episodesListView), 1);
		awaitPlaying(radio, StandInServer.BASE + "/audio/1008.mp3", "Contraband Radio Ep. 11");

		tap(list(radio, R.id.affiliatesListView), 1);
		// An affiliate plays its stream with a null title; its name is kept first in the radio
		// package's FeedAccount title array.
		awaitPlaying(radio, StandInServer.BASE + "/stream/east-end", null);
		assertEquals("East End Radio", com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0]);
	}

	@Test
	public void slideTappedByType() throws Exception {
		RadioActivity radio = open();
		ExtendedViewPager slider = (ExtendedViewPager) radio.findViewById(R.id.radioSlider);
		tapSlide(slider, 0); // the live station
		awaitPlaying(radio, StandInServer.BASE + "/stream/contraband-fm", null);
		tapSlide(slider, 1); // an episode
		awaitPlaying(radio, StandInServer.BASE + "/audio/1007.mp3", "Contraband Radio Ep. 12");
	}

	/** Opens the Radio page with the intent the home's RADIO button starts, its lists loaded. */
	static RadioActivity open() throws Exception {
		// Every episode and station URL the tests play is passed to playable before the page is
		// opened.
		for (String id : new String[] { "1008", "1009", "1010" }) {
			playable(StandInServer.BASE + "/audio/" + id + ".mp3");
		}
		for (String station : new String[] { "contraband-fm", "southside", "east-end" }) {
			playable(StandInServer.BASE + "/stream/" + station);
		}
		MainActivity home = launch();
		// Position 5 is the sixth home button, RADIO; the intent it would start is used to open
		// the page.
		Intent intent = tapButton(home, (GridView) home(home).getView().findViewById(R.id.buttonsCollection), 5);
		final RadioActivity radio = start(RadioActivity.class, intent);
		// The three lists get their adapters asynchronously; open returns once all three are set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(radio, R.id.episodesListView).getAdapter() != null && list(radio, R.id.classicsListView).getAdapter() != null
						&& list(radio, R.id.affiliatesListView).getAdapter() != null;
			}
		});
		return radio;
	}

	static ListView list(RadioActivity radio, int id) {
		return (ListView) radio.findViewById(id);
	}

	static void tap(ListView list, int position) {
		// The row view is built fresh with getView, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
