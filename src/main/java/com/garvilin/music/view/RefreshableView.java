/*
 * Adds a hidden header as child 0 above the inflated content, which must be child 1. A downward
 * drag while the content is at its top pulls the header in by half the finger distance. Releasing
 * with the header fully shown pins it in place and sets refreshing, which blocks further pulls
 * until finishRefreshing hides the header again on the UI thread.
 */
package com.garvilin.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新: 第一个内容子控件已到顶时向下拉, 拉出头部并松手后在后台线程里调用 onRefresh()。
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private PullToRefreshListener mListener;
	private TextView header;
	private int headerHeight;
	private int touchSlop;
	private float downY;
	private boolean dragging = false;
	private boolean refreshing = false;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Only the listener is kept, and pulling stays disabled until one is set.
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		header = new TextView(getContext());
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A negative top margin equal to the header height keeps the header just above the visible
		// area.
		lp.topMargin = -headerHeight;
		addView(header, 0, lp);
	}

	private void setHeaderMargin(int margin) {
		LayoutParams lp = (LayoutParams) header.getLayoutParams();
		lp.topMargin = margin;
		header.setLayoutParams(lp);
	}

	// 内容还能向上滚动时不拦截
	private boolean canPull() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return !refreshing && mListener != null && (content == null || !content.canScrollVertically(-1));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move beyond the touch slop is taken from the child, so taps and
			// upward scrolls still reach the content.
			if (ev.getRawY() - downY > touchSlop && canPull()) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getRawY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && dy > touchSlop && canPull()) dragging = true;
			if (dragging) {
				// Example: a 50 dp header at density 2 is 100 px, and a 200 px drag gives -100 +
				// 100 = 0, so the header is fully shown and releasing will refresh.
				int margin = -headerHeight + (int) (Math.max(dy, 0) / 2);
				setHeaderMargin(margin);
				header.setText(margin >= 0 ? "释放立即刷新" : "下拉刷新");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (((LayoutParams) header.getLayoutParams()).topMargin >= 0) {
					refreshing = true;
					setHeaderMargin(0);
					header.setText("正在刷新…");
					// onRefresh runs off the UI thread, so it must not touch views directly and
					// should signal completion through finishRefreshing.
					new Thread(new Runnable() {
						public void run() {
							mListener.onRefresh();
						}
					}).start();
				} else {
					setHeaderMargin(-headerHeight);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// 刷新完成, 可在任意线程调用
	public void finishRefreshing() {
		post(new Runnable() {
			public void run() {
				refreshing = false;
				setHeaderMargin(-headerHeight);
				header.setText("下拉刷新");
			}
		});
	}
}
