/*
 * Stand-in for the SlidingMenu library, which no registry serves. The app has no side menu to
 * slide; it only tells the menu which touch mode the content area has, which this keeps.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private int touchModeAbove = TOUCHMODE_MARGIN;

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}
}
