package com.lorrolor.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorrolor.R;

/**
 * The "videos" tab: the same playlist (or chosen channel) as YoutubeGridFragment, loaded and
 * played by it, shown one video a row.
 */
public class YoutubeListFragment extends YoutubeGridFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((GridView) view.findViewById(R.id.gridView)).setNumColumns(1);
		return view;
	}
}
