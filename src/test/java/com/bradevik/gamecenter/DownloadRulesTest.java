/*
 * Checks DownloadMgr's static maps and ApkDownSQLite directly: which map a status lookup takes,
 * what cancel and error remove, and how progress rows are kept and listed. It also checks
 * FileUtil's removal of APK and LPK files, MathUtil percentages, and how FixedAppListAdapter picks
 * each row's button and status. The maps and database are shared, so each test seeds its own
 * packages. vo builds an app whose download URL comes from its package name.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.FixedAppListAdapter;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the downloads rest on. */
public class DownloadRulesTest extends AppTest {

	/**
	 * done and size are the downloaded bytes and the total.
	 */
	static QqlAppVO vo(String packageName, long done, long size) {
		QqlAppVO app = new QqlAppVO();
		app.setPackageName(packageName);
		app.setDownloadSize(done);
		app.setFileSize(size);
		app.setDownloadUrl("http://soft.appstore.example/apk/" + packageName + ".apk");
		return app;
	}

	@Test
	public void stateLookupsPreferDownloadingThenCompletedThenInstalled() {
		ApkDownSQLite db = ApkDownSQLite.getInstance(app());
		// The database row holds 30 of 120, while the map entries hold zeroed objects.
		db.insert(vo("a", 30, 120));
		QqlAppVO completed = vo("a", 0, 0);
		completed.setFileName("a.apk");
		DownloadMgr.completedMap.put("a", completed);
		DownloadMgr.downloadingMap.put("a", vo("a", 0, 0));
		QqlAppVO listed = vo("a", 0, 0);
		// The lookup takes the downloading entry first and copies progress from the database. It
		// then puts the listed object into downloadingMap in place of the earlier one.
		DownloadMgr.setAppDownloadStatus(listed);
		assertEquals(30, listed.getDownloadSize());
		assertEquals(120, listed.getFileSize());
		assertTrue("the listed object takes the map's place", DownloadMgr.downloadingMap.get("a") == listed);

		// With no downloading entry the completed one wins. Size becomes -100 and the file name is
		// copied, and the cache lookup returns the completed object itself; an empty name finds
		// nothing.
		DownloadMgr.downloadingMap.clear();
		QqlAppVO again = vo("a", 0, 0);
		DownloadMgr.setAppDownloadStatus(again);
		assertEquals(-100, again.getDownloadSize());
		assertEquals("a.apk", again.getFileName());
		assertTrue(DownloadMgr.getQqlAppVOFromCacheByPackageName("a") == completed);
		assertNull(DownloadMgr.getQqlAppVOFromCacheByPackageName(""));

		DownloadMgr.downloadingMap.put("a", vo("a", 30, 120));
		// error removes the package from both maps and ends its database download.
		DownloadMgr.error("a");
		assertFalse(DownloadMgr.downloadingMap.containsKey("a") || DownloadMgr.completedMap.containsKey("a"));
		assertFalse(db.isDownloading("a"));
	}

	@Test
	public void cancellingAWaitingDownloadForgetsIt() {
		QqlAppVO waiting = vo("w", 10, 100);
		waiting.setDownloadState(DownloadMgr.DOWNLOAD_STATE_PENDING);
		DownloadMgr.downloadingMap.put("w", waiting);
		ApkDownSQLite.getInstance(app()).insert(waiting);
		// cancel on a pending entry resets its state and size and removes both its map entry and
		// its database row.
		DownloadMgr.cancel("w");
		assertEquals(DownloadMgr.DOWNLOAD_STATE_NULL, waiting.getDownloadState());
		assertEquals(0, waiting.getDownloadSize());
		assertFalse(DownloadMgr.downloadingMap.containsKey("w"));
		assertFalse(ApkDownSQLite.getInstance(app()).isDownloading("w"));
	}

