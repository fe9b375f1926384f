/*
 * Works out which music source a tab should show and then loads that source's track or episode
 * list for the screen. GetAcctType combines owner names from the default SharedPreferences, string
 * resources and caller overrides into a feed type and URL, and records both on the FeedAccount
 * singleton. LoadData reads those values back from FeedAccount, so GetAcctType has to run first.
 * For each feed type, LoadData either hands data already held by FeedAccount straight to the
 * OnFeedLoadListener or starts an AsyncTask: RSS download, AudioMack or Mixcloud JSON download,
 * SoundCloud login and user-id resolution, or a JSON feed. Each task reports back through the
 * listener from onPostExecute.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members and nested types, so callers use it without creating an instance.
 */
public class MusicListingHelper {
    /**
     * Used only by DownloadMixcloudTask, for both the connect and the read timeout: 20 seconds
     * becomes 20000 ms through TimeUnit.
     */
    private static final int timeoutSeconds = 20;

    /**
     * Result of GetAcctType. Any field that no branch sets keeps its default: null for the strings
     * and feedType, 0 for page. Only the dictionary branch sets page.
     */
    public static class AcctTypePayload {
        public String audioSource = null;
        public String backButtonText = null;
        public String dictKey = null;
        public String feedURL = null;
        public FeedAccount.AccountType feedType = null;
        public int page = 0;
    }
    /**
     * The RSS path calls setFeedItems and then setFeedTitle. The SoundCloud, Mixcloud, AudioMack
     * and JSON paths call setTrackItems, and the AudioMack and Mixcloud tasks also call
     * setFeedTitle. LoadData's cached branches call these synchronously on the caller's thread;
     * the tasks call them from onPostExecute.
     */
    public interface OnFeedLoadListener {
        void setFeedItems(List<Map<String, String>> feedItems, @Nullable String feedImageURL, FeedAccount.AccountType feedType);
        void setFeedTitle(String title);
        void setTrackItems(JSONArray tracks);
    }

