/*
 * Shows and plays the item chosen in the shared FeedAccount, whose account type picks the source:
 * feed entry maps, JSON track arrays, a live stream, or an embedded web widget. loadCurrentTrack
 * is the entry point. If MediaPlayerService already has this selection playing or paused and no
 * next-track reload is pending, it only repaints the screen; otherwise it repaints and starts
 * audio from a local file, a direct URL, or a resolving task. It then wires the play, skip, repeat
 * and buy, download or delete controls. SoundCloudAPIResolveTask resolves a stream URL off the UI
 * thread and answers through its delegate.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Stream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player screen that is also the delegate for MediaPlayerService and SearchTask. Its fields keep
 * the metadata of the item on screen (artist, title, permalink, download URL, artwork URL), so
 * code that runs after loadCurrentTrack can read what the last load found. loadingDialog and
 * myTracker must be set up before the first call, because every branch of loadCurrentTrack uses
 * them without creating them.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
    //Album Data Objects
    private static boolean repeat = false;
    /**
     * Metadata of the item on screen, overwritten on each load. sDownloadURL is only assigned for
     * JSON tracks that carry a download_url key, so for other tracks it keeps whatever the
     * previous track left there.
     */
    private String sArtist, sPermalink, sTitle, sDownloadURL;
    /**
     * Last artwork URL handed to DownloadImageTask, or the large artwork of the web widget item.
     * It stays null until some branch sets it and is never cleared between loads.
     */
    private String strImageURL = null;
    /**
     * 1-based position inside an album entry's tracks array. The load path subtracts one before
     * indexing, so a value of 1 picks element 0 and a value of 3 picks element 2.
     */
    private int iTrack = 1;
    /**
     * When true, loadCurrentTrack reloads the item even if the service reports the current
     * selection as playing or paused. Every fresh load clears it again, so it affects exactly one
     * call.
     */
    private boolean bNextTrack = false;
    /**
     * Set by the forward button just before nextTrack() is called. It is cleared at the start of
     * every fresh load, together with bNextTrack.
     */
    private boolean bIgnoreRepeat = false;
    /**
     * Id used with isDownloaded to choose between a Download and a Delete button. For album
     * entries it holds the song_id of the chosen album track rather than the album id. The
     * refresh-only branch never updates it, so there it keeps the value from the last fresh load.
     */
    private String currentTrackId = "";
    /**
     * Reset to false at the start of every loadCurrentTrack call, whichever branch is taken.
     */
    private boolean bAutoDownload = false;

    /**
     * A new Handler replaces this one on every loadCurrentTrack call.
     */
    private Handler handler;
    /**
     * Shown while a new track loads and dismissed on every error path. loadCurrentTrack never
     * creates it, so it must exist before the first call.
     */
    private ProgressDialog loadingDialog;

    /**
     * WebView that hosts the embedded player page for the AT_MIXCLOUD account type. It is looked
     * up and configured on each load of that type.
     */
    private WebView mWebMixcloud;

    /**
     * Analytics tracker that receives a Songs, Listen Live or Buy Song event. It must be set
     * before loadCurrentTrack runs, because every successful branch sends through it.
     */
    private Tracker myTracker;


    /**
     * Shows the item at FeedAccount's selection index and, when needed, starts its playback. Two
     * things choose the branch: whether the service already has this selection playing or paused
     * with no reload requested (refresh only), and the account type. Every caught failure shows an
     * alert, dismisses loadingDialog and returns early, which also skips the control wiring at the
     * end. The play button calls back into this method when the service is not prepared.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void loadCurrentTrack() {
        try {
            Log.i(this.getClass().getSimpleName(), "loadCurrentTrack()");

            // Read once up front because the download delegate created in the load branch captures
            // it, which needs an effectively final local. The resource value "y" in any letter
            // case turns on the blurred backdrop.
            boolean bBlurredBackground = getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y");

            // Shared text for the generic catch blocks. It is effectively final, so the
            // runOnUiThread runnables in the load branch can capture it.
            String strErrMsg = "There was an error playing the specified track. Please try again later.";

            // Without an account type there is nothing to show. The alert's OK button closes the
            // activity, and the early return means none of the controls are wired.
            if (FeedAccount.getInstance().getAcctType() == null) {

                // The Material alert theme is passed only on Lollipop and later; older devices get
                // the default dialog theme.
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);

                builder.setTitle("Error")
                        .setMessage("Please reload the track.")
                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();

                loadingDialog.dismiss();
                return;
            }

            // The dark theme paints the description frame black. Some layouts have no such frame,
            // hence the null check.
            if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                Log.v(this.getClass().getSimpleName(), "Set Dark Theme");

                LinearLayout ll = (LinearLayout)findViewById(R.id.descFrame);
                if (ll != null) {
                    ll.setBackgroundColor(Color.BLACK);
                }
            }

            // Index into whichever list or array the account type uses below. It is not checked
            // against that list's size here.
            int iIndex = FeedAccount.getInstance().getSelectionIndex();
            handler = new Handler();

            // Cleared on every call, so no earlier auto-download request carries over to a new
            // item.
            bAutoDownload = false;

            // Refresh-only branch. It is taken when no next-track reload was requested and the
            // service reports this selection as playing or paused, so the audio is left alone and
            // only the labels, artwork and description are rebuilt.
            if (!bNextTrack && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
                Log.v(this.getClass().getSimpleName(), "Track Currently Playing or Paused");

                switch (FeedAccount.getInstance().getAcctType()) {
                    case AT_MUSICFEED:
                    case AT_MUSICFEED2:
                    case AT_BLOGTALK:
                        List<Map<String, String>> feedEntries;
                        String strFeedURL;

                        // The second music feed keeps its own entries and URL. AT_MUSICFEED and
                        // AT_BLOGTALK both read the first feed.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            feedEntries = FeedAccount.getInstance().getFeedItems2();
                            strFeedURL = FeedAccount.getInstance().getFeedURL2();
                        }
                        else {
                            feedEntries = FeedAccount.getInstance().getFeedItems();
                            strFeedURL = FeedAccount.getInstance().getFeedURL();
                        }


                        // This lookup sits outside the inner try. An out-of-range index is
                        // therefore not turned into an error alert; it goes to the outer Throwable
                        // handler at the end of the method.
                        Map<String, String> m = (feedEntries.get(iIndex));

                        String strTitle = m.get("title");

                        TextView tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(strTitle);

                        ImageView imageView;

                        try {
                            // Per-item artwork comes first, then the feed-level image. When
                            // neither exists, the default album drawable is shown and no download
                            // starts.
                            String strHref = m.get("itunes:image:href");

                            if (strHref == null) {
                                strHref = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strHref != null) {
                                // Asks for a smaller image by rewriting the size token, so
                                // .../1400x1400bb.jpg becomes .../320x240bb.jpg. URLs without the
                                // token pass through unchanged.
                                strHref = strHref.replace("1400x1400", "320x240");

                                // For the large player and URLs on the artwork host in the
                                // condition, dropping the -s suffix asks for the full-size file,
                                // so cover-s.jpg becomes cover.jpg.
                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strHref.contains("artwork-host.example")) {
                                    strHref = strHref.replace("-s.jpg", ".jpg");
                                }

                                strImageURL = strHref;

                                // Loads the bitmap asynchronously into the album view. The null
                                // second argument means no completion callback, so no square
                                // resize or blur happens for feed items.
                                new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strHref);
                            }
                            else {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            // The artist falls back to the musictitle resource and then to the app
                            // name. The label is blank only if the feed field and both resources
                            // are empty.
                            sArtist = m.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText(sArtist);

                            SimpleDateFormat tempDateFormat = new SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                            String duration = m.get("itunes:duration");
                            if (duration != null && !duration.equals("")) {
                                // Feeds whose URL names either of these two hosts give the
                                // duration as plain seconds. For 245, mins is 4 and secs is
                                // round(245 - 240) = 5, shown as 4:05. A non-numeric value makes
                                // parseInt throw, which ends in the generic error alert.
                                if (strFeedURL.contains("podomatic") || strFeedURL.contains("spreaker")) {
                                    int tot = Integer.parseInt(duration);
                                    int mins = tot / 60;
                                    float secs = Math.round(Float.parseFloat(duration) - (mins * 60));
                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + (int) secs : (int) secs).toString());
                                } else {
                                    // Other feeds use HH:mm:ss. This branch shows only minutes and
                                    // seconds, so 01:02:03 appears as 2:03, while the load branch
                                    // folds the hours into the minutes. A value that does not
                                    // parse throws into the error alert.
                                    Date alarmDate = tempDateFormat.parse(duration);
                                    Calendar calendar = Calendar.getInstance();

                                    calendar.setTime(alarmDate);

                                    int seconds = calendar.get(Calendar.SECOND);
                                    seconds = seconds % 60;
                                    int minutes = calendar.get(Calendar.MINUTE);

                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(minutes).append(":").append((seconds < 10) ? "0" + seconds : seconds).toString());
                                }
                            }

                            String inputDate = m.get("pubDate");

                            // pubDate must match a weekday, day, month name, year, time and zone
                            // pattern. A missing or differently shaped date throws, and the
                            // refresh ends in the error alert even though the title, art and
                            // duration were already set.
                            SimpleDateFormat formatter = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);
                            Date pubDate = formatter.parse(inputDate);

                            tvTitle = ((TextView)findViewById(R.id.dateTextView));
                            java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);
                            // android.text.format.DateFormat formats the date with the
                            // SimpleDateFormat's pattern string, giving a month abbreviation, a
                            // two-digit day and a four-digit year.
                            tvTitle.setText(DateFormat.format(sdf.toPattern(), pubDate).toString());

                            String strDesc = m.get("itunes:summary");
                            if (strDesc != null) {
                                Log.v(this.getClass().getSimpleName(), "Desc 1: " + strDesc);

                                // Newlines become <br/> because the text is rendered as HTML in a
                                // WebView, where raw newlines would collapse into spaces.
                                strDesc = strDesc.replace("\n", "<br/>");

                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    // The dark theme prepends a link to a stylesheet bundled in
                                    // the app's drawable resources, so the WebView text fits the
                                    // black frame.
                                    strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                }

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            // In this refresh branch, feed entries take their permalink from guid;
                            // the load branch uses link instead.
                            sPermalink = m.get("guid");
                            sTitle = m.get("title");
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + strTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(strTitle).build());

                        } catch (OutOfMemoryError oom) {
                            // Decoding artwork or building views can run out of memory. The user
                            // is told, the dialog is dismissed, and OK closes the activity.
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            // Any parse or lookup failure in the block above ends here: alert,
                            // dismiss, return. Because of the return, the controls after the
                            // switch are not wired for this call.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage(strErrMsg)
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_AUDIOMACK:
                    case AT_AUDIOMACK2:
                    case AT_AUDIOMACK3:
                    case AT_AUDIOMACK4:
                    case AT_AUDIOMACK5:
                    case AT_AUDIOMACK_DICT:
                    case AT_SOUNDCLOUD:
                    case AT_JSONFEED:
                        // All JSON-backed types share one path: pick the account's track array,
                        // then take the object at the selection index.
                        JSONObject track = null;
                        JSONArray tracks = null;

                        try {

                            // Each account type keeps its own array in FeedAccount. The dictionary
                            // type looks its array up by the JSON key, AT_JSONFEED by its feed
                            // URL, and the remaining case, AT_SOUNDCLOUD, uses getScTrackArray.
                            // optJSONObject yields null for an out-of-range index, so the first
                            // track.has below throws and the error alert is shown.
                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                                tracks = FeedAccount.getInstance().getAmTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                                tracks = FeedAccount.getInstance().getAmTrackArray2();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                                tracks = FeedAccount.getInstance().getAmTrackArray3();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                                tracks = FeedAccount.getInstance().getAmTrackArray4();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                                tracks = FeedAccount.getInstance().getAmTrackArray5();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                                track = tracks.optJSONObject(iIndex);
                            } else {
                                tracks = FeedAccount.getInstance().getScTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            }

                            String artwork_url = "";
                            if (track.has("artwork_url")) {
                                artwork_url = track.getString("artwork_url");
                            }

                            // getString throws when id is missing, which ends in the error alert.
                            // The id also names the cached artwork file.
                            String trackId = track.getString("id");

                            imageView = ((ImageView)findViewById(R.id.albumImageView));

                            //check if jpg exists:
                            boolean bDownloadImage = true;
                            // getFileStreamPath points into the app's private files directory.
                            // Artwork saved there as <id>.jpg is shown without a network request.
                            File file = getFileStreamPath(trackId + ".jpg");

                            if (file.exists()) {
                                FileInputStream fin = null;
                                try {
                                    fin = new FileInputStream(file);
                                    Bitmap bm = BitmapFactory.decodeStream(fin);

                                    imageView.setImageBitmap(bm);
                                    // Only a completed decode skips the download. An I/O or memory
                                    // error leaves bDownloadImage true, so the remote artwork is
                                    // fetched instead.
                                    bDownloadImage = false;
                                } catch (OutOfMemoryError oom) {
                                    //we've run out of memory to load the bitmap
                                    oom.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The stream is closed in finally, so it is released on every
                                    // path, including an OutOfMemoryError thrown while decoding.
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (bDownloadImage) {
                                //artwork_url
                                if (artwork_url == null || artwork_url.equals("null")) {
                                    artwork_url = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                                }

                                if (artwork_url != null) {
                                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                        // The large player asks for a bigger size by rewriting the
                                        // size token, so abc-large.jpg becomes abc-t500x500.jpg.
                                        artwork_url = artwork_url.replace("-large", "-t500x500");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + artwork_url);
                                    strImageURL = artwork_url;
                                    new DownloadImageTask(imageView, null).execute(artwork_url);
                                }
                            }

                            // Title and artist default to empty strings when their keys are
                            // absent. The labels are then cleared instead of keeping the previous
                            // track's text.
                            sTitle = "";
                            if (track.has("title")) {
                                sTitle = track.getString("title");
                            }
                            tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                            tvTitle.setText(sTitle);

                            sArtist = "";
                            if (track.has("artist")) {
                                sArtist = track.getString("artist");
                            }
                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            // Some layouts have no artist label, hence the null check.
                            if (tvTitle != null) {
                                tvTitle.setText(sArtist);
                            }

                            // Duration, date and description views are only filled for the
                            // non-large layout; the large player skips all three.
                            if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                if (track.has("duration")) {
                                    // duration is in milliseconds. For 245000 that is 245 s, so
                                    // secs is 5 and mins is 4, shown as 4:05; seconds under ten
                                    // get a leading zero.
                                    int duration = track.getInt("duration");
                                    int seconds = duration / 1000;
                                    long secs = seconds % 60;
                                    long mins = (duration / 1000) / 60;

                                    TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));

                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + secs : secs).toString());
                                }

                                if (track.has("created_at")) {
                                    String strDate = track.getString("created_at");

                                    // created_at is parsed as year/month/day, 24-hour time and a
                                    // numeric zone offset such as +0000. Other shapes throw and
                                    // end in the error alert.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
                                    Date date = formatter.parse(strDate);

                                    tvTitle = ((TextView) findViewById(R.id.dateTextView));
                                    java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);
                                    tvTitle.setText(DateFormat.format(sdf.toPattern(), date).toString());
                                }

                                if (track.has("description")) {
                                    String strDesc = track.getString("description");
                                    // The literal "null" is how a JSON null reads through
                                    // getString, so it is treated the same as having no
                                    // description.
                                    if (strDesc != null && !strDesc.equals("null")) {
                                        Log.v(this.getClass().getSimpleName(), "Desc 2: " + strDesc);

                                        strDesc = strDesc.replace("\n", "<br/>");

                                        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                            strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                        }

                                        WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                        descTextView.setWebChromeClient(new WebChromeClient());

                                        // lock to portrait
                                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                                    }
                                }
                            }

                            // The permalink and download URL are only overwritten when present, so
                            // a track that lacks them keeps the previous values.
                            if (track.has("permalink_url")) {
                                sPermalink = track.getString("permalink_url");
                            }
                            if (track.has("download_url")) {
                                sDownloadURL = track.getString("download_url");
                            }

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage(strErrMsg)
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }

                        break;
                    case AT_MIXCLOUD:

                        // No screen refresh is done for the widget type. Execution continues to
                        // the resume and progress step after the switch.
                        break;
                    case AT_LISTENLIVE:
                        // Live streams show the feed title and a fixed "Live Stream" subtitle
                        // instead of track metadata.
                        tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(FeedAccount.getInstance().getFeedTitle());

                        try {
                            imageView = ((ImageView)findViewById(R.id.albumImageView));

                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                imageView.setImageResource(R.drawable.listenlive_large);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText("Live Stream");

                            // The description and permalink for the live stream come from default
                            // shared preferences under OWNER_DESCRIPTION and OWNER_SITE, each read
                            // with an empty-string default.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                            String strDesc = prefs.getString("OWNER_DESCRIPTION", "");
                            if (strDesc != null) {
                                strDesc = strDesc.replace("\n", "<br/>");

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);
                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            sPermalink = prefs.getString("OWNER_SITE", "");
                            sTitle = FeedAccount.getInstance().getFeedTitle();
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            // Unlike the track errors, stream errors leave the activity open,
                            // because the OK button has no action.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage("There was an error playing the stream. Please try again later.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            ex.printStackTrace();
                            return;
                        }
                        break;
                }

                // A paused selection is resumed. A playing one only has updateSeekBarProgress
                // called.
                if (MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
                    MediaPlayerService.getInstance().play();
                }
                else {
                    updateSeekBarProgress();
                }

                // Either way the item is now playing, so the button shows the pause icon that
                // matches the layout size.
                ImageButton playPauseBtn = (ImageButton)findViewById(R.id.playPauseButton);
                if (playPauseBtn != null) {
                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                        playPauseBtn.setImageResource(R.drawable.pause_flat_circle);
                    }
                    else {
                        playPauseBtn.setImageResource(R.drawable.pause_flat);
                    }
                }
            }
            else {
                // Clearing both flags means the next call without a new request takes the refresh
                // branch again, as long as the service is still on this selection.
                bNextTrack = false;
                bIgnoreRepeat = false;

                switch (FeedAccount.getInstance().getAcctType()) {
                    case AT_MUSICFEED:
                    case AT_MUSICFEED2:
                    case AT_BLOGTALK:
                        // Shown before any work starts; every failure path in this case dismisses
                        // it.
                        loadingDialog.show();

                        List<Map<String, String>> feedEntries;
                        String strFeedURL;

                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                            feedEntries = FeedAccount.getInstance().getFeedItems2();
                            strFeedURL = FeedAccount.getInstance().getFeedURL2();
                        }
                        else {
                            feedEntries = FeedAccount.getInstance().getFeedItems();
                            strFeedURL = FeedAccount.getInstance().getFeedURL();
                        }

                        // As in the refresh branch, this index lookup is outside the inner try, so
                        // a bad index goes to the outer handler.
                        Map<String, String> m = (feedEntries.get(iIndex));

                        String strTitle = m.get("title");

                        TextView tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(strTitle);

                        ImageView imageView;

                        try {
                            String strHref = m.get("itunes:image:href");

                            if (strHref == null) {
                                strHref = FeedAccount.getInstance().getFeedImageURL();
                            }

                            if (strHref != null) {
                                strHref = strHref.replace("1400x1400", "320x240");

                                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && strHref.contains("artwork-host.example")) {
                                    strHref = strHref.replace("-s.jpg", ".jpg");
                                }

                                strImageURL = strHref;

                                new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strHref);
                            }
                            else {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.default_album);
                            }

                            sArtist = m.get("itunes:author");
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.musictitle);
                            }
                            if (sArtist == null || sArtist.equals("")) {
                                sArtist = getResources().getString(R.string.app_name);
                            }

                            tvTitle = ((TextView)findViewById(R.id.artistTextView));
                            tvTitle.setText(sArtist);

                            SimpleDateFormat tempDateFormat = new SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
                            String duration = m.get("itunes:duration");
                            if (duration != null && !duration.equals("")) {
                                // Besides the two named hosts, any all-digit value is treated as
                                // seconds here. For 3600, mins is 60 and secs is round(3600 -
                                // 3600) = 0, shown as 60:00.
                                if (strFeedURL.contains("podomatic") || strFeedURL.contains("spreaker") || TextUtils.isDigitsOnly(duration)) {
                                    int tot = Integer.parseInt(duration);
                                    int mins = tot / 60;
                                    float secs = Math.round(Float.parseFloat(duration) - (mins * 60));
                                    TextView tvCurrentTime = ((TextView)findViewById(R.id.timeLeftTextView));
                                    tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + (int) secs : (int) secs).toString());
                                } else {
                                    try {
                                        // HH:mm:ss values fold the hours into the minutes:
                                        // 01:02:03 gives 2 + 1*60 = 62 minutes and 3 seconds,
                                        // shown as 62:03. A parse failure is only logged and
                                        // leaves the label as it was.
                                        Date alarmDate = tempDateFormat.parse(duration);
                                        Calendar calendar = Calendar.getInstance();

                                        calendar.setTime(alarmDate);

                                        int seconds = calendar.get(Calendar.SECOND);
                                        seconds = seconds % 60;
                                        int minutes = calendar.get(Calendar.MINUTE);
                                        int hrs = calendar.get(Calendar.HOUR);
                                        minutes = minutes + (hrs * 60);

                                        TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));
                                        tvCurrentTime.setText(new StringBuilder().append(minutes).append(":").append((seconds < 10) ? "0" + seconds : seconds).toString());
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            String inputDate = m.get("pubDate");

                            // Same date shape as in the refresh branch. EEE and ccc both match
                            // abbreviated weekday names in the US locale.
                            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", java.util.Locale.US);
                            Date pubDate = formatter.parse(inputDate);

                            java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);

                            tvTitle = ((TextView)findViewById(R.id.dateTextView));
                            tvTitle.setText(DateFormat.format(sdf.toPattern(), pubDate).toString());

                            String strDesc = m.get("itunes:summary");
                            if (strDesc != null) {

                                Log.v(this.getClass().getSimpleName(), "Desc 3: " + strDesc);

                                strDesc = strDesc.replace("\n", "<br/>");

                                if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                    strDesc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + strDesc;
                                }

                                WebView descTextView = (WebView)findViewById(R.id.descTextView);

                                descTextView.setWebChromeClient(new WebChromeClient());

                                // lock to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                                descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                            }

                            // The load branch takes the permalink from link rather than guid.
                            sPermalink = m.get("link");
                            sTitle = m.get("title");
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + strTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(strTitle).build());

                            // The seek bar is reset to zero before a new track is handed to the
                            // service.
                            SeekBar seekBarPlayer = ((SeekBar)findViewById(R.id.seekBarPlayer));
                            seekBarPlayer.setProgress(0);

                            // The audio comes from the media:url entry. A failure inside
                            // loadTrackURL is caught just below and gets its own "error loading"
                            // alert.
                            final String strURL = m.get("media:url");

                            // Captured for the Runnable, where this would refer to the Runnable
                            // instead of the activity.
                            final MusicPlayerActivity activity = this;
                            try {
                                MediaPlayerService.getInstance().loadTrackURL(strURL);
                            } catch (Exception ex) {
                                // runOnUiThread lets the alert be shown whichever thread this
                                // method is running on.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        builder.setTitle("Error")
                                                .setMessage("There was an error loading the specified track. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                })
                                                .show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                ex.printStackTrace();
                                return;
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    builder.setTitle("Error")
                                            .setMessage(strErrMsg)
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();
                                }
                            });
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_SOUNDCLOUD:
                    case AT_AUDIOMACK:
                    case AT_AUDIOMACK2:
                    case AT_AUDIOMACK3:
                    case AT_AUDIOMACK4:
                    case AT_AUDIOMACK5:
                    case AT_AUDIOMACK_DICT:
                    case AT_JSONFEED:
                        // JSON-backed load path. It resolves the track as in the refresh branch,
                        // fills the metadata, and then starts audio from a saved file, a direct
                        // streaming URL, or a stream-resolving task, depending on the account
                        // type.
                        JSONObject track = null;
                        JSONArray tracks = null;

                        try {

                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                                tracks = FeedAccount.getInstance().getAmTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                                tracks = FeedAccount.getInstance().getAmTrackArray2();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                                tracks = FeedAccount.getInstance().getAmTrackArray3();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                                tracks = FeedAccount.getInstance().getAmTrackArray4();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                                tracks = FeedAccount.getInstance().getAmTrackArray5();
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
                                track = tracks.optJSONObject(iIndex);
                            } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                tracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                                track = tracks.optJSONObject(iIndex);
                            } else {
                                tracks = FeedAccount.getInstance().getScTrackArray();
                                track = tracks.optJSONObject(iIndex);
                            }


                            // Starts as null here, so a missing artwork_url key goes straight to
                            // the avatar fallback.
                            String artwork_url = null;
                            if (track.has("artwork_url")) {
                                artwork_url = track.getString("artwork_url");
                            }

                            String trackId = track.getString("id");
                            imageView = ((ImageView) findViewById(R.id.albumImageView));

                            Log.i(this.getClass().getSimpleName(), "trackId = " + trackId);
                            boolean bDownloadImage = true;

                            // A track already saved locally can start without the network, so the
                            // loading dialog is shown only for tracks that have to be streamed.
                            boolean bDownloaded = isDownloaded(trackId);
                            if (!bDownloaded) {
                                loadingDialog.show();
                            }

                            File file = getFileStreamPath(trackId + ".jpg");
                            if (file.exists()) {
                                FileInputStream fin = null;
                                try {
                                    fin = new FileInputStream(file);
                                    final Bitmap bm = BitmapFactory.decodeStream(fin);

                                    imageView.setImageBitmap(bm);

                                    //check if musicplayer has id of 'musicPlayer'
                                    LinearLayout ll = (LinearLayout) findViewById(R.id.musicPlayer);

                                    Log.i(this.getClass().getSimpleName(), "musicPlayer: " + ll);

                                    // The blurred backdrop is built from the same cached bitmap,
                                    // so no download is needed for it.
                                    if (bBlurredBackground) {
                                        setBlurredBackground(bm);
                                    }
                                    bDownloadImage = false;
                                } catch (OutOfMemoryError oom) {
                                    //we've run out of memory to load the bitmap
                                    oom.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (bDownloadImage) {
                                //artwork_url
                                if (artwork_url == null || artwork_url.equals("null")) {
                                    // As in the refresh branch, the fallback uses the avatar of
                                    // the first track's user in the array.
                                    artwork_url = tracks.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                                }

                                if (artwork_url != null) {
                                    if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                        artwork_url = artwork_url.replace("-large", "-t500x500");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + artwork_url);
                                    strImageURL = artwork_url;

                                    //inline class for blurred background
                                    new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                        // Runs once the artwork download ends. It squares the
                                        // album view and, when enabled, blurs the downloaded
                                        // bitmap into the background, which the plain
                                        // DownloadImageTask used for feed items does not do.
                                        @Override
                                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                            //find the height of the imageview and set it accordingly
                                            final ImageView imv = (ImageView) findViewById(R.id.albumImageView);

                                            // Setting the height to the current width makes the
                                            // artwork square; a view 1080 px wide becomes 1080 px
                                            // tall. The width is read at callback time, after
                                            // layout.
                                            imv.getLayoutParams().height = imv.getWidth();

                                            //check if musicplayer has id of 'musicPlayer'
                                            LinearLayout ll = (LinearLayout) findViewById(R.id.musicPlayer);

                                            // Inside the delegate, this is the anonymous delegate
                                            // object, so the log tag is its class name rather than
                                            // the activity's.
                                            Log.i(this.getClass().getSimpleName(), "musicPlayer: " + ll);

                                            if (bBlurredBackground) {
                                                setBlurredBackground(bitmap);
                                            }
                                        }
                                    }).execute(artwork_url);
                                }
                            }

                            // songTitle becomes the analytics label. The title view is only
                            // changed when the key exists, so a track without a title keeps the
                            // previous label.
                            String songTitle = "";
                            if (track.has("title")) {
                                songTitle = track.getString("title");
                                tvTitle = ((TextView) findViewById(R.id.titleTextViewPlayer));
                                tvTitle.setText(songTitle);
                            }

                            sArtist = "";
                            if (track.has("artist")) {
                                sArtist = track.getString("artist");

                                tvTitle = ((TextView) findViewById(R.id.artistTextView));
                                if (tvTitle != null) {
                                    tvTitle.setText(sArtist);
                                }
                            }

                            // In the non-large layout the artist label is replaced by the
                            // musictitle resource, or by the app name when that resource is empty.
                            // sArtist changes with it, so the related search below uses that text
                            // as the artist.
                            if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                sArtist = getResources().getString(R.string.musictitle);
                                if (sArtist.equals("")) {
                                    sArtist = getResources().getString(R.string.app_name);
                                }

                                tvTitle = ((TextView) findViewById(R.id.artistTextView));
                                tvTitle.setText(sArtist);

                                // These reads have no has() checks. A track without duration,
                                // created_at or description throws and ends in the generic error
                                // alert.
                                int duration = track.getInt("duration");
                                // The milliseconds math is the same as in the refresh branch:
                                // 245000 gives 245 s and is shown as 4:05.
                                int seconds = duration;
                                seconds = seconds / 1000;
                                long secs = seconds % 60;
                                long mins = seconds / 60;

                                TextView tvCurrentTime = ((TextView) findViewById(R.id.timeLeftTextView));
                                tvCurrentTime.setText(new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" + secs : secs).toString());

                                String strDate = track.getString("created_at");

                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", java.util.Locale.US);
                                Date date = formatter.parse(strDate);

                                java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.US);

                                tvTitle = ((TextView) findViewById(R.id.dateTextView));
                                tvTitle.setText(DateFormat.format(sdf.toPattern(), date).toString());

                                String strDesc = track.getString("description");
                                if (strDesc != null && !strDesc.equals("null")) {
                                    Log.v(this.getClass().getSimpleName(), "Desc 4: " + strDesc);

                                    strDesc = strDesc.replace("\n", "<br/>");

                                    if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                        // The dark theme here injects an inline style with a black
                                        // background and white text instead of linking the bundled
                                        // stylesheet.
                                        strDesc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + strDesc;
                                    }

                                    WebView descTextView = (WebView) findViewById(R.id.descTextView);

                                    descTextView.setWebChromeClient(new WebChromeClient());

                                    // lock to portrait
                                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    descTextView.loadData(strDesc, "text/html; charset=UTF-8", null);
                                }
                            }

                            if (track.has("permalink_url")) {
                                sPermalink = track.getString("permalink_url");
                            }
                            if (track.has("title")) {
                                sTitle = track.getString("title");
                            }
                            if (track.has("download_url")) {
                                sDownloadURL = track.getString("download_url");
                            }

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + songTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(songTitle).build());

                            SeekBar seekBarPlayer = ((SeekBar) findViewById(R.id.seekBarPlayer));
                            seekBarPlayer.setProgress(0);

                            //add album art modules
                            if (findViewById(R.id.layoutSearch) != null) {
                                // When the layout has a search strip, it is cleared and filled
                                // with one row sized for cover art. A SearchTask then looks up
                                // related music for this artist, and its results come back through
                                // the SearchTaskDelegate methods of this activity.
                                LinearLayout ll = (LinearLayout) findViewById(R.id.layoutSearch);
                                ll.removeAllViews();

                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                                // Sized for five covers across: a 1080 px screen gives 216 px per
                                // slot, and 216 * 0.92 = 198 px for the square row.
                                int width = displaymetrics.widthPixels / 5; //5 covers
                                int artWidth = (int) (width * 0.92);

                                LinearLayout row = new LinearLayout(this);
                                row.setLayoutParams(new LinearLayout.LayoutParams(artWidth, artWidth));

                                ll.addView(row);

                                String artistName = sArtist;
                                String trackId2 = track.getString("id");

                                // For the "search" JSON key, the artist text is cut at the first
                                // hyphen and trimmed, so "Artist - Song" searches for "Artist".
                                if (FeedAccount.getInstance().getJsonKey() != null) {
                                    if (FeedAccount.getInstance().getJsonKey().equalsIgnoreCase("search")) {
                                        String[] arrTitle = sArtist.split("-");
                                        if (arrTitle != null && arrTitle.length > 0) {
                                            artistName = arrTitle[0].trim();
                                        }
                                    }
                                }

                                // When present, trackid replaces id as the id handed to the
                                // search, which receives it together with the limit of 50.
                                if (track.has("trackid")) {
                                    trackId2 = track.getString("trackid");
                                }

                                SearchTask asyncSearch = new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, artistName, 50, trackId2);
                                asyncSearch.execute("");
                            }

                            // A saved single track (an entry without a tracks array) plays from
                            // <Downloads>/<package name>/<id>.mp3 on external storage. The break
                            // leaves the whole switch and skips all streaming code, but the
                            // controls after the switch are still wired.
                            if (bDownloaded && !track.has("tracks")) {
                                //play mp3 from local drive
                                try {
                                    String downloadId = track.getString("id");
                                    Log.i(this.getClass().getSimpleName(), "downloadId: " + downloadId);
                                    if (downloadId != null && !downloadId.equalsIgnoreCase("")) {
                                        currentTrackId = downloadId;
                                        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/";
                                        String fileLocation = dir + downloadId + ".mp3";

                                        File fileTest = new File(fileLocation);

                                        // If the track is recorded as downloaded but the file is
                                        // gone, the user chooses between deleteItem and
                                        // downloadAgain. No audio is loaded in that case, and the
                                        // loading dialog was never shown because the track counted
                                        // as downloaded.
                                        if (fileTest.exists()) {
                                            MediaPlayerService.getInstance().loadTrackURL(fileLocation);
                                            break;
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                            builder.setTitle("File Not Available")
                                                    .setMessage("The local verison of this file is not available.")
                                                    .setPositiveButton("Delete", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            deleteItem();
                                                        }
                                                    })
                                                    .setNegativeButton("Download Again", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            downloadAgain();
                                                        }
                                                    })
                                                    .show();

                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A failure in the local-file step is only logged. Execution
                                    // continues to the streaming path, so the track is streamed
                                    // instead.
                                    ex.printStackTrace();
                                }
                            }

                            // Account types that can hold albums. An entry with a tracks array is
                            // an album; any other entry is a single track.
                            if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                                    FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {

                                if (track.has("tracks")) {
                                    //album: play the track at iTrack (1-based)
                                    int tracki = iTrack - 1;

                                    // With iTrack 3, tracki is 2 and the third album entry is
                                    // used. An index past the end makes optJSONObject return null,
                                    // and the next has() throws into the error alert.
                                    JSONArray arr = track.getJSONArray("tracks");
                                    JSONObject objTrack = arr.optJSONObject(tracki);

                                    if (objTrack.has("title")) {
                                        String strSongTitle = objTrack.getString("title");
                                        TextView tvTitle2 = ((TextView) findViewById(R.id.titleTextViewPlayer));
                                        tvTitle2.setText(strSongTitle);
                                    }

                                    // The album length and the zero-based position are stored on
                                    // the shared FeedAccount, where code outside this method can
                                    // read them.
                                    FeedAccount.getInstance().setTrackLength(arr.length());
                                    FeedAccount.getInstance().setTrackIndex(tracki);

                                    // Playback of an album entry needs song_id. A saved copy named
                                    // by downloadId is preferred when its file exists; otherwise
                                    // the id goes to the stream task.
                                    if (objTrack.has("song_id")) {
                                        currentTrackId = objTrack.getString("song_id");

                                        if (objTrack.has("downloadId")) {
                                            try {
                                                String downloadId = objTrack.getString("downloadId");
                                                if (downloadId != null && !downloadId.equalsIgnoreCase("")) {
                                                    //play mp3 from local drive
                                                    String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getPackageName() + "/";
                                                    String fileLocation = dir + objTrack.getString("downloadId") + ".mp3";

                                                    File fileTest = new File(fileLocation);

                                                    if (fileTest.exists()) {
                                                        MediaPlayerService.getInstance().loadTrackURL(fileLocation);
                                                        // The break leaves the whole switch, so the stream
                                                        // task below is not started for a saved album track.
                                                        break;
                                                    }
                                                }
                                            } catch (JSONException jex) {
                                                jex.printStackTrace();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        //get audiomacl streamurl
                                        GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                        // No usable local file, so GetAudioMackStreamTask, created
                                        // with this activity, resolves song_id to a stream.
                                        getStream.execute(objTrack.getString("song_id"));
                                    }
                                    // Album entries always end the switch here, so the length of 1
                                    // that is set for single tracks further down is never applied
                                    // to them.
                                    break;
                                }

                                if (track.has("id")) {
                                    currentTrackId = track.getString("id");

                                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                                        // Dictionary tracks with an audioSource other than "6" may
                                        // carry a ready streaming_url, which is then played
                                        // directly. Without one, or without an audioSource, or
                                        // when it is "6", the id is resolved by
                                        // GetAudioMackStreamTask.
                                        if (track.has("audioSource") && !track.getString("audioSource").equals("6")) {
                                            //check if stream_url available
                                            if (track.has("streaming_url") && !track.getString("streaming_url").equals("")) {

                                                String streamingURL = track.getString("streaming_url");
                                                // On devices where os.name is qnx, or whose
                                                // manufacturer matches the string in the condition,
                                                // https streams are requested over http. Only the
                                                // scheme prefix of the URL changes.
                                                if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                                    streamingURL = streamingURL.replace("https://", "http://");
                                                }

                                                Log.i(this.getClass().getSimpleName(), "Load Track URL: " + streamingURL);
                                                MediaPlayerService.getInstance().loadTrackURL(streamingURL);
                                            }
                                            else {
                                                //get audiomacl streamurl
                                                GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                                getStream.execute(track.getString("id"));
                                            }
                                        }
                                        else {
                                            //get audiomacl streamurl
                                            GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                            getStream.execute(track.getString("id"));
                                        }
                                    }
                                    else {
                                        //get audiomacl streamurl
                                        GetAudioMackStreamTask getStream = new GetAudioMackStreamTask(this);
                                        getStream.execute(track.getString("id"));
                                    }
                                }

                                // Single tracks report a track length of 1.
                                FeedAccount.getInstance().setTrackLength(1);
                            }
                            else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED) {
                                // AT_JSONFEED tracks play only from streaming_url; without that
                                // key, no load is started here.
                                if (track.has("streaming_url")) {
                                    String streamingURL = track.getString("streaming_url");
                                    if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                        streamingURL = streamingURL.replace("https://", "http://");
                                    }

                                    Log.i(this.getClass().getSimpleName(), "Load Track URL: " + streamingURL);
                                    MediaPlayerService.getInstance().loadTrackURL(streamingURL);
                                }
                            }
                            else {
                                //Load track via SoundCloudAPIResolve Task
                                currentTrackId = track.getString("id");
                                // getString throws when stream_url is missing, which ends in the
                                // generic error alert.
                                String strURL = track.getString("stream_url");

                                Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strURL);
                                if (System.getProperty("os.name").equalsIgnoreCase("qnx") || android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                                    strURL = strURL.replace("https://", "http://");

                                    Log.i(this.getClass().getSimpleName(), "Changed Track URL: " + strURL);
                                }

                                // The client key is appended to stream_url as a consumer_key query
                                // parameter before the URL is resolved.
                                String scURL = strURL + "?consumer_key=YOUR_SOUNDCLOUD_CLIENT_ID";

                                final MusicPlayerActivity activity = this;
                                // The resolution runs off the UI thread. resolveResult is
                                // delivered from onPostExecute on the UI thread, so its alert is
                                // built directly. resolveError arrives on the worker thread, so it
                                // posts its alert through runOnUiThread.
                                SoundCloudAPIResolveTask getSCURL = new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
                                    @Override
                                    public void resolveResult(Stream stream) {
                                        // The streamURL is available,  play it with MediaPlayer
                                        final String strStreamURL = stream.streamUrl;
                                        try {
                                            Log.i(this.getClass().getSimpleName(), "Load Track URL: " + strStreamURL);

                                            MediaPlayerService.getInstance().loadTrackURL(strStreamURL);
                                        } catch (Exception ex) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                            builder.setTitle("Error")
                                                    .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [3]:" + ex.getMessage())
                                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                                    .show();

                                            loadingDialog.dismiss();
                                            ex.printStackTrace();
                                            return;
                                        }
                                    }

                                    @Override
                                    public void resolveError(Exception error) {
                                        //resolved with an error.
                                        final String strErrMsg2 = error.getMessage();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);

                                                builder.setTitle("Error")
                                                        .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [4]:" + strErrMsg2)
                                                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        })
                                                        .show();

                                                loadingDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                                // Starts the resolution. This method continues without waiting, so
                                // the controls below are wired before the stream URL is known.
                                getSCURL.execute(scURL);
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                    builder.setTitle("Error")
                                            .setMessage(strErrMsg)
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();

                                }
                            });
                            ex.printStackTrace();
                            return;
                        }

                        break;
                    case AT_LISTENLIVE:
                        // The live stream is loaded through the same dialog-first pattern as the
                        // other types.
                        loadingDialog.show();

                        tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                        tvTitle.setText(FeedAccount.getInstance().getFeedTitle());

                        try {
                            // Picture and stream URLs come from the arrays of the radio package's
                            // FeedAccount, indexed by that account's own selection index rather
                            // than this one's. An empty picture string keeps the bundled
                            // live-stream image.
                            String strPicURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

                            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                imageView = ((ImageView)findViewById(R.id.albumImageView));
                                imageView.setImageResource(R.drawable.listenlive_large);

                                if (!strPicURL.equalsIgnoreCase("")) {
                                    Log.i(this.getClass().getSimpleName(), "Download Image: " + strPicURL);
                                    strImageURL = strPicURL;
                                    new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(strPicURL);
                                }
                            }

                            sPermalink = getResources().getString(R.string.site);
                            sTitle = FeedAccount.getInstance().getFeedTitle();

                            tvTitle = ((TextView)findViewById(R.id.titleTextViewPlayer));
                            tvTitle.setText(sTitle);
                            Log.v(this.getClass().getSimpleName(), "Permalink: " + sPermalink);

                            //GOOGLE ANALYTICS EVENT
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

                            String strStreamURL = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

                            final MusicPlayerActivity activity = this;

                            try {
                                // retreiveMetadata(true) is called on the service before the
                                // stream URL is handed to it.
                                MediaPlayerService.getInstance().retreiveMetadata(true);
                                MediaPlayerService.getInstance().loadTrackURL(strStreamURL);
                            } catch (Exception ex) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                        builder.setTitle("Error")
                                                .setMessage("There was an error loading the stream. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                        loadingDialog.dismiss();
                                    }
                                });
                                ex.printStackTrace();
                                return;
                            }

                        } catch (OutOfMemoryError oom) {
                            AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this);
                            builder.setTitle("Error")
                                    .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                                    .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();

                            loadingDialog.dismiss();
                            oom.printStackTrace();
                            return;
                        } catch (Exception ex) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(activity);
                                    builder.setTitle("Error")
                                            .setMessage("There was an error playing the stream. Please try again later.")
                                            .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .show();

                                    loadingDialog.dismiss();
                                }
                            });
                            ex.printStackTrace();
                            return;
                        }
                        break;
                    case AT_MIXCLOUD:
                        // The widget type does not use MediaPlayerService. It embeds a player page
                        // in a WebView, built from the item's user name and slug.
                        loadingDialog.show();

                        String strMixcloudName = "";
                        String strMixcloudTrack = "";

                        // The item comes from the array keyed by the feed URL. A JSON failure is
                        // only logged, which leaves the name and slug empty, and the widget page
                        // is still built.
                        try {
                            String strTracksAccount = FeedAccount.getInstance().getFeedURL();

                            JSONArray trackList = FeedAccount.getInstance().getAmTrackArrayDict(strTracksAccount);
                            JSONObject obj = trackList.optJSONObject(iIndex);

                            JSONObject userObj = obj.getJSONObject("user");

                            strMixcloudName = userObj.getString("username");
                            strMixcloudTrack = obj.getString("slug");
                            sPermalink = obj.getString("permalink_url");
                            sTitle = obj.getString("name");
                            strImageURL = obj.getString("artwork_url_large");

                            //GOOGLE ANALYTICS EVENT
                            Log.v(this.getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
                            // Build and send an Event.
                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());

                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }

                        // When offline, the user gets an alert, the dialog is dismissed and the
                        // retry button appears. The return comes before the WebView is configured
                        // and before the controls are wired.
                        if (!Connectivity.isNetworkOnline(this)) {
                            final MusicPlayerActivity activity = this;
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                        builder.setTitle("Error")
                                                .setMessage("No Internet Connection. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle("Error")
                                                .setMessage("No Internet Connection. Please try again later.")
                                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();

                                    }

                                    loadingDialog.dismiss();

                                    Button retryButton = (Button) findViewById(R.id.retryButton);
                                    retryButton.setVisibility(View.VISIBLE);
                                }
                            });

                            return;
                        }

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        int height = displaymetrics.heightPixels;
                        int width = displaymetrics.widthPixels;
                        float density = displaymetrics.density;

                        // The viewport width is in density-independent pixels: 1080 px at density
                        // 3.0 gives 360.
                        int intWidth = (int)(width / density);
                        int intHeight = (int)(height / density);

                        Log.i(this.getClass().getSimpleName(), "Width = " + intWidth + ". Height = " + intHeight);

                        // A full-height page with hidden overflow whose only content is the widget
                        // iframe. The feed path joins the user name and slug with %2F, the
                        // URL-encoded slash, so the path stays one query value.
                        String strHTML = "<html><head>"
                                + "<style>"
                                + "*{margin:0;padding:0} "
                                + "html, body {height:100%;width:100%;overflow:hidden} "
                                + "table {height:100%;width:100%;table-layout:static;border-collapse:collapse} "
                                + "iframe {height:100%;width:100%} "
                                + ".header {border-bottom:1px solid #000} "
                                + ".content {height:100%}"
                                + "</style>"
                                + "<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + intWidth + "\"/>"
                                + "</head><body style=\"background:#000000;margin-top:0px;margin-left:0px\">"
                                + "<center><iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + strMixcloudName + "%2F" + strMixcloudTrack + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe></center></body></html>";

                        // Captured for the SSL handler, which opens this permalink outside the
                        // app.
                        final String strMixcloudURL = sPermalink;
                        mWebMixcloud = (WebView)findViewById(R.id.webView);

                        mWebMixcloud.setWebViewClient(new WebViewClient() {
                            // On an SSL error the load is cancelled, the permalink opens in a
                            // browser app through ACTION_VIEW, and this activity closes.
                            @Override
                            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(strMixcloudURL));
                                startActivity(browserIntent);
                                handler.cancel();

                                finish();
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                // Other load errors are only logged. The loading dialog is
                                // dismissed only when progress reaches 100.
                                Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
                            }
                        });

                        mWebMixcloud.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int progress) {
                                Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);
                                // Only full progress dismisses the loading dialog.
                                if (progress == 100) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });

                        // JavaScript and DOM storage are enabled for the embedded widget.
                        // Universal access from file URLs is turned off.
                        mWebMixcloud.getSettings().setJavaScriptEnabled(true);
                        mWebMixcloud.setVerticalScrollBarEnabled(false);
                        mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
                        mWebMixcloud.getSettings().setDomStorageEnabled(true);
                        mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(false);
                        // Loads the inline HTML with an empty base URL; the iframe inside loads
                        // its player over https.
                        mWebMixcloud.loadDataWithBaseURL("", strHTML, "text/html", "utf-8", null);
                        break;
                }
            }

            // The widget has its own controls, so the native buttons are wired only for the other
            // account types.
            if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                ((ImageButton) findViewById(R.id.playPauseButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.i(this.getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
                        // When the service has no prepared track, a tap calls loadCurrentTrack
                        // again instead of toggling play and pause.
                        if (MediaPlayerService.getInstance().isPrepared()) {
                            MediaPlayerService.getInstance().togglePlayPause();
                        } else {
                            loadCurrentTrack();
                        }
                    }
                });

                // The optional top frame forwards its taps to the play button.
                RelativeLayout clickFrame = (RelativeLayout) findViewById(R.id.btnTopFrame);
                if (clickFrame != null) {
                    clickFrame.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((ImageButton) findViewById(R.id.playPauseButton)).callOnClick();
                        }
                    });
                }

                // Live streams have no next, previous, repeat or download actions, so wiring stops
                // here.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
                    return;
                }

                ((ImageButton) findViewById(R.id.fowardButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Flagged before nextTrack() runs; the next fresh load clears the flag
                        // again.
                        bIgnoreRepeat = true;
                        nextTrack();
                    }
                });

                ((ImageButton) findViewById(R.id.backwardButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        previousTrack();
                    }
                });

                ((ImageButton) findViewById(R.id.repeatButton)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // repeat is static, so the choice is shared by all instances of this
                        // activity and survives recreation while the process lives. The icon is
                        // switched to match the new value.
                        repeat = !repeat;

                        if (repeat) {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
                        } else {
                            ((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
                        }

                        updatePreviousForwardButtons();
                    }
                });

                //Download Code:
                String strBuyLink = null;
                // These three flags choose the icon of the image button at the end. bBuy wins over
                // bDelete, which wins over bSaveBtn; if none holds, the icon is blank.
                boolean bSaveBtn = true;
                boolean bDelete = false;
                boolean bBuy = false;
                // When allowSaved is on, tracks of the JSON types can be saved whether or not they
                // have a download link, and buy links are not offered.
                boolean allowSaved = getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");

                // Only these JSON types are checked here. AT_JSONFEED, AT_BLOGTALK and the widget
                // type reach the final else and get no save button.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_SOUNDCLOUD || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {

                    try {
                        boolean bHasDownloadURL = false;
                        JSONObject track;
                        // Each branch reads buy_link and download_url from the selected track; the
                        // last branch reads purchase_url and the downloadable flag instead.
                        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK) {
                            track = FeedAccount.getInstance().getAmTrackArray().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                // A download_url that is present but empty does not count.
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                            track = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                            track = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                            track = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                            track = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            track = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(iIndex);

                            if (track.has("buy_link")) {
                                strBuyLink = track.getString("buy_link");
                            }
                            if (track.has("download_url")) {
                                bHasDownloadURL = !track.getString("download_url").equalsIgnoreCase("");
                            }

                        } else {
                            track = FeedAccount.getInstance().getScTrackArray().optJSONObject(iIndex);

                            if (track.has("purchase_url")) {
                                strBuyLink = track.getString("purchase_url");
                            }

                            if (track.has("downloadable")) {
                                bHasDownloadURL = track.getBoolean("downloadable");
                            }
                        }

                        // A buy link must be longer than four characters. That rules out an empty
                        // string and the text "null", which is exactly four.
                        if ((strBuyLink != null && strBuyLink.length() > 4) && !allowSaved) {
                            bSaveBtn = false;
                            bBuy = true;

                            try {
                                // A layout has either a text button or an image button for this
                                // action; whichever exists gets the listener.
                                View v = findViewById(R.id.buyDownloadButton);
                                if (v == null) {
                                    v = findViewById(R.id.buyDownloadImageButton);
                                }
                                if (v != null) {

                                    //grab purchase link and add sid to it:
                                    final String purchaseURL = strBuyLink;

                                    v.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {

                                            String strURL = purchaseURL;

                                            Log.v(this.getClass().getSimpleName(), "Purchase URL: " + purchaseURL);

                                            // Purchase links on the first store get an affiliate
                                            // parameter. A URL that already has a query gets it
                                            // right after the ?, so ...?id=1 becomes
                                            // ...?at=<token>&id=1; a URL without a query gets it
                                            // appended.
                                            if (strURL.contains("itunes.apple.com")) {
                                                if (strURL.contains("?")) {
                                                    strURL = strURL.replace("?", "?at=YOUR_ITUNES_AFFILIATE_TOKEN&");
                                                } else {
                                                    strURL = strURL + "?at=YOUR_ITUNES_AFFILIATE_TOKEN";
                                                }
                                            } else if (strURL.contains("amazon.com")) {
                                                // For the second store, an existing tag= parameter
                                                // is left alone. Otherwise a tag is added to the
                                                // existing query, or a new query is started with
                                                // linkCode and tag.
                                                if (strURL.contains("?")) {
                                                    if (!strURL.contains("tag=")) {
                                                        strURL = strURL.replace("?", "?tag=YOUR_AMAZON_ASSOCIATE_TAG&");
                                                    }
                                                } else {
                                                    strURL = strURL + "?linkCode=as2&tag=YOUR_AMAZON_ASSOCIATE_TAG";
                                                }
                                            }

                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            browserIntent.setData(Uri.parse(strURL));
                                            startActivity(browserIntent);

                                            //GOOGLE ANALYTICS EVENT
                                            Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + strURL);
                                            // Build and send an Event.
                                            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(strURL).build());
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (bHasDownloadURL || allowSaved) {
                            View v = findViewById(R.id.buyDownloadButton);
                            if (v == null) {
                                v = findViewById(R.id.buyDownloadImageButton);
                            }
                            if (v != null) {
                                // currentTrackId, set during the load, decides whether the button
                                // deletes the saved copy or downloads one.
                                if (isDownloaded(currentTrackId)) {
                                    bDelete = true;

                                    try {
                                        // The cast assumes the text button. In a layout without
                                        // one, setText throws and the catch clears bSaveBtn.
                                        Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                        btn.setText("Delete");
                                        Log.d(this.getClass().getSimpleName(), "Set Button Text: Delete");
                                        v.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                promptDelete();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        bSaveBtn = false;
                                    }
                                } else {
                                    try {
                                        Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                        btn.setText("Download");
                                        Log.d(this.getClass().getSimpleName(), "Set Button Text: Download");
                                        v.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                downloadSong();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        bSaveBtn = false;
                                    }
                                }
                            }
                        } else {
                            bSaveBtn = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bSaveBtn = false;
                    }
                } else if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED ||
                        FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    List<Map<String, String>> items;

                    if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2) {
                        items = FeedAccount.getInstance().getFeedItems2();
                    } else {
                        items = FeedAccount.getInstance().getFeedItems();
                    }
                    Map<String, String> item = items.get(iIndex);

                    try {
                        // For feed items, purchase:href holds the buy link, download:url a
                        // dedicated download and media:url the playable audio.
                        final String purchaseURL = item.get("purchase:href");

                        String download_url = item.get("download:url");
                        String media_url = item.get("media:url");

                        // Without a valid buy link the button stays unused, unless there is a
                        // download URL, or saving is allowed and a media URL exists.
                        if (purchaseURL == null || purchaseURL.length() <= 4) {
                            if ((download_url == null || download_url.equals("")) && (!allowSaved || media_url.equals(""))) {
                                bSaveBtn = false;
                            } else {
                                Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                if (btn != null) {
                                    try {
                                        btn.setVisibility(View.VISIBLE);
                                        btn.setText(getString(R.string.lblDownloadButton));

                                        final String downloadURL = download_url;
                                        final String mediaURL = media_url;
                                        final MusicPlayerActivity activity = this;

                                        btn.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                //check if external storage is available
                                                String state = Environment.getExternalStorageState();

                                                // Saving needs mounted, writable external storage. A
                                                // read-only mount counts as unavailable, and only a
                                                // toast is shown.
                                                boolean mExternalStorageAvailable = false;
                                                boolean mExternalStorageWriteable = false;

                                                if (Environment.MEDIA_MOUNTED.equals(state)) {
                                                    // We can read and write the media
                                                    mExternalStorageAvailable = mExternalStorageWriteable = true;
                                                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                                                    // We can only read the media
                                                    mExternalStorageAvailable = true;
                                                    mExternalStorageWriteable = false;
                                                } else {
                                                    // Something else is wrong. It may be one of many other states, but all we need
                                                    //  to know is we can neither read nor write
                                                    mExternalStorageAvailable = mExternalStorageWriteable = false;
                                                }

                                                if (!(mExternalStorageAvailable && mExternalStorageWriteable)) {
                                                    Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                try {
                                                    Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();

                                                    // download:url is preferred and the media:url stream
                                                    // is the fallback. DownloadFileTask fetches the file
                                                    // in the background.
                                                    if (downloadURL != null && !downloadURL.equals("")) {
                                                        DownloadFileTask task = new DownloadFileTask(activity);
                                                        task.execute(downloadURL);
                                                    } else {
                                                        DownloadFileTask task = new DownloadFileTask(activity);
                                                        task.execute(mediaURL);
                                                    }
                                                } catch (Exception ex) {
                                                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                                    } catch (Exception ex) {
                                        bSaveBtn = false;
                                    }
                                }
                            }
                        } else {
                            // A valid buy link replaces saving: the button opens the purchase URL
                            // in a browser app and sends a Buy Song event.
                            bSaveBtn = false;
                            bBuy = true;

                            try {
                                Button btn = (Button) findViewById(R.id.buyDownloadButton);
                                btn.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(purchaseURL));
                                        startActivity(browserIntent);

                                        //GOOGLE ANALYTICS EVENT
                                        Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
                                        // Build and send an Event.
                                        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(purchaseURL).build());
                                    }
                                });
                            } catch (Exception ex) {
                                // the buy icon is still shown
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the item hides the save option.
                        bSaveBtn = false;
                    }
                } else {
                    bSaveBtn = false;
                }

                // Only layouts that have the image button get an icon here; the text button's
                // label was set above.
                ImageButton imageView2 = (ImageButton)findViewById(R.id.buyDownloadImageButton);

                if (imageView2 != null) {
                    if (bBuy) {
                        imageView2.setImageResource(R.drawable.buy_default);
                    } else if (bDelete) {
                        imageView2.setImageResource(R.drawable.trash_default);
                    } else if (bSaveBtn) {
                        imageView2.setImageResource(R.drawable.download_default);
                    } else {
                        imageView2.setImageResource(R.drawable.blank_image);
                    }
                }


                if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                    updatePreviousForwardButtons();
                }
            }
        } catch (Throwable t) {
            // Any Throwable not handled above, such as a failed index lookup outside the inner try
            // blocks, is passed to rethrow$, and the result is thrown.
            throw rethrow$(t);
        }
    }

    /**
     * Background task that turns one track URL into a Stream through
     * FeedAccount.preformStreamResolve. A result goes to resolveResult on the UI thread. An
     * IOException goes to resolveError from the worker thread, after which null is returned and
     * onPostExecute does nothing. Each run thus calls exactly one delegate method for these two
     * outcomes.
     */
    public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
        /**
         * Receives one callback per run, for either a resolved stream or an IOException.
         */
        private SoundCloudAPIResolveStreamDelegate delegate;

        // The delegate receives both the resolved streamURL or any error that occurs
        public interface SoundCloudAPIResolveStreamDelegate {
            void resolveError(Exception error);
            void resolveResult(Stream stream);
        }

        public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Stream doInBackground(String... tracks) {
            try {
                // Only the first URL argument is used; any further arguments are ignored.
                Stream result = FeedAccount.getInstance().preformStreamResolve(tracks[0]);
                Log.i(this.getClass().getSimpleName(), "Stream URL Returned: " + result);
                return result;
            } catch (IOException e) {
                // Called on the background thread, so an implementation that touches views must
                // post to the UI thread, as the one in loadCurrentTrack does.
                delegate.resolveError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Stream result) {
            // errors were already passed to the delegate in doInBackground
            if (result != null) {
                // A null result means the error was already reported, so only real results reach
                // the delegate here.
                delegate.resolveResult(result);
            }
        }
    }
}
