/*
 * Shows the saved (downloaded) music as a searchable list of singles and mixtapes, and lets the
 * user sort, open or delete entries. searchDB starts a SearchTask with the current query and sort
 * order, and the task reports back through searchMusicComplete. That callback splits the results
 * into aTracks and aMixtapes and installs a new SearchRowAdapter, which reads those fields to lay
 * out headers and rows. A row click hands the same arrays and the row's index to the FeedAccount
 * singletons before starting a player or detail screen. Deleting removes database rows and the
 * matching mp3 files, then runs the search again.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

    /**
     * Analytics tracker; assigned in onCreateView, which the fragment lifecycle runs before
     * onStart uses it.
     */
    private Tracker myTracker;
    private ListView itemsListView;
    private SearchView searchView;
    /**
     * Results with a track_type other than "1", rebuilt by each searchMusicComplete; row positions
     * and click indexes are computed against this array.
     */
    private JSONArray aTracks;
    /**
     * Results whose track_type is "1"; rows for these follow the tracks and a second header.
     */
    private JSONArray aMixtapes;
    private JSONArray aVideos;
    private LayoutInflater inflater;
    /**
     * SQL ORDER BY text passed to SearchTask; null until a sort option is picked, then kept for
     * every later search while the fragment lives.
     */
    private String strOrder;
    /**
     * Banner ad loader whose pause, resume and destroy are forwarded from the fragment lifecycle
     * and the page callbacks.
     */
    private LoadBannerTask bannerAd;

    /**
     * Builds the list screen, wires the search box and options button, and starts the banner ad
     * and mini player if needed. The list itself stays empty here; it is filled by the first
     * searchDB call.
     */
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.saved_list_fragment, container, false);

        Log.i(getClass().getSimpleName(), "Start");

        super.onCreate(savedInstanceState);

        // Retrieve the ListView widget
        itemsListView = (ListView) v.findViewById(R.id.listView);
        searchView = (SearchView) v.findViewById(R.id.searchView);

        final BVActivity activity = (BVActivity) getActivity();

        // Hide keyboard when touched
        itemsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch on the list hides the soft keyboard and drops focus from the search
                // box, so the keyboard does not cover results while scrolling.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (activity.getCurrentFocus() != null) {
                    activity.getCurrentFocus().clearFocus();
                }
                // Forwarding ACTION_UP as a click keeps accessibility click handling working for a
                // view with a custom touch listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // delivers item clicks.
                return false;
            }
        });

        // Locks this screen to portrait orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The mini player is restored only when the resource flag is "Y" and the player service
        // reports an open player; false, true are passed through to the activity unchanged.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && activity != null && MediaPlayerService.getInstance().isPlayerOpen()) {
            activity.loadMiniPlayer(false, true);
        }

        //banner ads
        bannerAd = new LoadBannerTask(this.getActivity(), this);
        // The ad task is given this fragment as well as the activity and is kept in bannerAd so
        // the lifecycle methods below can reach it.
        bannerAd.execute();

        // Every keystroke in the box then comes back to onQueryTextChange, which re-runs the
        // search.
        searchView.setOnQueryTextListener(this);

        ImageView menuButton = (ImageView) v.findViewById(R.id.optionsButton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(getClass().getSimpleName(), "Show Options Menu");
                showOptionsMenu(v);
            }
        });

        // Google Analytics
        myTracker = ((AnalyticsApplication) activity.getApplication()).getDefaultTracker();
        // Sends one "Search" event under the app name each time the view is created.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory( getResources().getString(R.string.app_name))
                .setAction("Search")
                .setLabel(null)
                .build());

        return v;
    }

    @Override
    public void onPause() {
        // Pauses the banner along with the fragment; resumed again in onResume.
        super.onPause();

        if(bannerAd != null) {
            bannerAd.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(bannerAd != null) {
            bannerAd.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(bannerAd != null) {
            bannerAd.onResume();
        }

        // Clears focus on resume so the keyboard does not pop up over the list when returning to
        // this screen.
        removeSearchFocus();
    }


    /**
     * Reloads the list from the database each time this page is selected, so it reflects the
     * current saved items, and makes sure the banner can be seen.
     */
    public void onPageSelected() {
        Log.i(SavedFragment.this.getClass().getSimpleName(), "onPageSelected: " + SavedFragment.this.getClass().getCanonicalName());

        if(bannerAd != null) {
            bannerAd.makeSureAdViewIsVisible();
        }

        searchDB();

        removeSearchFocus();
    }

    /**
     * Pauses the banner while another page is current; it is shown again in onPageSelected.
     */
    public void onPageUnselected() {
        Log.i(SavedFragment.this.getClass().getSimpleName(), "onPageUnselected: " + SavedFragment.this.getClass().getCanonicalName());
        if(bannerAd != null) {
            bannerAd.onPause();
        }

        removeSearchFocus();
    }

    /**
     * Hides the keyboard for whichever view holds focus and clears the search box focus;
     * searchView is null-checked because this can run before the view exists.
     */
    private void removeSearchFocus() {
        // Hide keyboard and clear search focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if(searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records a screen view under the app name each time the fragment starts.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Smooth-scrolls back to the first row; does nothing before the list view has been created.
     */
    public void scrollToTop() {
        if(itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }

    }

    /**
     * Runs a new database search on each change, including when the box is cleared, and makes sure
     * the list is visible. Returning false keeps the SearchView's own handling.
     */
    @Override
    public boolean onQueryTextChange(String strValue) {
        Log.v(getClass().getSimpleName(), "Search: " + strValue);
        searchDB();
        itemsListView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Starts an asynchronous search of saved downloads using the search box text (an empty string
     * if the box is missing) and the current sort order. Results come back on searchMusicComplete.
     */
    private void searchDB() {
        final BVActivity activity = (BVActivity) getActivity();

        String strValue = "";
        if(searchView != null) {
            strValue = searchView.getQuery().toString();
        }

        // Skipped when the fragment has no activity, so calls made after detaching start no task.
        if(activity != null) {
            // This fragment is the task's delegate; the 50 and the empty string are passed as
            // given, and strOrder may be null when no sort was chosen.
            new SearchTask(this, activity, SearchTask.SearchType.ST_DOWNLOADS, strValue, 50, "", strOrder).execute("");
        }
    }

    /**
     * Rebuilds both result arrays from scratch and installs a fresh adapter, which also discards
     * the previous adapter's click map. A null result array leaves both lists empty, giving the
     * single placeholder row.
     */
    @Override
    public void searchMusicComplete(JSONArray tracksArray, String strValue) {

        aTracks = new JSONArray();
        aMixtapes = new JSONArray();

        if(tracksArray != null) {
            try {
                for (int i = 0; i < tracksArray.length(); i++) {
                    if(tracksArray.get(i) != null) {
                        // An item counts as a mixtape only when it has track_type and that value
                        // is "1", compared ignoring case; anything else, including a missing
                        // field, goes to the singles list.
                        if(((JSONObject) tracksArray.get(i)).has("track_type") && ((JSONObject) tracksArray.get(i)).getString("track_type").equalsIgnoreCase("1")) {
                            aMixtapes.put(tracksArray.get(i));
                        } else {
                            aTracks.put(tracksArray.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A new adapter per result set is how the list picks up the new arrays; nothing else tells
        // the list the data changed.
        SearchRowAdapter adapter = new SearchRowAdapter(getActivity());
        itemsListView.setAdapter(adapter);
        itemsListView.setOnItemClickListener(this);
    }

    @Override
    public void searchVideosComplete(JSONArray videosArray, String strValue) {

    }

    /**
     * Shows a one-item popup ("Delete") anchored to a row's more button. The type argument follows
     * the track_type convention, with "1" for mixtapes and "0" for singles, and decides how
     * deleteItem removes the entry.
     */
    public void showPopupMenu(View v, final String trackId, final String type) {

        String[] popupMenuItems = new String[] {"Delete"};

        final BVActivity activity = (BVActivity) getActivity();

        final ListPopupWindow popup = new ListPopupWindow(activity);
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, popupMenuItems);
        popup.setAdapter(adapter);
        popup.setAnchorView(v);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        // Fixed popup width in pixels, as given.
        popup.setWidth(300);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch(position) {
                    case 0: {
                        // Deletes first, then searches again so the list is rebuilt without the
                        // removed entry.
                        deleteItem(trackId, type);
                        popup.dismiss();
                        searchDB();
                        break;
                    }
                }
            }
        });
        popup.show();
    }

    /**
     * Offers three sort orders; picking one stores an ORDER BY clause in strOrder and re-runs the
     * search with it.
     */
    public void showOptionsMenu(View v) {

        String[] popupMenuItems = new String[] {getString(R.string.sort_by_release),
                getString(R.string.sort_by_artist), getString(R.string.sort_by_title)};

        final BVActivity activity = (BVActivity) getActivity();

        final ListPopupWindow popup = new ListPopupWindow(activity);
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, popupMenuItems);
        popup.setAdapter(adapter);
        popup.setAnchorView(v);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setWidth(600);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();

                Log.i(getClass().getSimpleName(), "Sort By : " + position);

                // Positions follow the order of popupMenuItems above: 0 is release date (newest
                // first), 1 is artist A to Z, 2 is title A to Z.
                switch (position) {
                    case 0: {
                        strOrder = "Tracks.trackDate DESC";
                        searchDB();
                        break;
                    }
                    case 1: {
                        strOrder = "Tracks.artist ASC";
                        searchDB();
                        break;
                    }
                    case 2: {
                        // This column is not table-qualified, unlike the other two orders.
                        strOrder = "title ASC";
                        searchDB();
                        break;
                    }
                }
            }
        });
        popup.show();
    }

    /**
     * Opens the clicked saved item. The row's metadata comes from the adapter's aObjects map,
     * which only has entries for drawn track and mixtape rows; headers and placeholders return
     * null and the click does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Retrieve item based on position
        Object object = parent.getItemAtPosition(position);

        final BVActivity activity = (BVActivity) getActivity();

        if(object != null) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) object;
                // searchType is the enum stored by getView; it decides which screen opens and
                // which array is handed over.
                SearchTask.SearchType searchType = (SearchTask.SearchType) map.get("searchType");

                switch (searchType) {
                    // Only ST_DOWNLOADS is stored for track rows; ST_MUSIC shares the same branch.
                    case ST_MUSIC:
                    case ST_DOWNLOADS: {
                        // saved singles
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);

                        // The full singles list plus the row's index into it is handed over, so
                        // the player can step through the other saved singles. For example, the
                        // third single row has index 2.
                        FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", aTracks);
                        FeedAccount.getInstance().setSelectionIndex((Integer) map.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedsingles");

                        // The same key and index are also set as the player's own selection,
                        // separate from the browse selection set just above.
                        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
                        FeedAccount.getInstance().setSelectionIndexPlayer((Integer) map.get("index"));

                        // With the mini player flag set to "Y", playback opens in the activity's
                        // mini player; otherwise a full MusicPlayerActivity is started with the
                        // extras below.
                        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                            activity.loadMiniPlayer(true, false);
                        } else {
                            startActivity(new Intent(activity, MusicPlayerActivity.class)
                                    .putExtra("accttype", "")
                                    .putExtra("btnBack", "Favorites")
                                    .putExtra("origin", SavedActivity.class.getSimpleName()));
                        }

                        break;
                    }
                    // Mixtape rows carry an index into aMixtapes, not into the combined list, so
                    // the handed array and the index match.
                    case ST_MIXTAPES: {
                        // saved mixtapes
                        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
                        FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", aMixtapes);
                        FeedAccount.getInstance().setSelectionIndex((Integer) map.get("index"));
                        FeedAccount.getInstance().setJsonKey("savedmixtapes");

                        startActivity(new Intent(activity, MixtapeActivity.class)
                                .putExtra("accttype", "")
                                .putExtra("btnBack", "Favorites")
                                .putExtra("origin", getClass().getSimpleName()));

                        break;
                    }
                    // Uses the video FeedAccount singleton under the key "saved", fed from
                    // aVideos.
                    case ST_VIDEOS: {
                        // videos
                        com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("saved", aVideos);
                        com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) map.get("index"));
                        com.lorrolor.video.FeedAccount.getInstance().setJsonKey("saved");

                        startActivity(new Intent(activity, YoutubeActivity.class));
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the map or starting the screen, such as a missing
                // index, is logged and shown to the user as an alert rather than crashing.
                e.printStackTrace();

                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage("Unable to load this item.  Please try searching again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }

    }

    /**
     * Only logs; the search has already run on each text change. Returning false leaves the
     * SearchView's default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String strValue) {
        Log.v(getClass().getSimpleName(), "Search Clicked: " + strValue);

        return false;
    }

    /**
     * Removes a saved item from the app database and its files from shared storage. Mixtapes (type
     * "1") are removed song by song through the Songs table; anything else is treated as a single
     * download id. Errors are logged and the database is always closed in finally.
     */
    private void deleteItem(String id, String trackType) {
        final BVActivity activity = (BVActivity) getActivity();
        SQLiteDatabase myDatabase = null;
        try {
            myDatabase = activity.openOrCreateDatabase(getResources()
                            .getString(R.string.dbName), Context.MODE_PRIVATE,
                    null);
            // Creates the queue table if it is missing, so the DELETE on it below does not fail on
            // a database where it was never created.
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

            // The rows are deleted first, then the song ids are read again to delete files. This
            // still works because the Songs rows themselves are left in place.
            if (trackType.equalsIgnoreCase("1")) {
                // mixtape; delete all songs within mixtape
                String strDelete = "DELETE from " + "Downloads WHERE downloadId in (select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + strDelete);
                myDatabase.execSQL(strDelete, new Object[] {id});

                strDelete = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";
                Log.i(getClass().getSimpleName(), "SQL: " + strDelete);
                myDatabase.execSQL(strDelete, new Object[] {id});

                String strQuery = "SELECT songId FROM Songs where trackId = ?";
                Log.i(getClass().getSimpleName(), "SQL: " + strQuery);

                // The trackId is bound as a parameter rather than concatenated into the SQL.
                Cursor c = myDatabase.rawQuery(strQuery, new String[] {id});

                // Each song id maps to one mp3 file, named the same way a single's id is.
                while (c.moveToNext()) {
                    deleteMusicFile(c.getString(0));

                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } else {

                // For a single, the download id is the track id itself, so the same id removes the
                // row, the queue entry and the file.
                String strDelete = "DELETE FROM  Downloads where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + strDelete);
                myDatabase.execSQL(strDelete, new Object[] {id});

                strDelete = "DELETE FROM  DownloadsQueue where downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + strDelete);
                myDatabase.execSQL(strDelete, new Object[] {id});

                deleteMusicFile(id);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed here whether or not a statement failed.
            if (myDatabase != null) {
                myDatabase.close();
            }
        }
    }

    /**
     * Deletes the mp3 for one id if it exists. The path is the public Downloads directory, then
     * the app's package name, then the id plus ".mp3"; id "42" gives <Downloads>/<package>/42.mp3.
     * Any error, including a missing activity, is only logged.
     */
    private void deleteMusicFile(String id) {
        try {
            Log.i(getClass().getSimpleName(), "deleteMusicFile: " + id);
            String strFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath() + "/" + getActivity().getPackageName() + "/" + id + ".mp3";
            File file = new File(strFilePath);
            if (file.exists()) {
                Log.v(getClass().getSimpleName(),"Deleted File: " + file.toString());
                // The result of delete is not checked; the log line above is written before the
                // attempt.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs the search only when the mini player flag is "Y"; with the flag off this does
     * nothing.
     */
    public void refreshActivityContent() {
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            searchDB();
        }
    }

    /**
     * Lays out a flat list: a header, the single rows, then a mixtape header and the mixtape rows,
     * with placeholder rows when a section is empty. It reads the fragment's arrays directly, so
     * it stays valid only until the next search replaces them.
     */
    public class SearchRowAdapter extends BaseAdapter {

        /**
         * Click metadata keyed by list position, filled by getView as rows are drawn; positions
         * never drawn, headers and placeholders have no entry.
         */
        private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();

        /**
         * The inflater is cached in the fragment field, so later adapters reuse the first one
         * created.
         */
        public SearchRowAdapter(Activity context) {
            try {
                // Cache the LayoutInflater to avoid asking for a new one each time.
                if (inflater == null) {
                    inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Counts every row getView can produce. Example: 2 singles and 3 mixtapes give 5 items,
         * plus 1 for the top header, plus 1 for the mixtape header, so 7 rows. With no singles and
         * 2 mixtapes: 2, plus the header, plus a "no items" row, plus the mixtape header, so 5.
         */
        @Override
        public int getCount() {
            int n = 0;
            if(aTracks != null) {
                n += aTracks.length();
            }
            if(aMixtapes != null) {
                n += aMixtapes.length();
            }
            if(aVideos != null) {
                n += aVideos.length();
            }

            // With no items at all, the list shows just one placeholder row.
            if(n == 0) {
                return 1;
            }

            // The top header counts here, at position 0.
            n++; // header row

            // An empty singles section still takes one "no items" row under the top header.
            if (aTracks != null && aTracks.length() == 0 ) {
                n++;
            }
            // The mixtape header row is only counted when there are mixtapes.
            if(aMixtapes.length() > 0) {
                n++;
            }

            return n;
        }

        /**
         * Returns the map stored for that position by getView, or null for headers, placeholders
         * and rows not drawn yet.
         */
        @Override
        public Object getItem(int i) {
            if(aObjects != null) {
                return aObjects.get(i);
            }
            else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds each row from the position alone. It inflates a new view every time and records
         * click data in aObjects as a side effect. Positions are shifted down by one for the top
         * header; then singles come first, then the mixtape header, then mixtapes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final BVActivity activity = (BVActivity) getActivity();
            // When all three arrays are null or empty, every position becomes the placeholder row;
            // that matches getCount returning 1.
            if ((aTracks == null || aTracks.length() == 0) && (aMixtapes == null || aMixtapes.length() == 0) && (aVideos == null || aVideos.length() == 0)) {
                v = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
            } else if (position == 0) {
                v = inflater.inflate(R.layout.search_header, parent, false);
                TextView title = (TextView) v.findViewById(R.id.listHeader);
                title.setText(getResources().getString(R.string.savedHeading1));
            } else {
                // minus one for headers position
                position--;
                // From here on, position counts from 0 at the first single. Errors building a row
                // are logged, and the view built so far (or convertView) is returned.
                try {
                    int index = position;
                    Map<String, Object> map = new HashMap<String, Object>();
                    Bitmap bitmap = null;
                    String imgUrl = "";

                    // Singles occupy shifted positions 0 to aTracks.length()-1; their array index
                    // is the shifted position itself.
                    if (position < aTracks.length()) {

                        // load track if available

                        v = inflater.inflate(R.layout.saved_row_music, parent, false);

                        JSONObject jsonObject = aTracks.getJSONObject(index);

                        TextView artistView = (TextView) v.findViewById(R.id.artistTextView);
                        artistView.setText(jsonObject.getString("artist"));

                        TextView titleView = (TextView) v.findViewById(R.id.titleTextView);
                        titleView.setText(jsonObject.getString("title"));

                        imgUrl = jsonObject.getString("artwork_url");

                        // Artwork is looked up first as <id>.jpg in the app's private files, then
                        // in the FeedAccount memory cache by URL, and only then downloaded.
                        File localFile = activity.getFileStreamPath(jsonObject.getString("id") + ".jpg");

                        if(localFile.exists()) {
                            FileInputStream is = null;
                            try {
                                is = new FileInputStream(localFile);
                                bitmap = BitmapFactory.decodeStream(is);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (IOException iox) {
                                    iox.printStackTrace();
                                }
                            }
                        }

                        // A missing or undecodable local file falls back to the cache; a null here
                        // triggers the download further down.
                        if(bitmap == null) {
                            bitmap = FeedAccount.getInstance().getImage(imgUrl);
                        }

                        // index is relative to aTracks, which is what onItemClick hands to the
                        // player together with that array.
                        map.put("index", index);
                        map.put("searchType", SearchTask.SearchType.ST_DOWNLOADS);
                        // Stored under the unshifted list position, since that is what the
                        // ListView passes to getItem on a click.
                        aObjects.put(position + 1, map); // added one back on for header

                        final String trackId = jsonObject.getString("id");

                        ImageView moreButton = (ImageView) v.findViewById(R.id.moreButton);
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(getClass().getSimpleName(), "Show Row Menu");
                                // "0" tells deleteItem to treat the id as a single download.
                                showPopupMenu(v, trackId, "0");
                            }
                        });
                    } else if (position == 0 && (aTracks == null || aTracks.length() == 0)) {
                        // Shifted position 0 with no singles is the "no items" row counted in
                        // getCount.
                        v = inflater.inflate(R.layout.no_search_listing_row_music,
                                parent, false);
                    } else  if (position == aTracks.length() || (aTracks.length() == 0 && position == 1)) {
                        // load mixtape heading
                        v = inflater.inflate(R.layout.search_header, parent, false);
                        // With singles, the mixtape header sits right after them (shifted position
                        // equal to aTracks.length()); with no singles it sits after the
                        // placeholder, at shifted position 1.
                        TextView title = (TextView) v.findViewById(R.id.listHeader);
                        title.setText("Mixtapes/Albums");
                    } else if (position > aTracks.length() && aMixtapes.length() > 0) {
                        // load mixtape if available
                        int tmpCount = aTracks.length();
                        // With no singles, the placeholder row takes the place of a single, so the
                        // offset grows by one.
                        if(tmpCount == 0) {
                            tmpCount++;  // add one due to heading
                        }

                        // Subtracts the rows before the mixtapes plus the mixtape header. With 2
                        // singles, shifted position 3 gives index 3-2-1 = 0; with no singles,
                        // shifted position 2 gives 2-1-1 = 0.
                        index = position-tmpCount-1;

                        v = inflater.inflate(R.layout.saved_row_music, parent, false);

                        JSONObject jsonObject = aMixtapes.getJSONObject(index);

                        TextView artistView = (TextView) v.findViewById(R.id.artistTextView);
                        artistView.setText(jsonObject.getString("artist"));

                        TextView titleView = (TextView) v.findViewById(R.id.titleTextView);
                        titleView.setText(jsonObject.getString("title"));

                        imgUrl = jsonObject.getString("artwork_url");

                        File localFile = activity.getFileStreamPath(jsonObject.getString("id") + ".jpg");

                        if(localFile.exists()) {
                            FileInputStream is = null;
                            try {
                                is = new FileInputStream(localFile);
                                bitmap = BitmapFactory.decodeStream(is);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (IOException iox) {
                                    iox.printStackTrace();
                                }
                            }
                        }

                        if(bitmap == null) {
                            bitmap = FeedAccount.getInstance().getImage(imgUrl);
                        }
                        map.put("index", index);
                        map.put("searchType", SearchTask.SearchType.ST_MIXTAPES);

                        // Key and index follow the same scheme as singles, but the index points
                        // into aMixtapes.
                        aObjects.put(position + 1, map); // added one back on for header

                        final String trackId = jsonObject.getString("id");

                        ImageView moreButton = (ImageView) v.findViewById(R.id.moreButton);
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(getClass().getSimpleName(), "Show Row Menu");
                                // "1" tells deleteItem to delete every song of this mixtape.
                                showPopupMenu(v, trackId, "1");
                            }
                        });

                    } else {
                        // Any other position falls back to a placeholder row.
                        v = inflater.inflate(R.layout.no_search_listing_row_music,
                                parent, false);
                    }

                    // Headers and placeholders leave imgUrl empty, so only item rows reach the
                    // image step.
                    if (imgUrl != null && !imgUrl.equalsIgnoreCase("")) {
                        final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            // Read before the task starts, so the callback can pick the cache that
                            // fits the row type.
                            final SearchTask.SearchType searchType = (SearchTask.SearchType) map.get("searchType");
                            final String strImage = imgUrl;

                            new DownloadImageTask(imageView,
                                    new DownloadImageTask.DownloadImageDelegate() {
                                        @Override
                                        public void imageDownloadFinished(ImageView imageView, Bitmap bitmap) {
                                            // The downloaded bitmap goes into the cache under its
                                            // URL, so the next getView for that row finds it
                                            // without downloading again. Singles and mixtapes
                                            // share the music cache; videos use the video one.
                                            switch (searchType) {
                                                case ST_MUSIC:
                                                case ST_DOWNLOADS: {
                                                    FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                                    break;
                                                }
                                                case ST_MIXTAPES: {
                                                    FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                                    break;
                                                }
                                                case ST_VIDEOS: {
                                                    com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, bitmap);
                                                    break;
                                                }
                                            }
                                        }
                                    }).execute(imgUrl);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return v;
        }

        public boolean areAllItemsSelectable() {
            return false;
        }
    }
}
