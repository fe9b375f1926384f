/*
 * Shows a video embed address, stored in default shared preferences, inside a WebView by wrapping
 * it in a generated HTML page whose single iframe fills the screen. onCreateView inflates the
 * layout, builds the page through setPageContent, and only then fetches the application's
 * analytics tracker. refresh rebuilds the same page on the view that already exists.
 * onPageSelected sets the action bar title from a second stored preference and sends a screen
 * view, so it relies on onCreateView having run first, because myTracker is assigned there.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("SetJavaScriptEnabled")
public class VideoEmbedFragment extends Fragment{
	
	private Tracker myTracker;
	private ProgressDialog loadingDialog;
    
    public VideoEmbedFragment(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about, container, false);
        this.loadingDialog = new ProgressDialog(this.getActivity());
        this.loadingDialog.setCancelable(true);
        this.loadingDialog.setMessage("Loading...");
        this.setPageContent(rootView);
        // Assigned after the page is built; onPageSelected dereferences it without a check, so a
        // call before onCreateView would throw NullPointerException.
        this.myTracker = ((AnalyticsApplication)getActivity().getApplication()).getDefaultTracker();
    	return rootView;
    }
    
	public void onPageSelected()
	{
		// An absent key yields the empty-string default, which leaves the action bar title blank.
		String streamName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_VIDEO_STREAM_NAME", "");
		((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(streamName);

	    myTracker.setScreenName(this.getResources().getString(R.string.app_name));
	    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	public void refresh()
	{
		// Passing null makes setPageContent fall back to getView(); before the view exists or
		// after it is destroyed that is null too, and refresh then does nothing.
		this.setPageContent(null);
	}
	
	private void setPageContent(View view)
	{
        if(view == null){view = this.getView();}
        if(view == null){return;}
        
        final WebView webViewMain = ((WebView)view.findViewById(R.id.webView));
        webViewMain.getSettings().setAllowUniversalAccessFromFileURLs(false);
        
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        // Converts physical pixels to density-independent pixels for the viewport width, e.g. 1080
        // px at density 3.0 gives 360, so the page lays out at the width the screen reports in dp.
        int width = (int)(dm.widthPixels / dm.density);

        final String sOwnerVideoStreamEmbed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_VIDEO_STREAM_EMBED", "");
        Log.i(this.getClass().getSimpleName(), "Load URL: "+sOwnerVideoStreamEmbed);
        
		// The stylesheet stretches html, body, table and iframe to 100% with overflow hidden, so
		// the iframe fills the WebView without scrolling; htmlEncode escapes quotes and angle
		// brackets so a stored address cannot break out of the src attribute.
		String sHTML = "<html><head>"
				+"<style>*{margin:0;padding:0}"
				+" html, body {height:100%;width:100%;overflow:hidden}"
				+" table {height:100%;width:100%;table-layout:static;border-collapse:collapse}"
				+" iframe {height:100%;width:100%}"
				+" .header {border-bottom:1px solid #000}"
				+" .content {height:100%}"
				+"</style>"
				+"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = "+width+"\"/>"
				+"</head>"
				+"<body style=\"background:#000000;margin-top:0px;margin-left:0px\"><center>"
				+"<iframe src=\""+TextUtils.htmlEncode(sOwnerVideoStreamEmbed)+"\" frameborder=\"0\"></iframe></center></body></html>";
		
        // On a certificate error the embed address is handed to whatever app handles ACTION_VIEW,
        // and the in-app load is cancelled so the page is not shown here.
        webViewMain.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(sOwnerVideoStreamEmbed));
				startActivity(browser);
				handler.cancel();
			}
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		    	// Load errors are only logged; the WebView keeps whatever it displayed and nothing
		    	// retries.
		    	Log.i(this.getClass().getSimpleName(), "onErrorReceived ("+failingUrl+"): "+description);
		    }
        });
        
        webViewMain.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress){
            	Log.i(this.getClass().getSimpleName(), "Progress Loading: "+progress);
            }
        });
		// Scripts and DOM storage are enabled so pages inside the iframe can run their JavaScript
		// and use local storage.
		webViewMain.getSettings().setJavaScriptEnabled(true);
		webViewMain.setVerticalScrollBarEnabled(false); 
		webViewMain.getSettings().setDefaultTextEncodingName("utf-8");
		webViewMain.getSettings().setDomStorageEnabled(true);
		webViewMain.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// The HTML is loaded as UTF-8 text/html with an empty base URL and no history URL.
		webViewMain.loadDataWithBaseURL("", sHTML, "text/html", "utf-8", null);
	}
	
}
