/*
 * Runs a text search over the app's local SQLite database on a background thread and returns the
 * matches as a JSON array of objects. The search type set in the constructor picks the queries.
 * Music runs two queries and appends both result sets to one array. Downloads runs a single UNION
 * over downloaded tracks and songs, and videos queries the Videos table. The database is opened
 * and closed within doInBackground, and onPostExecute passes the array to the delegate's music or
 * video callback on the UI thread.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the database for content
 */
public class SearchTask extends AsyncTask<String, Void, JSONArray>
{
    /**
     * Receives results on the UI thread. Music and download searches both report through
     * searchMusicComplete, and video searches through searchVideosComplete, each with the original
     * search term.
     */
    public interface SearchTaskDelegate
    {
        void searchMusicComplete(JSONArray tracks, String searchTerm);
        void searchVideosComplete(JSONArray tracks, String searchTerm);
    }
    /**
     * Only ST_MUSIC, ST_VIDEOS and ST_DOWNLOADS have queries in doInBackground. ST_MIXTAPES
     * reaches the default branch, so it returns an empty array and makes no delegate call.
     */
    public enum SearchType
    {
        /*
        music search
         */
        ST_MUSIC,   //0
        /*
        video search
         */
        ST_VIDEOS,  //1
        /*
        search downloads
         */
        ST_DOWNLOADS,//2
        /*
        mixtapes search
         */
        ST_MIXTAPES //3
    }

    /*
    delegate
     */
    private SearchTaskDelegate delegate;
    /**
     * Id to leave out of the results, or null to leave nothing out. It is compared with trackId
     * for music and downloads, with videoid for videos, and with Songs.songId in the second half
     * of the downloads union.
     */
    private String filterId= null;
    /*
    activity
     */
    private Activity activity;
    /*
    search type
     */
    private SearchType searchType;
    /*
    search term
     */
    private String searchTerm;
    /*
     max number of results
     */
    private int maxResults;
    /*
    sort order - only used for downloads selection
     */
    private String strOrder;

    /**
     * constructor
     */
    public SearchTask(SearchTaskDelegate delegate, Activity activity,SearchType searchType,
                       String searchTerm, int maxResults)
    {
        // filterId and strOrder stay null here, so no row is excluded and a downloads search uses
        // the default date ordering.
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults =maxResults;
    }

