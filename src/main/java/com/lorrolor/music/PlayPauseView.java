/*
 * Draws a round play/pause control centred in the padded area and sized to its shorter side.
 * setPlaying changes one flag, sets the accessibility description to "Pause" while playing and
 * "Play" otherwise, and asks for a redraw. onDraw reads that flag to choose the glyph.
 */
package com.lorrolor.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mini player's play/pause button: a dark disc with a white triangle while paused and two
 * white bars while playing. MusicPlayerFunctions switches it with setPlaying.
 */
public class PlayPauseView extends View {
	private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused for every triangle, so it is reset before each use to keep earlier contours from
	 * piling up.
	 */
	private final Path path = new Path();
	/**
	 * Starts false, which matches the "Play" description the constructor sets.
	 */
	private boolean bPlaying = false;

	public PlayPauseView(Context context) {
		this(context, null);
	}

	public PlayPauseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		discPaint.setColor(Color.parseColor("#333333"));
		glyphPaint.setColor(Color.WHITE);
		setClickable(true);
		setContentDescription("Play");
	}

	public void setPlaying(boolean playing) {
		// An unchanged state returns early, so repeated calls cause no redraw.
		if (bPlaying == playing) {
			return;
		}
		bPlaying = playing;
		setContentDescription(playing ? "Pause" : "Play");
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(w, h);
		// Zero or negative while the view is unmeasured or when padding takes the whole size, and
		// nothing is drawn then.
		if (size <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float r = size / 2f;
		canvas.drawCircle(cx, cy, r, discPaint);
		// The glyph's half-extent is 45% of the radius: r = 40 gives g = 18, a 36-wide box.
		float g = r * 0.45f;
		if (bPlaying) {
			// Each bar is 60% of g wide. With g = 18, two 10.8-wide bars leave a 14.4 gap inside
			// the 36-wide box.
			float bar = g * 0.6f;
			canvas.drawRect(cx - g, cy - g, cx - g + bar, cy + g, glyphPaint);
			canvas.drawRect(cx + g - bar, cy - g, cx + g, cy + g, glyphPaint);
		} else {
			path.reset();
			// The back edge sits 0.7g left of centre and the tip g right of it, so the triangle is
			// 1.7g wide and 2g tall.
			path.moveTo(cx - g * 0.7f, cy - g);
			path.lineTo(cx + g, cy);
			path.lineTo(cx - g * 0.7f, cy + g);
			path.close();
			canvas.drawPath(path, glyphPaint);
		}
	}
}
