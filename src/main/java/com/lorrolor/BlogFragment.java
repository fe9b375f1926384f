/*
 * Shows one feed item in full: its title, a reformatted date, the HTML body in a WebView wrapped
 * in a generated page, and a header image that opens a full-screen photo activity when tapped.
 * iSelected is the item's index into FeedAccount's parallel arrays; it is set by the constructor
 * and carried across recreation through the instance-state bundle. onCreateView builds everything
 * in one pass, sends an analytics event and shows a tip dialog while a preference flag is unset.
 * onPageSelected, which the hosting activity calls when this fragment's tab is chosen, publishes
 * iSelected as the feed's current index and sends a screen view, and it relies on the tracker that
 * onCreateView stored.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("InlinedApi")
public class BlogFragment extends Fragment {
	/**
	 * Index into FeedAccount's title, date, description and picture arrays.
	 */
	private int iSelected = 0;
    private WebView mWebView;
    private String strImage;
    private ImageView logoImageView;
    private String sTwitter;
    private String sSecColor;
    /**
     * Assigned only in onCreateView, so onPageSelected must not run before the view has been
     * created.
     */
    private Tracker myTracker;

    /**
     * With this constructor iSelected stays 0 unless a saved bundle restores it.
     */
    public BlogFragment() {
    }

    public BlogFragment(int i) {
        iSelected = i;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("iSelected", iSelected);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        boolean bDarkTheme = getResources().getString(R.string.bDarkTheme).equals("Y");
        // A fragment the system recreates comes back through the no-argument constructor
        if (savedInstanceState != null) {
            // Keeps the current value if the bundle has no such key.
            iSelected = savedInstanceState.getInt("iSelected", iSelected);
        }
        Log.i(this.getClass().getSimpleName(), "Selected Index: " + iSelected);

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.blog, container, false);

        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sZoneID = sharedPref.getString("AdPublisherID", "");
        sTwitter = sharedPref.getString("OWNER_TWITTER", getActivity().getResources().getString(R.string.twitter));
        // Both values fall back to string resources when the preference is absent.
        sSecColor =  sharedPref.getString("OWNER_SECCOLOR", getActivity().getResources().getString(R.string.owner_sec_color));

        Log.i(this.getClass().getSimpleName(), "Zone ID: " + sZoneID);
        Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        if (mWebView != null) {
            mWebView.setWebChromeClient(new WebChromeClient());
            // JavaScript is needed for the handleStoryImage onload calls that are injected into
            // the story HTML below.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        }

        try {
            TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
            if (title != null) {
                String strTitle = FeedAccount.getInstance().getTitleArray()[iSelected];
                if (strTitle != null) {
                    title.setText(strTitle);
                }
            }

            TextView date = (TextView) rootView.findViewById(R.id.dateTextView);
            // Parses a weekday, day, abbreviated month, year, time and zone string, then shows it
            // as weekday, full month name, two-digit day and year; a ParseException skips the rest
            // of this block, dark-theme colours included.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "EEE, d MMM yyyy HH:mm z", Locale.US);
            // If there is no date entry for this index, the date view keeps its layout text.
            if (FeedAccount.getInstance().getDateArray().length > iSelected) {
                Date date1 = formatter.parse(FeedAccount.getInstance().getDateArray()[iSelected]);
                date.setText(new SimpleDateFormat("EEE, MMMM dd, yyyy",
                        Locale.US).format(date1));
            }

            if (bDarkTheme) {
                title.setTextColor(Color.WHITE);
                title.setBackgroundColor(Color.BLACK);

                // An empty dateColor resource means white.
                if (!getResources().getString(R.string.dateColor).equals(""))
                    date.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
                else
                    date.setTextColor(Color.WHITE);

                date.setBackgroundColor(Color.BLACK);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        String strHTML = null;

        // A missing or null description becomes an empty body.
        if (FeedAccount.getInstance().getDescriptionArray().length > iSelected) {
            strHTML = FeedAccount.getInstance().getDescriptionArray()[iSelected];
        }

        if (strHTML == null)
            strHTML = "";

        // Newlines in the feed text would otherwise collapse in HTML.
        strHTML = strHTML.replaceAll("\n", "<br />");
        Log.v(this.getClass().getSimpleName(), "Story: " + strHTML);

        strHTML = strHTML.replace("content-image", "divBlogPage_Image_Loading");
        // Attach the image class and onload handler to each numbered story image
        for (int i=1; i<=15; i++)
        {
            // For i = 2, ` id="bvimg2"` becomes ` id="bvimg2" class="divBlogPage_Image_ImgTag"
            // onload="handleStoryImage('divBlogPage_Image2', 'bvimg2');"`. The search includes the
            // closing quote, so "bvimg10" is not matched when i is 1. Only numbers 1 to 15 are
            // handled.
            String sOldImageTag = "bvimg" + i;
            if (strHTML.contains(sOldImageTag)) {
                String sNewImageTag = sOldImageTag + "\" class=\"divBlogPage_Image_ImgTag\" onload=\"handleStoryImage('divBlogPage_Image" + i + "', '" + sOldImageTag + "');";
                strHTML = strHTML.replace(" id=\"" + sOldImageTag + "\"", " id=\"" + sNewImageTag + "\"");
            }
        }

        // The body tag is left open so that link, background and text attributes can be appended
        // before the closing '>'.
        String strHead =  "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                                "<html>" +
                                    "<head>" +
                                        "<script type=\"text/javascript\" src=\"file:///android_res/drawable/blog_v3.js\"></script>" +
                                        "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/>" +
                                        "<title></title>" +
                                    "</head>" +
                "<body ";

        if ( (sSecColor != null) && (!sSecColor.equalsIgnoreCase("")))
        {
            // The colour is written after a '#', so the preference is expected to hold hex digits
            // without one.
            strHead =  "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                    "<html>" +
                    "<head>" +
                    "<script type=\"text/javascript\" src=\"file:///android_res/drawable/blog_v3.js\"></script>" +
                    "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/>" +
                    "<title></title>" +
                    "</head>" +
                    "<body link=\"#" + sSecColor + "\"";
        }
        // Dark theme also blackens the WebView and root backgrounds, so no light edges show around
        // the page.
        if (bDarkTheme) {
            Log.v(this.getClass().getSimpleName(), "Set Dark Theme");

            strHTML =  strHead +
                            " bgcolor=\"black\" text=\"white\" " +
                                ">" + strHTML;

            mWebView.setBackgroundColor(Color.BLACK);
            rootView.setBackgroundColor(Color.BLACK);
        }
        else {
            strHTML = strHead +
                            ">" + strHTML;
        }

        strHTML += "</body></html>";

        // Portrait orientation is requested again every time a page view is created.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The script and stylesheet are loaded from absolute android_res URLs, so an empty base
        // URL is enough.
        mWebView.loadDataWithBaseURL("", strHTML, "text/html", "utf-8", "");
        WebSettings settings = mWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setScrollContainer(false);
        mWebView.setFocusableInTouchMode(false);

        // The image is fetched only when this entry is non-empty; otherwise its whole container is
        // hidden.
        strImage = FeedAccount.getInstance().getPicArray()[iSelected];
        Log.v(this.getClass().getSimpleName(), "Load Image: " + strImage);

        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

        //Handle Fullscreen Image Activity
        if ((strImage != null) && (!strImage.equalsIgnoreCase(""))) {
            if (logoImageView != null)
            {
                logoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Published before starting the photo activity so that it can tell which
                        // item to show.
                        FeedAccount.getInstance().setItemInView(iSelected);
                        Intent intent = new Intent(getActivity(), BlogPhotoActivity.class);
                        startActivity(intent);
                    }
                });

                View parent = (View)rootView.findViewById(R.id.logoImageView).getParent();
                if (parent !=null){
                    // The progress bar in the image's parent is made visible before the download
                    // starts.
                    ProgressBar progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                // Requests the full-size image, the same way the share action does.
                strImage = strImage.replace("-s.jpg", ".jpg");
                new DownloadImageTask(logoImageView, null).execute(strImage);
            }
        } else {
            View parent = (View)rootView.findViewById(R.id.logoImageView).getParent();
            if (parent !=null){
                parent.setVisibility(View.GONE);
            }
        }

        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView);
        sv.fullScroll(View.FOCUS_UP);
        sv.scrollTo(0, 0);


        myTracker =  ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        // The event label is this item's title.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Blog Page")
                .setLabel(FeedAccount.getInstance().getTitleArray()[iSelected])
                .build());



        String strShowTip = sharedPref.getString("PREF_TIP_BLOG", "");
        // The condition comes down to "flag is not Y", and the flag is written straight
        // afterwards, so the tip appears only on the first page view built while it is unset.
        if ( (strShowTip == null) || (strShowTip.equalsIgnoreCase("") || (!strShowTip.equalsIgnoreCase("Y")))) {

            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Tips")
                    .setMessage("Click Main Image to Enlarge it.\n\nSwipe for more articles.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PREF_TIP_BLOG", "Y");
        // commit writes synchronously, so the next fragment the pager creates already sees the
        // flag.
        editor.commit();

        return rootView;
    }

    public void onPageSelected()
    {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
        // The hosting activity's share action reads this index, so it has to follow the page the
        // user is on.
        FeedAccount.getInstance().setCurrentIndex(iSelected);
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public void scrollToTop()
    {
        // getView is null before the view is created and after it is destroyed.
        if (getView() != null)
        {
            ScrollView sv = (ScrollView) getView().findViewById(R.id.scrollView);
            sv.fullScroll(View.FOCUS_UP);
        }

    }

}