    /**
     *  constructor
     */
    public SearchTask(SearchTaskDelegate delegate, Activity activity,SearchType searchType,
                       String searchTerm, int maxResults, String filterId)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults =maxResults;
        this.filterId = filterId;
    }

    /**
     * constructor
     */
    public SearchTask(SearchTaskDelegate delegate, Activity activity,SearchType searchType,
                       String searchTerm, int maxResults, String filterId, String strOrder)
    {
        // strOrder is concatenated into the ORDER BY text rather than bound as an argument, so it
        // must be a valid SQL ordering expression such as "Tracks.title ASC".
        this.delegate = delegate;
        this.activity = activity;
        this.searchType = searchType;
        this.searchTerm = searchTerm;
        this.maxResults =maxResults;
        this.filterId = filterId;
        this.strOrder = strOrder;
    }

    /**
     * The execute arguments are ignored; every input comes from the fields set by the constructor.
     */
    @Override
    protected JSONArray doInBackground(String... strings)
    {
        JSONArray jArr = new JSONArray();

        // The term is wrapped in wildcards for substring matching, so "rain" becomes "%rain%". A
        // null term becomes "%%", which matches any non-null column value.
        String likeTerm = "%" + (searchTerm != null ? searchTerm : "") + "%";
        List<String> args = new ArrayList<String>();
        // This overwrites the field; only the downloads query reads it, placing it after
        // Tracks.TrackType in ORDER BY.
        if (strOrder == null || strOrder.equalsIgnoreCase(""))
            strOrder = " Tracks.trackDate DESC ";
        SQLiteDatabase db = null;
        String sSQL = "";

        try
        {
            // The database name comes from a string resource, and the file is created if it does
            // not exist yet.
            db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE,null);  //open the database

            switch (searchType)
            {
                case ST_MUSIC:
                {
                    args.clear();
                    // The filter placeholder comes first in the WHERE clause, so filterId must be
                    // added to args before the LIKE terms to keep the bound values in placeholder
                    // order.
                    if (filterId != null)
                    {
                        sSQL = "Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE  (trackid <> ?) and ";
                        args.add(filterId);
                    }
                    else
                        sSQL = "Select trackId, audioSource, artist, title, artworkURL, permalinkUrl, purchaseUrl, streamUrl from Tracks WHERE ";

                    // maxResults is concatenated, not bound. "LIMIT 0, n" means offset 0 and at
                    // most n rows, and the limit applies to each of the two music queries
                    // separately.
                    sSQL += " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))  ORDER BY trackDate DESC LIMIT 0, "+maxResults+";";
                    args.add(likeTerm);
                    args.add(likeTerm);

                    Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
                    // The args list is turned into the selection-argument array; its order must
                    // match the order of the ? placeholders in sSQL.
                    Cursor cursor = db.rawQuery(sSQL, args.toArray(new String[0]));
                    try
                    {
                    while (cursor.moveToNext())
                    {
                        JSONObject jObj = new JSONObject();
                        jObj.put("id", cursor.getString(0));
                        jObj.put("audioSource", cursor.getString(1));
                        jObj.put("artist", cursor.getString(2));
                        jObj.put("title", cursor.getString(3));
                        jObj.put("artwork_url", cursor.getString(4));
                        jObj.put("permalink_url", cursor.getString(5));
                        jObj.put("purchase_url", cursor.getString(6));
                        jObj.put("streaming_url", cursor.getString(7));
                        jArr.put(jObj);
                        Log.i(this.getClass().getSimpleName(), "Track: ("+jObj.getString("id")+") "+jObj.getString("title"));
                    }
                    }
                    finally
                    {
                        // The finally block closes the first cursor even if building a JSON object
                        // throws.
                        if (!cursor.isClosed())
                            cursor.close();
                    }

                    // The second query finds songs inside type-1 tracks, so a music search can
                    // return up to 2 × maxResults objects. For example, a limit of 20 gives at
                    // most 40.
                    args.clear();
                    if (filterId != null)
                    {
                        sSQL = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, " +
                            "Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId FROM " +
                            "Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE  (Tracks.trackid <> ?) and ";
                        args.add(filterId);
                    }
                    else
                        sSQL = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, Tracks.artworkURL, " +
                                "Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId FROM " +
                                "Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE ";
                    // This matches trackType 1 rows whose song title, track artist or track title
                    // contains the term.
                    sSQL += " (trackType = 1) AND ((Songs.SongTitle LIKE ?) or (Tracks.artist LIKE ?" +
                            ") or (Tracks.title LIKE ?)) ORDER BY Tracks.trackDate DESC LIMIT 0, "+maxResults+";";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    args.add(likeTerm);
                    Log.i(this.getClass().getSimpleName(), "SQL: "+sSQL);
                    cursor = db.rawQuery(sSQL, args.toArray(new String[0]));
                    while (cursor.moveToNext())
                    {
                        JSONObject jObj = new JSONObject();
                        jObj.put("id", cursor.getString(0));
                        // The artist field joins the parent track's artist and title, so artist
                        // "A" and title "B" give "A - B". The song's own title goes in "title".
                        jObj.put("artist", cursor.getString(1)+ " - " + cursor.getString(2));
                        jObj.put("title", cursor.getString(3));
                        jObj.put("artwork_url", cursor.getString(4));
                        jObj.put("permalink_url", cursor.getString(5));
                        jObj.put("purchase_url", cursor.getString(6));
                        // "trackid" carries the parent track's id, while "id" here holds the song
                        // id.
                        jObj.put("trackid", cursor.getString(7));
                        jArr.put(jObj);
                        Log.i(this.getClass().getSimpleName(), "Track: ("+jObj.getString("id")+") "+jObj.getString("title"));
                    }
                    if (!cursor.isClosed())
                        cursor.close();

                    break;
                }

                case ST_VIDEOS:
                {

                    args.clear();
                    if (filterId != null)
                    {
                        sSQL = "Select videoid, videoname, VideoDesc from Videos WHERE  (videoid <> ?) and ";
                        args.add(filterId);
                    }
                    else
                        sSQL = "Select videoid, videoname, VideoDesc from Videos WHERE ";
                    // Videos are matched on name only, newest first.
                    sSQL += "(videoname LIKE ?) ORDER BY videoDate DESC LIMIT 0, "+maxResults + ";";
                    args.add(likeTerm);
                    Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
                    Cursor cursor = db.rawQuery(sSQL, args.toArray(new String[0]));
                    while (cursor.moveToNext())
                    {
                        JSONObject jObj = new JSONObject();
                        jObj.put("videoid", cursor.getString(0));
                        jObj.put("title", cursor.getString(1));
                        jObj.put("description", cursor.getString(2));
                        jArr.put(jObj);
                        Log.i(this.getClass().getSimpleName(), "Video: ("+jObj.getString("videoid")+") "+jObj.getString("title"));
                    }
                    if (!cursor.isClosed())
                        cursor.close();
                    break;
                }

                case ST_DOWNLOADS:
                {
                    args.clear();
                    if (filterId != null)
                    {
                        sSQL = "SELECT trackId, artist, title, trackType, " +
                            "artworkURL, purchaseUrl, trackDate FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE  (trackid <> ?) and ";
                        args.add(filterId);
                    }
                    else
                        sSQL = "SELECT trackId, artist, title, trackType, " +
                            "artworkURL, purchaseUrl, trackDate FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE ";

                    // This first union half covers type-0 tracks that appear in Downloads by their
                    // own trackId.
                    sSQL += " (trackType = 0) AND ((Artist LIKE ?) OR (title LIKE ?))";
                    args.add(likeTerm);
                    args.add(likeTerm);

                    // This second half covers downloaded songs and reports each one's parent
                    // track. UNION drops duplicate rows, so several downloaded songs from one
                    // track collapse into a single row.
                    sSQL += " UNION " +
                        "SELECT Tracks.trackId as trackId, Tracks.artist as artist, Tracks.title as title, Tracks.TrackType, " +
                        "Tracks.artworkURL, Tracks.purchaseUrl, Tracks.trackDate " +
                        "FROM Songs join Downloads on Songs.songId = Downloads.downloadId join Tracks on Tracks.trackId = Songs.trackId WHERE ";

                    // With a filter, args are bound in this order: filterId, term, term, filterId,
                    // term, term, term. That totals seven values, which matches the seven
                    // placeholders.
                    if (filterId != null)
                    {
                        sSQL += " (Songs.songId <> ?) and ";
                        args.add(filterId);
                    }

                    sSQL += " ((Tracks.Artist LIKE ?) OR (Tracks.title LIKE ?) OR " +
                            "(Songs.songTitle LIKE ?))  ";
                    args.add(likeTerm);
                    args.add(likeTerm);
                    args.add(likeTerm);
                    // Sorting by TrackType first groups rows by type before applying strOrder. A
                    // trailing ORDER BY in a UNION applies to the whole combined result.
                    sSQL += " ORDER BY Tracks.TrackType, "+strOrder+" LIMIT 0, "+maxResults + ";";
                    Log.i(this.getClass().getSimpleName(), "SQL: " + sSQL);
                    Cursor cursor = db.rawQuery(sSQL, args.toArray(new String[0]));
                    while (cursor.moveToNext())
                    {
                        JSONObject jObj = new JSONObject();
                        jObj.put("id", cursor.getString(0));
                        jObj.put("artist", cursor.getString(1));
                        jObj.put("title", cursor.getString(2));
                        jObj.put("track_type", cursor.getString(3));
                        jObj.put("artwork_url", cursor.getString(4));
                        jObj.put("purchase_url", cursor.getString(5));
                        jObj.put("released", cursor.getString(6));
                        // Rows whose type is not "1" also get downloadId, set to their trackId.
                        // That value equals Downloads.downloadId through the join in the first
                        // union half.
                        if (!jObj.getString("track_type").equalsIgnoreCase("1"))
                        {
                            jObj.put("downloadId",jObj.getString("id"));
                        }
                        jArr.put(jObj);
                        Log.i(this.getClass().getSimpleName(), "Track: ("+jObj.getString("id")+") "+jObj.getString("title"));
                    }
                    if (!cursor.isClosed())
                        cursor.close();
                    break;
                }

                default:
                    break;
            }

        } catch (SQLException e)
        {
            // Errors are only printed. The array is still returned, holding whatever rows were
            // added before the failure.
            e.printStackTrace();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            // db stays null if opening failed, so the null check avoids a second exception in
            // finally.
            if (db != null)
            {
                db.close(); // Closing database connection
            }
        }

        return jArr;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray)
    {
        // With no delegate, the results are dropped.
        if (delegate != null)
        {
            switch (searchType)
            {
                // Downloads share the music callback because their rows carry track fields.
                case ST_MUSIC:
                case ST_DOWNLOADS:
                {
                    delegate.searchMusicComplete(jsonArray, searchTerm);
                    break;
                }

                // The fall-through into default only breaks, so the video callback runs once.
                case ST_VIDEOS:
                {
                    delegate.searchVideosComplete(jsonArray, searchTerm);
                }

                default:
                    break;
            }
        }
    }
}
