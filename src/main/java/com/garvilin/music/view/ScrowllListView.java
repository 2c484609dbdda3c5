/*
 * Lets a ListView sit inside a ScrollView by measuring it as tall as all its rows need, so the
 * outer view does the scrolling.
 */
package com.garvilin.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 里的 ListView: 高度按全部行计算, 所有行都显示出来。
 */
public class ScrowllListView extends ListView {

	public ScrowllListView(Context context) {
		super(context);
	}

	public ScrowllListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size field of a MeasureSpec holds 30 bits, so MAX_VALUE >> 2 is the largest AT_MOST
		// bound that fits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
