/*
 * Tests the download manager's three tabs (downloading, completed, installed) and how package
 * broadcasts move an app between `DownloadMgr`'s completed and installed maps. `downloadedApp`
 * seeds a finished download, as a real one would leave it: the file is fetched from the test
 * server to the app's storage, recorded in `ApkDownSQLite` and put into `completedMap`. `deliver`
 * hands an intent to the manifest's receivers, as the system would. Row and tab lookups come from
 * `DownloadTest`.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static com.bradevik.gamecenter.DownloadTest.downloaded;
import static com.bradevik.gamecenter.DownloadTest.list;
import static com.bradevik.gamecenter.DownloadTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.vo.QqlAppVO;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The download manager's tabs and the system's package events. */
public class ManagerTest extends AppTest {

	/**
	 * Id 6 gives package "com.example.game06" and file "com.example.game06.apk". The file, the
	 * database record and the map entry are set together, so the screens find them all consistent.
	 */
	static QqlAppVO downloadedApp(int id, String name) throws Exception {
		QqlAppVO app = new QqlAppVO();
		app.setId(id);
		app.setName(name);
		app.setPackageName(String.format("com.example.game%02d", id));
		app.setFileName(app.getPackageName() + ".apk");
		StartTest.download("http://soft.appstore.example/apk/" + app.getFileName(), downloaded(app.getFileName()));
		ApkDownSQLite.getInstance(app()).insert(app);
		DownloadMgr.completedMap.put(app.getPackageName(), app);
		return app;
	}

