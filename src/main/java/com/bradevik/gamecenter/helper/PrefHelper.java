/*
 * Wraps one private SharedPreferences file held in a static field that init creates lazily. The
 * typed getters and setters call init whenever the field is null, so they still work after clear()
 * drops the reference. getEditor does not call init and returns null until init has run. Writes
 * use commit, which blocks until the value is stored.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {

	private static final String PREF_NAME = "qql.pref";
	private static final String P_IGNORE_VERSION = "p_ignore_version";
	public static final String P_WORK_WIFI = "P_WORK_WIFI";
	public static final String P_SHOW_IMAGE = "P_SHOW_IMAGE";
	public static final String P_INSTALL_RIGHT = "P_INSTALL_RIGHT";
	public static final String P_AUTO_INSTALL = "P_AUTO_INSTALL";
	public static final String P_AUTO_DELETE = "P_AUTO_DELETE";
	public static final String P_SOUND_FINISH = "P_SOUND_FINISH";
	public static final String P_FIRST_TIME = "P_FIRST_TIME";
	public static final String P_FIRST_GUIDE = "P_FIRST_GUIDE";				
	
	/**
	 * Public and shared by all callers, but only init is synchronized.
	 */
	public static SharedPreferences sPref = null;
		
	public static synchronized void init(Context context) {
		if (sPref == null)
			sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static void clear() {
		sPref = null;
	}
	
	public static SharedPreferences.Editor getEditor() {
		return sPref == null ? null : sPref.edit();
	}
	
	public static void setIgnoreVersion(Context context, int ver) {
		if (sPref == null) {
			init(context);
		}
		SharedPreferences.Editor edit = sPref.edit();
		edit.putInt(P_IGNORE_VERSION, ver);
		// commit writes synchronously, so this call should not run where blocking on disk matters.
		edit.commit();
	}
	
	public static int getIgnoreVersion(Context context) {
		if (sPref == null) {
			init(context);
		}
		// Returns 0 when no version has been ignored.
		return sPref.getInt(P_IGNORE_VERSION, 0);
	}
	
	
	//Settings
	public static void setSettingBoolean(Context context, String key, Boolean value) {
		if (sPref == null) {
			init(context);
		}
		SharedPreferences.Editor edit = sPref.edit();
		// The Boolean is unboxed here, so a null value throws NullPointerException.
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	// 仅WIFI、自动安装、自动删除默认关闭，其余默认开启
	public static Boolean getSettingBoolean(Context context, String key) {
		Boolean defaultValue = true;
		if (PrefHelper.P_WORK_WIFI.equals(key) || PrefHelper.P_AUTO_INSTALL.equals(key)
				|| PrefHelper.P_AUTO_DELETE.equals(key)) {
			defaultValue = false;
		}
		
		if (sPref == null) {
			init(context);
		}
		
		// Any key outside the three listed above defaults to true, including keys this class does
		// not define.
		return sPref.getBoolean(key, defaultValue);
	}
	
}
