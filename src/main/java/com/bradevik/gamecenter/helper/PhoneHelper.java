/*
 * Collects device and package information on Android. getHttpHeader and getDeviceId join device
 * fields from PhoneInfoUtil with "|" into single strings. getAllLocalApkinfo scans the app's file
 * folder for .apk files and reads each one through getLocalApkinfo, which loads the archive's own
 * resources to get its label and icon. getIcon reads the icon of an already installed package.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.PhoneInfoUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PhoneHelper {

	// 生成Android端的Header
	public static String getHttpHeader(Context context) {
		// The header is "$$", then brand | URL-encoded device name | tablet flag | network |
		// pixels | density | core count | Android version | channel metadata | version name | IMEI
		// | SIM | MAC, then "$$". Fields are positional, so inserting one shifts every later
		// field.
		return new StringBuilder("$$").append(Build.BRAND).append("|")
				.append(URLEncoder.encode(PhoneInfoUtil.getDeviceName())).append("|")
				.append(PhoneInfoUtil.isTabletDevice(context))
				.append("|").append(PhoneInfoUtil.networkInfo(context))
				.append("|")
				.append(PhoneInfoUtil.getDisplayPixels(context))
				.append("|")
				.append(PhoneInfoUtil.getDisplayMetrics(context).density)
				.append("|").append(PhoneInfoUtil.getNumCores())
				.append("|").append(PhoneInfoUtil.getAndroidVersion())
				.append("|")
				.append(AppUtil.getMetaData(context, "BaiduMobAd_CHANNEL"))
				.append("|").append(AppUtil.getVersionName(context))
				.append("|").append(PhoneInfoUtil.getImei(context))
				.append("|").append(PhoneInfoUtil.getSim(context))
				.append("|")
				.append(PhoneInfoUtil.getLocalMacAddress(context))
				.append("$$").toString();
	}

	/**
	 * 获取SD上所有安装包数据
	 * 
	 * @param context
	 * @return
	 */
	public static List<QqlAppVO> getAllLocalApkinfo(final Context context) {
		// Each file name is appended directly to this path, so the path must end with a separator
		// for the joined paths to point at the files.
		final String filePath = AppUtil.getMyFilePath(context);
		List<String> fileList = FileUtil.listFileName(filePath);
		List<QqlAppVO> appInfoModels = new ArrayList<QqlAppVO>();
		QqlAppVO appInfoModel;
		if (fileList != null) {
			for (String fileName : fileList) {
				if (fileName != null) {
					// The extension test is case-insensitive, so "Game.APK" is included. Files
					// that getLocalApkinfo cannot read, such as partly downloaded ones, come back
					// null and are skipped.
					if (fileName.toLowerCase().endsWith(".apk")) {
						appInfoModel = getLocalApkinfo(context, filePath
								+ fileName);
						if (appInfoModel != null) {
							appInfoModel.setFileName(fileName);
							appInfoModels.add(appInfoModel);
						}
					}
				}
			}
		}
		return appInfoModels;
	}

	/**
	 * 获取本地APK包的信息
	 * 
	 * @param context
	 * @param apkPath
	 * @return
	 */
	public static QqlAppVO getLocalApkinfo(final Context context,
			final String apkPath) {
		QqlAppVO appInfoModel = null;
		final String PATH_AssetManager = "android.content.res.AssetManager";
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageArchiveInfo returns null when the file cannot be read as a package, so the
			// method stops early.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (null == packageInfo) {
				return null;
			}

			// addAssetPath is not public API, so a separate AssetManager for the archive is built
			// through reflection. It is then wrapped in a Resources object that uses this device's
			// display metrics and configuration, so labels and icons resolve from the APK file
			// itself.
			final Class<?> assetMagCls = Class.forName(PATH_AssetManager);
			final Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
			final Object assetMag = assetMagCt.newInstance((Object[]) null);
			final Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[] { String.class });
			assetMag_addAssetPathMtd.invoke(assetMag, new Object[] { apkPath });

			final Resources res = context.getResources();

			Constructor<Resources> resCt = Resources.class.getConstructor(new Class[] { assetMag
							.getClass(), res.getDisplayMetrics().getClass(), res.getConfiguration().getClass() });
			Resources resources = resCt.newInstance(	new Object[] { assetMag, res.getDisplayMetrics(), res.getConfiguration() });
			
			appInfoModel = new QqlAppVO();
			
			String appName = "";
			// A nonzero labelRes is looked up in the archive's resources. Otherwise
			// PackageManager.getApplicationLabel supplies the name.
			if (packageInfo.applicationInfo.labelRes != 0) {
				appName = resources.getText(packageInfo.applicationInfo.labelRes).toString();
			} else {
				appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
			}
			appInfoModel.setName(appName);
			
			if(packageInfo.applicationInfo.icon != 0) {
				Drawable icon = resources.getDrawable(packageInfo.applicationInfo.icon);
				appInfoModel.setIcon(icon);
			}
			
			// 设置包名
			appInfoModel.setPackageName(packageInfo.packageName);
			// 设置APP大小
			File file = new File(apkPath);
			// The size is in bytes, and File.length() gives 0 if the file no longer exists.
			appInfoModel.setFileSize(file.length());
			appInfoModel.setVersionCode(packageInfo.versionCode);
			appInfoModel.setVersionName(packageInfo.versionName);
		} catch (Exception e) {
			// Any reflection, resource or parsing failure is logged and turned into a null result.
			DebugHelper.log("getLocalApkinfo","解析本地文件失败，有可能是没有下载完成的");
			appInfoModel = null;
		}
		return appInfoModel;
	}

	public static Drawable getIcon(Context context, String pkname) {
		Drawable drawable;
		PackageManager pm = context.getPackageManager();
		try {
			// Returns null and prints the stack trace when the package is not installed.
			ApplicationInfo info = pm.getApplicationInfo(pkname,
					PackageManager.GET_META_DATA);
			drawable = pm.getApplicationIcon(info);
		} catch (PackageManager.NameNotFoundException e) {
			drawable = null;
			e.printStackTrace();
		}
		return drawable;
	}

	public static String getDeviceId(Context context) {
		// String.valueOf turns a null MAC into the text "null" instead of throwing. The result
		// feeds LeCoinServiceHelper.getLeCoinSig, so changing the field order here changes every
		// signature.
		return new StringBuilder(String.valueOf(PhoneInfoUtil.getLocalMacAddress(context)))
				.append("|").append(PhoneInfoUtil.getImei(context)).append("|")
				.append(URLEncoder.encode(PhoneInfoUtil.getDeviceName())).append("|")
				.append(PhoneInfoUtil.getSim(context)).toString();
	}
}
