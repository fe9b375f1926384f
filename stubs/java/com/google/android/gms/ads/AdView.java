/*
 * Stand-in for AdMob (play-services-ads), com.google.android.gms.ads.AdView, which no registry serves here.
 * A plain view (an empty FrameLayout): no ad network is rebuilt, so loadAd shows nothing. Only the members the
 * app calls; each of them logs what it was asked (tag "AdView"). As in the library, loadAd needs the ad unit id
 * and the ad size set first.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
		Log.i(getClass().getSimpleName(), "setAdUnitId " + adUnitId);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		Log.i(getClass().getSimpleName(), "setAdSize " + adSize);
	}

	public void loadAd(AdRequest adRequest) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		Log.i(getClass().getSimpleName(), "loadAd " + adUnitId + " " + adSize);
	}

	public void pause() {
		Log.i(getClass().getSimpleName(), "pause " + adUnitId);
	}

	public void resume() {
		Log.i(getClass().getSimpleName(), "resume " + adUnitId);
	}

	public void destroy() {
		Log.i(getClass().getSimpleName(), "destroy " + adUnitId);
	}
}
