/*
 * Helper that starts an activity by class from any Context.
 */
package com.bradevik.gamecenter.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtil {

	/**
	 * 打开一个界面；不是从 Activity 打开时需要新任务
	 */
	public static void startActivity(Context context, Class<?> activityClass) {
		Intent intent = new Intent(context, activityClass);
		// An Activity context keeps the new screen in the caller's task; any other context, such
		// as the Application, needs NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
