/*
 * GridView that always asks for the full height of its content.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 放在列表行里的分类格子：按全部内容的高度显示，不在行内滚动
 */
public class QqlsortGridView extends GridView {

	public QqlsortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold in its 30 size bits.
		// With AT_MOST the grid measures every row and takes their total height.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
