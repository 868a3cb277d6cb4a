/*
 * Launcher screen. onCreate shows a loading view, initialises the ad SDK and starts StartTask,
 * which on a background thread loads the server config, fills DownloadMgr's downloading, installed
 * and completed maps, and fetches version info. The five main tabs are added only when that task
 * finishes, so no tab fragment runs before the maps are filled and DownloadMgr.isScanCompleted is
 * true. The options menu opens search and download management, and the ad SDK is told about the
 * exit only when the activity really finishes.
 */
package com.bradevik.gamecenter;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AdHelper;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.QqlConstant;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.QqlAppVO;

/**
 * 启动界面：读取服务器配置、扫描下载和已安装的应用后，显示首页、排行、分类、专题、我的五个标签页
 */
public class MainFragmentActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		getSupportActionBar().setIcon(R.drawable.bar_icon);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		AdHelper.initYoumiAd(this);
		new StartTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_main_search) {
			startActivity(new Intent(this, SearchFragmentActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_download) {
			startActivity(new Intent(this, DownloadFragmentActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// isFinishing separates a real exit from destruction for recreation, such as a rotation,
		// so the exit call happens only when the user actually leaves.
		if (isFinishing()) {
			AdHelper.onAppExit(this);
		}
		super.onDestroy();
	}

	/**
	 * 后台读取配置、填充 DownloadMgr 的三个表并检查新版本，完成后再建立标签页
	 */
	private class StartTask extends AsyncTask<Void, Void, NewVersionVO> {
		@Override
		protected NewVersionVO doInBackground(Void... params) {
			QqlConstant.qqlConfig = ApiHelper.getConfig(MainFragmentActivity.this);

			// Each unfinished database row has its stored state reset to DOWNLOAD_STATE_NULL. Rows
			// are keyed by package name, so for a duplicate package the last row wins.
			for (QqlAppVO app : ApkDownSQLite.getInstance(MainFragmentActivity.this).queryUndone()) {
				app.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
				DownloadMgr.downloadingMap.put(app.getPackageName(), app);
			}
			PackageManager pm = getPackageManager();
			for (PackageInfo info : pm.getInstalledPackages(0)) {
				// Only apps without FLAG_SYSTEM are recorded, so preinstalled system apps never
				// appear in installedMap.
				if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					QqlAppVO app = new QqlAppVO();
					app.setName(info.applicationInfo.loadLabel(pm).toString());
					app.setPackageName(info.packageName);
					app.setVersionCode(info.versionCode);
					app.setVersionName(info.versionName);
					app.setIcon(PhoneHelper.getIcon(MainFragmentActivity.this, info.packageName));
					DownloadMgr.installedMap.put(info.packageName, app);
				}
			}
			// This loop must follow the installed scan, because a local apk whose package is
			// already installed is left out of completedMap. For example, a downloaded apk of an
			// installed package appears only in installedMap.
			for (QqlAppVO app : PhoneHelper.getAllLocalApkinfo(MainFragmentActivity.this)) {
				if (!DownloadMgr.installedMap.containsKey(app.getPackageName())) {
					DownloadMgr.completedMap.put(app.getPackageName(), app);
				}
			}
			// The flag is set before the network version check, so it is already true even if that
			// call is slow or fails.
			DownloadMgr.isScanCompleted = true;
			return ApiHelper.getNewVersion(MainFragmentActivity.this);
		}

		@Override
		protected void onPostExecute(NewVersionVO newVersionVO) {
			// The activity may have been closed while the task ran, and adding tabs then would
			// touch a finishing activity.
			if (isFinishing()) {
				return;
			}
			findViewById(R.id.loading).setVisibility(View.GONE);
			addFragmentTab("首页", new HomeFragment());
			addFragmentTab("排行", new RankFragment());
			addFragmentTab("分类", new SortFragment());
			addFragmentTab("专题", new SubjectFragment());
			addFragmentTab("我的", new ConfigFragment());
			// && short-circuits, so getVersionCode is read only after hasNewVersion returns true.
			// A version the user chose to ignore is not offered again.
			if (ConfigFragment.hasNewVersion(MainFragmentActivity.this, newVersionVO)
					&& newVersionVO.getVersionCode() != PrefHelper.getIgnoreVersion(MainFragmentActivity.this)) {
				ConfigFragment.showNewVersion(MainFragmentActivity.this, newVersionVO);
			}
		}
	}
}
