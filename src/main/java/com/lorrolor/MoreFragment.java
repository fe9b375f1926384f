/*
 * Builds the "More" tab: a list of extra destinations assembled from string resources and saved
 * owner preferences, where each row opens an activity, a browser URL, the dialer, an SMS composer
 * or an email chooser. MoreRowAdapter's constructor fills three static lists of titles, icon names
 * and identifiers, which stay index-aligned. getView reads titles and icons by position, and the
 * click listener set in setPageContent branches on the identifier at the clicked position.
 * onPageSelected rebuilds the list, titles the action bar, starts or re-shows the banner task and
 * sends analytics hits, while the lifecycle callbacks pause, resume and destroy that banner task.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.music.MusicListingActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.VideoChannelsListActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * onCreateView must run before onPageSelected or scrollToTop, because it assigns myTracker and
 * supplies the view that those methods read through getView().
 */
public class MoreFragment extends Fragment {

	/**
	 * Row identifiers stored in moreIdentifiers and compared case-insensitively by the click
	 * listener, so each value must differ from the others and from the literal "settings". They
	 * are matched only inside this class and never against tab names; for example, MORE_PHOTOS is
	 * "photos2" while the tab check uses "photos".
	 */
	private static final String MORE_NAPSTER = "napster";
	private static final String MORE_PANDORA = "pandora";
	private static final String MORE_TIDAL = "tidal";
	private static final String MORE_SPOTIFY = "spotify";
	private static final String MORE_APPLE_MUSIC = "applemusic";
	private static final String MORE_SITE_3 = "site3";
	private static final String MORE_VIDEOLIST = "videolist";
	private static final String MORE_PERISCOPE = "periscope";
	private static final String MORE_LINKS = "links";
	private static final String MORE_TV = "tv";
	private static final String MORE_MUSIC_2 = "music2";
	private static final String MORE_TEXT = "text";
	private static final String MORE_CALL = "call";
	private static final String MORE_HOME_MENU = "homemenu";
	private static final String MORE_CONTACT = "contact";
	private static final String MORE_SITE_2 = "site2";
	private static final String MORE_BLOG_2 = "blog2";
	private static final String MORE_BLOG = "blog";
	private static final String MORE_MUSIC = "music";
	private static final String MORE_SITE = "site";
	private static final String MORE_PHOTOS = "photos2";
	private static final String MORE_INSTAGRAM = "instagram";
	private static final String MORE_FACEBOOK = "facebook";
	private static final String MORE_ABOUT = "about";
	private static final String MORE_TWITTER = "twitter";
	private static final String MORE_VIDEO = "video";
	private static final String MORE_BUY_MUSIC = "buymusic";
	private static final String MORE_RADIO = "radio";
	
