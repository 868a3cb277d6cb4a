/*
 * Process-wide singleton. onCreate publishes the instance and initialises the debug, preference,
 * image loader and download helpers before any activity runs. The object keeps the logged-in user
 * and the coin game list in memory for the rest of the process.
 */
package com.bradevik.gamecenter;

import android.app.Application;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.ImageLoaderHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.vo.lecoin.LeCoins;
import com.bradevik.gamecenter.vo.user.User;

/**
 * 应用入口：在任何界面打开前准备好各个帮助类，并保存登录用户和乐币游戏列表
 */
public class BradevikApplication extends Application {
	private static BradevikApplication instance;
	private User loginUser;
	private LeCoins leCoins;

	public static BradevikApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		DebugHelper.init(this);
		PrefHelper.init(this);
		ImageLoaderHelper.init(this);
		DownloadMgr.init(this);
	}

	public User getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(User loginUser) {
		this.loginUser = loginUser;
	}

	/**
	 * 注销该用户
	 */
	public void setLoginout(User user) {
		// Logging out only drops the in-memory reference held in this field.
		loginUser = null;
	}

	public LeCoins getLeCoins() {
		return leCoins;
	}

	public void setLeCoins(LeCoins leCoins) {
		this.leCoins = leCoins;
	}
}
