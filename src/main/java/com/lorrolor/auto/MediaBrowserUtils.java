/*
 * Shared static helpers that drive a MediaSession from a MediaPlayer. HandlePlay publishes a
 * track's metadata and an initial buffering or stopped state. Only when autoPlay is set does it
 * reset the player, load the track's media ID as a URI and prepare it asynchronously. Its
 * listeners then move the session to playing or error and add the duration to the metadata. The
 * current track and a prepared flag live in static fields read through the getters, so they
 * reflect the latest HandlePlay call and its callbacks. Radio tracks also start a metadata
 * retriever and save the station, while other tracks cancel it.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/** Utilities for MediaBrowser functions **/
public class MediaBrowserUtils
	{
	private static MediaMetadata CurrentMedia;
	private static int CurrentMediaIndex;
	/**
	 * Cleared on every HandlePlay that has a player and on player error, and set only in
	 * onPrepared.
	 */
	private static boolean bPrepared;

	public static MediaMetadata GetCurrentMedia()
		{
		return CurrentMedia;
		}

	public static int GetCurrentMediaIndex()
		{
		return CurrentMediaIndex;
		}

	public static boolean isPrepared()
		{
		return bPrepared;
		}

	/** Build PlaybackState */
	public static PlaybackState BuildState(long allowableActions, int state, int currentPos)
		{
		// allowableActions is a bitmask of PlaybackState ACTION_ flags that the session
		// advertises.
		PlaybackState.Builder builder = new PlaybackState.Builder().setActions(allowableActions);
		// PlaybackState requires [playbackSpeed] when setting position
		builder.setState(state, currentPos, 1.0f, SystemClock.elapsedRealtime());
		return builder.build();
		}

	/** Handle MediaController Play */
	public static void HandlePlay(Context context,
	                              MediaSession mediaSession,
	                              MediaPlayer mediaPlayer,
	                              MediaMetadata track,
	                              long allowableActions,
	                              boolean autoPlay)
		{
		// Without a player nothing changes, not even the session metadata or CurrentMedia.
		if(mediaPlayer == null)
			return;

		// Set Playback
		if(autoPlay)
			mediaSession.setPlaybackState(BuildState(allowableActions,
													 PlaybackState.STATE_BUFFERING,
													 (int)mediaPlayer.getCurrentPosition()));
		else
			mediaSession.setPlaybackState(BuildState(allowableActions,
													 PlaybackState.STATE_STOPPED,
													 (int)mediaPlayer.getCurrentPosition()));

		mediaSession.setMetadata(track);
		CurrentMedia = track;

		// Cleared before the early return below, so a track that is only shown as stopped is never
		// reported as prepared.
		bPrepared = false;
		// With autoPlay false the player is not reset or prepared and no listeners are attached;
		// only the session shows the new track as stopped.
		if(!autoPlay)
			return;

		try
			{
			mediaPlayer.reset();
			// The track's media ID is used directly as the stream URI.
			mediaPlayer.setDataSource(context, Uri.parse(track.getDescription().getMediaId()));
			}
		catch(IOException ex)
			{
			Log.e("MediaBrowserUtils", "failed to set data source", ex);
			mediaSession.setPlaybackState(BuildState(allowableActions,
													 PlaybackState.STATE_ERROR,
													 (int)mediaPlayer.getCurrentPosition()));
			return;
			}

		// Verify Internet
		if(!HasInternetConnection(context))
			mediaSession.setPlaybackState(BuildState(allowableActions,
													 PlaybackState.STATE_ERROR,
													 (int)mediaPlayer.getCurrentPosition()));

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
				{
				bPrepared = true;

				// Start media player
				if(autoPlay)
					{
					mediaPlayer.start();
					mediaSession.setPlaybackState(BuildState(allowableActions,
															 PlaybackState.STATE_PLAYING,
															 (int)mediaPlayer.getCurrentPosition()));
					}
				else
					mediaSession.setPlaybackState(BuildState(allowableActions,
															 PlaybackState.STATE_PAUSED,
															 (int)mediaPlayer.getCurrentPosition()));

				// Set new metadata for progress
				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
					{
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent)
						{
						// Radio tracks keep their metadata unchanged; for others the duration is
						// re-published on each buffering callback once the player knows it.
						if(!RadioMediaHelper.IsRadioMetadata(track) && mp.getDuration() > 0)
							{
							MediaMetadata meta = new MediaMetadata.Builder(track)
										.putLong(MediaMetadata.METADATA_KEY_DURATION,
												 mp.getDuration())
										.build();
							mediaSession.setMetadata(meta);
							}
						}
					});
				}
			});

		mediaPlayer.setOnErrorListener(
			new MediaPlayer.OnErrorListener()
				{
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
					{
					bPrepared = false;
					mediaSession.setPlaybackState(BuildState(allowableActions,
															 PlaybackState.STATE_ERROR,
															 (int)mediaPlayer.getCurrentPosition()));
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call its completion listener.
					return true;
					}
				});

		// Drops a buffering listener left from an earlier track, so it cannot overwrite the
		// session metadata with the old track before the new one is prepared.
		mediaPlayer.setOnBufferingUpdateListener(null);
		// Returns at once; onPrepared or onError fires later with the outcome.
		mediaPlayer.prepareAsync();

		// Start station metadata
		if(RadioMediaHelper.IsRadioMetadata(track))
			{
			RadioMediaHelper.StartMetadataRetrieverTask(track.getDescription().getMediaId(), mediaSession);
			RadioMediaHelper.saveCurrentStation(context, track);
			}
		else
			RadioMediaHelper.CancelMetadataRetrieverTask();
		}

	/** Check network status */
	private static boolean HasInternetConnection(Context context)
		{
		// Reports false when the connectivity service is unavailable or there is no active,
		// available and connected network.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null)
			return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isAvailable() && ni.isConnected();
		}

	}
