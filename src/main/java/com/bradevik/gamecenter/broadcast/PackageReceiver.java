/*
 * Reacts to app install, removal and replacement broadcasts for packages that DownloadMgr already
 * tracks, keeping its shared completedMap and installedMap in step with the system. A newly added
 * package moves from completedMap to installedMap, its downloaded file is deleted when the
 * auto-delete setting is on, and an "installed" notification is posted. Every tracked event ends
 * with a progress broadcast, so download screens refresh the state of that package.
 */
package com.bradevik.gamecenter.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;

import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugHelper.log("onReceive", "PackageReceiver，onReceive");
		// The data string has the form "package:com.example.game"; stripping the prefix leaves the
		// bare package name used as the map key.
		String pkname = intent.getDataString();
		if (pkname != null) {
			pkname = pkname.replace("package:", "");
			QqlAppVO app = null;
			// Packages found in neither map were not downloaded here, so app stays null and the
			// event is ignored.
			if (DownloadMgr.completedMap.containsKey(pkname)) {
				app = DownloadMgr.completedMap.get(pkname);
			} else if (DownloadMgr.installedMap.containsKey(pkname)) {
				app = DownloadMgr.installedMap.get(pkname);
			}
			if (app != null) {
				String msg = app.getName();
				if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
					msg += "已安装";
					DownloadMgr.completedMap.remove(pkname);
					DownloadMgr.installedMap.put(pkname, app);
					
					if (PrefHelper.getSettingBoolean(context,
							PrefHelper.P_AUTO_DELETE)) {
						FileUtil.deleteApkLpkFile(AppUtil
								.getMyFilePath(context)
								+ app.getFileName());
					}

					addNotificaction(app, context);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent
						.getAction())) {
					msg += "已卸载";
					// 更新时先移除旧版本再添加新版本，应用仍是已安装
					if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
						DownloadMgr.installedMap.remove(pkname);
					}
				} else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent
						.getAction())) {
					msg += "被替换";
				}
				{
					// A fresh object carrying only the package name and id 0 is broadcast, not the
					// tracked app, so listeners look the package up again by name.
					QqlAppVO appVO = new QqlAppVO();
					appVO.setPackageName(pkname);
					appVO.setId(0);
					DownloadMgr.sendProgressBroadcast(appVO);
				}
			}
		}
	}
	
	public void addNotificaction(final QqlAppVO appVO,final  Context context){
		// Id 0 is skipped because the id doubles as the notification id, so a later notification
		// with the same id replaces this one.
		if(appVO== null || appVO.getId()==0){
			return;
		}
		
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(appVO.getPackageName());
		// 没有启动界面的应用，点通知不打开什么
		PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(context, 0, intent, 0);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.when = 0;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = (appVO.getName() + "已安装");
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		//设置自定义布局
		RemoteViews rv = new RemoteViews(AppUtil.getPackageName(context), R.layout.custom_notification);
		// The launcher icon is set first as a fallback; it stays if the app icon is null or is not
		// a BitmapDrawable, since the cast failure is swallowed below.
		rv.setImageViewResource(R.id.image, R.drawable.ic_launcher);

		try {
			Bitmap img = ((BitmapDrawable)appVO.getIcon()).getBitmap();
			rv.setImageViewBitmap(R.id.image, img);
		} catch (Exception e) {
		}
		rv.setTextViewText(R.id.title, appVO.getName()+"已安装");
		
		// Progress is fixed at 100 of 100 so the shared download layout shows a full bar for a
		// finished install.
		rv.setProgressBar(R.id.progress, 100, 100, false);
		
		notification.contentView = rv;
		notification.contentIntent = pendingIntent;
		nm.notify(appVO.getId(), notification);
	}
	

}