	/** Hands a system broadcast to the receivers the manifest declares for it, as the system does. */
	static void deliver(Intent intent) throws Exception {
		// Receivers are resolved from the manifest, created by class name through their
		// no-argument constructor and called directly. Afterwards `idle()` runs whatever they
		// posted.
		for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
		}
		idle();
	}

	@Test
	public void cancelFromTheDownloadingTabDropsTheFileAndTheRow() throws Exception {
		final AppDetailFragmentActivity detail = DownloadTest.detail(4);
		detail.buttonStart.performClick();
		waitFor("a part downloaded", () -> ApkDownSQLite.getInstance(app()).queryDone(DownloadTest.WUXIA) > 0);
		// The manager opens while the download runs, so its downloading tab shows the row with a
		// cancel button.
		DownloadFragmentActivity manager = Robolectric.buildActivity(DownloadFragmentActivity.class).setup().get();
		AbsAppListAdapter.ViewHolder row = row(list(manager), DownloadTest.WUXIA);
		assertEquals(View.VISIBLE, row.buttonCancel.getVisibility());
		row.buttonCancel.performClick();
		waitFor("the cancelled download", () -> detail.buttonStart.getVisibility() == View.VISIBLE);
		// Lets the worker stop before the file and records are checked.
		Thread.sleep(300);
		idle();
		assertFalse(DownloadMgr.downloadingMap.containsKey(DownloadTest.WUXIA));
		assertFalse(ApkDownSQLite.getInstance(app()).isDownloading(DownloadTest.WUXIA));
		// Cancelling removes the partial file, and the detail returns to its first start text.
		assertFalse(downloaded(DownloadTest.WUXIA + ".apk").exists());
		assertTrue(detail.buttonStart.getText().toString().startsWith("下载安装"));
		assertSame(detail.buttonStart, DownloadTest.shownButton(detail.buttonStart));
		assertTrue(detail.buttonStart.isClickable());
	}

	@Test
	public void tabsListTheirAppsAndActOnThem() throws Exception {
		QqlAppVO done = downloadedApp(6, "梦幻西游");
		// An app only in the installed map, with no id; its icon is kept to check that rebinding
		// shows this exact drawable.
		QqlAppVO installed = new QqlAppVO();
		installed.setName("神魔大陆");
		installed.setPackageName("com.example.game07");
		ColorDrawable icon = new ColorDrawable(Color.BLUE);
		installed.setIcon(icon);
		DownloadMgr.installedMap.put(installed.getPackageName(), installed);
		DownloadFragmentActivity manager = Robolectric.buildActivity(DownloadFragmentActivity.class).setup().get();
		View downloading = (View) list(manager).getParent();
		// Nothing is downloading, so the first tab shows its empty text.
		assertEquals(View.VISIBLE, downloading.findViewById(R.id.empty_text).getVisibility());

		manager.getSupportActionBar().getTabAt(1).select();
		idle();
		ListView completed = list(manager);
		AbsAppListAdapter.ViewHolder row = row(completed, done.getPackageName());
		assertEquals("长按删除安装包", row.englishNameView.getText().toString());
		assertEquals(View.VISIBLE, row.buttonInstall.getVisibility());
		// Only one row is in the completed tab. Its long click deletes the file and the record,
		// and leaves the tab empty.
		completed.getChildAt(0).performLongClick();
		idle();
		assertFalse(downloaded(done.getFileName()).exists());
		assertFalse(ApkDownSQLite.getInstance(app()).isDownloading(done.getPackageName()));
		assertEquals(0, completed.getAdapter().getCount());
		assertEquals(View.VISIBLE, ((View) completed.getParent()).findViewById(R.id.empty_text).getVisibility());

		// This app is both completed and installed, so it appears in the installed tab beside the
		// one made above.
		QqlAppVO both = downloadedApp(8, "轩辕剑");
		DownloadMgr.installedMap.put(both.getPackageName(), both);
		manager.getSupportActionBar().getTabAt(2).select();
		idle();
		row(list(manager), installed.getPackageName()).buttonUninstall.performClick();
		Intent uninstall = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game07", uninstall.getDataString());

		ListView installedList = list(manager);
		ListAdapter rows = installedList.getAdapter();
		// Finds whether the completed-and-installed app sits at position 0 or 1.
		int bothAt = row(installedList, both.getPackageName()) == installedList.getChildAt(0).getTag() ? 0 : 1;
		View recycled = installedList.getChildAt(bothAt);
		// Rebinds that app's view to the other row and long-clicks it. The file and completed
		// entry of the first app survive, so the click acts on the rebound app.
		rows.getView(1 - bothAt, recycled, installedList).performLongClick();
		assertTrue(downloaded(both.getFileName()).exists());
		assertTrue(DownloadMgr.completedMap.containsKey(both.getPackageName()));
		recycled.performClick();
		// A plain click on the rebound view opens a detail screen.
		assertEquals(AppDetailFragmentActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
		rows.getView(1 - bothAt, recycled, installedList);
		// Rebinding once more must show the installed app's own icon instance.
		assertSame(icon, ((AbsAppListAdapter.ViewHolder) recycled.getTag()).appIcon.getDrawable());
	}

	@Test
	public void installedAndRemovedPackagesMoveBetweenTheLists() throws Exception {
		QqlAppVO done = downloadedApp(6, "梦幻西游");
		// Auto-delete is on, so installing must remove the stored apk.
		PrefHelper.setSettingBoolean(app(), "P_AUTO_DELETE", true);
		ComponentName launcher = new ComponentName(done.getPackageName(), done.getPackageName() + ".Main");
		// A launcher activity makes the package look like an installed, launchable app.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);

		// After the add broadcast the app moves from completed to installed, its file is gone and
		// a notification goes out under id 6.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + done.getPackageName())));
		assertTrue(DownloadMgr.installedMap.containsKey(done.getPackageName()));
		assertFalse(DownloadMgr.completedMap.containsKey(done.getPackageName()));
		assertFalse(downloaded(done.getFileName()).exists());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("梦幻西游已安装", shadowOf(notifications).getNotification(6).tickerText);

		// A removal marked as replacing, followed by an add, is how an update arrives; the app
		// must stay installed.
		Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + done.getPackageName()))
				.putExtra(Intent.EXTRA_REPLACING, true);
		deliver(update);
		deliver(new Intent(update).setAction(Intent.ACTION_PACKAGE_ADDED));
		assertTrue("an update keeps the app installed", DownloadMgr.installedMap.containsKey(done.getPackageName()));

		// A plain removal drops the app from the installed map.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + done.getPackageName())));
		assertFalse(DownloadMgr.installedMap.containsKey(done.getPackageName()));
	}
}
