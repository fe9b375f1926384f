/*
 * Downloads the currently selected track to a package-named folder under the public Downloads
 * directory, then records it as downloaded in a local database. The constructor starts the
 * delegate's progress indicator, doInBackground reads the track and title or id from the shared
 * FeedAccount singleton, streams the URL to an .mp3 file and optionally saves the album image as a
 * .jpg, and onPostExecute updates the Downloads and DownloadsQueue tables and resets the
 * indicator. The downloadId field is written in the background step and read in onPostExecute, so
 * the two must run in that order on the same instance.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * An AsyncTask whose first string parameter is the track URL; the Boolean result tells
 * onPostExecute whether to record the download or report failure.
 */
public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Used for resources, views, UI-thread toasts, the app's private file storage and the
     * database, so the task depends on this activity for its whole run.
     */
    private Activity activity;
    private Tracker myTracker;
    private DownloadFileTaskDelegate delegate;
    /**
     * Holds the id chosen in doInBackground; onPostExecute stores it in the Downloads table and
     * removes it from DownloadsQueue.
     */
    private String downloadId;

    /**
     * Requires the activity's application to be an AnalyticsApplication, or the cast fails. The
     * delegate's progress indicator is switched on here, on whichever thread builds the task, with
     * resource id 0 while in progress.
     */
    public DownloadFileTask(Activity _activity, DownloadFileTaskDelegate _delegate) {
        AnalyticsApplication application = (AnalyticsApplication) _activity.getApplication();
        myTracker = application.getDefaultTracker();
        activity = _activity;
        delegate = _delegate;
        if (delegate != null) {
            delegate.toggleDownloadProgress(true, 0);
        }
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        File f = null;
        String fName = null;
        try {
            // Only the first URL is used; any further arguments are ignored.
            final String downloadUrl = urls[0];
            in = new BufferedInputStream(new URL(downloadUrl).openStream());
            // Files land in a subfolder named after the activity's package inside the public
            // Downloads directory.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName();
            File directory = new File(path);
            // The return value is ignored, so an existing folder (mkdirs returns false) does not
            // stop the download.
            directory.mkdirs();
            Log.i(getClass().getSimpleName(), "Download Path: " + path);
            // The selection index and account type come from shared singleton state, so they must
            // already point at the track that matches the URL.
            int selectedIndex = FeedAccount.getInstance().getSelectionIndex();
            switch(FeedAccount.getInstance().getAcctType()) {
                case AT_BLOGTALK:
                case AT_MUSICFEED:
                    // Feed items are maps of strings; the title becomes the file name and the guid
                    // the download id.
                    fName = FeedAccount.getInstance().getFeedItems().get(selectedIndex).get("title");
                    downloadId = FeedAccount.getInstance().getFeedItems().get(selectedIndex).get("guid");
                    // Keeps only the digits of the guid, so a guid such as "item-12/34" becomes
                    // "1234". A missing guid makes this throw, which the generic catch turns into
                    // a failed download.
                    downloadId = downloadId.replaceAll("[\\D]", "");
                    break;
                case AT_MUSICFEED2:
                    fName = FeedAccount.getInstance().getFeedItems2().get(selectedIndex).get("title");
                    downloadId = FeedAccount.getInstance().getFeedItems2().get(selectedIndex).get("guid");
                    downloadId = downloadId.replaceAll("[\\D]", "");
                    break;
                case AT_AUDIOMACK:
                    fName = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).optString("id");
                    // The album's own id is replaced by a track's song_id only when the item has a
                    // tracks array longer than the current track index and that track has song_id.
                    // For example, with five tracks and track index 2, tracks[2].song_id is used;
                    // with two tracks the album id stays.
                    if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                case AT_AUDIOMACK2:
                    fName = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                case AT_AUDIOMACK3:
                    fName = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                case AT_AUDIOMACK4:
                    fName = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                case AT_AUDIOMACK5:
                    fName = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                case AT_AUDIOMACK_DICT:
                    // Same album and track rule as the other Audiomack branches, but the array is
                    // looked up by the account's current JSON key.
                    fName = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).optString("id");
                    if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).has("tracks") && FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).optJSONArray("tracks").length() > FeedAccount.getInstance().getTrackIndex()) {
                        if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).has("song_id")) {
                            downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selectedIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()).optString("song_id");
                        }
                    }
                    break;
                default: {
                    // Any other account type reads title and id from getScTrackArray with no
                    // track-level override.
                    fName = FeedAccount.getInstance().getScTrackArray().optJSONObject(selectedIndex).optString("title");
                    downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(selectedIndex).optString("id");
                    break;
                }
            }
            // When the allowSaved string equals "Y" ignoring case, the file is named by
            // downloadId; otherwise the title is used, falling back to "track_" plus the index.
            // For example, index 3 with an empty title gives "track_3".
            final String fileNameWoExt = (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") ? downloadId : ((fName != null) && (fName.length() > 0) ? fName : "track_" + selectedIndex));
            final String fileName = fileNameWoExt + ".mp3";
            f = new File(directory, fileName);
            // A title such as "../x" would resolve outside the download folder, so such names stop
            // the task with an IOException before anything is written.
            if (!isInsideDirectory(directory, f)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            out = new FileOutputStream(f);
            // Copies in 8 KB chunks until read returns -1, writing only the count read, so a final
            // short read of 1200 bytes writes exactly 1200.
            final byte data[] = new byte[8192];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            // The album image is saved only if the activity shows albumImageView with a drawable.
            // It goes to the app's private file storage under the same base name with .jpg,
            // replacing an older file. Errors while saving it are only printed and do not fail the
            // download.
            if (activity.findViewById(R.id.albumImageView) != null) {
                BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.albumImageView)).getDrawable();
                if ( drawable != null ) {
                    FileOutputStream fos = null;
                    Bitmap bitmap = drawable.getBitmap();
                    final File f2 = activity.getFileStreamPath(fileNameWoExt + ".jpg");
                    if (f2.exists()) {
                        f2.delete();
                    }
                    try {
                        fos = new FileOutputStream(f2);
                        // Quality 100 is the highest JPEG setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + fileNameWoExt);
            // The analytics event is sent only after the track was fully copied, labelled with the
            // base file name and categorised by the app name.
            myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Download Song").setLabel(fileNameWoExt).build());
        } catch (IOException e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On success the id is recorded and dequeued; database errors are only printed, so the
        // success toast and trash icon still appear.
        if (result) {
            SQLiteDatabase db = null;
            try {
                db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                // Both tables are created if absent so the insert and delete below work on a fresh
                // database.
                db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
                db.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
                // INSERT OR REPLACE on the primary key means downloading the same id twice leaves
                // one row.
                String SQL = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
                Log.i(getClass().getSimpleName(), "SQL: " + SQL);
                db.execSQL(SQL, new Object[]{downloadId});
                SQL = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
                Log.i(getClass().getSimpleName(), "SQL: " + SQL);
                // Removes the id from the pending queue now that the file exists; a missing row
                // deletes nothing.
                db.execSQL(SQL, new Object[]{downloadId});
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
                    if (delegate != null) {
                        // On success the delegate shows the trash icon; on failure it shows the
                        // download icon again.
                        delegate.toggleDownloadProgress(false, R.drawable.trash_default);
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
                    if (delegate != null) {
                        delegate.toggleDownloadProgress(false, R.drawable.download_default);
                    }
                }
            });
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Adding the
     * separator to the base makes a sibling folder whose name merely begins with the base name
     * fail the test, and the folder itself is not counted as inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Implemented by the screen that shows download state; inProgress is true with resource 0 at
     * start and false with an icon resource when the task ends.
     */
    public interface DownloadFileTaskDelegate {
        void toggleDownloadProgress(boolean inProgress, int resId);
    }
}
