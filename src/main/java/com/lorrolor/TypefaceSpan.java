package com.lorrolor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.util.LruCache;

/**
 * Draws its text in a font file from the app's assets. The name given (R.string.headerFont) is
 * looked up as an asset path as it stands, then under fonts/, each also with ".ttf" and ".otf"
 * when the name has no extension. A font that can't be found leaves the text in the default face.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	private Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		if (typefaceName == null || typefaceName.equals("")) {
			return;
		}
		mTypeface = sTypefaceCache.get(typefaceName);
		if (mTypeface == null) {
			mTypeface = loadTypeface(context, typefaceName);
			if (mTypeface != null) {
				sTypefaceCache.put(typefaceName, mTypeface);
			}
		}
	}

	private Typeface loadTypeface(Context context, String typefaceName) {
		String[] names = typefaceName.contains(".") ? new String[] { typefaceName }
				: new String[] { typefaceName, typefaceName + ".ttf", typefaceName + ".otf" };
		for (String dir : new String[] { "", "fonts/" }) {
			for (String name : names) {
				try {
					return Typeface.createFromAsset(context.getApplicationContext().getAssets(), dir + name);
				} catch (RuntimeException e) {
					// not at this path; try the next one
				}
			}
		}
		Log.w(getClass().getSimpleName(), "Font not found in assets: " + typefaceName);
		return null;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(TextPaint paint) {
		if (mTypeface == null) {
			return;
		}
		paint.setTypeface(mTypeface);
		// Subpixel positioning keeps the custom font's spacing even at small sizes.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
