/*
 * Stand-in for the Youmi offers wall, which no registry serves and which can't be reached here.
 * It keeps the custom user id the app sets; the wall itself shows no ads, it only logs that the
 * app asked for it.
 */
package net.youmi.android.offers;

import android.content.Context;
import android.util.Log;

public class OffersManager {
	private static OffersManager instance;
	private String customUserId;

	public static synchronized OffersManager getInstance(Context context) {
		if (instance == null) {
			instance = new OffersManager();
		}
		return instance;
	}

	public void onAppLaunch() {
	}

	public void onAppExit() {
	}

	/** The stand-in needs no configuration, so it is always complete. */
	public boolean checkOffersAdConfig() {
		return true;
	}

	public boolean checkOffersAdConfig(boolean isUsingCustomPoints) {
		return true;
	}

	public void showOffersWall() {
		Log.i("OffersManager", "offers wall for " + customUserId);
	}

	public void setCustomUserId(String customUserId) {
		this.customUserId = customUserId;
	}
}
