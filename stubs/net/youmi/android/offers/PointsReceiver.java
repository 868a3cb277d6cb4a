/*
 * Stand-in for the Youmi points receiver, which no registry serves. The SDK tells the app of
 * earned points and of a request to view them by a broadcast; here those are the two actions
 * below, an earned order carrying its fields as extras.
 */
package net.youmi.android.offers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PointsReceiver extends BroadcastReceiver {
	public static final String ACTION_EARN_POINTS = "net.youmi.android.offers.EARN_POINTS";
	public static final String ACTION_VIEW_POINTS = "net.youmi.android.offers.VIEW_POINTS";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_EARN_POINTS.equals(intent.getAction())) {
			EarnPointsOrderList list = new EarnPointsOrderList();
			list.add(new EarnPointsOrderInfo(intent.getStringExtra("order"), intent.getStringExtra("custom_userid"),
					intent.getIntExtra("points", 0), intent.getIntExtra("status", 0)));
			onEarnPoints(context, list);
		} else if (ACTION_VIEW_POINTS.equals(intent.getAction())) {
			onViewPoints(context);
		}
	}

	protected abstract void onEarnPoints(Context context, EarnPointsOrderList list);

	protected abstract void onViewPoints(Context context);
}
