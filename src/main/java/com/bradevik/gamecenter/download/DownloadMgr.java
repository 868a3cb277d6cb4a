/*
 * Tracks app downloads in static maps keyed by package name, starting each one as a
 * DownloadAsyncTask on a shared pool. Every change is mirrored in a status-bar notification and a
 * PROGRESS_BROADCAST intent. init must run before any other call, since every path reads the
 * stored context. A download enters downloadingQueue and downloadingMap in start, leaves both
 * through cancel, error or finish, and finish moves it into completedMap. setAppDownloadStatus and
 * the cache lookup read the maps back to mark app items.
 */
package com.bradevik.gamecenter.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bradevik.gamecenter.DownloadFragmentActivity;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.LeCoinServiceHelper;
import com.bradevik.gamecenter.helper.LpkHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.util.PhoneInfoUtil;
import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadMgr {
	/**
	 * Action of the intent sent by sendProgressBroadcast; the package name travels in the "pkname"
	 * extra.
	 */
	public static final String PROGRESS_BROADCAST = "PROGRESS_BROADCAST";
	/**
	 * State codes that isCanDownload compares against the value ApkDownSQLite.queryDone returns.
	 */
	public static final int DOWNLOAD_STATE_NULL = 0;// 没有下载
	public static final int DOWNLOAD_STATE_ING = 1;// 进行中
	public static final int DOWNLOAD_STATE_PENDING = 2;// 等待中
	/**
	 * Holds the running task for each package; pause removes the entry here but leaves
	 * downloadingMap alone, so a paused download is one found in downloadingMap only.
	 */
	public static Map<String, DownloadAsyncTask> downloadingQueue = new HashMap<String, DownloadAsyncTask>();
	/**
	 * LinkedHashMap, so iteration follows the order in which downloads were first put in.
	 */
	public static Map<String, QqlAppVO> downloadingMap = new LinkedHashMap<String, QqlAppVO>();
	/**
	 * Filled by finish and emptied per package by error.
	 */
	public static Map<String, QqlAppVO> completedMap = new LinkedHashMap<String, QqlAppVO>();
	/**
	 * Looked up last, after downloadingMap and completedMap, by both setAppDownloadStatus and the
	 * cache lookup.
	 */
	public static Map<String, QqlAppVO> installedMap = new LinkedHashMap<String, QqlAppVO>();
	public static boolean isScanCompleted = false;
	/**
	 * Null until init runs, so notification, broadcast and database calls made earlier have no
	 * context to use.
	 */
	private static Context mContext;

	private static ExecutorService mThreadPool;
	static {
		// On API 11 and later at most three downloads run at once; further tasks wait in the
		// pool's queue.
		mThreadPool = Executors.newFixedThreadPool(3);
	}

	/**
	 * The context is kept in a static field for as long as the class is loaded.
	 */
	public static void init(Context ctx) {
		mContext = ctx;
	}

	public DownloadMgr() {

	}

	/**
	 * With the Wi-Fi-only setting on and no Wi-Fi, only a toast is shown and nothing is recorded;
	 * otherwise both maps get the task and app before it runs, and the progress notification is
	 * posted.
	 */
	@SuppressLint("NewApi")
	public static void start(QqlAppVO appInfo) {
		/**
		 * 当用户启用wifi下载配置，且无wifi连接时，不能下载
		 */
		if (!PhoneInfoUtil.isWifiConnected(mContext) && PrefHelper.getSettingBoolean(mContext, PrefHelper.P_WORK_WIFI)) {
			Toast.makeText(mContext, "您设置了仅在WIFI环境下下载", Toast.LENGTH_LONG).show();
		} else {
			DownloadAsyncTask downloadTask = new DownloadAsyncTask(mContext, appInfo);
			downloadingQueue.put(appInfo.getPackageName(), downloadTask);
			downloadingMap.put(appInfo.getPackageName(), appInfo);
			// Before Honeycomb the app is passed as the task argument; on the pool path no
			// argument is given, so the task works from the app given to its constructor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.execute(appInfo);
			} else {
				downloadTask.executeOnExecutor(mThreadPool);
			}
			addNotificaction(appInfo);
		}

	}

	/**
	 * 判断是否能下载
	 * 
	 * @param appInfo
	 * @return
	 */
	private static boolean isCanDownload(QqlAppVO appInfo) {
		// Returns true unless the stored value for the package equals 1 (running) or 2 (waiting).
		int downloadState = ApkDownSQLite.getInstance(BradevikApplication.getInstance()).queryDone(
				appInfo.getPackageName());
		if (downloadState != DownloadMgr.DOWNLOAD_STATE_ING && downloadState != DownloadMgr.DOWNLOAD_STATE_PENDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing when no task is running for the package; the task's onPaused is called after
	 * the queue entry is removed.
	 */
	public static void pause(String pkname) {
		DownloadAsyncTask downloadTask = downloadingQueue.get(pkname);
		if (downloadTask != null) {
			DownloadMgr.downloadingQueue.remove(pkname);
			downloadTask.onPaused();
		}

	}

	/**
	 * 取消下载，删除文件
	 */
	public static void cancel(String pkname) {
		// A running task handles its own cancellation; otherwise the waiting app is reset to state
		// 0 and size 0, and its notification is removed before the broadcast.
		DownloadAsyncTask downloadTask = downloadingQueue.get(pkname);
		if (downloadTask != null) {
			downloadTask.onCancelled();
		} else {
			// 不在下载队列，但仍在downloadingMap中等待下载
			QqlAppVO appInfo = DownloadMgr.downloadingMap.get(pkname);
			if (appInfo != null) {
				appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
				appInfo.setDownloadSize(0);
			}
			DownloadMgr.sendProgressBroadcast(pkname, true);
		}

		// Any exception here, such as the package missing from downloadingMap, skips the rest of
		// the cleanup without stopping the method.
		try {
			ApkDownSQLite.getInstance(mContext).deleteUnconditionally(pkname);
			FileUtil.deleteApkLpkFile(AppUtil.getMyFilePath(mContext) + downloadingMap.get(pkname).getFileName());
		} catch (Exception e) {
		}

		// Map entries are removed only after file deletion, because the file path is built from
		// the downloadingMap entry.
		DownloadMgr.downloadingQueue.remove(pkname);
		DownloadMgr.downloadingMap.remove(pkname);
	}

	/**
	 * 下载出错时，删除文件
	 * 
	 * @param pkname
	 */
	public static void error(String pkname) {
		// Captured before the maps are cleared so its notification can still be cancelled at the
		// end.
		QqlAppVO mQqlAppVO = downloadingMap.get(pkname);
		DownloadAsyncTask downloadTask = downloadingQueue.get(pkname);
		// Reset only applies to a waiting download with no running task.
		if (downloadTask == null) {
			// 不在下载队列，但仍在downloadingMap中等待下载
			QqlAppVO appInfo = DownloadMgr.downloadingMap.get(pkname);
			if (appInfo != null) {
				// 把QqlAppVO的下载状态置为空
				appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
				appInfo.setDownloadSize(0);
			}
		}

		try {
			ApkDownSQLite.getInstance(mContext).deleteUnconditionally(pkname);
			FileUtil.deleteApkLpkFile(AppUtil.getMyFilePath(mContext) + downloadingMap.get(pkname).getFileName());
		} catch (Exception e) {
		}

		DownloadMgr.downloadingQueue.remove(pkname);
		DownloadMgr.downloadingMap.remove(pkname);
		// Also cleared from completedMap, so the app shows as not downloaded.
		completedMap.remove(pkname);

		delNotificaction(mQqlAppVO);
		DownloadMgr.sendProgressBroadcast(pkname);
	}

	/**
	 * 完成，删除正在下载
	 * 
	 * @param appInfo
	 */
	public static void finish(QqlAppVO appInfo) {
		// Moves the app from the downloading maps into completedMap before any follow-up work.
		downloadingQueue.remove(appInfo.getPackageName());
		downloadingMap.remove(appInfo.getPackageName());
		completedMap.put(appInfo.getPackageName(), appInfo);
		DebugHelper.log("下载完喽" + appInfo.getFileName());
		// 增加乐币监听
		if (appInfo.getCoin() > 0) {
			LeCoinServiceHelper.addToMonitor(mContext, appInfo);
		}
		// Files ending in lpk are unpacked by LpkHelper with its own notification and are never
		// auto-installed; other files are installed only if the auto-install setting is on.
		if (appInfo.getFileName().endsWith("lpk")) {
			try {
				LpkHelper.addNotificaction(appInfo, mContext, "");
				new LpkHelper(mContext, appInfo).execute();
			} catch (Exception i) {
				i.printStackTrace();
			}
			/**
			 * 是否自动安装
			 */
		} else if (PrefHelper.getSettingBoolean(mContext, PrefHelper.P_INSTALL_RIGHT)) {
			AppHelper.installApp(mContext, appInfo);
		}
		/**
		 * 下载完成后是否有声音
		 */
		if (PrefHelper.getSettingBoolean(mContext, PrefHelper.P_SOUND_FINISH)) {
			playAlarmRing();
		}
	}

	/**
	 * 播放下载完成的声音
	 */
	public static void playAlarmRing() {
		// The player is released when playback completes or when setup throws, so each call frees
		// its own player.
		MediaPlayer mp = new MediaPlayer();
		mp.reset();
		try {
			mp.setDataSource(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
		}
	}

	/**
	 * Refreshes the notification with the app's current sizes, then broadcasts.
	 */
	public static void sendProgressBroadcast(QqlAppVO appVO) {
		DownloadMgr.addNotificaction(appVO);
		DownloadMgr.sendProgressBroadcast(appVO.getPackageName());
	}

	/**
	 * Must be called while the app is still in downloadingMap; otherwise delNotificaction receives
	 * null and no notification is removed.
	 */
	public static void sendProgressBroadcast(String pkname, Boolean cancel) {
		DownloadMgr.delNotificaction(DownloadMgr.downloadingMap.get(pkname));
		DownloadMgr.sendProgressBroadcast(pkname);
	}

	public static void sendProgressBroadcast(String pkname) {
		Intent intent = new Intent(DownloadMgr.PROGRESS_BROADCAST);
		intent.putExtra("pkname", pkname);
		mContext.sendBroadcast(intent);
		DebugHelper.log("sendProgressBroadcast", "发送广播喽" + pkname);
	}

	/**
	 * 先从下载表中查询，如果里面没有再检测已安装的
	 * 
	 * @param appInfoModels
	 */
	public static void setAppDownloadState(List<QqlAppVO> appInfoModels) {
		// A null list is ignored.
		if (appInfoModels != null) {
			for (QqlAppVO appInfoModel : appInfoModels) {
				setAppDownloadStatus(appInfoModel);
			}
		}
	}

	/**
	 * 先从下载表中查询，如果里面没有再检测已安装的
	 * 
	 * @param appInfoModels
	 */
	public static void setLeCoinAppDownloadState(List<LeCoin> appInfoModels) {
		if (appInfoModels != null) {
			// Each LeCoin is used as a QqlAppVO, which the compiler allows only because LeCoin is
			// a subtype of it.
			for (QqlAppVO appInfoModel : appInfoModels) {
				setAppDownloadStatus(appInfoModel);
			}
		}
	}

	/**
	 * Checks downloadingMap, then completedMap, then installedMap; a download size of -100 marks
	 * the app as done. A downloading app gets its size and file size from the database and
	 * replaces the map entry, so later updates reach the caller's instance.
	 */
	public static void setAppDownloadStatus(QqlAppVO appInfo) {
		if (null != appInfo) {
			if (downloadingMap.containsKey(appInfo.getPackageName())) {
				appInfo.setDownloadSize(ApkDownSQLite.getInstance(mContext).queryDone(appInfo.getPackageName()));
				appInfo.setFileSize(ApkDownSQLite.getInstance(mContext).queryFileSize(appInfo.getPackageName()));
				downloadingMap.put(appInfo.getPackageName(), appInfo);
			} else if (completedMap.containsKey(appInfo.getPackageName())) {
				appInfo.setDownloadSize(-100L);
				appInfo.setFileName(completedMap.get(appInfo.getPackageName()).getFileName());
			} else if (installedMap.containsKey(appInfo.getPackageName())) {
				appInfo.setDownloadSize(-100L);
			}
		}
	}

	/**
	 * Uses the app id as the notification id, the same id addNotificaction posts under.
	 */
	public static void delNotificaction(QqlAppVO appVO) {
		if (appVO != null) {
			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(appVO.getId());
		}
	}

	/**
	 * 添加通知
	 * 
	 * @param appVO
	 */
	public static void addNotificaction(QqlAppVO appVO) {
		// Apps with id 0 get no notification.
		if (appVO != null && appVO.getId() != 0) {
			Intent toIntent = new Intent();
			toIntent.setClass(mContext, DownloadFragmentActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, toIntent, 0);

			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.when = 0;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// 设置状态栏显示的图标
			notification.icon = R.drawable.ic_launcher;
			// 在通知到达时，会在状态栏显示一个短暂的消息，我们在这里设置它
			notification.tickerText = appVO.getName() + "开始下载";
			notification.audioStreamType = Notification.STREAM_DEFAULT;

			RemoteViews contentView = new RemoteViews(AppUtil.getPackageName(mContext), R.layout.custom_notification);
			contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
			try {
				Bitmap imageBitmap = ((BitmapDrawable) appVO.getIcon()).getBitmap();
				contentView.setImageViewBitmap(R.id.image, imageBitmap);
			} catch (Exception e) {
			}

			// Percent is computed by MathUtil.getPercent from download size over file size, with
			// argument 2.
			contentView.setTextViewText(R.id.title, appVO.getName() + "[" + MathUtil.getPercent(appVO.getDownloadSize(),
					appVO.getFileSize(), 2) + "]");
			// Both sizes are divided by 10 before the int cast; a 50,000,000-byte file gives a bar
			// maximum of 5,000,000.
			contentView.setProgressBar(R.id.progress, (int) (appVO.getFileSize() / 10),
					(int) (appVO.getDownloadSize() / 10), false);

			notification.contentView = contentView;
			notification.contentIntent = pendingIntent;
			manager.notify(appVO.getId(), notification);
		}
	}

	/**
	 * 添加升级通知
	 * 
	 * @param newVersionVO
	 */
	public static void addUpgradeNotificaction(NewVersionVO newVersionVO) {
		// Posted under fixed id 1 with progress on a 0 to 100 scale; FLAG_ONGOING_EVENT stops the
		// user from dismissing it.
		if (newVersionVO != null) {
			Intent toIntent = new Intent();
			toIntent.setClass(mContext, DownloadFragmentActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, toIntent, 0);

			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.when = 0;
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
			// 设置状态栏显示的图标
			notification.icon = R.drawable.ic_launcher;
			// 在通知到达时，会在状态栏显示一个短暂的消息，我们在这里设置它
			notification.tickerText = "星辰游戏客户端新版本：" + newVersionVO.getVersionName() + " 开始下载";
			notification.audioStreamType = Notification.STREAM_DEFAULT;

			RemoteViews contentView = new RemoteViews(AppUtil.getPackageName(mContext), R.layout.custom_notification);
			contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
			DebugHelper.log("newVersionVO.upgradeProgress: " + newVersionVO.upgradeProgress);
			contentView.setTextViewText(R.id.title, notification.tickerText);
			contentView.setProgressBar(R.id.progress, 100, newVersionVO.upgradeProgress, false);
			notification.contentView = contentView;
			notification.contentIntent = pendingIntent;
			manager.notify(1, notification);
		}
	}

	/**
	 * Removes the upgrade notification by the same fixed id 1.
	 */
	public static void cancelUpgradeNotifycation() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(1);
	}

	/**
	 * Synchronized on the class and uses the same map order as setAppDownloadStatus; returns null
	 * for an empty name or when no map has the package.
	 */
	public static synchronized QqlAppVO getQqlAppVOFromCacheByPackageName(String packageName) {
		QqlAppVO vo = null;
		if (!StringUtil.isEmpty(packageName)) {
			if (downloadingMap.containsKey(packageName)) {
				vo = downloadingMap.get(packageName);
			} else if (completedMap.containsKey(packageName)) {
				vo = completedMap.get(packageName);
			} else if (installedMap.containsKey(packageName)) {
				vo = installedMap.get(packageName);
			}
		}
		return vo;
	}

}