	/**
	 * Null until the first onPageSelected creates it, and null again after onDestroy, which is why
	 * every lifecycle callback checks it first.
	 */
	private LoadBannerTask bannerAd;
	/**
	 * Shared by every MoreRowAdapter built by this fragment and set by the first one only; the
	 * onCreateView parameter of the same name shadows it there.
	 */
	private LayoutInflater inflater;
	/**
	 * The three lists are parallel: index i of each describes the same row. Because they are
	 * static, every instance shares them, and each adapter construction replaces them. Clicks read
	 * them at click time, so they always reflect the most recently built adapter.
	 */
	private static List<String> moreTitles;
	private static List<String> moreIdentifiers;
	private static List<String> moreIcons;
	/**
	 * Written by the adapter constructor from preferences; the call and text click branches only
	 * act when the matching field is non-null.
	 */
	private static String sOwnerPhone = null;
	private static String sOwnerText = null;
	private Tracker myTracker;
	private String strPeriscopeText = "";	
	/**
	 * Read from preferences by the adapter constructor; a non-empty label adds the links row with
	 * that label as its title.
	 */
	private String sOwnerLinksLabel = "";
	/**
	 * Set to true by setPageContent when the dark-theme resource is "Y" and never reset in this
	 * class; getView reads it to colour each row.
	 */
	private boolean bDarkTheme = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.more, container, false);
		
		// Requires the application object to be an AnalyticsApplication; the tracker is kept for
		// onPageSelected and for every click branch that sends an event.
		Tracker t = ((AnalyticsApplication)getActivity().getApplication()).getDefaultTracker();
		myTracker = t;
		
		return view;
	}
	

	@Override
	public void onPause() {
		if (bannerAd != null) bannerAd.onPause();
	    super.onPause();
	}

	@Override
	public void onDestroy() {
		// Nulling the task after destroying it means a later onPageSelected creates a fresh banner
		// task instead of reusing a destroyed one.
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
	    super.onDestroy();
	}
	
	@Override
	public void onResume() {
		if (bannerAd != null) bannerAd.onResume();
	    super.onResume();
	}
	
	/**
	 * Rebuilds the list every time it runs, so changed preferences, such as a new phone number or
	 * links label, show up the next time the page is selected.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		// Passing null makes setPageContent use getView(); if the view has not been created yet,
		// it returns without building the list.
		setPageContent(null);
		
        // Assumes the host is an AppCompatActivity with a support action bar; the title is set to
        // the More tab string.
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setTitle(this.getActivity().getResources().getString(R.string.tabMore));
		
        // The first selection creates and executes one banner task; later selections only make its
        // ad view visible again, so at most one task exists per fragment life.
        if (bannerAd == null) {
        	bannerAd = new LoadBannerTask(getActivity(), this);
        	bannerAd.execute();
        } else {
        	bannerAd.makeSureAdViewIsVisible();
        }
        
        // Sends a screen view named after the app, then an event in the app-name category with
        // action "More" and no label.
        myTracker.setScreenName(this.getActivity().getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());

        myTracker.send(new HitBuilders.EventBuilder()
        .setCategory(this.getActivity().getResources().getString(R.string.app_name))
        .setAction("More")
        .setLabel(null)
        .build());
	}
	
	/**
	 * A non-null view is used as is; otherwise the fragment's own view is used. Only null is
	 * passed inside this class.
	 */
	private void setPageContent(final View view) {
		View theView;
		
		if (view == null) {
			theView = getView();
		} else {
			theView = view;
		}
		if (theView == null) return;
		
		final ListView lv = (ListView)theView.findViewById(R.id.moreListView);
		
		// An exact, case-sensitive match on "Y" turns on the dark theme; the list background goes
		// black here, and getView colours each row.
		if (this.getActivity().getResources().getString(R.string.bDarkTheme).equals("Y")) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			lv.setBackgroundColor(Color.BLACK);
			bDarkTheme = true;
		}
		
    	// Building the adapter repopulates the static lists, so this must happen before the
    	// listener below can index them by position.
    	MoreRowAdapter listAdapter = new MoreRowAdapter(this.getActivity());
    	lv.setAdapter(listAdapter);
    	
    	lv.setOnItemClickListener(new OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parentView, View viewIn,	int item, long id) {

    			// Preferences are read again on each click, so the home-menu name used as an
    			// analytics action is the currently saved one.
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    			String sOwnerHomeMenuName = prefs.getString("OWNER_HOME_MENU_TEXT", getActivity().getResources().getString(R.string.homeMenuText));
    			
    			// Each branch compares the identifier at the clicked position; positions line up
    			// because the adapter adds titles, icons and identifiers together. An identifier
    			// that matches no branch, such as "call" when sOwnerPhone is null, does nothing.
    			if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_ABOUT)) {
    				Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
    				startActivity(aboutIntent);
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_BUY_MUSIC)) {
    				// The buy-music URL comes only from resources; the adapter shows this row only
    				// when that resource is non-empty.
    				String url = getActivity().getResources().getString(R.string.buymusic);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.app_name))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_SITE_2)) {
    				String url = getActivity().getResources().getString(R.string.more_site_2);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.app_name))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_HOME_MENU)) {
					// The URL comes from preferences with a resource default; the adapter only
					// added this row if both the URL and the menu name were non-empty when the
					// list was built.
					String url = prefs.getString("OWNER_HOME_MENU_URL", getActivity().getResources().getString(R.string.homeMenuURL));
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
					
					myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getActivity().getResources().getString(R.string.app_name))
					.setAction(sOwnerHomeMenuName)
					.setLabel(url)
					.build());
					
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_CONTACT)) {
					// Stays empty if the package lookup fails, so the body then reads "Version: "
					// with nothing after it.
					String sAppVersionName = "";
					try {
						  PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
						  sAppVersionName = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException e) {

					}
    				
    				String sEmail = prefs.getString("OWNER_EMAIL", getActivity().getResources().getString(R.string.email));
    				if (sEmail == null) sEmail = "support@company.example";
    				// The subject is ">>> " followed by the app name. The body lists manufacturer
    				// and model, the OS release and the app version, then a "-----" line and two
    				// blank lines, where the user types the message.
    				String sOwnerEmailSubject = ">>> " + getActivity().getResources().getString(R.string.app_name);
    				String sOwnerEmailBody = "Model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\nOS: " + Build.VERSION.RELEASE + "\n" + "Version: " + sAppVersionName + "\n-----\n\n";

    				sendEmail(sEmail, sOwnerEmailSubject, sOwnerEmailBody);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.app_name))
    				.setAction("Email")
    				.setLabel(sEmail)
    				.build());
    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_SITE)) {
    				// getString returns the default only when the key is absent, so a stored empty
    				// string needs the second fallback to the resource below.
    				String sOwnerSite = prefs.getString("OWNER_SITE", getActivity().getResources().getString(R.string.site));
    				if (sOwnerSite.equalsIgnoreCase("")) {
    					sOwnerSite = getActivity().getResources().getString(R.string.site);
    				}
    				Log.i(this.getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(sOwnerSite));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.app_name))
    				.setAction("Launch Site")
    				.setLabel(sOwnerSite)
    				.build());    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase("settings")) {
    				// The literal "settings" matches the identifier the adapter adds for the final
    				// row.
    				Intent i = new Intent(getActivity(), SettingsPage.class);
    				startActivity(i);    		
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_VIDEO)) {
    				Intent i = new Intent(getActivity(), YoutubeListActivity.class);
    				startActivity(i);    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_PHOTOS)) {
    				Intent i = new Intent(getActivity(), PhotoGalleryActivity.class);
    				startActivity(i);    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_TWITTER)) {
    				Intent twitterIntent = new Intent(getActivity(), TwitterActivity.class);
    				startActivity(twitterIntent);
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_PERISCOPE)) {
					String strName = prefs.getString("OWNER_PERISCOPE", "");
					String strURL = "http://www.periscope.tv/" + strName;
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(strURL));
    				startActivity(i);
					myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getActivity().getResources().getString(R.string.app_name))
					.setAction("Launch Periscope")
					.setLabel(strName)
					.build());              				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_FACEBOOK)) {
					String strName = prefs.getString("OWNER_FACEBOOK", getActivity().getResources().getString(R.string.facebook));
					String strURL = "http://www.facebook.com/" + strName;
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(strURL));
    				startActivity(i);
					myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getActivity().getResources().getString(R.string.app_name))
					.setAction("Launch Facebook")
					.setLabel(strName)
					.build());              				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_INSTAGRAM)) {
					// Like the Facebook branch, the raw saved name is appended, while the row
					// title shows "@name".
					String strName = prefs.getString("OWNER_INSTAGRAM", getActivity().getResources().getString(R.string.instagram));
					String strURL = "http://www.instagram.com/" + strName;
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(strURL));
    				startActivity(i);
					myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getActivity().getResources().getString(R.string.app_name))
					.setAction("Launch Instagram")
					.setLabel(strName)
					.build());              				
    			} else if ((sOwnerPhone != null) && moreIdentifiers.get(item).equalsIgnoreCase(MORE_CALL)) {
    				try {
    					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sOwnerPhone));
    					startActivity(callIntent);
    					myTracker.send(new HitBuilders.EventBuilder()
    					.setCategory(getActivity().getResources().getString(R.string.app_name))
    					.setAction("Call")
    					.setLabel(sOwnerPhone)
    					.build());
    				} catch (Exception e) {
    					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        				alertDialog.setTitle("Not supported on this Device");
        				alertDialog.setMessage("Unable to call this number from this device.");
        				alertDialog.setPositiveButton("OK", null);
        				alertDialog.show();
    				}
    			} else if ((sOwnerText != null) && moreIdentifiers.get(item).equalsIgnoreCase(MORE_TEXT)) {
    				try {
    					Intent textIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + sOwnerText));
    					startActivity(textIntent);
    					myTracker.send(new HitBuilders.EventBuilder()
    					.setCategory(getActivity().getResources().getString(R.string.app_name))
    					.setAction("Text")
    					.setLabel(sOwnerText)
    					.build());
    				} catch (Exception e) {
    					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        				alertDialog.setTitle("Not supported on this Device");
        				alertDialog.setMessage("Unable to send text messages from this device.");
        				alertDialog.setPositiveButton("OK", null);
        				alertDialog.show();    					
    				}
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_TV)) {
					String strName = prefs.getString("OWNER_VIDEO_STREAM_LINK", "");
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(strName));
    				startActivity(i);
					myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getActivity().getResources().getString(R.string.app_name))
					.setAction(sOwnerHomeMenuName)
					.setLabel(strName)
					.build());              				
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_LINKS)) {
    				Intent linksIntent = new Intent(getActivity(), LinksActivity.class);
    				startActivity(linksIntent);					
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_MUSIC)) {
    				Intent musicIntent = new Intent(getActivity(), MusicListingActivity.class);
    				startActivity(musicIntent);        			    				
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_MUSIC_2)) {
    				// The extra is the string "Y", not a boolean, so the receiving activity must
    				// read it as a string.
    				Intent musicIntent = new Intent(getActivity(), MusicListingActivity.class)
    																.putExtra("bSecondMusicTab", "Y");
    				startActivity(musicIntent);     				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_VIDEOLIST)) {
    				Intent i = new Intent(getActivity(), VideoChannelsListActivity.class);
    				startActivity(i);    				
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_SITE_3)) {
    				String url = getActivity().getResources().getString(R.string.more_site_3);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.app_name))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_RADIO)) {
    				// Replaces the radio feed singleton's arrays with one-element arrays. Index 0
    				// is then filled with item id "1", the station name, the stream URL and a
    				// header picture, and index 0 is selected, so the player opens exactly this
    				// station. The arrays must be set before they are indexed.
    				com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
    				com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
    				com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
    				com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);
    				com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = "1";
    				com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = prefs.getString("OWNER_AUDIOSTREAMNAME", getActivity().getResources().getString(R.string.more_row_radio));
    				com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = prefs.getString("OWNER_AUDIOSTREAM", "");
    				// Returns "" when blogs.xml is not cached or has no non-blank radiophoto
    				// element, so the picture slot can be empty.
    				com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = getHeaderFilename("radiophoto");
    				com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);    				
    				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
    				// MusicPlayerActivity in the task instead of stacking a second player.
    				Intent playerIntent = new Intent(getActivity(), MusicPlayerActivity.class)
					.putExtra("accttype", "listenlive")
					.putExtra("btnBack", "Radio Stations")
					.putExtra("origin", this.getClass().getSimpleName())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(playerIntent);					
				} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_SPOTIFY)) {
    				// This and the next four streaming branches open a resource URL and use that
    				// same resource string as the analytics category, unlike the other site rows,
    				// which use the app name.
    				String url = getActivity().getResources().getString(R.string.spotify);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.spotify))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_PANDORA)) {
    				String url = getActivity().getResources().getString(R.string.pandora);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.pandora))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_NAPSTER)) {
    				String url = getActivity().getResources().getString(R.string.napster);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.napster))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				    					
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_TIDAL)) {
    				String url = getActivity().getResources().getString(R.string.tidal);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.tidal))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				    				    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_APPLE_MUSIC)) {
    				String url = getActivity().getResources().getString(R.string.applemusic);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				startActivity(i);
    				myTracker.send(new HitBuilders.EventBuilder()
    				.setCategory(getActivity().getResources().getString(R.string.applemusic))
    				.setAction("Launch Site")
    				.setLabel(url)
    				.build());    				    				    				    				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_BLOG)) {
    		  		// Resets the categories feed selection to 0 before opening the blogs screen
    		  		// with a category id and title taken from resources; the second blog branch
    		  		// does the same with its own resources.
    		  		com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);
    				Intent blogIntent = new Intent(getActivity(), BlogsActivity.class)
    																.putExtra("categoryid", getActivity().getString(R.string.more_blog_categoryid))
    																.putExtra("categorytext", getActivity().getString(R.string.more_blog_text));
    				startActivity(blogIntent);   				
    			} else if (moreIdentifiers.get(item).equalsIgnoreCase(MORE_BLOG_2)) {
    		  		com.lorrolor.categories.FeedAccount.getInstance().setSelectionIndex(0);
    				Intent blogIntent = new Intent(getActivity(), BlogsActivity.class)
    																.putExtra("categoryid", getActivity().getString(R.string.more_blog2_categoryid))
    																.putExtra("categorytext", getActivity().getString(R.string.more_blog2_text));
    				startActivity(blogIntent);     				
				}
    			
    		}
    	});
		

	}
	
    /**
     * getView() must be non-null here, so this may only be called after onCreateView has returned
     * the fragment's view.
     */
    public void scrollToTop() {
 	   ListView listView = (ListView)getView().findViewById(R.id.moreListView);
 	   listView.smoothScrollToPosition(0);
    }
    
	/**
	 * EXTRA_EMAIL is given as a one-element String array when a recipient exists. The
	 * "message/rfc822" type limits the targets to email-capable apps, and createChooser always
	 * shows a picker titled "Send email...".
	 */
	private void sendEmail(String sRecipient, String sSubject, String sBody) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		if (!sRecipient.equals("")) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ sRecipient });
		} else {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject); 
		sendIntent.putExtra(Intent.EXTRA_TEXT, sBody);
		sendIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(sendIntent, "Send email..."));
	}
	
	/**
	 * Compares the name against the four tab resources case-insensitively; for example, if tab2 is
	 * "Music", then isMainTab("music") is true and the Music row is left out of this list.
	 */
	private boolean isMainTab(String tabToCheck) {
		if (getActivity().getResources().getString(R.string.tab1).equalsIgnoreCase(tabToCheck) ||
		    getActivity().getResources().getString(R.string.tab2).equalsIgnoreCase(tabToCheck) ||
		    getActivity().getResources().getString(R.string.tab3).equalsIgnoreCase(tabToCheck) ||
		    getActivity().getResources().getString(R.string.tab4).equalsIgnoreCase(tabToCheck)) {
			return true;
		} else {
			return false;
		}
	}

	// Returns the text of the first non-blank element named keyName in the cached blogs.xml
	private String getHeaderFilename(String keyName) {
		// Returns "" when the file is missing, reading or parsing throws, or no matching element
		// is found. The whole file is read into memory first and then pull-parsed from a string.
		String data = "";
		
		try {
			if (getActivity().getFileStreamPath("blogs.xml").exists()) {
		        BufferedReader reader = new BufferedReader(
		                new InputStreamReader(getActivity().openFileInput("blogs.xml"))); 
		        StringBuffer sb = new StringBuffer();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		        reader.close();
		        data=sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ((data == null) || (data.equalsIgnoreCase(""))) {
			return "";
		}
		try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        String tagname = "";
	        // With namespace processing off, a prefixed element name comes back as the literal
	        // "prefix:name", so keyName must include any prefix.
	        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        xpp.setInput(new StringReader(data));
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	// tagname holds the name of the most recent start or end tag, because getName() is
	        	// null on text events; text after a closing tag is therefore attributed to the
	        	// element just closed.
	        	if (xpp.getName() != null) {
	        		tagname = xpp.getName();
	        	}
	        	switch (eventType){
	                case XmlPullParser.TEXT:
                		// The whitespace check skips indentation between tags, so, for example,
                		// "<radiophoto>\n  pic.jpg</radiophoto>" still returns the text of its
                		// non-blank node.
                		if ((tagname.equalsIgnoreCase(keyName)) && (!xpp.isWhitespace())) {
	        		    	Log.v(getClass().getSimpleName(), "Found Header so Return it: " + xpp.getText());
	                		return xpp.getText();
	                	}
	                    break;
	            }
	        	eventType = xpp.next();
	        }
	    	Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
	    	return "";
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	    	
        return "";
	}	
	
    /**
     * An inner class, so it uses the fragment's isMainTab, getActivity() and fields, and writes
     * the fragment's static row lists.
     */
    public class MoreRowAdapter extends BaseAdapter {

		private Activity activity;

        public MoreRowAdapter(Activity a) {
            activity = a;
            
            // The system inflater is fetched once and kept in the fragment field for later
            // adapters.
            if (inflater == null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            
            // Clearing the titles first forces the block below to run, so every construction
            // rereads preferences and rebuilds all three lists.
            moreTitles = null;
            if (moreTitles == null) {

        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        		String sOwnerTwitter = prefs.getString("OWNER_TWITTER", activity.getResources().getString(R.string.twitter));
        		String sOwnerFacebook = prefs.getString("OWNER_FACEBOOK", activity.getResources().getString(R.string.facebook));
        		String sOwnerInstagram = prefs.getString("OWNER_INSTAGRAM", activity.getResources().getString(R.string.instagram));
        		String sOwnerPeriscope = prefs.getString("OWNER_PERISCOPE", "");
        		String sOwnerHomeMenuURL = prefs.getString("OWNER_HOME_MENU_URL", activity.getResources().getString(R.string.homeMenuURL));
				String sOwnerHomeMenuName = prefs.getString("OWNER_HOME_MENU_TEXT", activity.getResources().getString(R.string.homeMenuText));
				String sOwnerRadioName = prefs.getString("OWNER_AUDIOSTREAMNAME", activity.getResources().getString(R.string.more_row_radio));
				String sOwnerRadioStream = prefs.getString("OWNER_AUDIOSTREAM", "");
				String sOwnerContactLabel = prefs.getString("OWNER_CONTACT_LABEL", activity.getResources().getString(R.string.contactLabel));
				String sOwnerPlaylistID = prefs.getString("OWNER_PLAYLISTID", activity.getResources().getString(R.string.playlistid));
				sOwnerLinksLabel = prefs.getString("OWNER_LINKS_LABEL", "");
				
				Log.i(this.getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);
				
        		// Turns stored names into display titles: twitter "name" becomes "@name", facebook
        		// "/name" and instagram "@name"; empty values stay empty so their rows are
        		// skipped.
        		if ((sOwnerTwitter != null) && (!sOwnerTwitter.equals(""))) sOwnerTwitter = "@" + sOwnerTwitter;
        		if ((sOwnerFacebook != null) && (!sOwnerFacebook.equalsIgnoreCase(""))) sOwnerFacebook = "/" + sOwnerFacebook;
        		if ((sOwnerInstagram != null) && (!sOwnerInstagram.equalsIgnoreCase(""))) sOwnerInstagram = "@" + sOwnerInstagram;
        		
				// An empty contact label falls back to the email row string.
				if ((sOwnerContactLabel == null) || (sOwnerContactLabel.equalsIgnoreCase(""))) sOwnerContactLabel = activity.getString(R.string.more_row_email);
				
            	moreTitles = new ArrayList<String>();
				moreIcons = new ArrayList<String>();
				moreIdentifiers = new ArrayList<String>();
				
				// Add Radio if it is not one of the main tabs and a stream is configured
				if ((!isMainTab("radio")) && (!isMainTab("radiolist")) && (activity.getString(R.string.bRadioTab).equalsIgnoreCase("Y"))) {
					if ((sOwnerRadioStream != null) && (!sOwnerRadioStream.equalsIgnoreCase(""))) {
						moreTitles.add(sOwnerRadioName);
						moreIcons.add("icon_microphone");
						moreIdentifiers.add(MORE_RADIO);	
					}
				}
				// The order of these blocks is the row order on screen; every add to one list must
				// be paired with adds to the other two, or positions stop lining up.
				if (!isMainTab("about")) {
					moreTitles.add(activity.getString(R.string.more_row_about));
					moreIcons.add("icon_info");
					moreIdentifiers.add(MORE_ABOUT);
				}
				// The Twitter row is left out when Twitter is already a main tab or no handle is
				// saved.
				if ((!isMainTab("twitter") && (sOwnerTwitter != null) && (!sOwnerTwitter.equalsIgnoreCase("")))) {
					moreTitles.add(sOwnerTwitter);
					moreIcons.add("icon_twitter");
					moreIdentifiers.add(MORE_TWITTER);
				}
				if ((sOwnerFacebook != null) && (!sOwnerFacebook.equals(""))) {
					moreTitles.add(sOwnerFacebook);
					moreIcons.add("icon_facebook");
					moreIdentifiers.add(MORE_FACEBOOK);
				}
				if ((sOwnerInstagram != null) && (!sOwnerInstagram.equals(""))) {
					moreTitles.add(sOwnerInstagram);
					moreIcons.add("icon_instagram");
					moreIdentifiers.add(MORE_INSTAGRAM);
				}
				if ((sOwnerPeriscope != null) && (!sOwnerPeriscope.equals(""))) {
					strPeriscopeText = "@" + sOwnerPeriscope;
					moreTitles.add(strPeriscopeText);
					moreIcons.add("icon_periscope");
					moreIdentifiers.add(MORE_PERISCOPE);
				}
				// Shown only when the buy-music URL resource is non-empty; its icon name also
				// comes from a resource.
				if (!activity.getString(R.string.buymusic).equalsIgnoreCase("")) {
					moreTitles.add(activity.getString(R.string.more_row_buy));
					moreIcons.add(activity.getString(R.string.more_row_buy_icon));
					moreIdentifiers.add(MORE_BUY_MUSIC);
				}
				// Stored in the static field the call branch checks. The title is the call label,
				// a space and the number, for example "Call 5551234" when the label is "Call".
				sOwnerPhone = prefs.getString("OWNER_PHONE", getActivity().getResources().getString(R.string.phone));
				if ((sOwnerPhone != null) && (!sOwnerPhone.equals(""))) {
					moreTitles.add(activity.getString(R.string.more_row_call) + " " + sOwnerPhone);
					moreIcons.add("icon_phone");
					moreIdentifiers.add(MORE_CALL);
				}
				
				// The home-menu row needs both a non-empty URL and a non-empty name.
				if (((sOwnerHomeMenuURL != null) && (!sOwnerHomeMenuURL.equals(""))) && ((sOwnerHomeMenuName != null) && (!sOwnerHomeMenuName.equals("")))) {
					moreTitles.add(sOwnerHomeMenuName);
					moreIcons.add("icon_home_menu");
					moreIdentifiers.add(MORE_HOME_MENU);
				}
				// The contact row is hidden only when the flag is "N" in any case; any other
				// value, including empty, shows it.
				if (!activity.getString(R.string.bShowContactLink).equalsIgnoreCase("N")) {
					moreTitles.add(sOwnerContactLabel);
					moreIcons.add("icon_email");
					moreIdentifiers.add(MORE_CONTACT);
				}
				
				// Each music row requires that its tab is not a main tab and that its resource
				// flag is "Y".
				if ((!isMainTab("music")) && (activity.getString(R.string.bMusicMoreTab).equalsIgnoreCase("Y"))) {
					moreTitles.add(activity.getString(R.string.tabMusic));
					moreIcons.add("icon_music");
					moreIdentifiers.add(MORE_MUSIC);
				}
				if ((!isMainTab("music2")) && (activity.getString(R.string.bSecondMusicTab).equalsIgnoreCase("Y"))) {
					moreTitles.add(activity.getString(R.string.SecondMusicTabName));
					moreIcons.add("icon_music2");
					moreIdentifiers.add(MORE_MUSIC_2);
				}
				// The website row is added unconditionally; its click target falls back to the
				// site resource when the saved URL is empty.
				moreTitles.add(activity.getString(R.string.more_row_site));
				moreIcons.add("icon_site");
				moreIdentifiers.add(MORE_SITE);
				
				if ((!isMainTab("photos")) && (activity.getString(R.string.bPhotosTab).equalsIgnoreCase("Y"))) {
					moreTitles.add(activity.getString(R.string.more_row_photos));
					moreIcons.add("icon_photos");
					moreIdentifiers.add(MORE_PHOTOS);
				}
				
				if ((!activity.getString(R.string.more_blog_icon).equalsIgnoreCase("")) && (!activity.getString(R.string.more_blog_text).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.more_blog_text));
					moreIcons.add(activity.getString(R.string.more_blog_icon));
					moreIdentifiers.add(MORE_BLOG);				
				}
				if ((!activity.getString(R.string.more_blog2_icon).equalsIgnoreCase("")) && (!activity.getString(R.string.more_blog2_text).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.more_blog2_text));
					moreIcons.add(activity.getString(R.string.more_blog2_icon));
					moreIdentifiers.add(MORE_BLOG_2);				
				}
				if (!activity.getString(R.string.more_site_2).equalsIgnoreCase("")) {
					moreTitles.add(activity.getString(R.string.more_site_2_text));
					moreIcons.add(activity.getString(R.string.more_site_2_icon));
					moreIdentifiers.add(MORE_SITE_2);				
				}
				
				if ((sOwnerLinksLabel != null) && (!sOwnerLinksLabel.equals(""))) {
					moreTitles.add(sOwnerLinksLabel);
					moreIcons.add("icon_links");
					moreIdentifiers.add(MORE_LINKS);				
				}
				// Works like the phone row: it sets the static field checked by the text branch,
				// and the title is the text label, a space and the number.
				sOwnerText = prefs.getString("OWNER_TEXT", getActivity().getResources().getString(R.string.text));
				if ((sOwnerText != null) && (!sOwnerText.equals(""))) {
					moreTitles.add(activity.getString(R.string.more_row_text) + " " + sOwnerText);
					moreIcons.add("icon_message");
					moreIdentifiers.add(MORE_TEXT);
				}        			
				
				// The playlist-video row needs none of the three video tabs to be a main tab, the
				// videos flag "Y" and a non-empty playlist id.
				if ((!isMainTab("videos")) && (!isMainTab("videosgrid")) && (!isMainTab("videochannels")) && (activity.getString(R.string.bVideosTab).equalsIgnoreCase("Y"))) {
					if ((sOwnerPlaylistID != null) && (!sOwnerPlaylistID.equalsIgnoreCase(""))) {
						moreTitles.add(activity.getString(R.string.more_row_videos));
						moreIcons.add("icon_video");
						moreIdentifiers.add(MORE_VIDEO);
					}
				}
				// Independent of the block above and using the same title and icon, so with both
				// flags on, two identical-looking video rows appear with different targets.
				if ((activity.getString(R.string.bVideoListMore).equalsIgnoreCase("Y"))) {					
						moreTitles.add(activity.getString(R.string.more_row_videos));
						moreIcons.add("icon_video");
						moreIdentifiers.add(MORE_VIDEOLIST);
				}
							
				if (!activity.getString(R.string.more_site_3).equalsIgnoreCase("")) {
					moreTitles.add(activity.getString(R.string.more_site_3_text));
					moreIcons.add(activity.getString(R.string.more_site_3_icon));
					moreIdentifiers.add(MORE_SITE_3);				
				}	
				// Each streaming-service row needs both its URL resource and its label resource to
				// be non-empty.
				if ((!activity.getString(R.string.applemusic).equalsIgnoreCase("")) && (!activity.getString(R.string.applemusicText).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.applemusicText));
					moreIcons.add("icon_applemusic");
					moreIdentifiers.add(MORE_APPLE_MUSIC);				
				}	
				if ((!activity.getString(R.string.napster).equalsIgnoreCase("")) && (!activity.getString(R.string.napsterText).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.napsterText));
					moreIcons.add("icon_napster");
					moreIdentifiers.add(MORE_NAPSTER);				
				}						
				if ((!activity.getString(R.string.pandora).equalsIgnoreCase("")) && (!activity.getString(R.string.pandoraText).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.pandoraText));
					moreIcons.add("icon_pandora");
					moreIdentifiers.add(MORE_PANDORA);				
				}	
				if ((!activity.getString(R.string.spotify).equalsIgnoreCase("")) && (!activity.getString(R.string.spotifyText).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.spotifyText));
					moreIcons.add("icon_spotify");
					moreIdentifiers.add(MORE_SPOTIFY);				
				}
				if ((!activity.getString(R.string.tidal).equalsIgnoreCase("")) && (!activity.getString(R.string.tidalText).equalsIgnoreCase(""))) {
					moreTitles.add(activity.getString(R.string.tidalText));
					moreIcons.add("icon_tidal");
					moreIdentifiers.add(MORE_TIDAL);				
				}
				// Settings is always the last row.
				moreTitles.add(activity.getString(R.string.settings_title));
				moreIcons.add("icon_settings");
				moreIdentifiers.add("settings");
				
			}
        }


		/**
		 * Inflates a new row on every call rather than reusing convertView. The icon name is
		 * resolved to a drawable id by name in the app package, so every string in moreIcons must
		 * name an existing drawable resource.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View vi = null;
			if (parent != null) {
                vi = inflater.inflate(R.layout.more_row, parent, false);
			    
            	TextView rowText = (TextView)vi.findViewById(R.id.rowTextView);
                rowText.setText(moreTitles.get(position));

                ImageView rowIcon = (ImageView)vi.findViewById(R.id.rowIconView);
                int resourceId=activity.getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName());
                rowIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(),resourceId));
                
    			if (bDarkTheme) {
    				rowText.setTextColor(Color.WHITE);
    				vi.setBackgroundColor(Color.BLACK);
    			}                
			}
            return vi;

		}


		@Override
		public int getCount() {
			// All three static lists have the same size, so the title count is also the row count.
			return moreTitles.size();
		}


		@Override
		public Object getItem(int arg) {
			// Returns the position itself rather than the title; click handling reads
			// moreIdentifiers directly instead of calling this.
			return arg;
		}


		@Override
		public long getItemId(int arg) {
			return arg;
		}
		
    }
	
}
