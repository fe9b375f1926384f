/*
 * Stand-in for AdMob (play-services-ads), com.google.android.gms.ads.AdRequest, which no registry serves here.
 * Only what the app calls: an empty request made by new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