    public static AcctTypePayload GetAcctType(Context context, boolean secondTab, int dictSlot, @Nullable String sourceType, @Nullable String dictKey, @Nullable String backButtonText, @Nullable String audioMack) {
        AcctTypePayload result = new AcctTypePayload();

        // Missing preference keys come back as "" because of the default argument, which is why
        // later checks compare against "" rather than null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strSoundCloudOwner = prefs.getString("OWNER_SOUNDCLOUD", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Soundcloud: " + strSoundCloudOwner);
        String strBlogTalkOwner = prefs.getString("OWNER_BLOGTALK", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "BlogTalkRadio: " + strBlogTalkOwner);
        String strMusicFeedOwner = prefs.getString("OWNER_MUSICFEED", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed: " + strMusicFeedOwner);
        String strMixCloudOwner = prefs.getString("OWNER_MIXCLOUD", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Mixcloud: " + strMixCloudOwner);
        String strAudioMackOwner = prefs.getString("OWNER_AUDIOMACK", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Audio Mack: " + strAudioMackOwner);
        // This stored audio source drives the default switch further down, unless the sourceType
        // override replaces it.
        result.audioSource = prefs.getString("OWNER_AUDIOSOURCE", "");
        Log.v(MusicListingHelper.class.getSimpleName(), "Audio Source: " + result.audioSource);

        //user overrode audiosource, so we check here to see which sources to show in first and second tabs
        if (sourceType != null && dictKey != null && !sourceType.equalsIgnoreCase("") && !dictKey.equalsIgnoreCase("")) {
            Log.v(MusicListingHelper.class.getSimpleName(), "Override Source: " + dictKey);

            // Only slots 3, 4 and 5 map to AudioMack accounts. Each one records the account type,
            // track list URL and key on FeedAccount and picks that tab's label. Any other slot
            // leaves feedType null, so the later stages decide.
            switch (dictSlot) {
                case 3:
                    result.feedType = FeedAccount.AccountType.AT_AUDIOMACK3;
                    result.feedURL = "http://audiomack.com/" + dictKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK3);
                    FeedAccount.getInstance().setAmTrackListURL(result.feedURL);
                    FeedAccount.getInstance().setAudioMack3(dictKey);
                    result.backButtonText = context.getResources().getString(R.string.tabMusic3);
                    break;
                case 4:
                    result.feedType = FeedAccount.AccountType.AT_AUDIOMACK4;
                    result.feedURL = "http://audiomack.com/" + dictKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK4);
                    FeedAccount.getInstance().setAmTrackListURL(result.feedURL);
                    FeedAccount.getInstance().setAudioMack4(dictKey);
                    result.backButtonText = context.getResources().getString(R.string.tabMusic4);
                    break;
                case 5:
                    result.feedType = FeedAccount.AccountType.AT_AUDIOMACK5;
                    result.feedURL = "http://audiomack.com/" + dictKey;
                    FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK5);
                    FeedAccount.getInstance().setAmTrackListURL(result.feedURL);
                    FeedAccount.getInstance().setAudioMack5(dictKey);
                    result.backButtonText = context.getResources().getString(R.string.tabMusic5);
                    break;
                default:
                    break;
            }

            // A String switch compares with equals, so it is case-sensitive even though the guard
            // above uses equalsIgnoreCase. "mixcloud" sets source "4" and replaces the local
            // Mixcloud owner with dictKey. Example: dictKey "djname" with no slot and no second
            // tab reaches case "4", which builds url_mixcloudAPI + "djname" + "/cloudcasts/".
            // "jsonfeed" sets source "7", so the music feed owner, and hence the URL, becomes
            // dictKey.
            switch (sourceType) {
                case "mixcloud": result.audioSource = "4"; strMixCloudOwner = dictKey; result.backButtonText = backButtonText; break;
                case "jsonfeed": result.audioSource = "7"; strMusicFeedOwner = dictKey; result.dictKey = dictKey; break;
                default: break;
            }
        }

        // The second tab type comes from a string resource, so it is fixed per build rather than
        // per user.
        String strSecondMusicTabType = context.getResources().getString(R.string.SecondMusicTabType);

        // This is checked before the second-tab and default paths, and it overwrites any feedType
        // the slot override set. Empty strings still pass, because only null is tested. The page
        // is looked up per dictionary key on FeedAccount.
        if (dictKey != null && audioMack != null) {
            result.dictKey = dictKey;
            result.feedType = FeedAccount.AccountType.AT_AUDIOMACK_DICT;
            result.feedURL = "http://audiomack.com/" + audioMack;
            FeedAccount.getInstance().setAcctType(result.feedType);
            FeedAccount.getInstance().setJsonKey(result.dictKey);
            FeedAccount.getInstance().setScTrackListURL(result.feedURL);
            FeedAccount.getInstance().setAudioMack(audioMack);
            result.page = FeedAccount.getInstance().getPageForDict(result.dictKey);
        } else if (secondTab) {
            Log.i(MusicListingHelper.class.getSimpleName(), "Second Music Tab: " + strSecondMusicTabType);

            // The payload reports AT_SOUNDCLOUD while FeedAccount records AT_MUSICFEED2.
            // LoadData's AT_MUSICFEED2 case also routes to the SoundCloud login when the second
            // tab type is soundcloud.
            if (strSecondMusicTabType.equals("soundcloud") && !strSoundCloudOwner.equalsIgnoreCase("")) {
                result.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                result.feedURL = "http://soundcloud.com/" + strSoundCloudOwner;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setScTrackListURL(result.feedURL);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            } else if (strSecondMusicTabType.equals("audiomack") && dictKey != null && !dictKey.equalsIgnoreCase("")) {
                result.feedType = FeedAccount.AccountType.AT_AUDIOMACK2;
                result.feedURL = "http://audiomack.com/" + dictKey;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK2);
                FeedAccount.getInstance().setAmTrackListURL(result.feedURL);
                FeedAccount.getInstance().setAudioMack2(dictKey);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            } else if (strSecondMusicTabType.equals("audiomack") && !strAudioMackOwner.equalsIgnoreCase("")) {
                result.feedType = FeedAccount.AccountType.AT_AUDIOMACK;
                result.feedURL = "http://audiomack.com/" + strAudioMackOwner;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
                FeedAccount.getInstance().setScTrackListURL(result.feedURL);
                FeedAccount.getInstance().setAudioMack(strAudioMackOwner);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
            } else if (strSecondMusicTabType.equals("blogtalkradio") && !strBlogTalkOwner.equalsIgnoreCase("")) {
                result.feedType = FeedAccount.AccountType.AT_MUSICFEED2;
                result.feedURL = "http://www.blogtalkradio.com/" + strBlogTalkOwner + ".rss";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(result.feedURL);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: " + result.feedURL);

            } else if (strSecondMusicTabType.equals("musicfeed")) {
                result.feedType = FeedAccount.AccountType.AT_MUSICFEED2;
                if (!context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase("")) {
                    result.feedURL = context.getResources().getString(R.string.SecondMusicTabSource);
                } else {
                    result.feedURL = strMusicFeedOwner;
                }

                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(result.feedURL);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: " + result.feedURL);

            } else if (strSecondMusicTabType.equals("mixcloud") && (!strMixCloudOwner.equalsIgnoreCase("") || !context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase(""))) {
                result.feedType = FeedAccount.AccountType.AT_MIXCLOUD;
                result.feedURL = context.getResources().getString(R.string.url_mixcloudAPI) + (!context.getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase("") ? context.getResources().getString(R.string.SecondMusicTabSource) : strMixCloudOwner) + "/cloudcasts/";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MIXCLOUD);
                FeedAccount.getInstance().setFeedURL(result.feedURL);
                result.backButtonText = context.getResources().getString(R.string.SecondMusicTabName);
                Log.v(MusicListingHelper.class.getSimpleName(), "Override Feed: " + result.feedURL);
            }
        } else if (result.feedType == null) {
            // Maps the stored source code to a feed type: "2" BlogTalk, "3" music feed, "4"
            // Mixcloud, "6" AudioMack, "7" JSON feed. "5" leaves both type and URL null, and "1"
            // or any unknown value falls to SoundCloud.
            switch (result.audioSource) {
                case "2": result.feedType = FeedAccount.AccountType.AT_BLOGTALK; result.feedURL = "http://www.blogtalkradio.com/" + strBlogTalkOwner + ".rss"; break;
                case "3": result.feedType = FeedAccount.AccountType.AT_MUSICFEED; result.feedURL = strMusicFeedOwner; break;
                case "4": result.feedType = FeedAccount.AccountType.AT_MIXCLOUD; result.feedURL = context.getResources().getString(R.string.url_mixcloudAPI) + strMixCloudOwner + "/cloudcasts/"; break;
                case "5": break;
                case "6": result.feedType = FeedAccount.AccountType.AT_AUDIOMACK; result.feedURL = "http://audiomack.com/" + strAudioMackOwner; FeedAccount.getInstance().setAmTrackListURL(result.feedURL); FeedAccount.getInstance().setAudioMack(strAudioMackOwner); break;
                case "7": result.feedType = FeedAccount.AccountType.AT_JSONFEED; result.feedURL = strMusicFeedOwner; break;
                // The SoundCloud URL and track list URL are set only when an owner is stored.
                // Otherwise feedURL stays null and is recorded as such below.
                case "1": default: result.feedType = FeedAccount.AccountType.AT_SOUNDCLOUD; if (strSoundCloudOwner != null && !strSoundCloudOwner.equalsIgnoreCase("")) {result.feedURL = "http://soundcloud.com/" + strSoundCloudOwner; FeedAccount.getInstance().setScTrackListURL(result.feedURL);}break;
            }

            // Both values are written to FeedAccount even when null, which happens for source "5",
            // so LoadData's getFeedURL reads whatever this last default pass chose.
            FeedAccount.getInstance().setAcctType(result.feedType);
            FeedAccount.getInstance().setFeedURL(result.feedURL);
        }

        return result;
    }
    /**
     * feedType must be non-null, because it is dereferenced in the first log call. For each type,
     * data already held by FeedAccount goes straight to the listener; otherwise a task is started
     * and the loading bar is shown. page, dictKey, audioMack and audioSource matter only to the
     * AudioMack cases. When called on the main thread, showing the bar right after execute still
     * happens before the task's onPostExecute, because that callback is posted to the main thread
     * later.
     */
    public static void LoadData(final Context context, FeedAccount.AccountType feedType, boolean canShowDialogs, int page, String dictKey, String audioMack, String audioSource, final OnFeedLoadListener feedLoadListener, @Nullable final Activity activity, @Nullable final ProgressBar loadingBar, @Nullable final SwipeRefreshLayout swipeRefreshLayout) {
        Log.d("MusicListingHelper", "on load data! feedType: " + feedType.toString());

        final Resources resources = context.getResources();

        switch (feedType) {
            case AT_BLOGTALK:
                if (FeedAccount.getInstance().getFeedItems() == null) {
                    Log.v(MusicListingHelper.class.getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());
                    // Reads the URL that GetAcctType's default branch stored with setFeedURL.
                    new MusicListingHelper.DownloadRSSTask(resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }
                break;
            case AT_SOUNDCLOUD:
                // Three outcomes: tracks already held are handed over directly; a stored token
                // skips the login task and goes straight to resolving the user; otherwise
                // LoginSoundCloudTask logs in first and then calls onSoundCloudLogin itself.
                if (FeedAccount.getInstance().getScTrackArray() == null) {
                    if (FeedAccount.getInstance().getScToken() != null) {
                        MusicListingHelper.onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, canShowDialogs, feedLoadListener, activity, loadingBar, swipeRefreshLayout);
                        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        new MusicListingHelper.LoginSoundCloudTask(resources, canShowDialogs, feedLoadListener, activity, loadingBar, swipeRefreshLayout).execute();
                        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                }
                break;
            case AT_MUSICFEED:
                if (FeedAccount.getInstance().getFeedItems() == null) {
                    Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
                    new MusicListingHelper.DownloadRSSTask(resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), feedType);
                }
                break;
            case AT_MUSICFEED2:
                //handle second music tab
                String strSecondMusicTabType = resources.getString(R.string.SecondMusicTabType);
                Log.d("MusicListingHelper", "second music type: " + strSecondMusicTabType);

                if (strSecondMusicTabType.equalsIgnoreCase("soundcloud")) {
                    if (FeedAccount.getInstance().getScTrackArray() == null) {
                        if (FeedAccount.getInstance().getScToken() != null) {
                            MusicListingHelper.onSoundCloudLogin(FeedAccount.getInstance().getScToken(), resources, canShowDialogs, feedLoadListener, activity, loadingBar, swipeRefreshLayout);
                            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            new MusicListingHelper.LoginSoundCloudTask(resources, canShowDialogs, feedLoadListener, activity, loadingBar, swipeRefreshLayout).execute();
                            if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        feedLoadListener.setTrackItems(FeedAccount.getInstance().getScTrackArray());
                    }
                } else {
                    //normal or spreaker
                    if (FeedAccount.getInstance().getFeedItems2() == null) {
                        // The second tab reads from getFeedItems2 and getFeedURL2, so its list is
                        // held apart from the first tab's getFeedItems and getFeedURL.
                        Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());
                        new MusicListingHelper.DownloadRSSTask(resources, feedType, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL2());
                        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        feedLoadListener.setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), feedType);
                    }
                }

                break;
            case AT_MIXCLOUD:
                // The Mixcloud lookup uses the dictionary store keyed by the feed URL, the same
                // key the JSON feed case uses.
                if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    new MusicListingHelper.DownloadMixcloudTask(resources, feedLoadListener).execute(FeedAccount.getInstance().getFeedURL());
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }
                break;
            case AT_AUDIOMACK:
                if (FeedAccount.getInstance().getAmTrackArray() == null) {
                    // The request URL is built from the stored AudioMack key and the page number.
                    // The audioSource argument is what DownloadAudioMackTask writes into the
                    // Tracks table's audioSource column.
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, audioSource, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray());
                }
                break;
            case AT_AUDIOMACK2:
                if (FeedAccount.getInstance().getAmTrackArray2() == null) {
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, audioSource, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
                }
                break;
            case AT_AUDIOMACK3:
                if (FeedAccount.getInstance().getAmTrackArray3() == null) {
                    // For slots 3 to 5, the slot's own AudioMack key is passed in the audioSource
                    // position. Example: slot 3 with key "artist" stores rows whose audioSource
                    // column is "artist".
                    String uniqueKey = FeedAccount.getInstance().getAudiomack3();
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, uniqueKey, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
                }
                break;
            case AT_AUDIOMACK4:
                if (FeedAccount.getInstance().getAmTrackArray4() == null) {
                    String uniqueKey = FeedAccount.getInstance().getAudiomack4();
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, uniqueKey, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
                }
                break;
            case AT_AUDIOMACK5:
                if (FeedAccount.getInstance().getAmTrackArray5() == null) {
                    String uniqueKey = FeedAccount.getInstance().getAudiomack5();
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, uniqueKey, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
                }
                break;
            case AT_AUDIOMACK_DICT:
                // Tracks held for a dictionary entry are looked up by dictKey, while the request
                // URL is built from the audioMack argument, so both must be supplied.
                if (FeedAccount.getInstance().getAmTrackArrayDict(dictKey) == null) {
                    new MusicListingHelper.DownloadAudioMackTask(resources, feedType, page, dictKey, audioSource, feedLoadListener, activity, loadingBar).execute(FeedAccount.getInstance().getAudioMackTracksURL(audioMack, page));
                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(dictKey));
                }
                break;
            case AT_JSONFEED:
                Log.v(MusicListingHelper.class.getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());

                if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                    // The delegate stores the songs under the id it is handed back and delivers
                    // them. A null result only hides the loading bar, and the listener is not
                    // called. The lookup above uses the feed URL as its key, while the store uses
                    // the returned id.
                    new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                        @Override
                        public void jsonFeedComplete(String id, JSONArray songs, String url) {
                            if (songs != null) {
                                FeedAccount.getInstance().setAmTrackArrayDict(id, songs);
                                feedLoadListener.setTrackItems(songs);
                            } else if (loadingBar != null) {
                                loadingBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, context, FeedAccount.getInstance().getFeedURL(), null, 1).execute(FeedAccount.getInstance().getFeedURL());

                    if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
                } else {
                    feedLoadListener.setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                }

                break;
            default:
                // Reached for any feed type without its own case. Nothing loads; a prompt to
                // refresh appears only when dialogs are allowed and an activity is available. The
                // loading bar is not changed here.
                if (canShowDialogs) {
                    if (activity != null) {
                        AlertDialog alert;
                        // API 21 and later get the Material light alert theme; older devices use
                        // the default dialog theme. The same choice is repeated for every dialog
                        // in this class.
                        if (Build.VERSION.SDK_INT >= 21) {
                            alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                        } else {
                            alert = new AlertDialog.Builder(activity).create();
                        }

                        alert.setTitle("Refresh Needed");
                        alert.setMessage("Please click Refresh on the Main Tab and try again.");
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                        alert.show();
                    }
                }
                break;
        }
    }
    /**
     * The token is only logged. The work happens in two async steps: resolve the stored SoundCloud
     * track list URL to a numeric user id, then request that user's tracks. Error dialogs are
     * tagged "Code [0]" for a failed tracks request or parse, and "Code [1]" for a failed resolve.
     */
    private static void onSoundCloudLogin(final Token token, final Resources resources, final boolean canShowDialogs, final OnFeedLoadListener feedLoadListener, @Nullable final Activity activity, @Nullable final ProgressBar loadingBar, @Nullable final SwipeRefreshLayout swipeRefreshLayout) {
        Log.d("MusicListingHelper", "on soundcloud login; token: " + token);

        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);

        // Reads track list from the /tracks endpoint
        MusicListingFragment.SoudCloudAPIResolveTask getApiId = new MusicListingFragment.SoudCloudAPIResolveTask(new MusicListingFragment.SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
            public void resolveResult(final long idNum) {
                Log.d("MusicListingHelper", "SoundCloud resolve task resolve result: idnum = " + idNum);

                // An id of zero or less counts as a failed resolve. The bar and the refresh
                // indicator are reset whether or not a dialog is shown.
                if (idNum <= 0) {
                    if (canShowDialogs && activity != null) {
                    AlertDialog alert;
                    if (Build.VERSION.SDK_INT >= 21) {
                        alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                    } else {
                        alert = new AlertDialog.Builder(activity).create();
                    }

                    alert.setTitle("Error");
                    alert.setMessage("Failed to retrieve user ID. Please try again later.");
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                    alert.show();
                    }
                    if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                } else {
                    // A path relative to the API, with the page size taken from a resource.
                    // Example: id 12345 and a limit of "50" give "/users/12345/tracks?limit=50".
                    String strTrackListURL = "/users/" + idNum + "/tracks?limit=" + resources.getString(R.string.soundcloud_limit);
                    new MusicListingFragment.SoundCloudAPITask(strTrackListURL, new MusicListingFragment.SoundCloudAPITask.SoundCloudAPIDelegate() {
                        public void requestResult(String json) {
                            try {
                                Log.i(getClass().getSimpleName(), json);

                                // The response must be a top-level JSON array. A parse failure is
                                // routed to requestError, so it produces the same "Code [0]"
                                // dialog as a request failure.
                                JSONArray jsonTrackArray = new JSONArray(json);
                                feedLoadListener.setTrackItems(jsonTrackArray);
                            } catch (JSONException ex) {
                                requestError(ex);
                            }
                        }

                        // Shows its dialog directly on whichever thread calls it, unlike
                        // resolveError below, which posts to the main looper first.
                        public void requestError(final Exception ex) {
                            Log.e("MusicListingHelper", "SoundCloud Api Task requestError: ", ex);

                            if (canShowDialogs && activity != null) {
                                AlertDialog alert;
                                if (Build.VERSION.SDK_INT >= 21) {
                                    alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                                } else {
                                    alert = new AlertDialog.Builder(activity).create();
                                }

                                alert.setTitle("Error");
                                alert.setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [0]:" + ex.getMessage());
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                                alert.show();

                                if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                                if (swipeRefreshLayout != null)
                                    swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }).execute();
                }
            }

            public void resolveError(final Exception ex) {
                Log.e("MusicListingHelper", "SoundCloud Api Revolver requestError: ", ex);

                if (canShowDialogs && activity != null) {
                    final String strErrMsg = ex.getMessage();
                    // Posting to the main looper means the dialog is built on the UI thread
                    // whichever thread reports the resolve error.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alert;
                            if (Build.VERSION.SDK_INT >= 21) {
                                alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create();
                            } else {
                                alert = new AlertDialog.Builder(activity).create();
                            }

                            alert.setTitle("Error");
                            alert.setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [1]:" + strErrMsg);
                            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                            alert.show();
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        // Resolves the track list URL that GetAcctType stored with setScTrackListURL.
        getApiId.execute(FeedAccount.getInstance().getScTrackListURL());
    }

    /**
     * Runs the FeedAccount SoundCloud login off the main thread, then continues with
     * onSoundCloudLogin from onPostExecute on the main thread. The String parameters are not read.
     */
    public static class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
        private Resources resources;
        private boolean canShowDialogs;
        private OnFeedLoadListener feedLoadListener;
        @Nullable private Activity activity;
        @Nullable private ProgressBar loadingBar;
        @Nullable private SwipeRefreshLayout swipeRefreshLayout;

        public LoginSoundCloudTask(Resources resources, boolean canShowDialogs, OnFeedLoadListener feedLoadListener, @Nullable Activity activity, @Nullable ProgressBar loadingBar, @Nullable SwipeRefreshLayout swipeRefreshLayout) {
            this.resources = resources;
            this.canShowDialogs = canShowDialogs;
            this.feedLoadListener = feedLoadListener;
            this.activity = activity;
            this.loadingBar = loadingBar;
            this.swipeRefreshLayout = swipeRefreshLayout;
        }

        @Override
        protected Token doInBackground(String... urls) {
            try {
                Log.d("MusicListingHelper", "logging into soundcloud...");

                // The login is attempted only when a track list URL is stored. Otherwise the
                // current token is returned, possibly null. onSoundCloudLogin proceeds either way,
                // since it only logs the token.
                if (FeedAccount.getInstance().getScTrackListURL() != null && !FeedAccount.getInstance().getScTrackListURL().equalsIgnoreCase("")) {
                    FeedAccount.getInstance().loginSoundCloud();
                }
            } catch (IOException e) {
                // doInBackground runs on a worker thread, so the bar is hidden through
                // runOnUiThread. The returned null still reaches onPostExecute and the resolve
                // step.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingBar != null) loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                return null;
            }

            return FeedAccount.getInstance().getScToken();
        }

        @Override
        protected void onPostExecute(final Token token) {
            MusicListingHelper.onSoundCloudLogin(token, resources, canShowDialogs, feedLoadListener, activity, loadingBar, swipeRefreshLayout);
        }
    }

    // Downloads an RSS feed and parses its items into maps,
    // keeping only the items that carry a media URL.
    public static class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        private Resources resources;
        private FeedAccount.AccountType feedType;
        private OnFeedLoadListener feedLoadListener;
        private String title;
        private String feedImageURL;
        private String appName;

        /**
         * The app name is captured here as the fallback title for onPostExecute.
         */
        public DownloadRSSTask(Resources resources, FeedAccount.AccountType feedType, OnFeedLoadListener feedLoadListener) {
            this.resources = resources;
            this.feedType = feedType;
            this.feedLoadListener = feedLoadListener;
            this.title = null;
            this.feedImageURL = null;
            this.appName = resources.getString(R.string.app_name);
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            String url = urls[0];
            String str = "";
            int event;
            String text = "";
            List entries = null;
            Map entry = null;

            // A non-empty musictitle resource stays as the title, because the feed's own title is
            // only read while the title is still "".
            title = resources.getString(R.string.musictitle);
            if (title == null) {
                title = "";
            }

            BufferedReader br = null;
            try {
                br=new BufferedReader(new InputStreamReader(new URL(url).openStream()));
                String line;
                while ((line=br.readLine())!=null){
                    str=str+line;
                }

                br.close();

                String strFeed = resources.getString(R.string.SecondMusicTabType);

                // This is decided by FeedAccount's recorded account type, not by this task's
                // feedType field. An empty body stays "" after substring(1).
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 && strFeed.equalsIgnoreCase("blogtalkradio"))) {
                    //strip first character
                    str = str.substring(1);
                }

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = factory.newPullParser();
                // With namespace processing off, getName returns prefixed names such as
                // "itunes:image" and "media:content", which the comparisons below rely on.
                xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlPullParser.setInput( new StringReader ( str ) );

                // entry is non-null only between an item's start and end. text holds the tag name
                // of the previous token, so a TEXT event is stored under its enclosing start tag.
                // Example: in "<item><title>Ep 1</title><enclosure url=\"u\"/></item>", item opens
                // {}; "Ep 1" goes under "title"; enclosure adds "enclosure:url"="u" and
                // "media:url"="u"; the item is then kept.
                event = xmlPullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = xmlPullParser.getName();
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            entries = new ArrayList();
                            break;

                        case XmlPullParser.START_TAG:

                            // Every attribute of a tag inside an item is also stored under
                            // "tag:attribute", for example "enclosure:type".
                            if (entry != null) {
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                    String strAttr = xmlPullParser.getAttributeName(i);
                                    String strResult = xmlPullParser.getAttributeValue(null, strAttr);
                                    entry.put(name + ":" + strAttr, strResult);
                                }
                            }

                            if (title.equals("") && name.equalsIgnoreCase("title") && entry == null) {
                                // nextText moves the parser to the matching end tag, so the loop's
                                // nextToken continues after </title>.
                                title = xmlPullParser.nextText();
                            }

                            // Only image tags outside an item count, and each later one overwrites
                            // feedImageURL. Example: ".../1400x1400.jpg" becomes
                            // ".../320x240.jpg".
                            if (name.equalsIgnoreCase("itunes:image") && entry == null)  {
                                String url2 = xmlPullParser.getAttributeValue(null, "href");

                                if (url2 != null) {
                                    feedImageURL = url2.replace("1400x1400", "320x240");
                                }
                            }

                            if (name.equalsIgnoreCase("item") && entry == null) {
                                entry = new HashMap();
                            }  else if (entry != null && name.equalsIgnoreCase("media:content") && !entry.containsKey("media:url")) {
                                entry.put("media:url", xmlPullParser.getAttributeValue(null, "url"));
                                Log.v(MusicListingHelper.DownloadRSSTask.class.getSimpleName(), "Media URL: " + xmlPullParser.getAttributeValue(null, "url"));
                            }  else if (entry != null && name.equalsIgnoreCase("enclosure") && !entry.containsKey("media:url")) {
                                entry.put("media:url", xmlPullParser.getAttributeValue(null, "url"));
                                Log.v(MusicListingHelper.DownloadRSSTask.class.getSimpleName(), "Media URL: " + xmlPullParser.getAttributeValue(null, "url"));
                            }

                            break;

                        case XmlPullParser.TEXT:
                            if (text != null && entry != null && !xmlPullParser.isWhitespace()) {
                                entry.put(text, xmlPullParser.getText());
                            }

                            break;

                        // nextToken reports CDATA sections as separate CDSECT events, unlike next.
                        // They are stored even when they contain only whitespace.
                        case XmlPullParser.CDSECT:
                            if (text != null && entry != null) {
                                entry.put(text, xmlPullParser.getText());
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            if (entry != null) {
                                for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                                    String strAttr = xmlPullParser.getAttributeName(i);
                                    String strResult = xmlPullParser.getAttributeValue(null, strAttr);
                                    entry.put(text + ":" + strAttr, strResult);
                                }
                            }

                            // An item without a media URL is dropped. entry is reset so the next
                            // <item> starts a fresh map.
                            if (name.equalsIgnoreCase("item") && entry != null) {
                                if (entry.containsKey("media:url") && entries != null) {
                                    entries.add(entry);
                                }

                                entry = null;
                            }

                            break;

                        case XmlPullParser.END_DOCUMENT:
                            break;

                        default:
                            break;
                    }

                    // getName returns null for text and most other token kinds, so text becomes
                    // null after them and the following TEXT event stores nothing.
                    event = xmlPullParser.nextToken();
                    text = name;
                }

            } catch(OutOfMemoryError om){
                om.printStackTrace();
                return null;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // On success the reader has already been closed; closing a BufferedReader again
                // has no effect.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return entries;
        }

        @Override
        protected void onPostExecute(final List<Map<String, String>> mapList) {
            feedLoadListener.setFeedItems(mapList, feedImageURL, feedType);

            if (title == null || title.equals("")) {
                title = appName;
            }

            title = title.replace("| Blog Talk Radio Feed", "");
            title = title.replace("| Spreaker", "");

            feedLoadListener.setFeedTitle(title);
        }
    }

    /**
     * Fetches one page of AudioMack results with an OAuthRequest built from the AudioMack client
     * id and secret. It rewrites each track into the same keys DownloadMixcloudTask writes (id,
     * title, duration, permalink_url, artist_name, artwork_url, artwork_url_large) and appends the
     * tracks to earlier pages held by FeedAccount. It can also mirror them into a SQLite library.
     */
    public static class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {
        private Resources resources;
        private FeedAccount.AccountType feedType;
        private int iPage;
        private String dictKey;
        private String audioSource;
        private OnFeedLoadListener feedLoadListener;
        @Nullable private Activity activity;
        @Nullable private ProgressBar loadingBar;
        private String title;

        public DownloadAudioMackTask(Resources resources, FeedAccount.AccountType feedType, int iPage, String dictKey, String audioSource, OnFeedLoadListener feedLoadListener, @Nullable Activity activity, @Nullable ProgressBar loadingBar) {
            this.resources = resources;
            this.feedType = feedType;
            this.iPage = iPage;
            this.dictKey = dictKey;
            this.audioSource = audioSource;
            this.feedLoadListener = feedLoadListener;
            this.activity = activity;
            this.loadingBar = loadingBar;
            this.title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            JSONArray results = null;
            JSONArray tracks = null;
            String strTrackListURL = urls[0];

            Log.d("MusicListingHelper", "AudioMack DownloadTask Started! url = " + strTrackListURL);

            SQLiteDatabase db = null;
            title = resources.getString(R.string.musictitle);

            if (title == null) {
                title = "";
            }

            try {
                OAuthRequest request = new OAuthRequest(strTrackListURL, resources.getString(R.string.clientID_AM), resources.getString(R.string.clientSecret_AM), "");
                request.setRequestMethod("GET");
                String strJSON = Http.formatJSON(request.sendRequest());
                Log.i(getClass().getSimpleName(), "json=" + strJSON);
                JSONObject result = new JSONObject(strJSON);
                results = result.getJSONArray("results");
                // An empty page returns null, so onPostExecute hides the bar and the listener is
                // not called.
                if (results.length() <= 0) {
                    return null;
                } else {
                    // The first result's uploader image becomes user.avatar_url, with any
                    // backslash-slash pairs turned into plain slashes.
                    String artworkURL = results.getJSONObject(0).getJSONObject("uploader").getString("image").replace("\\/", "/");
                    results.getJSONObject(0).put("user", new JSONObject().put("avatar_url", artworkURL));
                }

                // The uploader's name is used only when the musictitle resource is empty.
                if (title.equals("")) {
                    title = results.getJSONObject(0).getJSONObject("uploader").getString("name");
                }

                tracks = new JSONArray();
                // Page 1 or lower starts a fresh array. Later pages start from the array
                // FeedAccount holds for the matching slot or dictionary key, so new tracks follow
                // the earlier pages.
                if (iPage > 1) {
                    if (feedType == FeedAccount.AccountType.AT_AUDIOMACK) {
                        tracks = FeedAccount.getInstance().getAmTrackArray();
                    } else if (feedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
                        tracks = FeedAccount.getInstance().getAmTrackArray2();
                    } else if (feedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
                        tracks = FeedAccount.getInstance().getAmTrackArray3();
                    } else if (feedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
                        tracks = FeedAccount.getInstance().getAmTrackArray4();
                    } else if (feedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
                        tracks = FeedAccount.getInstance().getAmTrackArray5();
                    } else if (feedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                        tracks = FeedAccount.getInstance().getAmTrackArrayDict(dictKey);
                    }
                }

                //populate library if necessary
                if (activity != null && (resources.getString(R.string.allowSaved).equalsIgnoreCase("Y") || resources.getString(R.string.allowSearch).equalsIgnoreCase("Y"))) {
                    db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT, streamUrl TEXT);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
                }

                for (int i = 0; i < results.length(); i++) {
                    JSONObject obj = results.getJSONObject(i);
                    String strStreamingURL = "";

                    // Without streaming_url the string stays "", so the skip test below fails at
                    // its first check and download_url is never read.
                    if (obj.has("streaming_url")) {
                        strStreamingURL = obj.getString("streaming_url");
                    }

                    // skip SoundCloud-streamed tracks without a download URL
                    if (strStreamingURL.contains("soundcloud") && obj.getString("download_url").equalsIgnoreCase("")) {continue;}

                    String strURL = "https://www.audiomack.com/song/" + obj.getJSONObject("uploader").getString("url_slug") + "/" + obj.getString("url_slug");
                    String artworkUrl = results.getJSONObject(i).getString("image").replace("\\/", "/");
                    double duration = 0;

                    if (obj.has("duration")) {
                        String strDuration = obj.getString("duration");

                        if (strDuration != null && !strDuration.equalsIgnoreCase("")) {
                            // Seconds become milliseconds: "215" gives 215000.0. A value that
                            // cannot be parsed throws NumberFormatException, which the generic
                            // catch turns into a null result for the whole page.
                            duration = Double.parseDouble(strDuration) * 1000;
                        }
                    }

                    // getJSONObject(i) returns the same object as obj, so these puts change obj
                    // before it is appended to tracks.
                    results.getJSONObject(i).put("id", obj.getString("id"));
                    results.getJSONObject(i).put("title", obj.getString("title"));
                    results.getJSONObject(i).put("duration", duration);
                    results.getJSONObject(i).put("permalink_url", strURL);
                    results.getJSONObject(i).put("artist_name", obj.getString("artist"));
                    results.getJSONObject(i).put("artwork_url", artworkUrl);
                    results.getJSONObject(i).put("artwork_url_large", artworkUrl);
                    tracks.put(obj);

                    boolean bHasDownloadPlaylist = false;

                    if (obj.has("tracks")) {
                        bHasDownloadPlaylist = true;
                    }

                    //insert into sql
                    if (activity != null && (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || activity.getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y"))) {
                        String strSQL = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType, streamUrl)  VALUES(?,?,?,?,?,?,0,?,?,'');";
                        Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                        // INSERT OR REPLACE keyed by trackId updates a row on re-download instead
                        // of failing. artwork_url and permalink_url are read back from the values
                        // just written. A missing buy_link throws JSONException, which ends the
                        // page with null. trackType is 1 only when the result carries a tracks
                        // list.
                        db.execSQL(strSQL, new Object[]{obj.getString("id"), String.valueOf(audioSource), obj.getString("artist"), obj.getString("title"), obj.getString("artwork_url"), obj.getString("permalink_url"), obj.getString("buy_link"), bHasDownloadPlaylist ? 1 : 0});

                        if (bHasDownloadPlaylist) {
                            JSONArray downloadPlaylist = obj.getJSONArray("tracks");

                            // Songs are numbered from 1 in list order and linked to their parent
                            // trackId. They are replaced by songId on repeat runs.
                            for (int j = 0; j < downloadPlaylist.length(); j++) {
                                JSONObject sd = downloadPlaylist.optJSONObject(j);
                                String songId = sd.getString("song_id");
                                String songTitle = sd.getString("title");
                                strSQL = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId)  VALUES(?,?,?,?);";
                                Log.i(getClass().getSimpleName(), "SQL: " + strSQL);
                                db.execSQL(strSQL, new Object[]{songId, songTitle, j + 1, obj.getString("id")});
                            }
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            } catch (OutOfMemoryError om){
                om.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {

                // The database is closed on success and on every caught failure, because the
                // finally block runs after each return above.
                if (db != null) {
                    db.close();
                }
            }

            return tracks;
        }

        @Override
        protected void onPostExecute(final JSONArray tracks) {
            Log.d("MusicListingFragment", "audio mack task onPostExecute; tracks?  " + (tracks != null));
            if (tracks != null) {
                feedLoadListener.setTrackItems(tracks);
                feedLoadListener.setFeedTitle(title);
            } else if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Downloads a Mixcloud cloudcast list and rewrites each item into the same track keys that
     * DownloadAudioMackTask writes, then returns the data array.
     */
    public static class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {
        private Resources resources;
        private OnFeedLoadListener feedLoadListener;
        private String title;

        public DownloadMixcloudTask(Resources resources, OnFeedLoadListener feedLoadListener) {
            this.resources = resources;
            this.feedLoadListener = feedLoadListener;
            this.title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            InputStream in = null;
            JSONArray results = null;
            String str = "";
            String strTrackListURL = urls[0];

            title= resources.getString(R.string.musictitle);

            if (title == null) {
                title = "";
            }

            try {
                URL url = new URL(strTrackListURL);
                URLConnection urlConnection = url.openConnection();
                // Both timeouts are 20 seconds (20000 ms), so a stalled server ends in an
                // exception and a null result rather than hanging the task.
                urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                in = urlConnection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";

                while ((line = reader.readLine()) != null){
                    str += line;
                }

                reader.close();

                String strJSON = Http.formatJSON(str);
                Log.i(getClass().getSimpleName(), "json=" + strJSON);
                JSONObject result = new JSONObject(strJSON);
                // The response must hold a "data" array with at least one item. An empty array
                // makes getJSONObject(0) throw, so the task returns null rather than an empty
                // list.
                results = result.getJSONArray("data");
                // The first item's 320wx320h user picture becomes user.avatar_url, and that user's
                // name becomes the title when musictitle is empty.
                String artworkURL = results.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("320wx320h");
                results.getJSONObject(0).getJSONObject("user").put("avatar_url", artworkURL);

                if (title.equals("")) {
                    title = results.getJSONObject(0).getJSONObject("user").getString("name");
                }

                // an item without audio_length gets a duration of zero
                double duration = 0;

                for (int i = 0; i < results.length(); i++) {
                    // Reset for each item so one track's length is not carried over to the next.
                    duration = 0;
                    String strURL = "https://www.mixcloud.com" + results.getJSONObject(i).getString("key");

                    if (results.getJSONObject(i).has("audio_length")) {
                        // audio_length is in seconds: 3600 becomes 3600000.0 ms.
                        duration = Double.parseDouble(results.getJSONObject(i).getString("audio_length")) * 1000;
                    }

                    // The slug becomes the id and the name becomes the title. Artwork comes from
                    // the thumbnail picture and the 640wx640h picture. A missing field throws
                    // JSONException and ends the task with null.
                    results.getJSONObject(i).put("id", results.getJSONObject(i).getString("slug"));
                    results.getJSONObject(i).put("title", results.getJSONObject(i).getString("name"));
                    results.getJSONObject(i).put("duration", duration);
                    results.getJSONObject(i).put("permalink_url", strURL);
                    results.getJSONObject(i).put("artist_name", results.getJSONObject(i).getJSONObject("user").getString("name"));
                    results.getJSONObject(i).put("artwork_url", results.getJSONObject(i).getJSONObject("pictures").getString("thumbnail"));
                    results.getJSONObject(i).put("artwork_url_large", results.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
                }
            } catch (JSONException je) {
                je.printStackTrace();
                return null;
            } catch(OutOfMemoryError om){
                om.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return results;
        }

        @Override
        protected void onPostExecute(final JSONArray tracks) {
            // The task holds no reference to the loading bar, so a null result leaves the bar and
            // the listener as they were.
            if (tracks != null) {
                feedLoadListener.setTrackItems(tracks);
                feedLoadListener.setFeedTitle(title);
            }
        }
    }
}
