/*
 * Sends commands to LeCoinService as started-service intents. The action constant picks the
 * command, and some commands carry a serializable extra: screen on or off, monitoring a game
 * package, and scheduling or cancelling a client upgrade. The class also looks up LeCoin entries
 * in the application-wide coin list and builds an MD5 signature from user, device and coin data.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.service.LeCoinService;
import com.bradevik.gamecenter.util.MD5Util;
import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.LeCoinRuler;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;
import com.bradevik.gamecenter.vo.user.User;

import java.util.List;

/**
 * 用于调用Service的辅助类
 */
public class LeCoinServiceHelper {

	public static void startLeCoinServiceWhenScreenOn(Context context) {
		Intent intent = new Intent(context, LeCoinService.class);
		intent.setAction(LeCoinService.SCREEN_ON);
		context.startService(intent);
	}
	
	public static void startLeCoinServiceWhenScreenOff(Context context) {
		Intent intent = new Intent(context, LeCoinService.class);
		intent.setAction(LeCoinService.SCREEN_OFF);
		context.startService(intent);
	}

	public static void startMonitorLeCoinService(Context context,LeCoinRuler ruler) {
		Intent intent = new Intent(context, LeCoinService.class);
		intent.setAction(LeCoinService.FLAG_MORNITOR_GAME);
		Bundle bundle = new Bundle();
		// The ruler carries the package name and required game time, and travels under the key
		// "lecoin_ruler".
		bundle.putSerializable("lecoin_ruler", ruler);
		intent.putExtras(bundle);
		context.startService(intent);
	}

	/**
	 * 根据注册的包名获取LeCoin对象
	 */
	public static LeCoin getLeCoinByPackageName(final String regPackageName) {
		// Returns the first coin whose package name equals the argument. It returns null when the
		// name is empty, the application has no coin list, or no entry matches.
		LeCoin ret = null;
		if (!StringUtil.isEmpty(regPackageName) && BradevikApplication.getInstance().getLeCoins() != null
				&& BradevikApplication.getInstance().getLeCoins().coins != null) {
			List<LeCoin> leCoins = BradevikApplication.getInstance().getLeCoins().coins;
			for (LeCoin leCoin : leCoins) {
				if (!StringUtil.isEmpty(leCoin.packageName) && regPackageName.equals(leCoin.packageName)) {
					ret = leCoin;
					break;
				}
			}
		}
		return ret;
	}
	
	public static String getLeCoinSig(LeCoin leCoin,User user,Context context) {
		// The signature input joins userId, device id, session and coininstall with no separators,
		// then hashes the result with MD5Util.md5. The device id comes from
		// PhoneHelper.getDeviceId, so the signature changes if the MAC, IMEI, device name or SIM
		// value changes.
		String tmp = user.userId + PhoneHelper.getDeviceId(context) + user.session
				+ leCoin.coininstall;
		return MD5Util.md5(tmp);
	}
	
	public static void addToMonitor(Context context,QqlAppVO appVO) {
		// An app is monitored only when both coinnum and gametime are above zero. For example,
		// coinnum 10 with gametime 0 is ignored and no toast is shown.
		if(appVO.coinnum > 0 && appVO.gametime > 0) {
			LeCoinRuler ruler = new LeCoinRuler();
			ruler.packageName = appVO.getPackageName();
			ruler.gametime = appVO.gametime;
			LeCoinServiceHelper.startMonitorLeCoinService(context,ruler);
			ToastUtil.showMessage(context, "马上安装试用,就可以获得乐币奖励哦！");
			DebugHelper.log("乐币应用，需要监控！" + appVO.getPackageName());
		}
	}
	
	public static void addClientUpgrade(Context context,NewVersionVO mNewVersionVO) {
		Intent service = new Intent(context,LeCoinService.class);
		Bundle bundle = new Bundle();
		// The upgrade details travel under the key "new_version", together with the update action.
		bundle.putSerializable("new_version", mNewVersionVO);
		service.setAction(LeCoinService.FLAG_UPGRADE_CLIENT_UPDATE);
		service.putExtras(bundle);
		context.startService(service);
	}

	public static void cancelClientUpgrade(Context context) {
		Intent service = new Intent(context,LeCoinService.class);
		service.setAction(LeCoinService.FLAG_UPGRADE_CLIENT_CANCEL);
		context.startService(service);
	}
}
