/*
 * Renders the about page as HTML in a WebView. The body is the owner description from preferences
 * or a string resource, with newlines turned into <br />. It sits behind a header holding the link
 * color, optional dark theme colors and a centered image built from the userid and username
 * resources, and the app version follows it. onCreateView renders once and fetches the shared
 * analytics tracker; onPageSelected renders again into the current view and sends a screen view
 * named after the app.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutFragment extends Fragment {
	private Tracker myTracker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		setPageContent(view);
		myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
		return view;
	}
	
	public void onPageSelected(){
		// With null, setPageContent falls back to getView(), so this redraws only once the view
		// exists.
		setPageContent(null);
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	//set fragment content
	private void setPageContent(View view){
		String htmlContent = "";
		
		//setting page content initially null.  user first selects then content set
		if(view==null)
			view = getView();
		
		// Neither a passed view nor an attached one means there is no WebView to fill, so nothing
		// is rendered.
		if(view==null)
			return;
		
		WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		htmlContent = sharedPreferences.getString("OWNER_DESCRIPTION", getActivity().getResources().getString(R.string.description));
		htmlContent = htmlContent.replaceAll("\n", "<br />");

		
		// An empty stored description survives the newline step unchanged and is replaced by the
		// resource text here.
		if (htmlContent.equalsIgnoreCase(""))
			htmlContent = getResources().getString(R.string.description);

		//get link color from preferences/strings
		String linkColor = sharedPreferences.getString("OWNER_SECCOLOR", getActivity().getResources().getString(R.string.owner_sec_color));
		
		String htmlHeader = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
				"<html><head><title></title></head><body ";
		// With a color the body tag becomes <body link="#00AAFF" for "00AAFF". The tag is left
		// open so the theme attributes can be added before the ">" appended below.
		if(linkColor!=null && !linkColor.equalsIgnoreCase(""))
			htmlHeader = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
					"<html><head><title></title></head><body link=\"#" + linkColor + "\"";

		if(getResources().getString(R.string.bDarkTheme).equals("Y")){
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			htmlHeader += " bgcolor=\"black\" text=\"white\" ";

			// An opaque black WebView background matches the black page background.
			webView.setBackgroundColor(0xFF000000);
		}
		
		htmlHeader += ">";
		htmlHeader += "<center><img src=\"https://www.media-host.example/images/users/" + getResources().getString(R.string.userid) + "-" +
				getResources().getString(R.string.username) + ".jpg" + "\" border=\"0\" /></center><br/><br/>";
		
		htmlContent = htmlHeader + htmlContent;
		//Add Version Info
		try {
			// The version comes from this app's own package info; if the lookup fails the version
			// line is simply left out.
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
			String version = pi.versionName;
			htmlContent += "<br/><br/><br/><br/><center>Version " + version + "</center><br/>";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		htmlContent += "</body></html>";
		
		webView.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", "");
	}
}
