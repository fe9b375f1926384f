/*
 * Base activity for screens with an optional mini player in a sliding-up panel. Subclasses set a
 * layout holding the panel and a view with MAIN_LAYOUT_ID, then call initMiniPlayer, which looks
 * up the panel, main content, full player and mini bar and wires the play button and slide
 * listener. loadMiniPlayer then opens the panel. As the panel moves, the slide listener swaps
 * visibility between main content, mini bar and full player. setBlurredBackground places a
 * blurred, darkened copy of a bitmap behind a view.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.renderscript.RenderScript;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.music.PlayPauseView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.google.android.gms.analytics.Tracker;

public class BVActivity extends AppCompatActivity {
	public SlidingUpPanelLayout mMiniPlayer;   //used for sliding UP upon onCreate
	public MusicPlayerFunctions mPlayer;
	protected LinearLayout mainLayout;
	protected LinearLayout playerLayout;
	/**
	 * Assigned at runtime to the content view by subclasses such as AboutActivity, so it can be
	 * found here.
	 */
	protected static final int MAIN_LAYOUT_ID=1996;
	protected Tracker myTracker;
	protected RelativeLayout mMiniView;

	protected void initMiniPlayer(){
		mMiniPlayer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mainLayout = (LinearLayout) findViewById(MAIN_LAYOUT_ID);
		playerLayout = (LinearLayout) findViewById(R.id.playerLayout);
		mMiniView = (RelativeLayout) findViewById(R.id.miniView);
		// mPlayer is created before the layout check, so it exists even when the method returns
		// early.
		mPlayer = new MusicPlayerFunctions(this);
		// Without the main layout, neither the play button nor the slide listener is wired.
		if(mainLayout==null){
			Log.e(getClass().getSimpleName(), "ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
			return;
		}
		
		// The full player starts invisible; the slide listener shows it once the panel is fully
		// expanded.
		if(playerLayout!=null)
			playerLayout.setVisibility(View.INVISIBLE);
		else
			Log.e(getClass().getSimpleName(), "ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
		
		if(findViewById(R.id.bottombar_play)!=null)
			((PlayPauseView) findViewById(R.id.bottombar_play)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Toggles only when the service is prepared and this activity's player is its
					// current delegate; otherwise, for example when another screen's player is the
					// delegate, the current track is loaded through this player.
					if(MediaPlayerService.getInstance().isPrepared() && MediaPlayerService.getInstance().isCurrentDelegate(mPlayer))
						MediaPlayerService.getInstance().togglePlayPause();
					else
						mPlayer.loadCurrentTrack();
				}
			});

		if(mMiniPlayer!=null)
		mMiniPlayer.setPanelSlideListener(new SlideListener());
		
	}
	
	/**
	 * Marks the player open in the service, then after 250 ms finds the panel again. It expands
	 * the panel only when bCollapse is false and the panel is hidden, and collapses it otherwise.
	 * bNewTrack advances to and loads the next track; false only refreshes the shown content.
	 */
	public void loadMiniPlayer(final boolean bNewTrack, final boolean bCollapse){		
		if(FeedAccount.getInstance().getAcctTypePlayer()==null){
			Log.w(getClass().getSimpleName(), "No Acct Type set on player so don't load it");
			return;
		}
		MediaPlayerService.getInstance().setPlayerOpen(true);
		// The Handler binds to the calling thread's Looper, so the caller must be a looper thread
		// such as the main thread.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				mMiniPlayer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
				if(mMiniPlayer!=null){
					if(!bCollapse && mMiniPlayer.getPanelState()==PanelState.HIDDEN)
						mMiniPlayer.setPanelState(PanelState.EXPANDED);
					else
						mMiniPlayer.setPanelState(PanelState.COLLAPSED);
					if(mPlayer!=null){
						mPlayer.initPlayer();
						
						if(bNewTrack){
							mPlayer.setNextTrack(true);
							mPlayer.loadCurrentTrack();
						}
						else
							mPlayer.setPlayerContent();
					}
					else{
						Log.e(getClass().getSimpleName(), "Can't launch Mini Player.  mPlayer is null");
					}
				}
				else
					Log.e(getClass().getSimpleName(), "Can't launch Mini Player.  View not found: R.id.sliding_layout");
			}
		}, 250);//end handler
	}

	public void unloadMiniPlayer(){
		if(mPlayer!=null)
			mPlayer.closeMiniPlayer();
	}
	
	class SlideListener implements SlidingUpPanelLayout.PanelSlideListener{

		public void onPanelSlide(View panel, float slideOffset) {
			Log.i(this.getClass().getSimpleName(), "onPanelSlide, offset " + slideOffset);
			// At offset 0 (collapsed) main content and mini bar show, and between 0 and 1 the mini
			// bar hides. Any other value, such as 1 when fully expanded, hides main content, shows
			// the full player and takes the mini bar out of layout with GONE.
			if(slideOffset==0.0f){
				mainLayout.setVisibility(View.VISIBLE);
				mMiniView.setVisibility(View.VISIBLE);
			}
			else if(slideOffset>0.0f && slideOffset<1.0f)
				mMiniView.setVisibility(View.INVISIBLE);
			else{
				mainLayout.setVisibility(View.INVISIBLE);
				playerLayout.setVisibility(View.VISIBLE);
				mMiniView.setVisibility(View.GONE);
			}
		}

		public void onPanelExpanded(View panel) {
			Log.i(this.getClass().getSimpleName(), "onPanelExpanded");
		}

		public void onPanelCollapsed(View panel) {
			Log.i(this.getClass().getSimpleName(), "onPanelCollapsed");
			mPlayer.moveToolbar(true);
		}

		public void onPanelAnchored(View panel) {
			Log.i(this.getClass().getSimpleName(), "onPanelAnchored");
		}

		public void onPanelHidden(View panel) {
			Log.i(this.getClass().getSimpleName(), "onPanelHidden");
		}
		
	}

	public void refreshActivityContent(){  //override this in subclasses
		Log.i(this.getClass().getSimpleName(), "refreshActivityContent (BVActivity)");
	}
	
	public void setBlurredBackground(Bitmap bmpOrig){
		setBlurredBackground(bmpOrig, mainLayout);
	}

	public void setBlurredBackground(Bitmap bmpOrig, View holder){
		Log.i(getClass().getSimpleName(), "setBlurredBackground: " + (bmpOrig!=null));
		if(bmpOrig==null)
			return;
		
		// A mutable copy lets the blur and the canvas write pixels without touching the caller's
		// bitmap.
		Bitmap blurredBitmap = bmpOrig.copy(bmpOrig.getConfig(), true);
		final int radius = 25;
		RenderScript rs = RenderScript.create(this);
		RSBlurProcessor blurP = new RSBlurProcessor(rs);
		blurredBitmap = blurP.blur(blurredBitmap, radius, 7);
		rs.destroy();
		blurredBitmap = darkenBitmap(blurredBitmap);
		Log.i(getClass().getSimpleName(), "mainLayout: " + mainLayout);
		holder.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
	}
	
	@SuppressWarnings("deprecation")
	private Bitmap darkenBitmap(Bitmap bm){
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint(Color.RED);
		// The multiply color 0x7F7F7F scales each RGB channel by 127/255, about half, and adds
		// nothing: a channel of 200 becomes about 99.
		paint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0x00000000));  
		// The canvas is backed by bm itself, so drawing bm through the filter rewrites its pixels
		// in place and the same object is returned.
		canvas.drawBitmap(bm, new Matrix(), paint);
		
		return bm;
	}
}
