/*
 * Stand-in for AdMob (play-services-ads), com.google.android.gms.ads.AdSize, which no registry serves here.
 * Only SMART_BANNER, which the app uses (full width -1, automatic height -2, as in the library).
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** Full width (-1) and automatic height (-2), the library's values. */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2, "smart_banner");

	private final int width;
	private final int height;
	private final String name;

	private AdSize(int width, int height, String name) {
		this.width = width;
		this.height = height;
		this.name = name;
	}

	@Override
	public String toString() {
		return name + " (" + width + "x" + height + ")";
	}
}
