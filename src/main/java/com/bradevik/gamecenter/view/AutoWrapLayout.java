/*
 * Flow layout. onMeasure and onLayout both call place, which walks the visible children left to
 * right with the given spacing and starts a new row when the next child would pass the right
 * padding. Measuring uses place only to get the height; layout uses it to position the children.
 */
package com.bradevik.gamecenter.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行的布局：子视图从左到右排列，一行放不下时换到下一行
 */
public class AutoWrapLayout extends ViewGroup {
	private final int horizontalSpacing;
	private final int verticalSpacing;

	public AutoWrapLayout(Context context, int horizontalSpacing, int verticalSpacing) {
		super(context);
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with no limit, so each reports its natural size and is never
		// squeezed to fit a row.
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With no width limit, every child fits on one row.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(place(width, false), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/**
	 * 按行排列子视图（layout 为 true 时放到位置上），返回需要的高度
	 */
	private int place(int width, boolean layout) {
		int right = width - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The x > left padding test places a child wider than the row alone on its own row,
			// instead of first leaving an empty row. Example: width 300, no padding, spacing 10
			// and widths 100, 100, 100 give x = 0, 110, 220, and since 220 + 100 > 300 the third
			// child wraps.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + verticalSpacing;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(x, y, x + w, y + h);
			}
			x += w + horizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
		// The height is the last row's top plus its tallest child plus the bottom padding.
		return y + rowHeight + getPaddingBottom();
	}
}
