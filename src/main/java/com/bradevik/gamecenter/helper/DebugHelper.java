/*
 * Debug logging that stays silent until init stores a context. Tags and messages go through string
 * concatenation, so a null prints as null.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.util.Log;

public class DebugHelper {
	private final static boolean isDebug = true;	// 调试开关
	private final static String DEFAULT_TAG = "qql";
	private static Context _context = null;
	
	public static void log(String msg) {
		if (_context != null)
			Log.d(DEFAULT_TAG, "" + msg);
	}
	
	public static void log(String tag, String msg) {
		if (_context != null)
			Log.d("" + tag, "" + msg);
	}
	
	public static void init(Context context) {
		_context = context;
	}
}
