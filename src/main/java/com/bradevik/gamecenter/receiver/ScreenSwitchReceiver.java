/*
 * Starts the LeCoin service in a screen-on or screen-off mode, depending on the broadcast action.
 * Any other action is only logged.
 */
package com.bradevik.gamecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.LeCoinServiceHelper;

public class ScreenSwitchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		DebugHelper.log("", "=====  ScreenSwitchReceiver action: " + intent.getAction());
		// Comparing from the constant side means a null action matches neither branch instead of
		// throwing.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			LeCoinServiceHelper.startLeCoinServiceWhenScreenOn(context);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			LeCoinServiceHelper.startLeCoinServiceWhenScreenOff(context);
		}
	}
}
