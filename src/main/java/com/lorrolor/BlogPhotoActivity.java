/*
 * Shows one feed photo full screen in a pager, with an action bar and title overlay that the user
 * can tap to hide or show. onCreate reads the current index from the FeedAccount singleton, tints
 * the toolbar from preferences and installs TouchImageAdapter. The adapter's single page downloads
 * the full-size image, shows a spinner and the title, toggles the bars on tap and offers a
 * save-to-gallery dialog on long press. The static navBarShowing flag is shared by the activity
 * and the adapter: onCreate applies it to the window, toggleNavBar flips it, and new pages read it
 * for the title's starting visibility. The share menu item sends the same image URL through
 * ShareItem.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.photo.TouchImageView;

public class BlogPhotoActivity extends BVActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so the value survives recreation of the activity, such as on rotation, and is shared
     * by every instance. onCreate resets it to true only on a fresh launch.
     */
    private static boolean navBarShowing=false;
    /**
     * Filled once from the first activity given to a TouchImageAdapter and reused by every later
     * adapter.
     */
    private static LayoutInflater inflater = null;
    private String sTwitter = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_page);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the twitter string resource when no owner handle has been stored. The
        // value is only logged here.
        sTwitter = mPrefs.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

        // Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // An empty preference value means no owner color has been set, so the color resource is
        // used instead.
        String strPrimaryColor = mPrefs.getString("OWNER_PRIMARYCOLOR", "");
        if(strPrimaryColor==null || strPrimaryColor.equalsIgnoreCase("")) {
            // A color resource read as a string keeps its leading '#', so it is stripped here and
            // added back before parsing.
            strPrimaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
        }
        if(strPrimaryColor!=null && !strPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Example: "#3F51B5" becomes "3F51B5" and then "#3F51B5" for Color.parseColor. A
                // value that is not a valid color makes parseColor throw; the catch below prints
                // it, and the toolbar and status bar keep their theme colors.
                strPrimaryColor = strPrimaryColor.replace("#","");

                // Change action bar color
                actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + strPrimaryColor)));

                // Window.setStatusBarColor exists only from Lollipop on, so older devices get only
                // the toolbar tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + strPrimaryColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A saved state means the activity is being recreated, so the earlier visibility choice is
        // kept rather than reset.
        if(savedInstanceState==null) {
            navBarShowing = true;
        }

        // getItemInView must be a valid index into the title array, or this throws on launch. The
        // same index picks the picture in the adapter and in the share action.
        setTitle(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()]);

        ExtendedViewPager pagerView = (ExtendedViewPager) findViewById(R.id.pagerView);
        pagerView.setAdapter(new TouchImageAdapter(BlogPhotoActivity.this));
        pagerView.addOnPageChangeListener(this);
        // The adapter reports a single page, so page 0 is the only item.
        pagerView.setCurrentItem(0);


        // Applies the stored visibility after the pager is set up, so a recreated activity stays
        // full screen if the bars were hidden.
        if(!navBarShowing) {
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        // There is no return here, so the share check below still runs, though it cannot match
        // once home was pressed.
        if (id == android.R.id.home) {
            finish();
        }

        if(id==R.id.shareButtonMenu) {

            // Swaps the "-s.jpg" suffix for ".jpg", so "photos/cat-s.jpg" becomes
            // "photos/cat.jpg". A URL without that suffix is passed on unchanged. The pager's
            // download uses the same rewrite.
            String url = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].replace("-s.jpg", ".jpg");
            ShareItem shareItem = new ShareItem(this);
            shareItem.ShareDownloadImage(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()], "", url);

        }
        // Returns true for every item, so the superclass never receives a menu press.
        return true;

    }


    /**
     * Page changes need no handling because the adapter holds a single page.
     */
    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(final int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Called from a tap on the image. It hides or shows the action bar and the status bar together
     * and flips the shared flag, so later pages and recreations match.
     */
    public void toggleNavBar() {
        if(navBarShowing) {
            // hide
            navBarShowing = false;
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Looks up a view by the fixed id 12340 and changes its visibility only if such a view
            // exists.
            View indicator = findViewById(12340);
            if(indicator!=null) {
                indicator.setVisibility(View.INVISIBLE);
            }

        } else {
            // show
            navBarShowing = true;
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View indicator = findViewById(12340);
            if(indicator!=null) {
                indicator.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Builds the pager's one page from FeedAccount's current item rather than from the position
     * argument. It keeps the activity so the image's tap listener can call toggleNavBar, which
     * requires that activity to be a BlogPhotoActivity.
     */
    static class TouchImageAdapter extends PagerAdapter {

        private Activity activity;

        public TouchImageAdapter(Activity activity) {
            this.activity = activity;
            if(inflater == null || inflater.getContext() != activity) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public int getCount() {
            // There is always exactly one page, so swiping moves nothing and position is always 0.
            return 1;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {

            // Every view on the page is created in code. The RelativeLayout is added to the
            // container here and is returned as the page's key object.
            RelativeLayout viewLayout = new RelativeLayout(container.getContext());
            container.addView(viewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            TouchImageView img = new TouchImageView(container.getContext());

            // Each tap on the image flips the action bar and full-screen state.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BlogPhotoActivity) activity).toggleNavBar();
                }
            });

            String strURLofImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].replace("-s.jpg", ".jpg");
            String strTitle = FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()];
            // The delegate runs when the download finishes and puts either the bitmap or an error
            // message into the page.
            DownloadImageTask downloadImageTask = new DownloadImageTask(img, new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView view, final Bitmap bitmap) {
                    // Callback for the downloading thread to call in post execute.
                    // Put results onto the view here.

                    // Show message if bitmap is null
                    if (bitmap==null) {
                        // On a failed download, the image view is replaced by a white centered
                        // message at the same child index and with the same layout params, so the
                        // layout order stays intact. The spinner is then found by its
                        // R.id.progressBar id and removed.
                        TextView imageError = new TextView(activity);
                        imageError.setText("The image cannot be loaded right now. Please try again");
                        imageError.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL );
                        imageError.setLayoutParams(view.getLayoutParams());
                        imageError.setTextColor(Color.WHITE);
                        ViewGroup parent = (ViewGroup) view.getParent();
                        int iIndex = parent.indexOfChild(view);
                        parent.removeView(view);
                        parent.addView(imageError, iIndex);
                        ProgressBar pBar = (ProgressBar) parent.findViewById(R.id.progressBar);
                        parent.removeView(pBar);
                    }

                    // The long-press listener is added whether or not the download succeeded, and
                    // it captures this bitmap for saving.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final Context ctx = v.getContext();

                            new AlertDialog.Builder(v.getContext())
                                    .setTitle("Save Image to Photo Gallery?")
                                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String fileName = "shareimage.jpg";
                                                // The file name is the last "/" segment of the raw
                                                // picture URL, not the rewritten one, so
                                                // "photos/cat-s.jpg" gives "cat-s.jpg". A URL made
                                                // only of slashes splits into an empty array, and
                                                // the default "shareimage.jpg" is kept.
                                                String[] arUrlSegments = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].split("/");
                                                if(arUrlSegments.length>0) {
                                                    Uri u = Uri.parse(arUrlSegments[arUrlSegments.length-1]);
                                                    fileName = u.toString();
                                                }
                                                // Adds the image to the device gallery with the app
                                                // name as its description. Any exception is caught
                                                // and printed, and the user is told that the save
                                                // failed.
                                                MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, fileName, ctx.getResources().getString(R.string.app_name));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(ctx, "The image could not be saved.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();

                            // Returning true consumes the long press, so it is not also handled as
                            // a click that would toggle the bars.
                            return true;
                        }
                    });


                    view.setImageBitmap(bitmap);
                }
            });
            // The download starts before img is attached below. The failure path looks up img's
            // parent and the spinner, so both must already be in viewLayout when the delegate
            // runs.
            downloadImageTask.execute(strURLofImage);

            viewLayout.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // A spinner centered over the image, given R.id.progressBar so the failure path can
            // find and remove it.
            ProgressBar pBar = new ProgressBar(container.getContext());
            pBar.setId(R.id.progressBar);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            pBar.setLayoutParams(lp);
            viewLayout.addView(pBar);

            TextView tv = new TextView(container.getContext());
            // The title strip sits at the bottom of the page. Its starting visibility follows
            // navBarShowing so that it matches the action bar.
            tv.setId(12340+position);
            tv.setText(strTitle);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL );
            tv.setPadding(5, 5, 5, 10);
            RelativeLayout.LayoutParams lpTV = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpTV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tv.setLayoutParams(lpTV);
            tv.setVisibility(navBarShowing ? View.VISIBLE : View.INVISIBLE);
            viewLayout.addView(tv);

            return viewLayout;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the RelativeLayout returned by instantiateItem, so removing it undoes
            // the addView made there.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page and its key are the same RelativeLayout, so an identity comparison is
            // enough.
            return view == object;
        }

    }


}
