/*
 * Downloads a new version of the app as an APK on a background thread, reports throttled progress
 * through LeCoinServiceHelper, and opens the system package installer once the whole file has
 * arrived. updateSelf builds a per-version path, stores the version object in a static field that
 * the progress callback reads, and starts the thread. saveAPK then fetches and writes the file,
 * checks its length, and clears the upgrade notification.
 */
package com.bradevik.gamecenter.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.NewVersionVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpgradeSelfHelper {
	private Context context;
	private String urlPath;
	private String filePath;
	private File file;

	private URL url;
	private Thread updateThread;

	private static NewVersionVO newVersionVO;

	private long totalSize;
	private long downloadSize;

	/**
	 * The file goes under the upgrade directory, named by version code: code 25 gives a path
	 * ending in 25.apk.
	 */
	public static void updateSelf(Context context, NewVersionVO newVersionModel) {
		String path = AppUtil.getUpgradeFilePath(context)
				+ newVersionModel.getVersionCode() + ".apk";
		DebugHelper.log(path);
		ToastUtil.showMessage(context, "正在升级请稍后……");
		UpgradeSelfHelper upgradeSelf = new UpgradeSelfHelper(context,
				newVersionModel, path);
		// This is set before the thread starts so progress updates have a target. A later call
		// replaces it for any download still running.
		newVersionVO = newVersionModel;
		// This catch covers only starting the thread and posting the notification. Download errors
		// happen on the new thread.
		try {
			upgradeSelf.startUpdate();
			DownloadMgr.addUpgradeNotificaction(newVersionModel);
		} catch (Exception e) {
			Toast.makeText(context, "更新失败。", Toast.LENGTH_LONG).show();
		}
	}

	public UpgradeSelfHelper(Context context, NewVersionVO newVersionModel,
			String path) {
		this.context = context;
		this.urlPath = newVersionModel.getApkUrl();
		this.filePath = path;
		file = new File(filePath);
		// The thread is only created here and is started by startUpdate. A Thread can start once,
		// so each upgrade needs a new helper.
		updateThread = new UpdateThread();
	}

	public void startUpdate() {
		updateThread.start();
	}

	private Boolean installApp() {
		try {
			// Mode 644 lets other apps, such as the installer, read the file.
			Runtime.getRuntime().exec("chmod 644 " + filePath);
			// The context must be an Activity, or the cast throws and the catch only logs it.
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.parse("file://" + filePath),
					"application/vnd.android.package-archive");

			((Activity) context).startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private void saveAPK() {
		HttpGet get = null;
		HttpResponse response = null;
		InputStream in = null;

		try {
			if (url == null) {
				url = new URL(urlPath);
			}
			get = new HttpGet(urlPath);
			response = new DefaultHttpClient().execute(get);

			HttpEntity entity = response.getEntity();
			totalSize = entity.getContentLength();
			downloadSize = 0;
			in = entity.getContent();
			if (in == null) {
				throw new RuntimeException("stream is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file == null) {
				throw new RuntimeException("文件不存在！");
			}
		} finally {
			// Before the copy loop, downloadSize is 0, so any old file at this path is removed
			// unless the reported length is also 0.
			if (downloadSize != totalSize) {
				if (file != null) {
					file.delete();
				}
			}
		}
		// 请求失败：没有可下载的内容
		if (in == null) {
			ToastUtil.showMessage(context, "更新失败。");
			cancelUpgradeNotifycation();
			return;
		}

		FileOutputStream out = null;
		boolean complete = false;
		try {
			out = new FileOutputStream(file);

			// The copy uses 1 KB chunks. After each chunk it adds the byte count to downloadSize
			// and posts progress.
			byte[] b = new byte[1024];
			int j = 0;
			while ((j = in.read(b)) != -1) {
				out.write(b, 0, j);
				downloadSize = downloadSize + j;
				notifyUpgradeSelf();
			}
			// drop an incomplete download; without a length (-1) the whole answer counts
			if (totalSize >= 0 && downloadSize != totalSize) {
				if (file != null) {
					file.delete();
				}
			} else {
				complete = true;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				in.close();
				// only a complete download is installed
				if (complete) {
					installApp();
				} else {
					ToastUtil.showMessage(context, "更新失败。");
				}
				cancelUpgradeNotifycation();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void cancelUpgradeNotifycation() {
		LeCoinServiceHelper.cancelClientUpgrade(context);
	}

	private void notifyUpgradeSelf() {
		if (null != newVersionVO) {
			try {
				// Progress is published only after a rise of at least 3 points. With 10 stored, 12
				// returns early; 13 is stored and published. A zero length throws here; the error
				// is logged and publishing still goes ahead.
				int percent = (int) (downloadSize * 100 / totalSize);
				if ((percent - newVersionVO.upgradeProgress) < 3) {
					return;
				} else {
					newVersionVO.upgradeProgress = percent;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LeCoinServiceHelper.addClientUpgrade(context, newVersionVO);
		}
	}

	/**
	 * Runs saveAPK off the caller's thread and logs anything it throws.
	 */
	private class UpdateThread extends Thread {
		@Override
		public void run() {
			try {
				saveAPK();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
