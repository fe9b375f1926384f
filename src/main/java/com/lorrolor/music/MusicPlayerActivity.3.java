/*
 * Plays the tracks of whatever feed FeedAccount currently holds, using the shared
 * MediaPlayerService singleton for playback. The position is FeedAccount's selection index plus
 * iTrack, a 1-based part counter within one selection. nextTrack and previousTrack move that
 * position, refresh the arrow images and call loadCurrentTrack. The service reports back through
 * the delegate callbacks: trackStartedPlaying dismisses the loading dialog and starts the
 * once-a-second seek bar loop, trackEndedPlaying advances automatically, and trackError resets
 * playback. Every navigation method works out the track count from the account type with the same
 * switch, so a new account type must be added to each of those switches.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.util.Map;
import org.json.JSONObject;

/**
 * Acts as the delegate for both media service and SearchTask callbacks. Playback state that
 * outlives this screen lives in the FeedAccount and MediaPlayerService singletons, not in fields
 * of this instance.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {

    /**
     * Starts at 1. nextTrack compares it with the account's track length to choose between the
     * next part and the next selection. previousTrack only leaves the current selection once this
     * is back at 1.
     */
    private int iTrack = 1;                 // current track/part being played (within container)
    /**
     * Set to true by both nextTrack and previousTrack before each load.
     */
    private boolean bNextTrack = false;
    /**
     * While true, nextTrack never takes the branch that restarts the current selection at part 1,
     * even with repeat on.
     */
    private boolean bIgnoreRepeat = false;
    /**
     * Destroyed in onDestroy when it is non-null.
     */
    private WebView mWebMixcloud;   // mixcloud player
    private Tracker myTracker;

    public void onStop() {
        super.onStop();
    }

    /**
     * Tears down in order: the web player, the loading dialog, the notification with id 10, then
     * stops and resets the shared player so audio does not go on after this screen is gone. Id 10
     * is the same notification id cancelled in trackPaused, trackEndedPlaying and trackError.
     */
    public void onDestroy() {
        Log.i(this.getClass().getSimpleName(), "onDestroy()");

        super.onDestroy();

        if (mWebMixcloud != null) {
            mWebMixcloud.destroy();
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(10);

        MediaPlayerService.getInstance().stop();
        MediaPlayerService.getInstance().reset();
    }

    /**
     * Sends a screen view under the app's name on every resume; it is skipped while no tracker is
     * set.
     */
    public void onResume() {
        super.onResume();

        if (myTracker != null) {
            myTracker.setScreenName(getResources().getString(R.string.app_name));
            myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Static, so the repeat setting is shared by every instance of this activity and survives the
     * activity being recreated, for as long as the process lives.
     */
    private static boolean repeat;
    /**
     * Dismissed by trackStartedPlaying and trackError without a null check, so it must exist
     * before the service can report start or error.
     */
    private ProgressDialog loadingDialog;
    /**
     * updateSeekBarProgress posts its next run here, so it must be set before playback reports a
     * start.
     */
    private Handler handler;

    /**
     * Advances playback. It moves to the next part of the current selection while parts remain,
     * otherwise to another selection. With repeat on it wraps to the first selection; with repeat
     * off it returns without any change at the end of the list.
     */
    public void nextTrack() {
        int iNumTracks = 0;
        // The part count defaults to 1, so feed and SoundCloud-style accounts, which set no part
        // count here, always move on to another selection.
        int iMaxTracks = 1;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        bNextTrack = true;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // The current selection has no parts left once iTrack reaches the track length, for
        // example iTrack 3 of 3, or 1 under the default of 1. With repeat on, not ignored, and a
        // selection other than the last, the first branch sets iTrack back to 1 and keeps the same
        // index, so the same selection plays again from its first part.
        if (iMaxTracks <= iTrack) {
            // no more parts
            if (!(bIgnoreRepeat) && !(flatIndex == iNumTracks - 1) && repeat) {
                // repeat first part
                iTrack = 1;

                if (iMaxTracks > 0) {
                    bNextTrack = true;
                }
            } else {
                // This is reached when the selection is the last one, repeat is off, or repeat is
                // ignored. With 5 selections, index 4 with repeat off returns, index 4 with repeat
                // on wraps to 0, and index 2 moves to index 3 at part 1.
                if (!(flatIndex == iNumTracks - 1) || !repeat) {
                    if ((flatIndex == iNumTracks - 1 && !repeat)) {
                        return; // end of tracks
                    } else if (flatIndex < iNumTracks) {
                        flatIndex++;
                        iTrack = 1;
                    }
                } else {
                    // play first track
                    flatIndex = 0;
                }
            }
        } else {
            // Parts remain, so the selection stays the same and only the part moves on; for
            // example, part 1 of 3 becomes part 2.
            iTrack++;
            bNextTrack = true;
        }

        // updatePreviousForwardButtons reads the index back from FeedAccount, so the new index has
        // to be stored before it runs.
        FeedAccount.getInstance().setSelectionIndex(flatIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Works like nextTrack in reverse. It steps back one part while iTrack is above 1, otherwise
     * to the previous selection. At index 0 it returns, unless repeat is on, in which case it
     * wraps to the last selection. No part count is read here, because stepping back never goes
     * below part 1.
     */
    public void previousTrack() {
        int iNumTracks = 0;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        bNextTrack = true;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // For example, part 3 becomes part 2 and the selection index stays unchanged.
        if (iTrack > 1) {
            // go back one part
            iTrack--;
            bNextTrack = true;
        } else {
            // at start
            if (!(flatIndex == 0) || !repeat) {
                if ((flatIndex == 0 && !repeat)) {
                    return; // start of list
                } else if (flatIndex > 0) {
                    flatIndex--;
                }
            } else {
                // go to last track
                flatIndex = iNumTracks - 1;
            }
        }

        FeedAccount.getInstance().setSelectionIndex(flatIndex);
        updatePreviousForwardButtons();
        loadCurrentTrack();
    }

    /**
     * Shows the dimmed arrow images in exactly the cases where the matching navigation method
     * would return without moving. Only the images change; taps on the buttons are not blocked
     * here.
     */
    public void updatePreviousForwardButtons() {
        int iNumTracks = 0;
        int iMaxTracks = 1;
        int flatIndex = FeedAccount.getInstance().getSelectionIndex();

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                iMaxTracks = FeedAccount.getInstance().getTrackLength();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // Forward is dimmed only on the last part of the last selection with repeat off, for
        // example index 4 of 5 at part 1 of 1, which is the case where nextTrack returns.
        if ((flatIndex == iNumTracks - 1 && iTrack >= iMaxTracks && !repeat))
            ((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
        else
            ((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);

        // Back is dimmed only at index 0, part 1, with repeat off, which is the same case where
        // previousTrack returns.
        if ((flatIndex == 0 && iTrack == 1 && !repeat))
            ((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
        else
            ((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
    }

    /**
     * Turns the player position into a 0-100 seek bar value and an m:ss elapsed label, then posts
     * itself again one second later. The loop ends the first time the player reports not playing,
     * so trackStartedPlaying or a seek has to call this again to restart it.
     */
    public void updateSeekBarProgress() {
        if (MediaPlayerService.getInstance().isPlaying()) {
            long currentPositionSeconds = MediaPlayerService.getInstance().getCurrentPosition() / 1000;
            long minutes = currentPositionSeconds / 60;

            // Both position and duration are cut to whole seconds first. For example, 90 s into a
            // 240 s track gives 90/240*100 = 37.5, which becomes 37.
            int progress = (int) (((double) currentPositionSeconds / (double) (MediaPlayerService.getInstance().getDuration() / 1000)) * 100);

            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            if (seekBar != null) {
                seekBar.setProgress(progress);
            }

            // The seconds are zero-padded, so 65 s is shown as 1:05 rather than 1:5.
            long seconds = currentPositionSeconds % 60;
            TextView timeElapsedTextView = (TextView) findViewById(R.id.timeElapsedTextView);
            timeElapsedTextView.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

            Runnable runnable = new Runnable() {
                public void run() {
                    updateSeekBarProgress();
                }
            };
            // Every call posts its own follow-up run on handler.
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Called by the service when playback begins. It clears the loading dialog, shows the pause
     * image, reads a title for the current entry, shows the duration, starts the progress loop and
     * attaches the seek listener.
     */
    @Override
    public void trackStartedPlaying() {
        Log.println(Log.INFO, getClass().getSimpleName(), "trackStatedPlaying()");

        loadingDialog.dismiss();

        ImageButton imageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (imageButton != null) {
            // A bMusicPlayerLarge value of Y selects the circular image set; the same check
            // appears wherever the play or pause image is set.
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                imageButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                imageButton.setImageResource(R.drawable.pause_flat);
            }
        }

        // bSkipNotification ends up true when no title can be read for the selected entry, and the
        // notification step below is then skipped.
        String trackTitle = "";
        boolean bSkipNotification = false;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                trackTitle = FeedAccount.getInstance().getFeedItems().get(FeedAccount.getInstance().getSelectionIndex()).get("title");
                break;
            case AT_MUSICFEED2:
                trackTitle = FeedAccount.getInstance().getFeedItems2().get(FeedAccount.getInstance().getSelectionIndex()).get("title");
                break;
            case AT_AUDIOMACK:
                // The flag is set first and cleared only after the title is read. A missing entry,
                // for which optJSONObject gives null, or a missing title therefore leaves it set.
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            case AT_AUDIOMACK2:
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            case AT_AUDIOMACK3:
                bSkipNotification = true;

                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            // Because of the fall-through, the title that remains is the one read from
            // getAmTrackArray5 at the same index, and a failure in either lookup sets
            // bSkipNotification.
            case AT_AUDIOMACK4: {
                JSONObject trackObject = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(FeedAccount.getInstance().getSelectionIndex());
                try {
                    trackTitle = trackObject.getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
            }
            // falls through to the AT_AUDIOMACK5 lookup
            case AT_AUDIOMACK5:
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
                break;
            case AT_AUDIOMACK_DICT:
                bSkipNotification = true;
                try {
                    trackTitle = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                } catch (Exception e) {
                }
                break;
            // The title is fixed as Listen Live whether or not the lookup succeeds; only the skip
            // flag depends on the lookup.
            case AT_JSONFEED:
                bSkipNotification = true;
                try {
                    // only checks that the entry has a title; the display title stays "Listen Live"
                    FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(FeedAccount.getInstance().getSelectionIndex()).getString("title");
                    bSkipNotification = false;
                    trackTitle = "Listen Live";
                } catch (Exception e) {
                    trackTitle = "Listen Live";
                }
                break;
            case AT_SOUNDCLOUD: {
                JSONObject trackObject = FeedAccount.getInstance().getScTrackArray().optJSONObject(FeedAccount.getInstance().getSelectionIndex());
                try {
                    trackTitle = trackObject.getString("title");
                } catch (Exception e) {
                    bSkipNotification = true;
                }
                break;
            }
            // Listen live and Mixcloud use fixed labels and never set the skip flag.
            case AT_LISTENLIVE:
                trackTitle = "Listen Live";
                break;
            case AT_MIXCLOUD:
                trackTitle = "Mixes";
                break;
        }

        Log.i(this.getClass().getSimpleName(), "Track Duration: " + MediaPlayerService.getInstance().getDuration());
        // updateDuration ignores durations of zero or less, so the time-left label keeps its
        // earlier text when the length is not known.
        updateDuration(MediaPlayerService.getInstance().getDuration());

        if (!(bSkipNotification)) {
            ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
            // Without the album view the method returns here, which also skips the progress loop
            // and the seek listener set up below.
            if (albumImageView == null) {
                return;
            }

            // build notification
            Bitmap bm = ((BitmapDrawable) albumImageView.getDrawable()).getBitmap();
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                bm = Bitmap.createScaledBitmap(bm, 100, 100, false);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(bm)
                            .setContentTitle(trackTitle)
                            .setContentText(getResources().getString(R.string.app_name))
                            .setOngoing(true);
            // Tapping the notification opens MainActivity with the same action and category a
            // launcher uses.
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        // Starts the once-a-second progress loop for the track that has just started.
        updateSeekBarProgress();

        // Listen live streams get no seek listener.
        if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Seeks only once the service reports that it is prepared.
                        if (MediaPlayerService.getInstance().isPrepared()) {
                            // Maps the 0-100 bar position back to milliseconds; for example, 50 on
                            // a 240000 ms track seeks to 120000.
                            int newSeekTime = (int) (((float) progress / (float) 100) * MediaPlayerService.getInstance().getDuration());
                            MediaPlayerService.getInstance().seekTo(newSeekTime);
                            updateSeekBarProgress();
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // If playback has already stopped by the time this runs, the button goes back to the play
        // image.
        if (!(MediaPlayerService.getInstance().isPlaying())) {
            if (imageButton != null) {
                if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                    imageButton.setImageResource(R.drawable.play_flat_circle);
                } else {
                    imageButton.setImageResource(R.drawable.play_flat);
                }
            }
        }
    }

    /**
     * Shows the play image and removes notification 10. It also replaces the seek listener with
     * one whose guard accepts a paused current selection as well as a playing one, so the user can
     * still seek while paused. The progress loop stops by itself because the player is no longer
     * playing.
     */
    @Override
    public void trackPaused() {
        ImageButton playPauseImageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseImageButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseImageButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(10);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar == null) {
            return;
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
                        int newSeekTime = (int) (((float) progress / (float) 100) * MediaPlayerService.getInstance().getDuration());
                        MediaPlayerService.getInstance().seekTo(newSeekTime);
                        updateSeekBarProgress();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The buffering percent from the service is shown as the seek bar's secondary progress, on the
     * same 0-100 scale used for playback progress.
     */
    public void trackUpdated(int percent) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setSecondaryProgress(percent);
        }
    }

    /**
     * Writes the total length, given in milliseconds, as m:ss; for example, 245000 ms is 245 s and
     * is shown as 4:05.
     */
    public void updateDuration(long duration) {
        if (duration <= 0) {
            return;
        }

        long durationSeconds = duration / 1000;
        long seconds = durationSeconds % 60;

        long minutes = durationSeconds / 60;

        if (findViewById(R.id.timeLeftTextView) != null)
            ((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
    }

    /**
     * Returns at once when the service's track index is negative, which trackError sets to -1, so
     * an end event after an error does not advance. Otherwise it resets the play image, removes
     * notification 10 and moves on through nextTrack.
     */
    @Override
    public void trackEndedPlaying() {
        if (MediaPlayerService.getInstance().getTrackIndex() < 0) {
            return;
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            imageButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            imageButton.setImageResource(R.drawable.play_flat);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(10);

        int flatIndex = FeedAccount.getInstance().getSelectionIndex();
        int iNumTracks = 0;

        switch (FeedAccount.getInstance().getAcctType()) {
            case AT_MUSICFEED:
            case AT_BLOGTALK:
                iNumTracks = FeedAccount.getInstance().getFeedItems().size();
                break;
            case AT_MUSICFEED2:
                iNumTracks = FeedAccount.getInstance().getFeedItems2().size();
                break;
            case AT_AUDIOMACK:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray().length();
                break;
            case AT_AUDIOMACK2:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray2().length();
                break;
            case AT_AUDIOMACK3:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray3().length();
                break;
            case AT_AUDIOMACK4:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray4().length();
                break;
            case AT_AUDIOMACK5:
                iNumTracks = FeedAccount.getInstance().getAmTrackArray5().length();
                break;
            case AT_AUDIOMACK_DICT:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                break;
            case AT_JSONFEED:
                iNumTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                break;
            default:
                iNumTracks = FeedAccount.getInstance().getScTrackArray().length();
                break;
        }

        // At the last selection with repeat off, nextTrack returns without loading anything, so
        // the bar is reset to 0 here to show that playback has finished.
        if ((flatIndex == iNumTracks - 1 && !repeat)) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
            seekBar.setProgress(0);
        }

        nextTrack();
    }

    /**
     * Cancels notification 10, resets the player and shows the what, extra and extra2 values in an
     * alert. After that it dismisses the loading dialog and sets the service's track index to -1.
     */
    @Override
    public void trackError(int what, int extra, String extra2) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(10);
        }

        try {
            MediaPlayerService.getInstance().reset();
            final MusicPlayerActivity activity = this;
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "/" + extra2 + "). \n\nPlease try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the alert finishes the screen for every account type except
                            // listen live, which stays open.
                            if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog.dismiss();
        // A value of -1 makes trackEndedPlaying ignore end events until a new track index is set.
        MediaPlayerService.getInstance().setTrackIndex(-1);
    }

}
