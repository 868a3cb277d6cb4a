/*
 * ViewPager meant to sit inside a list header. On touch-down it stops its parents from
 * intercepting, so horizontal drags stay with the pager. A release within touch slop of the down
 * point counts as a tap and is reported to OnSingleTouchListener.
 */
package com.bradevik.gamecenter.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 放在列表头部的广告翻页：自己处理横向滑动，并把单击报告给监听器
 */
public class ChildViewPager extends ViewPager {

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener onSingleTouchListener;
	private float downX, downY;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Without this call the enclosing list could take over the gesture as a vertical
			// scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Movement on both axes must stay under the scaled slop, so a short swipe is not
			// reported as a tap.
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
					&& onSingleTouchListener != null) {
				onSingleTouchListener.onSingleTouch();
			}
			break;
		}
		// Every event still goes to ViewPager, so paging keeps working alongside tap detection.
		return super.onTouchEvent(event);
	}
}
