/*
 * A Youmi points receiver. It passes earned-points orders to UserUtil to be added and opens the
 * coin zone screen when points are viewed.
 */
package com.bradevik.gamecenter.receiver;

import android.content.Context;

import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.util.IntentUtil;
import com.bradevik.gamecenter.util.UserUtil;

import net.youmi.android.offers.EarnPointsOrderList;
import net.youmi.android.offers.PointsReceiver;

/**
 * @ClassName: MyPointsReceiver
 * @Description: 积分接受类
 * 
 */
public class MyPointsReceiver extends PointsReceiver {

	/**
	 * The whole order list is passed on unchanged, with the context.
	 */
	protected void onEarnPoints(Context context, EarnPointsOrderList list) {
		UserUtil.addEarnYoumiCoin(context, list);
	}

	protected void onViewPoints(Context context) {
		IntentUtil.startActivity(context, CoinZoneActivity.class);
	}

}
