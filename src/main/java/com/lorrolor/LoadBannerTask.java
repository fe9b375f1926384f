/*
 * Places an AdMob banner in the RelativeLayout with id admob, found in either a fragment's view or
 * the activity, and passes the host's pause, resume and destroy on to it. Running the task only
 * posts showBanner to the main thread 2 seconds later. showBanner picks the publisher ID, builds
 * and loads a new AdView when the ID is usable and differs from the one shown, and empties the
 * layout when the ID is empty or "0". sCurrentPubID and adView keep what is on screen between
 * calls.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class LoadBannerTask extends AsyncTask<String, Void, String> {

	/**
	 * Value of iAdType once an AdMob view has been built; pause and resume act only then, and 0
	 * means no banner has been built.
	 */
	private static final int ADMOB = 1;
	
	/**
	 * Unit ID of the banner now shown; it is compared without regard to case so the same banner is
	 * not rebuilt.
	 */
	private String sCurrentPubID="";
	
	private int iAdType = 0;
	
	private Fragment fragment;
	private Activity activity;
	private AdView adView;
	private volatile boolean bDestroyed = false;
	
	public LoadBannerTask(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * With a fragment, the ad layout is looked up in the fragment's view instead of the activity.
	 */
	public LoadBannerTask(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	@Override
	protected String doInBackground(String... numbers) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    		public void run() {
    				if (!bDestroyed) {
    					showBanner();
    				}
    		}
    	}, 2000);
		
		return null;
	}
	
	@SuppressLint("CutPasteId")
	private void showBanner() {
		try {
			RelativeLayout adLayout;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String sLiveBannerID = prefs.getString("AdPublisherID", "");
			
			// A non-empty AdPublisherID resource overrides the ID saved in preferences.
			if(!(activity.getResources().getString(R.string.AdPublisherID).equals(""))) {
				sLiveBannerID = activity.getResources().getString(R.string.AdPublisherID);
			}
			
			// A banner is built only when bOverrideAd is not "Y", the ID is neither "0" nor empty,
			// and it differs from the current one.
			if (!(activity.getResources().getString(R.string.bOverrideAd).equals("Y")) && !(sLiveBannerID.equals("0")) && !(sLiveBannerID.equals("")) 
					&& !(sLiveBannerID.equalsIgnoreCase(sCurrentPubID))) {
				
				Log.i(getClass().getSimpleName(), "LoadBannerTask: Load AdView for Publisher ID: (" + sLiveBannerID + ")");
				
				if(fragment != null) {
					adLayout = (RelativeLayout) fragment.getView().findViewById(R.id.admob);
				} else {
					adLayout = (RelativeLayout) activity.findViewById(R.id.admob);
				}
				// Emptying the layout first keeps only one banner in it.
				adLayout.removeAllViews();
				
				Log.i(getClass().getSimpleName(), "Load AdMob");
				
				iAdType = ADMOB;
				
				sCurrentPubID = sLiveBannerID;
					    
				if (adView != null) {
					adView.destroy();
				}
				adView = new AdView(activity);
				adView.setAdUnitId(sLiveBannerID);
				// SMART_BANNER takes its size from the screen width, and the layout params match
				// the parent's width.
				adView.setAdSize(AdSize.SMART_BANNER);
				// add adMobView
				RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adLayout.addView(adView, adParams);
				
				adView.loadAd(new AdRequest.Builder().build());
				
				
			}
			
			// When no usable ID is set, the layout is emptied, adView is dropped and the empty or
			// "0" ID is recorded.
			if((sLiveBannerID.equals("0") || sLiveBannerID.equals("")) && (!(sCurrentPubID.equalsIgnoreCase("0")) || !(sCurrentPubID.equalsIgnoreCase("")) )) {
				Log.i(getClass().getSimpleName(), "LoadBannerTask: Remove Banner");
				if(fragment != null) {
					adLayout = (RelativeLayout) fragment.getView().findViewById(R.id.admob);
				} else {
					adLayout = (RelativeLayout) activity.findViewById(R.id.admob);
				}
				adLayout.removeAllViews();
				sCurrentPubID = sLiveBannerID;
				if (adView != null) {
					adView.destroy();
				}
				adView = null;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Converts the dp width to pixels with the display density; at density 2.0, 320 dp is 640 px,
	 * which fits when the screen is at least 640 px wide.
	 */
	protected boolean canFit(int adViewDpWidth){
		// Convert the dps to pixels, based on density scale
		int adViewPxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,adViewDpWidth,activity.getResources().getDisplayMetrics()); 

		// Check the requested size against the size of the screen
		if(activity.getResources().getDisplayMetrics().widthPixels < adViewPxWidth) {
			// It doesn't fit
			return false;
			
		}
		else {
			// It fits
			return true;
			
		}
	}
	
	/**
	 * Pauses only a built AdMob view; errors are logged.
	 */
	public void onPause() {
		Log.i(getClass().getSimpleName(), "LoadBannerTask: onPause");
		try {
			
			if (iAdType == ADMOB && adView != null) {	
				
				Log.i(getClass().getSimpleName(), "LoadBannerTask: Pause AdMob");		
	           adView.pause();
	           
	        }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    public void onResume() {
    	Log.i(getClass().getSimpleName(), "LoadBannerTask: onResume");
    	try {
    		if (iAdType == ADMOB && adView != null) {
    			Log.i(getClass().getSimpleName(), "LoadBannerTask: Resume AdMob");
    			adView.resume();
    		}
    	} catch(Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * When the admob layout is empty, as happens after the host view is rebuilt, moves the
     * existing adView out of its old parent into it. It returns early if the fragment has no view,
     * and moves nothing if adView has no parent.
     */
    public void makeSureAdViewIsVisible() {
    	try {
			RelativeLayout adLayout;
			
			if(fragment != null) {
				if(fragment.getView() == null) {
		    		return;
		    	}
				adLayout = (RelativeLayout) fragment.getView().findViewById(R.id.admob);
			} else {
				adLayout = (RelativeLayout) activity.findViewById(R.id.admob);
			}
			
			if(adLayout != null && adLayout.getChildCount() == 0) {
				Log.i(getClass().getSimpleName(), "LoadBannerTask: adView needs to be added to new RelativeLayout");
				
				RelativeLayout oldAdLayout = (RelativeLayout)adView.getParent();
	        	if(oldAdLayout!= null) {
	        		
	        		oldAdLayout.removeAllViews();
	        		
	        		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	        			    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        		    	adLayout.addView(adView, lp);
	        	}
				
				
			}
			
			
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    /** Called before the activity is destroyed. */
    public void onDestroy() {
    	Log.i(getClass().getSimpleName(), "LoadBannerTask: onDestroy");
    	bDestroyed = true;
    	try {
    		if (adView != null) {
    			
    			Log.i(getClass().getSimpleName(), "LoadBannerTask: Destroy AdMob");
    			adView.destroy();
    			
    			RelativeLayout adLayout;
        		if(fragment != null) {
        			if(fragment.getView() == null) {
    		    		return;
    		    	}
        			adLayout = (RelativeLayout) fragment.getView().findViewById(R.id.admob);
        		} else {
        			adLayout = (RelativeLayout) activity.findViewById(R.id.admob);
        		}
        		if(adLayout != null) {
        			adLayout.removeAllViews();
        		}
        		adView = null;
        		
    		}
    	} catch(Exception ex) {
			ex.printStackTrace();
		}
    }
}
