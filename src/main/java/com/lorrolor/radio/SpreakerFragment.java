/*
 * Fetches information about a live show from a feed address kept in preferences, lets the user
 * play the live episode through MediaPlayerService, and mirrors playback state in the play button
 * label and an ongoing notification. refresh rewrites the feed address and starts DownloadURLTask.
 * That task reads the response off the main thread, caches it in a private file and hands the text
 * back to loadStreamInfo. loadStreamInfo parses the first result and records the episode title and
 * id. playStream builds its listen address from that id, so it relies on loadStreamInfo having
 * seen a LIVE result first. The MediaPlayerServiceDelegate callbacks then update the spinner,
 * button text and notification.
 */
package com.lorrolor.radio;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the service delegate in onCreateView, which is how the track callbacks below
 * reach this fragment.
 */
public class SpreakerFragment extends Fragment implements MediaPlayerService.MediaPlayerServiceDelegate{

    /**
     * Private app file that DownloadURLTask overwrites with each complete response; nothing in
     * this class reads it back.
     */
    private static final String cacheFilename = "livestreaming.xml";
    /**
     * Used for both the connect and the read timeout after conversion to milliseconds, so 20
     * seconds becomes 20000 ms for each.
     */
    private static final int timeoutSeconds = 20;

    /**
     * Read from resources in onCreateView and appended to the follow address in followOnSpreaker.
     */
    private String strSpreakerID = "";

    /**
     * Holds the id only while the first feed result is of type LIVE and is cleared to empty
     * otherwise; playStream inserts it into the listen address.
     */
    private String mEpisodeID = "";
    /**
     * Used as the notification text once playback starts.
     */
    private String mEpisodeTitle = "";

    /**
     * Fixed id so the notification posted in trackStartedPlaying can be cancelled by the other
     * callbacks and by onDestroy.
     */
    public static final int NOTIFICATION_ID = 10;

    /**
     * Set to true by the first trackStartedPlaying and never reset in this class, so from then on
     * the play button toggles instead of loading again.
     */
    private boolean bStreamLoaded = false;

    /**
     * Null until onCreateView runs, which is why every use is guarded.
     */
    private ProgressBar loadingBar;
    /**
     * Created on the first onPageSelected, and null before that and after onDestroy.
     */
    private LoadBannerTask bannerAd;

    //Google Analytics
    private Tracker myTracker;

    //Social Media
    private String sTwitter;

    public SpreakerFragment() {
        super();
    }

