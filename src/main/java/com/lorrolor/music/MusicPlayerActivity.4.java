/*
 * Runs the music player screen: it reacts to playback stopping, shares the current song or
 * mixtape, and shows a strip of up to five track thumbnails that switch playback when tapped. Most
 * of its state lives in the FeedAccount singleton, which holds the account type, selection index
 * and track arrays that this screen reads and rewrites. Search results arrive through
 * searchMusicComplete, are optionally merged with tracks that follow the current selection, and
 * each becomes a thumbnail via addThumbnail. Artwork for sharing and thumbnails is taken from what
 * is already shown or cached, and downloaded only as a fallback.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate,SearchTask.SearchTaskDelegate {

    /**
     * Artwork URL used only when no bitmap can be read from the album image view; null or empty
     * means a share goes out without an image.
     */
    private String strImageURL = null;
	/**
	 * Compared with FeedAccount's track length to decide whether the share button offers a
	 * song-or-mixtape choice; with the default of 1, the choice appears only when the track length
	 * exceeds 1.
	 */
	private int iTrack = 1;
	/**
	 * Set to true just before a thumbnail tap reloads the current track from the newly selected
	 * search array.
	 */
	private boolean bNextTrack = false;
	/**
	 * Fallback id for isDownloaded when it is given a null or empty id.
	 */
	private String currentTrackId = "";
	private String sArtist;
	private String sPermalink;
	private String sTitle;
    /**
     * Starts empty, so searchMusicComplete ignores search results and only backfills until this
     * equals "SavedActivity".
     */
    private String sExtraOrigin = "";

    @Override
    public void trackStopped() {
        Log.i(getClass().getSimpleName(), "trackStopped()");

        ImageButton btnPlayPause = (ImageButton)this.findViewById(R.id.playPauseButton);

        // The resource flag picks between the large circular icon and the flat icon, so the reset
        // matches the layout in use.
        if (this.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            btnPlayPause.setImageResource(R.drawable.play_flat_circle);
        } else {
            btnPlayPause.setImageResource(R.drawable.play_flat);
        }

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Removes the playback notification posted under id 10; the id must match the one used
            // when posting, or the notification stays visible.
            mNotificationManager.cancel(10);
        }

        SeekBar sbPlayer = (SeekBar)this.findViewById(R.id.seekBarPlayer);

        if (sbPlayer != null) {
            // Detaches the seek bar listener so dragging it while stopped does not try to seek in
            // a stopped track.
            sbPlayer.setOnSeekBarChangeListener(null);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.music_player_menu, menu);
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(getClass().getSimpleName(), "Menu Pressed:"+item.getItemId());
	    if (item.getItemId() == android.R.id.home) {
	    	// The home item finishes the activity, but the method still falls through to
	    	// super.onOptionsItemSelected.
	    	finish();
	    }
        
		if (item.getItemId() == R.id.shareButtonMenu) {
			//specify the text to share
			
			//on mixtape apps, we may want to share the song or entire mixtape
			final MusicPlayerActivity activity = this;
			
			// The song-or-mixtape dialog appears only on mixtape-list builds where the track
			// length exceeds iTrack; every other case shares directly in the else branch.
			if (this.getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") && FeedAccount.getInstance().getTrackLength() > iTrack) {
				AlertDialog.Builder builder;
				
				if (Build.VERSION.SDK_INT >= 21) {
					builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(this);
				}

				builder.setTitle("Share Options")
						.setMessage("Would you like to share this song or the entire mixtape?")
						.setNegativeButton("Song",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							String sShareText;
							// The Song option takes its title from the on-screen title view, which
							// is the current song, not from the sTitle field.
							String sTitle = (String)((TextView)findViewById(R.id.titleTextViewPlayer)).getText();
							
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sTitle;
							} else {
								sShareText = sTitle;
							}
							
							Bitmap bmpImage = null;
						
							// If the album view holds a drawable that is not a BitmapDrawable, the
							// cast throws and is caught here, leaving bmpImage null so the URL
							// fallback below is used.
							try {
								ImageView albumImageView = (ImageView) ((Activity)activity).findViewById(R.id.albumImageView);
								if (albumImageView != null) {
									BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
									if (d != null) {
										bmpImage = d.getBitmap();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
														
							// A download happens only when no bitmap was found and a non-empty URL
							// exists; sharing then waits for the download callback, otherwise it
							// runs right away, possibly with a null image.
							if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
								new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(
											ImageView result, Bitmap bmpImage) {
										
										ShareItem shareItem = new ShareItem((Activity)activity);
										shareItem.setArtist(sArtist);
										shareItem.setSong(sTitle);
										// Only the Song option applies the custom caption and its
										// maximum length from resources; the Mixtape and default
										// paths share without it.
										shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
										shareItem.Share(sShareText, sPermalink, bmpImage);
									}
								}).execute(new String[] {strImageURL});
							} else {
								ShareItem shareItem = new ShareItem((Activity)activity);
								shareItem.setArtist(sArtist);
								shareItem.setSong(sTitle);
								shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
								shareItem.Share(sShareText, sPermalink, bmpImage);
							}
						}
					}).setPositiveButton("Mixtape",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Mixtape option uses the sTitle field instead of the on-screen title,
						// prefixed with "artist - " when an artist is set.
						String   sShareText = sTitle;
							
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							
							Bitmap bmpImage = null;
							
							try {
								ImageView albumImageView = (ImageView) ((Activity)activity).findViewById(R.id.albumImageView);
								if (albumImageView != null) {
									BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
									if (d != null) {
										bmpImage = d.getBitmap();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
														
							if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
								// Copied into a final local because the anonymous callback cannot
								// capture the reassigned sShareText.
								final String sShareTextFinal = sShareText;
								new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(
											ImageView result, Bitmap bmpImage) {
										
										ShareItem shareItem = new ShareItem((Activity)activity);
										shareItem.setArtist(sArtist);
										shareItem.setSong(sTitle);
										shareItem.Share(sShareTextFinal, sPermalink, bmpImage);
									}
								}).execute(new String[] {strImageURL});
							} else {
								ShareItem shareItem = new ShareItem((Activity)activity);
								shareItem.setArtist(sArtist);
								shareItem.setSong(sTitle);
								shareItem.Share(sShareText, sPermalink, bmpImage);
							}
					}
				});
				
				builder.show();
			} else {
				String sShareText = sTitle;
				
				if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
					sShareText = sArtist + " - " + sShareText;
				}
				
				// For live-stream accounts the text is rebuilt from the title view; when it
				// differs from sTitle it becomes, for example, "#np Song A on Station" for title
				// "Song A" and sTitle "Station".
				if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE) {
					TextView title = (TextView)this.findViewById(R.id.titleTextViewPlayer);
					if (title != null) {
						sShareText = (String)title.getText();
						
						if (!sShareText.equalsIgnoreCase(sTitle)) {
							sShareText = "#np " + (String)title.getText() + " on " + sTitle;
						}
					}
				}
					
				Bitmap bmpImage = null;
				
				try {
					ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
					if (albumImageView != null) {
						BitmapDrawable d = (BitmapDrawable)albumImageView.getDrawable();
						if (d != null) {
							bmpImage = d.getBitmap();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
											
				if (bmpImage == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
					final String sShareTextFinal = sShareText;
					new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
						@Override
						public void imageDownloadFinished(
								ImageView result, Bitmap bmpImage) {
							
							ShareItem shareItem = new ShareItem((Activity)activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.Share(sShareTextFinal, sPermalink, bmpImage);
						}
					}).execute(new String[] {strImageURL});
				} else {
					ShareItem shareItem = new ShareItem((Activity)activity);
					shareItem.setArtist(sArtist);
					shareItem.setSong(sTitle);
					shareItem.Share(sShareText, sPermalink, bmpImage);
				}
			}
		}
		
	    return super.onOptionsItemSelected(item);
	}
		
	@Override
	public void onBackPressed() {
        Log.i(getClass().getSimpleName(), "onBackPressed()");
        
        super.onBackPressed();
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
	 * when the resource id is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		
		int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0) {
			result = this.getResources().getDimensionPixelSize(resourceId);
		}
		
	    return result;
	}
	
	
	/**
	 * Hides the retry button before reloading the track, so it is not pressed again while the load
	 * runs.
	 */
	public void retryButton_onclick(View view) {
		Button retryButton = (Button)this.findViewById(R.id.retryButton);
		
		retryButton.setVisibility(View.INVISIBLE);
		
		loadCurrentTrack();
	}
	
	/**
	 * Builds one square thumbnail, adds it to the search strip, and fills it from the cached file
	 * or by download; if "artwork_url" or "id" is missing, getString throws before any view is
	 * added and the outer catch skips the track.
	 */
	private void addThumbnail(JSONObject trackObject,final int searchIndex,final JSONArray searchArray) {
		try {
			String sArtworkURL = trackObject.getString("artwork_url");
			String trackId = trackObject.getString("id");
			
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Each of five slots gets a fifth of the screen width; on a 1080-pixel screen the slot
			// is 216, padding is (int)17.28 = 17 and the image size is (int)198.72 = 198.
			int thumbSpace = dm.widthPixels / 5;
			int iPadding = (int)((double)thumbSpace * 0.08);
			int iThumbSize = (int)((double)thumbSpace * 0.92);
			
			Log.i(this.getClass().getSimpleName(), "Screen Width: " + dm.widthPixels);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Image Width: " + iThumbSize);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Padding Width: " + iPadding);
			
			ImageView thumbnailImageView = new ImageView(this);
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					iThumbSize, iThumbSize);
			thumbnailImageView.setLayoutParams(params);
			// The horizontal padding lies inside the square layout size, so the visible image is
			// narrower than iThumbSize.
			thumbnailImageView.setPadding(iPadding, 0, iPadding, 0);
			
			int identifier = R.drawable.default_album;
			
			// A default album drawable is shown as a placeholder until the cached or downloaded
			// artwork replaces it.
			thumbnailImageView.setImageDrawable(ContextCompat.getDrawable(this, identifier));
			
			thumbnailImageView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// A tap points FeedAccount at the tapped item's array under the
					// "search_player" key with the item's index, so the next load plays from that
					// array instead of the original feed.
					Log.i(getClass().getSimpleName(), "Image Clicked: " + trackId);
					
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", searchArray);
					FeedAccount.getInstance().setSelectionIndex(searchIndex);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
						
					bNextTrack = true;
					loadCurrentTrack();
				}
			});
			
			LinearLayout searchLayout = (LinearLayout)findViewById(R.id.layoutSearch);
			searchLayout.addView(thumbnailImageView);
			
			// use the cached artwork if present, otherwise download it
			File imgFile = getFileStreamPath(trackId + ".jpg");
			boolean bFileLoaded = false;
			
			if(imgFile.exists()) {
				FileInputStream inputStream = null;
				
				try{
					inputStream = new FileInputStream(imgFile);
					Bitmap bm = BitmapFactory.decodeStream(inputStream);
					thumbnailImageView.setImageBitmap(bm);
					bFileLoaded = true;
				} catch(OutOfMemoryError e) {
		            e.printStackTrace();
		        } catch (IOException e1) {
					e1.printStackTrace();
				}
				finally
				{ 
						if(inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
		        }
			}
			
			// The delegate callback is empty, so the download task is relied on to place the
			// bitmap into the passed image view.
			if (!bFileLoaded) {
				new DownloadImageTask(thumbnailImageView,new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView result,
							Bitmap bitmap) {
					}					
				}).execute(new String[] {sArtworkURL});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	public void searchMusicComplete(JSONArray search_array,String search_query) {
		if (search_array == null) {
			return;
		}
		
		LinearLayout searchLayout = (LinearLayout)findViewById(R.id.layoutSearch);
		searchLayout.removeAllViews();
		
		int iThumbCount;
		
		// Search results are used only when opened from SavedActivity and the network is online;
		// otherwise the array is replaced with an empty one so only backfilled tracks are shown.
		if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(this)) {
			// iThumbCount advances even for items missing "id" or "artwork_url", so skipped
			// results still use up one of the five slots.
			for(iThumbCount = 0; iThumbCount < search_array.length() && iThumbCount < 5; iThumbCount++) {
				try {
					JSONObject trackObject = search_array.getJSONObject(iThumbCount);
					
					if (trackObject.has("id") && trackObject.has("artwork_url")) {
						addThumbnail(trackObject,iThumbCount,search_array);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			search_array = new JSONArray();
			iThumbCount = 0;
		}
		
		//backfill with current items
		if (iThumbCount < 5) {			
			int searchIndex = FeedAccount.getInstance().getSelectionIndex();
			
			JSONArray jsonArray = this.getCurrentTrackArray();

			// Account types with no track array (getCurrentTrackArray returns null) end the
			// backfill, leaving only the search thumbnails.
			if (jsonArray == null) {
				return;
			}
			
			for(; iThumbCount < 5; iThumbCount++) {
				searchIndex++;
				
				try {
					if (searchIndex >= jsonArray.length()) {
						searchIndex = 0;
					}
					
					JSONObject trackObject = jsonArray.getJSONObject(searchIndex);
					
					if (trackObject.has("id") && trackObject.has("artwork_url")) {
						// Tracks already in the strip are skipped but still use up a slot, so a
						// short track list can show fewer than five thumbnails.
						if (!this.isTrackIncluded(trackObject, search_array)) {
							search_array.put(trackObject);
							// The index passed is the track's position in the combined array,
							// which is the array a tap hands to FeedAccount.
							addThumbnail(trackObject,search_array.length() - 1,search_array);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Compares "id" values case-insensitively and stops at the first match; any JSON error,
	 * including a missing "id" on either side, ends the search and returns whatever was found
	 * before it, normally false.
	 */
	public boolean isTrackIncluded(JSONObject object,JSONArray objects) {
		if (object == null || objects == null) {
			return false;
		}
		
		boolean bResult = false;
		
		try {
			String sTrackId = object.getString("id");
			
			if (sTrackId != null) {
				for(int i = 0; i < objects.length(); i++) {
					JSONObject currentObject = objects.getJSONObject(i);
					
					if (currentObject != null) {
						if (sTrackId.equalsIgnoreCase(currentObject.getString("id"))) {
							bResult = true;
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Maps the current account type to its track array in FeedAccount; types not listed, such as
	 * live streams, give null.
	 */
	private JSONArray getCurrentTrackArray() {
		JSONArray returnArray = null;
		
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_AUDIOMACK:
				returnArray = FeedAccount.getInstance().getAmTrackArray();
			
				break;
			case AT_AUDIOMACK2:
				returnArray = FeedAccount.getInstance().getAmTrackArray2();
				
				break;
			case AT_AUDIOMACK3:
				returnArray = FeedAccount.getInstance().getAmTrackArray3();
				
				break;
			case AT_AUDIOMACK4:
				returnArray = FeedAccount.getInstance().getAmTrackArray4();
				
				break;
			case AT_AUDIOMACK5:
				returnArray = FeedAccount.getInstance().getAmTrackArray5();
				
				break;
			case AT_SOUNDCLOUD:
				returnArray = FeedAccount.getInstance().getScTrackArray();
	
				break; 
			case AT_AUDIOMACK_DICT:
				String sSavedKey = FeedAccount.getInstance().getJsonKey();
				returnArray = FeedAccount.getInstance().getAmTrackArrayDict(sSavedKey);
				
				break;
			// JSON-feed tracks are kept in the same dictionary store as AT_AUDIOMACK_DICT, keyed
			// by the feed URL instead of a saved key.
			case AT_JSONFEED:
				String sFeedUrl = FeedAccount.getInstance().getFeedURL();
				returnArray = FeedAccount.getInstance().getAmTrackArrayDict(sFeedUrl);
				
				break;	
		}
		
		return returnArray;
	}
	
	/**
	 * Checks whether a Downloads row exists for the id, using currentTrackId when the argument is
	 * null or empty.
	 */
	private boolean isDownloaded(String sTrackId) {		
		if (sTrackId == null || sTrackId.equalsIgnoreCase("")) {
			sTrackId = currentTrackId;
		}
		
		boolean bDownloaded = false;
		SQLiteDatabase mydatabase = null;

		try {
			// The database is opened per call and closed in the finally block, so no handle is
			// kept between checks.
			mydatabase = this.openOrCreateDatabase(this.getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String strSQL = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(this.getClass().getSimpleName(),"SQL: " + strSQL);
			// The id is passed as a bound argument rather than concatenated into the SQL string.
			Cursor c = mydatabase.rawQuery(strSQL, new String[] {String.valueOf(sTrackId)});

			// Any matching row counts as downloaded; failures of any kind are caught and logged,
			// and the method then returns false.
			if (c != null && c.getCount() > 0) {
				bDownloaded = true; 
			}
			
			if (!c.isClosed()) {
				c.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mydatabase != null) {
				mydatabase.close();
			}			
		}
		
		Log.i(this.getClass().getSimpleName(), "isDownloaded (trackid = " + sTrackId + "): " + bDownloaded);
		
		return bDownloaded;
	}
	
	/**
	 * Asks for confirmation first; only the Delete button calls deleteItem, and Cancel just closes
	 * the dialog.
	 */
	private void promptDelete() {
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Delete Song")
				.setMessage("Are you sure you want to delete this song?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) { 
		    	    	deleteItem();
		    	    }
		    	})
		    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) { 
		    	    }
		    	}).show();
	}
}
