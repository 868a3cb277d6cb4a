/*
 * Static helpers that read the running app's own label, meta-data value, package name, version
 * name and version code from PackageManager. Each of these returns an empty string or 0 if the
 * package lookup fails. Others build storage paths on external storage. getMyFilePath and
 * getUpgradeFilePath compute their path on first use and cache it in a static field for later
 * calls. FILE_URL_CACHE is the folder that FileUtil.put and get use.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class AppUtil {
	// ///////////////////////////// Constants //////////////////
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	/**
	 * Resolved once at class load. File(parent, child) appends the child, giving
	 * <external>/Android/data/com.bradevik.gamecenter.
	 */
	public static final File FILE_LOCAL = new File(FILE_SDCARD,
			"/Android/data/com.bradevik.gamecenter/");
	/**
	 * Resolves to <external>/Android/data/com.bradevik.gamecenter/url/cache. It is not created
	 * here; FileUtil.put creates it with mkdirs before writing.
	 */
	public static final File FILE_URL_CACHE = new File(FILE_LOCAL,
			"url/cache");
	
	
	/**
	 * 
	* @title getAppName
	* @desc get current app label
	* @param context
	* @return String current app label
	 */
	public static String getAppName(Context context){
		// Stays empty if the package lookup throws.
		String appName = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appName = pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}
	/**
	 * 
	* @title getMetaData
	* @desc read data from meta-data node
	* @param context
	* @param tagName 标签info name
	* @return String value read from meta-data
	 */
	public static String getMetaData(Context context, String tagName) {
		String des = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Concatenating onto "" turns any stored type into text; an integer meta-data value of
			// 5 becomes "5".
			des += appInfo.metaData.get(tagName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return des;
	}
	
	/**
	 * 获取当前应用的包名
	 * 
	 * @return
	 */
	public static String getPackageName(Context context) {
		String packagename = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			packagename = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packagename;
	}

	/**
	 * 获取当前应用的版本名称
	 * 
	 * @return
	 */
	public static String getVersionName(Context context) {
		String versionname = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}

	/**
	 * 获取当前应用的版本号
	 * 
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Cache for getMyFilePath. It stays null after a failed lookup, so the next call tries again.
	 */
	static String myFilePath;

	/**
	 * 获取当前应用专属文件夹路径
	 * 
	 * @return
	 */
	public static String getMyFilePath(Context context) {
		if (myFilePath == null) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm
						.getPackageInfo(context.getPackageName(), 0);
				// For package com.bradevik.gamecenter this gives <external>/com.bradevik.gamecenter/,
				// which is not FILE_LOCAL.
				myFilePath = Environment.getExternalStorageDirectory().getPath()
						+ "/" + pi.packageName + "/";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return myFilePath;
	}


	/**
	 * Cache for getUpgradeFilePath. Once set, it keeps its value even if the storage state changes
	 * later.
	 */
	static String mUpgradeFilePath;

	/**
	 * 获取更新游戏、游戏库、游戏中心的本地储存路径，sdcard/com.bradevik.gamecenter/
	 */
	public static String getUpgradeFilePath(Context context) {
		if (mUpgradeFilePath == null) {
			// With storage mounted, the path is <external>/com.bradevik.gamecenter/; otherwise it
			// falls back to the app's internal files directory plus a trailing slash.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mUpgradeFilePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						.concat("/com.bradevik.gamecenter/");
				File bradevikFileDirectory = new File(mUpgradeFilePath);
				// mkdir creates only the last level, which is enough because the storage root
				// already exists.
				if (!bradevikFileDirectory.exists())
					bradevikFileDirectory.mkdir();

			} else {
				mUpgradeFilePath = context.getFilesDir().getAbsolutePath() + "/";
			}
		} else {
			// On later calls the folder is created again if it was removed in between.
			File bradevikFileDirectory = new File(mUpgradeFilePath);
			if (!bradevikFileDirectory.exists())
				bradevikFileDirectory.mkdir();
		}
		return mUpgradeFilePath;
	}
}
