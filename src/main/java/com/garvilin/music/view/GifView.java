/*
 * Plays a GIF from a raw resource with Movie, sizes itself to the movie and redraws every frame
 * while playing. mPlayed counts only time spent playing, and mLastDraw is reset on every pause
 * change so the gap is skipped.
 */
package com.garvilin.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 播放 raw 里的 gif 动画, 可暂停; 暂停后再继续从停下的帧接着播。
 */
public class GifView extends View {

	private Movie mMovie;
	private boolean mPaused = false;
	// 已播放的毫秒数, 以及上一次绘制的时间(0 表示重新计时)
	private long mPlayed = 0;
	private long mLastDraw = 0;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie 不能画在硬件加速的画布上
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int rawId) {
		InputStream is = getResources().openRawResource(rawId);
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (Exception e) {
		}
		requestLayout();
		invalidate();
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
		// Zeroing this makes the next draw start a fresh interval instead of adding the paused
		// time.
		mLastDraw = 0;
		invalidate();
	}

	public boolean isPaused() {
		return mPaused;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null && mMovie.width() > 0 && mMovie.height() > 0) {
			setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
					resolveSize(mMovie.height(), heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) return;
		long now = SystemClock.uptimeMillis();
		// Example: with mLastDraw 1000 and now 1016 while playing, mPlayed grows by 16 ms.
		if (!mPaused && mLastDraw != 0) {
			mPlayed += now - mLastDraw;
		}
		mLastDraw = mPaused ? 0 : now;
		int dur = mMovie.duration();
		// This guards the modulo below against a zero duration; with dur 1000, an mPlayed of 2500
		// shows the frame at 500 ms.
		if (dur <= 0) dur = 1000;
		mMovie.setTime((int) (mPlayed % dur));
		mMovie.draw(canvas, 0, 0);
		// Requesting the next frame only while playing keeps a paused view from redrawing over and
		// over.
		if (!mPaused) {
			invalidate();
		}
	}
}
