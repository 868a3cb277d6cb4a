/*
 * Static readers of device facts: build version and model, CPU count, screen size, tablet class,
 * network type, telephony and Wi-Fi identifiers, storage totals and a root check. Each call
 * queries the system fresh, and the class keeps no state.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/**
 * 手机信息：请求头、设备号和“我的手机”一栏用到的数据
 */
public class PhoneInfoUtil {

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static int getNumCores() {
		// Counts the processors available to the VM at this moment, which can be fewer than the
		// physical cores.
		return Runtime.getRuntime().availableProcessors();
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** 屏幕分辨率，如 480x800 */
	public static String getDisplayPixels(Context context) {
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static boolean isTabletDevice(Context context) {
		// Masks out the screen size bits. LARGE or XLARGE counts as a tablet; NORMAL and SMALL do
		// not.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 当前网络：wifi、mobile 或 none */
	public static String networkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean isWifiConnected(Context context) {
		return "wifi".equals(networkInfo(context));
	}

	/** 没有读取权限或没有电话功能时为空字符串 */
	public static String getImei(Context context) {
		try {
			return "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getSim(Context context) {
		// Follows the same pattern as getImei and returns an empty string when reading fails.
		try {
			return "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocalMacAddress(Context context) {
		try {
			// Unlike the two methods above, a failure here returns null rather than an empty
			// string. The Wi-Fi service is taken from the application context.
			return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** 以下四项单位为 MB */
	public static long getTotalInternalMemorySize() {
		return totalSize(Environment.getDataDirectory());
	}

	public static long getAvailableInternalMemorySize() {
		return availableSize(Environment.getDataDirectory());
	}

	public static long getTotalExternalMemorySize() {
		return totalSize(Environment.getExternalStorageDirectory());
	}

	public static long getAvailableExternalMemorySize() {
		return availableSize(Environment.getExternalStorageDirectory());
	}

	private static long totalSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// The cast to long comes before the multiplication so that block count times block size
		// cannot overflow an int. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000
		// bytes, which divided by 1,048,576 gives 3906 MB after truncation.
		return (long) stat.getBlockCount() * stat.getBlockSize() / (1024 * 1024);
	}

	private static long availableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Same as totalSize, but counts only the blocks available to apps.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
	}

	public static boolean isRoot() {
		// Only checks whether an su file exists at these two paths. Unlike
		// ShellUtils.checkRootPermission, it does not try to run su.
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}
}