	@Test
	public void theDatabaseKeepsProgressAndListsUnfinishedRows() {
		ApkDownSQLite db = ApkDownSQLite.getInstance(app());
		QqlAppVO fresh = vo("f", 55, 100);
		// checkInfo on a package with no row starts it at 0, whatever size it was given.
		// updateDone and updateFileLen then store 40 and the file name, which a second checkInfo
		// reads back.
		db.checkInfo(fresh);
		assertEquals("a new row starts from nothing", 0, fresh.getDownloadSize());
		fresh.setDownloadSize(40);
		db.updateDone(fresh);
		fresh.setFileName("f.apk");
		db.updateFileLen(fresh);
		QqlAppVO known = db.checkInfo(vo("f", 0, 0));
		assertEquals(40, known.getDownloadSize());
		assertEquals(100, known.getFileSize());
		// A finished row (100 of 100) and an empty one (0 of 0) are not undone, so only f is
		// listed. queryDone gives 0 for an unknown package.
		db.insert(vo("finished", 100, 100));
		db.insert(vo("empty", 0, 0));
		assertEquals(1, db.queryUndone().size());
		assertEquals("f.apk", db.queryUndone().get(0).getFileName());
		assertEquals(0, db.queryDone("missing"));
	}

	@Test
	public void filesPercentagesAndRowButtons() throws Exception {
		File dir = app().getFilesDir();
		File apk = new File(dir, "game.apk"), lpk = new File(dir, "game.lpk"), other = new File(dir, "game.txt");
		assertTrue(apk.createNewFile() && lpk.createNewFile() && other.createNewFile());
		// Given a path with any extension, the .apk and .lpk files with the same base name are
		// deleted and other extensions are left.
		FileUtil.deleteApkLpkFile(new File(dir, "game.tmp").getPath());
		assertFalse(apk.exists() || lpk.exists());
		assertTrue(other.exists());

		// 1 of 3 gives one decimal, "33.3%", while 0 gives "0%" with none. getLevel(50, 200) is
		// 25, and negative progress gives 0.
		assertEquals("0%", MathUtil.getPercent(0L, 100L, 1));
		assertEquals("33.3%", MathUtil.getPercent(1L, 3L, 1));
		assertEquals(25, MathUtil.getLevel(50, 200));
		assertEquals(0, MathUtil.getLevel(-1, 200));

		// LinkedHashMap keeps insertion order, so row i matches the i-th app put in.
		Map<String, QqlAppVO> apps = new LinkedHashMap<String, QqlAppVO>();
		apps.put("w", vo("w", 0, 0));
		apps.put("p", vo("p", 25, 100));
		apps.put("i", vo("i", 0, 0));
		apps.put("n", vo("n", 0, 0));
		DownloadMgr.downloadingMap.put("w", vo("w", 0, 0));
		DownloadMgr.downloadingMap.get("w").setDownloadState(DownloadMgr.DOWNLOAD_STATE_PENDING);
		DownloadMgr.downloadingMap.put("p", vo("p", 25, 100));
		ApkDownSQLite.getInstance(app()).insert(vo("p", 25, 100));
		DownloadMgr.installedMap.put("i", vo("i", 0, 0));
		// An empty download URL makes row n show the error button.
		apps.get("n").setDownloadUrl("");
		DownloadFragmentActivity activity = Robolectric.buildActivity(DownloadFragmentActivity.class).setup().get();
		// The adapter takes a fragment attached to an activity, so one is added without a view and
		// the transaction is run at once.
		InstalledFragment fragment = new InstalledFragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "rules").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		FixedAppListAdapter adapter = new FixedAppListAdapter(fragment, apps, true);
		AbsAppListAdapter.ViewHolder[] rows = new AbsAppListAdapter.ViewHolder[apps.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (AbsAppListAdapter.ViewHolder) adapter.getView(i, null, new LinearLayout(activity)).getTag();
		}
		AbsAppListAdapter.ViewHolder waiting = rows[0], paused = rows[1], installed = rows[2], none = rows[3];
		assertEquals(View.VISIBLE, waiting.buttonCancel.getVisibility());
		assertEquals("等待下载", waiting.statusTextView.getText().toString());
		assertEquals(View.VISIBLE, paused.buttonStart.getVisibility());
		// The paused row's percentage, 25.0%, comes from its 25 of 100 progress.
		assertEquals("25.0%", paused.statusTextView.getText().toString());
		assertEquals(View.VISIBLE, installed.buttonUninstall.getVisibility());
		assertEquals(View.VISIBLE, none.buttonError.getVisibility());
	}
}
