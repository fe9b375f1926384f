/*
 * Hosts a single PhotoGalleryFragment and passes the host's page-selected and refresh callbacks on
 * to it.
 */
package com.lorrolor.photo;

import android.support.v4.app.Fragment;

import com.lorrolor.FragmentHostActivity;

/**
 * Shows PhotoGalleryFragment under a toolbar (More's photos row).
 */
public class PhotoGalleryActivity extends FragmentHostActivity {

	/**
	 * Set only in createFragment, so pageSelected and refreshFragment rely on that having run
	 * first.
	 */
	private PhotoGalleryFragment photoGalleryFragment;

	@Override
	protected Fragment createFragment() {
		photoGalleryFragment = new PhotoGalleryFragment();
		return photoGalleryFragment;
	}

	@Override
	protected void pageSelected() {
		photoGalleryFragment.onPageSelected();
	}

	@Override
	protected void refreshFragment() {
		photoGalleryFragment.refresh();
	}
}
