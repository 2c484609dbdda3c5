/*
 * Makes SeekBar vertical by swapping width and height during measuring and sizing, and by drawing
 * on a canvas rotated by -90 degrees. Touches are handled here rather than by SeekBar: the touch y
 * becomes the progress, and the class's own listener receives start, change and stop events.
 */
package com.garvilin.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的 SeekBar(0..100), 上面大下面小。
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passing the sizes swapped makes SeekBar lay out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the rotation, shifting by the height brings the drawing back inside the view's
		// bounds.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	// 代码里设置进度: 只重画滑块, 不通知监听器
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && mListener != null) {
			mListener.onStartTrackingTouch(this);
		}
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
				|| action == MotionEvent.ACTION_UP) {
			// Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75, and
			// touches above or below the bar are clamped to max or 0.
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			if (progress < 0) progress = 0;
			if (progress > getMax()) progress = getMax();
			setProgress(progress);
			if (mListener != null) {
				mListener.onProgressChanged(this, progress, true);
			}
		}
		if (action == MotionEvent.ACTION_UP && mListener != null) {
			mListener.onStopTrackingTouch(this);
		}
		return true;
	}
}
