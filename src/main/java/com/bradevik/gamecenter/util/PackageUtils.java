/*
 * Starts package installation, either through the system installer screen or as a root shell pm
 * command.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PackageUtils {

	/**
	 * 打开系统安装界面
	 */
	public static boolean installNormal(Context context, String filePath) {
		File file = new File(filePath);
		// A missing, non-regular or zero-length file returns false without starting anything. A
		// true result only means the installer screen was launched.
		if (!file.isFile() || file.length() <= 0) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/**
	 * 以 root 执行 pm install，成功返回 1
	 */
	public static int installSilent(Context context, String filePath) {
		// -r reinstalls over an existing package. Any nonzero exit code, and the -1 returned when
		// su cannot run, both map to -1.
		return ShellUtils.execRootCommand("pm install -r " + filePath) == 0 ? 1 : -1;
	}
}
