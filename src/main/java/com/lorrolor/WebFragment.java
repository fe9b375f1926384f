/*
 * The "web" tab: the page named by the web_tab_url setting in a WebView, links followed inside it.
 * The page loads when the view is made; onPageSelected loads it again if nothing has been shown.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends Fragment {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.web_fragment, container, false);

		webView = (WebView) v.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		loadPage();

		return v;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		if (webView != null && webView.getUrl() == null) {
			loadPage();
		}
	}

	private void loadPage() {
		String url = getResources().getString(R.string.web_tab_url);
		Log.i(getClass().getSimpleName(), "Load URL: " + url);
		webView.loadUrl(url);
	}
}
