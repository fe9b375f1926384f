/*
 * Landing page for live video: it shows a stored description and a play button that opens
 * VideoViewActivity in full screen. onCreateView reads owner description, Twitter and site values
 * from default shared preferences, falling back to string resources for the last two, wires the
 * button, and sends a "Live Video" analytics event each time the view is created. onPageSelected
 * sets the action bar title, creates the banner ad task on the first selection or makes its view
 * visible on later ones, and sends a screen view. The pause, resume and destroy callbacks forward
 * to the banner task whenever it exists.
 */
package com.lorrolor.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressWarnings("deprecation")
public class VideoStreamingFragment extends Fragment
{
	private String sTwitter; 
	private String sOwnerSite;
	/**
	 * Null until the first onPageSelected; reset to null in onDestroy so a later selection builds
	 * a new task.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Set in onCreateView; onPageSelected uses it without a null check, so the view must be
	 * created first.
	 */
	private Tracker myTracker;
	
    public VideoStreamingFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.video_streaming, container, false);
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        String sOwnerDescription = appSharedPrefs.getString("OWNER_DESCRIPTION", "");
        // The resource default applies only when the preference key is absent, not when it holds
        // an empty string.
        this.sTwitter = appSharedPrefs.getString("OWNER_TWITTER", this.getActivity().getResources().getString(R.string.twitter));
        this.sOwnerSite = appSharedPrefs.getString("OWNER_SITE", this.getActivity().getResources().getString(R.string.site));
        Log.i(this.getClass().getSimpleName(), "Twitter: "+this.sTwitter);
        Log.i(this.getClass().getSimpleName(), "Website: "+this.sOwnerSite);
        
        TextView titleDescriptionView = ((TextView)rootView.findViewById(R.id.titleDescWebView));
        titleDescriptionView.setBackgroundColor(Color.BLACK);
        titleDescriptionView.setTextColor(Color.WHITE);
        titleDescriptionView.setText(sOwnerDescription);
        
        Button playButton = (Button) rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View view)
            {
            	// The player reads its stream address from its own string resource, so nothing
            	// needs to be passed in the intent.
            	Intent iVideoLive = new Intent(getActivity(), VideoViewActivity.class);
                getActivity().startActivity(iVideoLive);
            }
        });
        
        myTracker = ((AnalyticsApplication)this.getActivity().getApplication()).getDefaultTracker();
	    // Sent once per view creation, so recreating the view, e.g. after a rotation that rebuilds
	    // it, sends the event again.
	    myTracker.send(new HitBuilders.EventBuilder()
	        .setCategory(this.getActivity().getResources().getString(R.string.app_name))
	        .setAction("Live Video")
	        .setLabel(this.getActivity().getResources().getString(R.string.description)).build());
	    return rootView;
    }
    
    public void onPageSelected()
	{
    	Log.i(this.getClass().getSimpleName(), "onPageSelected: "+this.getClass().getCanonicalName());
    	// getActivity() is null while the fragment is detached, so the title is set only when
    	// attached.
    	if(this.getActivity() != null){
    		((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(this.getResources().getString(R.string.VideoLiveName));
    	}
    	
    	//Create and add Ad
		if(bannerAd == null){
			// Created and executed once; later selections only call makeSureAdViewIsVisible on the
			// existing task.
			bannerAd = new LoadBannerTask(this.getActivity(), this);
			bannerAd.execute();
		}else{
			bannerAd.makeSureAdViewIsVisible();
		}
	    
	    myTracker.setScreenName(this.getResources().getString(R.string.app_name));
	    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause() {
		// The banner task is paused before the fragment's own pause and resumed before its own
		// resume.
		if(bannerAd != null){bannerAd.onPause();}
		super.onPause();
	}

	@Override
	public void onResume() {
		if(bannerAd != null){bannerAd.onResume();}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Nulling the field after destroying the task stops the pause and resume forwards from
		// reaching a destroyed task.
		if(bannerAd != null){bannerAd.onDestroy(); bannerAd = null;}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
