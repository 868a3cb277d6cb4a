/*
 * Static helpers that turn an ad record into navigation and wrap the lifecycle of the offers-wall
 * SDK. toAd maps the ad type to an in-app screen or to an external view intent, packing the ad's
 * fields into extras. initYoumiAd is the setup call, and onAppExit and showAdWall pass through to
 * the same OffersManager singleton.
 */
package com.bradevik.gamecenter.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bradevik.gamecenter.AppDetailFragmentActivity;
import com.bradevik.gamecenter.SimpleAppListFragmentActivity;
import com.bradevik.gamecenter.SubjectAppListFragmentActivity;
import com.bradevik.gamecenter.WebFragmentActivity;
import com.bradevik.gamecenter.vo.QqlAdVO;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsManager;

public class AdHelper {
	public static void toAd(Context context, QqlAdVO adVO) {
		try {
			Intent toIntent = new Intent();
			Bundle bundle = new Bundle();

			// Any error in building or starting the intent ends in the catch below, and then
			// nothing opens.
			switch (adVO.getType()) {
				case QqlConstant.AD_TYPE_APP:
					toIntent.setClass(context, AppDetailFragmentActivity.class);
					bundle.putString("data", adVO.getData());
					break;

				case QqlConstant.AD_TYPE_APPS:
					toIntent.setClass(context, SimpleAppListFragmentActivity.class);
					bundle.putString("data", adVO.getData());
					bundle.putString("title", adVO.getTitle());
					break;

				case QqlConstant.AD_TYPE_SUBJECT:
					toIntent.setClass(context, SubjectAppListFragmentActivity.class);
					// Subject ads carry a numeric id in data. Integer.valueOf throws
					// NumberFormatException on anything else, and the catch absorbs it.
					bundle.putInt("id", Integer.valueOf(adVO.getData()));
					break;
				case QqlConstant.AD_TYPE_URL:
					toIntent.setClass(context, WebFragmentActivity.class);
					bundle.putString("data", adVO.getData());
					bundle.putString("title", adVO.getTitle());
					bundle.putString("user", adVO.getUser());
					break;

				case QqlConstant.AD_TYPE_URL_OUT:
					// External URLs leave the app through ACTION_VIEW so the system picks a
					// handler. The empty bundle is still attached below.
					toIntent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(adVO.getData());
					toIntent.setData(content_url);
					break;

			}

			toIntent.putExtras(bundle);
			// NEW_TASK lets the intent start from a context that is not an Activity, such as the
			// application.
			toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(toIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化有米广告
	 * @param activity 
	 */
	public static void initYoumiAd(Activity activity) {
		// Both check results are only logged, so a false result does not stop initialization.
		boolean checkResult = false, checkResult2 = false;
		// 初始化接口，应用启动的时候调用,参数：appId, appSecret, 调试模式
		AdManager.getInstance(activity).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false);

		OffersManager.getInstance(activity).onAppLaunch();

		// 设置积分赚取时的提示框是否打开
		PointsManager.getInstance(activity).setEnableEarnPointsNotification(true);
		// With notifications on and toasts off, earned points are announced only in the
		// notification bar.
		PointsManager.getInstance(activity).setEnableEarnPointsToastTips(false);

		// 检查广告条必要的配置，注意，使用自定义积分账号的应用，不必做这项检测
		checkResult = OffersManager.getInstance(activity).checkOffersAdConfig();

		// 检查广告条必要的配置，注意，使用自定义积分账号的应用，需要做这项检测
		checkResult2 = OffersManager.getInstance(activity).checkOffersAdConfig(true);
		
		DebugHelper.log("jifen", "使用sdk自带的积分托管，不自定义积分账户的配置检查:" + checkResult);
		DebugHelper.log("jifen", "不使用sdk自带的积分托管，使用自定义积分账户的配置检查：" + checkResult2);
	}
	
	public static void onAppExit(Activity activity) {
		// Counterpart of the onAppLaunch call in initYoumiAd.
		OffersManager.getInstance(activity).onAppExit();
	}
	
	public static void showAdWall(Activity activity) {
		OffersManager.getInstance(activity).showOffersWall();
	}
}
