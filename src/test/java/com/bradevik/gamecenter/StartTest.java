package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.QqlConstant;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Seeds the state that start-up reads: an unfinished download row in ApkDownSQLite, a package file
 * in the app's own file path, and an installed package in Robolectric's package manager. It then
 * launches MainFragmentActivity and checks that each seed lands in its own DownloadMgr map. It
 * also checks the five tab titles, the config fetched at start, the update dialog with its ignore
 * button, and the search and download menu items. The second test shows that an ignored version
 * stored beforehand keeps the dialog from appearing.
 */
public class StartTest extends AppTest {

	@Test
	public void startLoadsConfigScansAppsAndOffersTheNewVersion() throws Exception {
		android.app.Application context = RuntimeEnvironment.getApplication();
		QqlAppVO unfinished = new QqlAppVO();
		unfinished.setPackageName("com.example.game05");
		unfinished.setName("天龙八部");
		// 100 of 400 is done, so the row stays unfinished, and its size of 100 is checked again
		// after the scan.
		unfinished.setDownloadSize(100);
		unfinished.setFileSize(400);
		ApkDownSQLite.getInstance(context).insert(unfinished);
		// The file is fetched from the server rather than written here, so the scan finds a
		// complete package file whose name it reports as 梦幻西游 below.
		download("http://soft.appstore.example/apk/com.example.game06.apk", new File(AppUtil.getMyFilePath(context), "com.example.game06.apk"));
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game07";
		installed.versionName = "1.1.0";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// nonLocalizedLabel is the label that the shadow package manager reports, and it is
		// checked below as the installed app's name.
		installed.applicationInfo.nonLocalizedLabel = "神魔大陆";
		shadowOf(context.getPackageManager()).installPackage(installed);

		MainFragmentActivity main = launch();

		String[] titles = {"首页", "排行", "分类", "专题", "我的"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], main.getSupportActionBar().getTabAt(i).getText());
		}
		// 周榜 differs from the default 周排行 that ParseRulesTest reads, so this shows the config came
		// from the server and not from QqlConfig's defaults.
		assertEquals("周榜", QqlConstant.qqlConfig.getToptagMap().get(1));
		assertTrue(DownloadMgr.isScanCompleted);
		// The seeded row comes back in DOWNLOAD_STATE_NULL and keeps the downloaded size it had.
		assertEquals(DownloadMgr.DOWNLOAD_STATE_NULL, DownloadMgr.downloadingMap.get("com.example.game05").getDownloadState());
		assertEquals(100, DownloadMgr.downloadingMap.get("com.example.game05").getDownloadSize());
		assertEquals("梦幻西游", DownloadMgr.completedMap.get("com.example.game06").getName());
		assertEquals("com.example.game06.apk", DownloadMgr.completedMap.get("com.example.game06").getFileName());
		assertEquals("神魔大陆", DownloadMgr.installedMap.get("com.example.game07").getName());

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示:1.3.0", shadowOf(offer).getTitle().toString());
		// The neutral button stores the offered version as ignored; 13 is also the value the
		// second test stores to stop this same offer.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(13, PrefHelper.getIgnoreVersion(context));

		// The menu is built by hand because the test calls onCreateOptionsMenu and
		// onOptionsItemSelected directly rather than through an action bar.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_main_search));
		startedActivity(main, SearchFragmentActivity.class);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_download));
		startedActivity(main, DownloadFragmentActivity.class);
	}

	@Test
	public void anIgnoredVersionIsNotOfferedAtStart() throws Exception {
		// This is stored before launch, since the update offer is made during start-up.
		PrefHelper.setIgnoreVersion(RuntimeEnvironment.getApplication(), 13);
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Copies the whole body at a URL into a file, creating its parent folders first; an existing
	 * file is overwritten, and a URL that cannot be read throws. The target must have a parent
	 * folder, since getParentFile() gives null otherwise.
	 */
	static void download(String url, File to) throws Exception {
		to.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}
}
