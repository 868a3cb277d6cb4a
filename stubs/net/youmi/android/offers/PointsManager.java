/*
 * Stand-in for the Youmi points manager, which no registry serves. It keeps the two settings
 * the app gives it.
 */
package net.youmi.android.offers;

import android.content.Context;

public class PointsManager {
	private static PointsManager instance;
	private boolean earnPointsNotification;
	private boolean earnPointsToastTips;

	public static synchronized PointsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PointsManager();
		}
		return instance;
	}

	public void setEnableEarnPointsNotification(boolean enable) {
		earnPointsNotification = enable;
	}

	public void setEnableEarnPointsToastTips(boolean enable) {
		earnPointsToastTips = enable;
	}
}
