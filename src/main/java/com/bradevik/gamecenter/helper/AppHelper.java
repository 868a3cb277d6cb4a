/*
 * Installs, uninstalls and opens apps described by QqlAppVO, working on files in the app's
 * download directory. installAppOrLpk first checks that the file name resolves inside that
 * directory and reports failures to the server in the background. It then prefers an .lpk with the
 * same base name and falls back to installApp. installApp tries a silent root install when the
 * auto-install preference is on, and uses the normal installer otherwise or when that fails.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.PackageUtils;
import com.bradevik.gamecenter.util.ShellUtils;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.File;
import java.io.IOException;

public class AppHelper {
	
	// 安装app或lpk
	public static void installAppOrLpk(Context context, final QqlAppVO appInfoModel) {
		if (appInfoModel == null) {
			ToastUtil.showMessage(context, "下载出错，可能是服务器或网络问题，已经通知管理员！！！");
			
			return;
		}

		String filename = appInfoModel.getFileName();

		// Empty names and names that resolve outside the download directory both count as a failed
		// download. The error report runs on the shared pool with the application context, so the
		// caller does not wait on the network.
		if (filename == null || filename.length() < 1 || !isInMyFilePath(context, filename)) {
			ExecutorHelper.doAsync(new Runnable() {
				@Override
				public void run() {
					ApiHelper.appErrorDetail(BradevikApplication.getInstance(), appInfoModel);
				}
			});

			ToastUtil.showMessage(context, "下载出错，可能是服务器或网络问题，已经通知管理员");
			return;
		}

		// Files with any other extension are ignored without a message.
		if (filename.toLowerCase().endsWith(".apk")
				|| filename.toLowerCase().endsWith(".lpk")) {

			// Example: game.apk gives the base game and checks for game.lpk in the download
			// directory. When both files exist, the .lpk is installed.
			int end = filename.lastIndexOf(".");

			String lpkFile = AppUtil.getMyFilePath(context)
					+ filename.substring(0, end) + ".lpk";

			DebugHelper.log("appInfo.getFileName() "+ lpkFile +" " + filename + " check " + FileUtil.checkFileExists(lpkFile) );
			
			if ( FileUtil.checkFileExists(lpkFile) ) {	//lpk文件安装
				try {
					// The notification is posted before LpkHelper is started. An exception from
					// either step is only printed.
					LpkHelper.addNotificaction(appInfoModel, context, "");
					new LpkHelper(context, lpkFile).execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {	//apk文件安装
				installApp(context, appInfoModel);
			}
			
		}
	}
	
	//安装app
	public static Boolean installApp(Context context, QqlAppVO appInfoModel) {
		boolean needNormal = true;
		
		// Repeats the directory check from installAppOrLpk, since this public method can also be
		// called directly.
		if (appInfoModel == null || appInfoModel.getFileName() == null
				|| !isInMyFilePath(context, appInfoModel.getFileName())) {
			return false;
		}
		
		if (PrefHelper.getSettingBoolean(context, PrefHelper.P_AUTO_INSTALL)) {
			// A silent install is tried only when the preference is on and root is available. Any
			// result other than 1 falls through to the normal installer.
			if (ShellUtils.checkRootPermission()) {
				int result = PackageUtils
						.installSilent(
								context,
								AppUtil.getMyFilePath(context)
										+ appInfoModel.getFileName());
				// 1 表示静默安装成功
				if (result == 1) {
					needNormal = false;
				}
			}
		}
		if (needNormal){
			PackageUtils.installNormal(context, AppUtil.getMyFilePath(context) + appInfoModel.getFileName());
		}
		// True means an install was started, not that it succeeded.
		return true;
	}
	
	// 判断文件是否位于应用下载目录中
	private static boolean isInMyFilePath(Context context, String fileName) {
		try {
			String base = AppUtil.getMyFilePath(context);
			// Appending a dummy name and taking its canonical parent gives the directory that base
			// + fileName resolves in, whether or not base ends with a separator. Example: with
			// base /x/dl/ and fileName ../a.apk, the target becomes /x/a.apk. Its ancestors /x and
			// / never equal /x/dl, so the check fails.
			File baseDir = new File(base + "a").getCanonicalFile().getParentFile();
			File target = new File(base + fileName).getCanonicalFile();
			// Walking every ancestor also accepts files in subfolders of the directory.
			for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
				if (parent.equals(baseDir)) {
					return true;
				}
			}
		} catch (IOException e) {
			// An I/O error while resolving the paths counts as outside the directory.
			e.printStackTrace();
		}
		return false;
	}
	
	/** 
     *  卸载app
     */  
    public static Boolean uninstallApp(Context context, QqlAppVO appInfoModel) {
    	//卸载应用程序  
        try {
        	Uri packageURI = Uri.parse("package:" + appInfoModel.getPackageName());  
            Intent intent = new Intent(Intent.ACTION_DELETE); 
            intent.setData(packageURI);  
            context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns true, even when starting the uninstall screen threw.
		return true;
    } 
    
    /**
     * 打开app
     * @param appInfoModel
     */
    public static void openApp(Context context, QqlAppVO appInfoModel) {
    	try {
			// The toast shows even when the package has no launch intent. The app is passed to
			// LeCoinServiceHelper.addToMonitor in both cases.
			Toast.makeText(context, "即将打开" + appInfoModel.getName(), Toast.LENGTH_SHORT).show();
			PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(appInfoModel.getPackageName());
            if (intent != null) {
                context.startActivity(intent);
            }
            
            LeCoinServiceHelper.addToMonitor(context, appInfoModel);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			
		}
    }
}