    /**
     * Inflates the layout, attaches this fragment to the service, and starts the first feed
     * download before the buttons are wired; the download result arrives later on the main thread.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.audio_streaming, container, false);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);

        strSpreakerID = getActivity().getResources().getString(R.string.SpreakerID);
        // Get tracker.
        myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        MediaPlayerService.getInstance().setDelegate(this);
        MediaPlayerService.getInstance().setActivity(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to the string resource when the preference key is absent; the value is only
        // logged here.
        sTwitter = prefs.getString("OWNER_TWITTER", getResources().getString(R.string.twitter));
        Log.i(getClass().getSimpleName(), "Twitter: "+sTwitter);

        refresh();

        Button btnPlay = (Button) rootView.findViewById(R.id.btnListenNow);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Until trackStartedPlaying has run, a tap loads the stream; after that, taps only
                // toggle play and pause on the service.
                if(!bStreamLoaded){
                    playStream();
                }else{
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }
        });

        Button btnFollow = (Button) rootView.findViewById(R.id.btnFollow);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                followOnSpreaker();
            }
        });

        return rootView;
    }

    /**
     * Called by the host when this page becomes visible, separately from the lifecycle. It
     * refetches show info only while the service is not playing. It creates the banner task on the
     * first call and afterwards only makes the banner visible again, then sends a screen view.
     */
    public void onPageSelected(){

        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabSpreaker));

        if(!MediaPlayerService.getInstance().isPlaying()){
            refresh();
        }

        if(bannerAd==null){
            bannerAd = new LoadBannerTask(getActivity(), this);
            bannerAd.execute();
        }else{
            bannerAd.makeSureAdViewIsVisible();
        }

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Releases the banner, removes the notification, resets the player only when it is playing,
     * and unbinds the service when the shared bound flag is set.
     */
    @Override
    public void onDestroy() {

        Log.i(getClass().getSimpleName(), "onDestroy()");

        if(bannerAd!=null){
            bannerAd.onDestroy();
            bannerAd = null;
        }

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
        if(MediaPlayerService.getInstance().isPlaying()){
            MediaPlayerService.getInstance().reset();
        }

        ////////////////////////////////////////////////
        //Handle service
        ////////////////////////////////////////////////
        if (MediaPlayerService.mBound) {
            // The shared flag is cleared before unbinding, so a later call that sees it false
            // skips unbindService for the same connection.
            MediaPlayerService.mBound = false;
            getActivity().unbindService(MediaPlayerService.mConnection);
        }
        ////////////////////////////////////////////////
        ////////////////////////////////////////////////

        super.onDestroy();
    }

    /**
     * Forwards the pause to the banner only when it has been created by onPageSelected.
     */
    public void onPause() {

        if (bannerAd != null)
            bannerAd.onPause();

        super.onPause();
    }

    /**
     * Resumes the banner if it exists and sends a screen view hit, as onPageSelected does.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(bannerAd!=null)
            bannerAd.onResume();

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void refresh(){

        Log.v(this.getClass().getSimpleName(), "refreshStreamInfo()");

        if(loadingBar!=null) loadingBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String strMusicFeed = prefs.getString("OWNER_MUSICFEED", "");
        Log.v(this.getClass().getSimpleName(), "Music Feed: "+strMusicFeed);

        //Change to API URL
        strMusicFeed = strMusicFeed.replace("www.spreaker.com", "api.spreaker.com");
        strMusicFeed = strMusicFeed.replace("/feed","");
        // Each call starts its own task, so overlapping refreshes each deliver a result to
        // loadStreamInfo in the order they finish.
        new DownloadURLTask(this).execute(strMusicFeed);

    }

    /**
     * Expects the shape response.pager.results and uses only the first result. A missing key
     * anywhere on that path throws JSONException and ends in the error dialog.
     */
    public void loadStreamInfo(String result){

        // Returns before hiding the spinner, so a result that arrives after the view is gone
        // leaves the spinner state untouched.
        if (getView() == null) return;

        try {

            String streamResponse = Http.formatJSON(result);

            JSONObject json = new JSONObject(streamResponse);
            JSONObject jResponse = json.getJSONObject("response");
            JSONObject jPager = jResponse.getJSONObject("pager");
            JSONArray jResults = jPager.getJSONArray("results");

            // An empty results array changes no fields or views; only the spinner is hidden at the
            // end.
            if (jResults.length() > 0) {

                JSONObject jObj = jResults.getJSONObject(0);

                if (jObj != null) {

                    // The author's description becomes the visible text; a missing author or
                    // description also leads to the error dialog.
                    JSONObject jAuthor = jObj.getJSONObject("author");
                    String strDescription = jAuthor.getString("description");
                    Log.v(this.getClass().getSimpleName(), "Track Description: " + strDescription);

                    //Title of current episode
                    mEpisodeTitle = jObj.getString("title");

                    final TextView tv = (TextView) getView().findViewById(R.id.titleDescWebView);
                    tv.setText(strDescription);

                    TextView txtStatus = (TextView) getView().findViewById(R.id.txtStatus);
                    Button btnListen = (Button) getView().findViewById(R.id.btnListenNow);

                    //Check if live
                    String strType = jObj.getString("type");
                    // Case-sensitive match. LIVE shows the listen button and stores the episode
                    // id, while any other type shows the status text, hides the button and clears
                    // the id.
                    if (strType.equals("LIVE")) {
                        txtStatus.setVisibility(View.INVISIBLE);
                        btnListen.setVisibility(View.VISIBLE);

                        mEpisodeID = jObj.getString("episode_id");

                    } else {
                        txtStatus.setVisibility(View.VISIBLE);
                        btnListen.setVisibility(View.INVISIBLE);

                        mEpisodeID = "";
                    }

                }
            }

        } catch (JSONException e) {
            // Uses the Material light alert theme on Lollipop and later and the default dialog
            // theme on older versions; the same pattern recurs in playStream and trackError.
            AlertDialog.Builder  builder;
            if (android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder
                        (getActivity(),
                                android.R.style.Theme_Material_Light_Dialog_Alert
                        );
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Error")
                    .setMessage("Failed to retrieve show info. Please click Refresh or try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        }

        // Runs after success, an empty result or a JSON error, but not after the early return
        // above.
        if(loadingBar!=null) loadingBar.setVisibility(View.INVISIBLE);

    }

    public void playStream(){

        try{
            Log.v(this.getClass().getSimpleName(), "Play URL: http://api.spreaker.com/listen/episode/"+mEpisodeID+"/shoutcast?force_http=true&preroll=false");
            MediaPlayerService.getInstance().loadTrackURL("http://api.spreaker.com/listen/episode/"+mEpisodeID+"/shoutcast?force_http=true&preroll=false");

            //Analytics
            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
                    .setAction("Spreaker")
                    .setLabel("Play Stream")
                    .build()
            );
        }catch(Exception ex){
            // The dialog and the spinner change are posted to the UI thread, and the stack trace
            // is printed after posting.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Audio is not available at this time.
                    AlertDialog.Builder builder;
                    if (android.os.Build.VERSION.SDK_INT
                            >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder
                                (getActivity(),
                                        android.R.style.Theme_Material_Light_Dialog_Alert
                                );
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error loading the stream. Please click Refresh or try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                    // Stop the progress spinner
                    if(loadingBar!=null) loadingBar.setVisibility(View.INVISIBLE);
                }
            });

            ex.printStackTrace();

        }

    }

    /**
     * Keeps the spinner visible until trackStartedPlaying or trackError hides it.
     */
    @Override
    public void trackStartedLoading() {

        if(loadingBar!=null) loadingBar.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the spinner, marks the stream as loaded, relabels the button and posts an ongoing
     * notification that opens MainActivity. bStreamLoaded is set before the try, so it stays true
     * even if the view lookup or the notification throws and is only printed.
     */
    @Override
    public void trackStartedPlaying() {

        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

        if(loadingBar!=null) loadingBar.setVisibility(View.INVISIBLE);

        bStreamLoaded = true;

        try {
            Button btnPlay = (Button) getView().findViewById(R.id.btnListenNow);

            btnPlay.setText("Stop Stream");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("LIVE")
                            .setContentText(mEpisodeTitle)
                            .setOngoing(true);

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(getActivity(), MainActivity.class);

            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Request code 0 and no flags; the notification's tap action launches MainActivity
            // with the MAIN action and LAUNCHER category set above.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getActivity(),
                            0,
                            resultIntent,
                            0
                    );


            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void trackUpdated(int duration) {

    }

    /**
     * Removes the notification and restores the button label; the view check allows this callback
     * after the view is destroyed.
     */
    @Override
    public void trackPaused() {

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        if(getView()!=null){
            Button btnPlay = (Button) getView().findViewById(R.id.btnListenNow);
            btnPlay.setText("Listen Now");
        }
    }

    /**
     * Same effect as trackPaused: notification removed and label restored when a view exists.
     */
    @Override
    public void trackStopped() {

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

        if(getView()!=null){
            Button btnPlay = (Button) getView().findViewById(R.id.btnListenNow);
            btnPlay.setText("Listen Now");
        }
    }

    /**
     * Restores the label first and then cancels the notification, the reverse order of trackPaused
     * and trackStopped with the same result.
     */
    @Override
    public void trackEndedPlaying() {

        if(getView()!=null) {
            Button btnPlay = (Button) getView().findViewById(R.id.btnListenNow);
            btnPlay.setText("Listen Now");
        }

        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * Cancels the notification and shows the codes in the message, so what 1, extra 2 and text
     * "msg" read as (1/2/msg). Any failure while building or showing the dialog is swallowed
     * silently. The spinner is hidden afterwards either way.
     */
    @Override
    public void trackError(int what, int extra, String strError) {
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Audio is not available at this time.
        try{
            AlertDialog.Builder builder;
            if (android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder
                        (getActivity(),
                                android.R.style.Theme_Material_Light_Dialog_Alert
                        );
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Error")
                    .setMessage("There was an error playing the stream ("+what+"/"+extra+"/"+strError+"). Please click Refresh or try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }catch(Exception ex){
        }

        // Stop the progress spinner
        if(loadingBar!=null) loadingBar.setVisibility(View.INVISIBLE);

        // Last step, run after the dialog attempt and the spinner reset.
        MediaPlayerService.getInstance().setTrackIndex(-1);

    }

    @Override
    public void updateDuration(long l) {

    }

    @Override
    public void updateMetadata(String newMetadata) {

    }

    /**
     * Opens the follow page with a VIEW intent and then sends the analytics event. The event is
     * sent only if startActivity returns without throwing.
     */
    public void followOnSpreaker(){

        String url = "http://www.spreaker.com/follow/user/" + strSpreakerID;
        Intent i = new Intent(Intent.ACTION_VIEW); 
        i.setData(Uri.parse(url));
        startActivity(i);

        //Analytics
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Spreaker")
                .setLabel("Follow")
                .build()
        );

    }

    /**
     * Inner class that keeps its own reference to the fragment for onPostExecute but calls the
     * outer fragment's getActivity when writing the cache.
     */
    public class DownloadURLTask extends AsyncTask<String, Void, String> {

        private SpreakerFragment activity;

        public DownloadURLTask(SpreakerFragment activity){
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... strings) {

            // Only the first argument is used; refresh always passes exactly one.
            String strURL = strings[0];
            String result = "";

            InputStream is = null;
            FileOutputStream outputStream = null;

            URL url;
            URLConnection urlConnection = null;

            try {
                url = new URL(strURL);
                urlConnection = url.openConnection();

                //used to set timeout to 20 seconds
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

                is = urlConnection.getInputStream();
                BufferedReader bufferedReader= new BufferedReader(new InputStreamReader(is));

                String nextLine;
                // readLine drops line terminators, so lines are joined with no separator;
                // {"a":<newline>1} becomes {"a":1}, which is still valid JSON.
                while ((nextLine = bufferedReader.readLine()) != null) {
                    result+=nextLine;
                }
                bufferedReader.close();

                //save to local file
                outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                outputStream.write(result.getBytes());
                outputStream.close();

            } catch (Exception ex) {
                // Any failure, such as a bad address, a timeout or an I/O error, is only printed.
                // The text read so far is returned, so a read that fails partway yields partial
                // text and no cache write.
                ex.printStackTrace();
            } finally {
                // Errors while closing are ignored so that both streams get a close attempt.
                try {
                    if (is != null) {
                        is.close();
                    }
                }
                catch (IOException e) { }
                try{
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
                catch (IOException e) { }
            }

            return result;

        }

        /**
         * Runs on the main thread, passing the text, possibly empty or partial, to loadStreamInfo,
         * which checks that the view still exists.
         */
        @Override
        protected void onPostExecute(String result) {
            activity.loadStreamInfo(result);
        }

    }

}
