/*
 * Stand-in for the SlidingMenu library, which no registry serves. The app has no side menu to
 * slide; it only tells the menu which touch mode the content area has, which this keeps.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
	private int touchModeAbove;

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}
}
