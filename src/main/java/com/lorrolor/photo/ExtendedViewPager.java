package com.lorrolor.photo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lorrolor.BVActivity;

/**
 * A ViewPager that lets a zoomed TouchImageView pan sideways before the pager takes the swipe,
 * and that can turn its pages on a timer: enableAutoScroll sets the interval and starts it,
 * startAutoscroll/stopAutoscroll resume and pause it. The timer moves one page forward and
 * wraps from the last page back to the first.
 */
public class ExtendedViewPager extends ViewPager {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BVActivity activity;
	private int autoScrollMillis = 0;
	private boolean bAutoScrolling = false;

	private final Runnable autoScrollRunnable = new Runnable() {
		public void run() {
			if (!bAutoScrolling) {
				return;
			}
			if (activity != null && activity.isFinishing()) {
				stopAutoscroll();
				return;
			}
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			}
			handler.postDelayed(this, autoScrollMillis);
		}
	};

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableAutoScroll(BVActivity activity, int seconds) {
		this.activity = activity;
		this.autoScrollMillis = seconds * 1000;
		startAutoscroll();
	}

	public void startAutoscroll() {
		if (autoScrollMillis <= 0) {
			return;
		}
		handler.removeCallbacks(autoScrollRunnable);
		bAutoScrolling = true;
		handler.postDelayed(autoScrollRunnable, autoScrollMillis);
	}

	public void stopAutoscroll() {
		bAutoScrolling = false;
		handler.removeCallbacks(autoScrollRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (bAutoScrolling) {
			startAutoscroll();
		}
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) {
			// dx > 0 is a swipe to the right, which needs the image to have room on its left.
			return ((TouchImageView) v).canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
