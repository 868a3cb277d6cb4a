/*
 * Stand-in for the Youmi ad SDK, which no registry serves and which can't be reached here.
 * It keeps what the app gives it and shows no ads.
 */
package net.youmi.android;

import android.content.Context;

public class AdManager {
	private static AdManager instance;
	private String appId;

	public static synchronized AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret, boolean isTestModel) {
		this.appId = appId;
	}
}
