/*
 * Installs an lpk data pack, which is a zip archive. doInBackground extracts every file entry: apk
 * entries go to the app's download folder and all other entries go to the same relative path under
 * external storage. onPostExecute then opens the system installer on the extracted apk, and shows
 * a toast if extraction or the install start fails. addNotificaction is a separate static helper
 * that posts the extraction notice.
 */
package com.bradevik.gamecenter.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.RemoteViews;

import com.bradevik.gamecenter.DownloadFragmentActivity;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.PackageUtils;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * lpk 数据包安装：lpk 是一个 zip，其中的 apk 解压到下载目录后安装，其余文件按包内路径解压到存储卡上
 */
public class LpkHelper extends AsyncTask<Void, Void, String> {
	private final Context context;
	private final String lpkPath;

	public LpkHelper(Context context, String lpkPath) {
		this.context = context;
		this.lpkPath = lpkPath;
	}

	public LpkHelper(Context context, QqlAppVO appInfo) {
		// The pack path is the app's download folder plus the file name recorded in appInfo.
		this(context, AppUtil.getMyFilePath(context) + appInfo.getFileName());
	}

	/**
	 * 解压安装通知，与下载通知同一个 id，安装完成后被“已安装”通知替换
	 */
	public static void addNotificaction(QqlAppVO appVO, Context context, String msg) {
		Intent toIntent = new Intent(context, DownloadFragmentActivity.class);
		// Tapping the notice opens the download management screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, toIntent, 0);
		Notification notification = new Notification();
		notification.when = 0;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = appVO.getName() + "正在解压安装" + msg;
		RemoteViews contentView = new RemoteViews(AppUtil.getPackageName(context), R.layout.custom_notification);
		contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.title, notification.tickerText);
		// The bar is indeterminate: max 100 and progress 0 are ignored because the last argument
		// is true, and extraction reports no progress anyway.
		contentView.setProgressBar(R.id.progress, 100, 0, true);
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(appVO.getId(), notification);
	}

	/**
	 * 返回解压出的 apk 路径，失败时为 null
	 */
	@Override
	protected String doInBackground(Void... params) {
		String apkPath = null;
		try {
			ZipFile zip = new ZipFile(lpkPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				File target;
				// The extension test ignores case. An apk's folders inside the zip are dropped, so
				// game/x.apk lands as x.apk in the download folder. If the pack holds several
				// apks, apkPath ends as the last one extracted.
				if (entry.getName().toLowerCase().endsWith(".apk")) {
					target = new File(AppUtil.getMyFilePath(context), new File(entry.getName()).getName());
					apkPath = target.getPath();
				} else {
					// Other entries keep their full in-zip path below the external storage root;
					// for example, data/a.dat becomes <external>/data/a.dat.
					target = new File(Environment.getExternalStorageDirectory(), entry.getName());
				}
				// Parent folders must exist before FileOutputStream can create the file.
				FileUtil.checkFolderExists(target.getParent());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				// The copy uses 8 KB chunks, and read returns -1 at the end of the entry.
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			}
			zip.close();
		} catch (Exception e) {
			DebugHelper.log("LpkHelper", "解压失败 " + e.getMessage());
			return null;
		}
		return apkPath;
	}

	@Override
	protected void onPostExecute(String apkPath) {
		// A null path skips the install. installNormal returns false when the file is missing or
		// empty, and both cases show the same toast.
		if (apkPath == null || !PackageUtils.installNormal(context, apkPath)) {
			ToastUtil.showMessage(context, "数据包解压失败");
		}
	}
}
