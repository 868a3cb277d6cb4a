/*
 * Robolectric tests that drive downloads through the app's screens and check every view, map,
 * database row and file that should follow. A click on a row, a detail screen or a coin detail
 * starts a download. The inherited waitFor then polls until views, the shared static maps
 * `DownloadMgr.downloadingMap` and `completedMap`, or the `ApkDownSQLite` record reach the
 * expected state. Only then do the tests assert files and side effects. The helpers here open
 * screens, find rows and the single visible state button, and locate a file both on the test
 * server and in the app's storage; `ManagerTest` reuses them.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevik.gamecenter.activity.LeCoinDetailFragmentActivity;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.service.LeCoinService;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.vo.LeCoinRuler;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.SubjectVO;
import com.bradevik.gamecenter.vo.user.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
	/**
	 * Package of the app behind `detail(4)`; its notifications are looked up under id 4.
	 */
	static final String WUXIA = "com.example.game04";

	/**
	 * Robolectric's application for the running test, used as the context for intents, system
	 * services and the SQLite helper.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Puts "id=" plus the id in the "data" extra, so id 4 gives "id=4", runs the activity through
	 * `setup()`, and returns whatever `DetailTest.opened` gives back for it.
	 */
	static AppDetailFragmentActivity detail(int id) throws Exception {
		Intent intent = new Intent(app(), AppDetailFragmentActivity.class).putExtra("data", "id=" + id);
		AppDetailFragmentActivity detail = Robolectric.buildActivity(AppDetailFragmentActivity.class, intent).setup().get();
		return DetailTest.opened(detail);
	}

	/**
	 * Only children currently laid out are searched, and children tagged with anything but a
	 * ViewHolder are skipped. A row not yet bound therefore gives null, which is why callers use
	 * this inside `waitFor` conditions.
	 */
	static AbsAppListAdapter.ViewHolder row(ListView list, String packageName) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof AbsAppListAdapter.ViewHolder && packageName.equals(((AbsAppListAdapter.ViewHolder) tag).appVO.getPackageName())) {
				return (AbsAppListAdapter.ViewHolder) tag;
			}
		}
		return null;
	}

	/** The app list of the download manager's selected tab. */
	static ListView list(DownloadFragmentActivity manager) {
		// The first visible child of `R.id.content` that holds an applist is taken as the selected
		// tab; null if none qualifies.
		ViewGroup tabs = (ViewGroup) manager.findViewById(R.id.content);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE && tabs.getChildAt(i).findViewById(R.id.applist) != null) {
				return (ListView) tabs.getChildAt(i).findViewById(R.id.applist);
			}
		}
		return null;
	}

	/** The one state button a detail screen shows; they all stand in one frame. */
	static Button shownButton(Button anyStateButton) {
		// Walks the siblings in the button's parent frame. A second visible one fails the test
		// through `assertNull`, so the result is the single visible button, or null when none is.
		ViewGroup frame = (ViewGroup) anyStateButton.getParent();
		Button shown = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertNull("more than one state button shown", shown);
				shown = (Button) frame.getChildAt(i);
			}
		}
		return shown;
	}

	static LeCoinDetailFragmentActivity coinDetail(int appid) throws Exception {
		// The coin detail takes its app as the int extra "appid". A non-empty app name is waited
		// for as the sign that its data has been filled in.
		final LeCoinDetailFragmentActivity detail = Robolectric.buildActivity(LeCoinDetailFragmentActivity.class,
				new Intent(app(), LeCoinDetailFragmentActivity.class).putExtra("appid", appid)).setup().get();
		waitFor("the coin game", () -> ((TextView) detail.findViewById(R.id.appName)).getText().length() > 0);
		return detail;
	}

	static byte[] serverFile(String name) throws Exception {
		// Fetches the same file from the test server so a download can be compared byte for byte
		// with what the server serves.
		try (InputStream in = new URL("http://soft.appstore.example/apk/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	static File downloaded(String name) {
		// The place the app stores a download with this name, under the directory
		// `AppUtil.getMyFilePath` returns.
		return new File(AppUtil.getMyFilePath(app()), name);
	}

	@Test
	public void aRowAndTheDetailFollowADownloadToTheEnd() throws Exception {
		// The app list of subject 10 is expected to contain the `WUXIA` row.
		SubjectVO subject = new SubjectVO();
		subject.setId(10);
		final SubjectAppListFragmentActivity list = Robolectric.buildActivity(SubjectAppListFragmentActivity.class,
				new Intent(app(), SubjectAppListFragmentActivity.class).putExtra("subject", subject)).setup().get();
		waitFor("the app's row", () -> row(list.listView, WUXIA) != null);
		final AbsAppListAdapter.ViewHolder row = row(list.listView, WUXIA);
		// The detail for the same app is open at the same time, so one download must update both
		// screens.
		final AppDetailFragmentActivity detail = detail(4);

		// Started from the row, not the detail; the detail's later state shows the progress
		// reaches every open view of the app.
		row.buttonStart.performClick();
		assertTrue(DownloadMgr.downloadingMap.containsKey(WUXIA));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("武侠风云开始下载", shadowOf(notifications).getNotification(4).tickerText);

		// All three must hold at once: percent text and pause button on the row, and bytes
		// recorded in the database.
		waitFor("a part downloaded", () -> row.statusTextView.getText().toString().endsWith("%")
				&& row.buttonPause.getVisibility() == View.VISIBLE && ApkDownSQLite.getInstance(app()).queryDone(WUXIA) > 0);
		assertTrue(detail.buttonPause.getText().toString().startsWith("下载中("));

		waitFor("the finished download", () -> row.buttonInstall.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, detail.buttonInstall.getVisibility());
		assertTrue(DownloadMgr.completedMap.containsKey(WUXIA));
		assertArrayEquals(serverFile(WUXIA + ".apk"), Files.readAllBytes(downloaded(WUXIA + ".apk").toPath()));
		// After completion the recorded done count equals the recorded file size.
		assertEquals(ApkDownSQLite.getInstance(app()).queryFileSize(WUXIA), ApkDownSQLite.getInstance(app()).queryDone(WUXIA));
	}

	@Test
	public void pauseKeepsThePartAndResumeAsksForTheRest() throws Exception {
		final AppDetailFragmentActivity detail = detail(4);
		detail.buttonStart.performClick();
		waitFor("a part downloaded", () -> ApkDownSQLite.getInstance(app()).queryDone(WUXIA) > 0
				&& detail.buttonPause.getVisibility() == View.VISIBLE);
		detail.buttonPause.performClick();
		waitFor("the paused download", () -> detail.buttonStart.getVisibility() == View.VISIBLE);
		// Gives the download worker time to stop after the pause is shown, so `done` is read only
		// once the part on disk no longer grows.
		Thread.sleep(300);
		idle();
		int done = ApkDownSQLite.getInstance(app()).queryDone(WUXIA);
		assertTrue(detail.buttonStart.getText().toString().startsWith("已暂停("));
		assertTrue(done < ApkDownSQLite.getInstance(app()).queryFileSize(WUXIA));
		// The part on disk is exactly as long as the recorded count, which is where a resume has
		// to continue.
		assertEquals(done, downloaded(WUXIA + ".apk").length());

		// Resuming must end in the full server file, so the kept part and the rest have to join
		// exactly.
		detail.buttonStart.performClick();
		waitFor("the finished download", () -> DownloadMgr.completedMap.containsKey(WUXIA));
		assertArrayEquals(serverFile(WUXIA + ".apk"), Files.readAllBytes(downloaded(WUXIA + ".apk").toPath()));

		// a coin game's address carries the session, which a new login changes before the resume
		final QqlAppVO coinGame = new QqlAppVO();
		// Built by hand rather than from a screen; its address carries the query "?from=coin".
		coinGame.setId(28);
		coinGame.setCoin(70);
		coinGame.setName("捕鱼达人");
		coinGame.setPackageName("com.example.game28");
		coinGame.setDownloadUrl("http://soft.appstore.example/apk/com.example.game28.apk?from=coin");
		DownloadMgr.start(coinGame);
		waitFor("a part of the coin game", () -> ApkDownSQLite.getInstance(app()).queryDone("com.example.game28") > 0);
		DownloadMgr.pause("com.example.game28");
		// A state of `DOWNLOAD_STATE_NULL` is taken as the sign that the pause has taken effect.
		waitFor("the paused coin game", () -> coinGame.getDownloadState() == DownloadMgr.DOWNLOAD_STATE_NULL);
		User next = new User();
		next.userId = 1001;
		next.session = "next";
		// The login changes between the pause and the resume.
		BradevikApplication.getInstance().setLoginUser(next);
		DownloadMgr.start(coinGame);
		waitFor("the finished coin game", () -> DownloadMgr.completedMap.containsKey("com.example.game28"));
		// The stored file name keeps the query part of the address, so the file is found through
		// `getFileName()` and not the plain apk name.
		assertEquals("com.example.game28.apk?from=coin", coinGame.getFileName());
		assertArrayEquals(serverFile("com.example.game28.apk"), Files.readAllBytes(downloaded(coinGame.getFileName()).toPath()));
	}

	static AppDetailFragmentActivity download(int id) throws Exception {
		// Two-digit package suffix: id 2 gives "com.example.game02", id 14 "com.example.game14".
		final String packageName = String.format("com.example.game%02d", id);
		AppDetailFragmentActivity detail = detail(id);
		detail.buttonStart.performClick();
		// the task sets the state back to 0 once it has finished
		waitFor("the download of " + packageName, () -> DownloadMgr.completedMap.containsKey(packageName)
				&& DownloadMgr.completedMap.get(packageName).getDownloadState() == DownloadMgr.DOWNLOAD_STATE_NULL);
		// Returned so callers can click the finished screen's buttons.
		return detail;
	}

	@Test
	public void theCoinDetailFollowsAPause() throws Exception {
		final LeCoinDetailFragmentActivity detail = coinDetail(28);
		detail.buttonStart.performClick();
		waitFor("the running download", () -> detail.buttonPause.getVisibility() == View.VISIBLE);
		detail.buttonPause.performClick();
		// The coin screen's pause text uses a full-width parenthesis, unlike the "(" checked on
		// the app detail.
		waitFor("the paused download", () -> detail.buttonStart.getText().toString().startsWith("已暂停（"));
		// After the pause, only the start button is visible, and it can be clicked again.
		assertSame(detail.buttonStart, shownButton(detail.buttonStart));
		assertTrue(detail.buttonStart.isClickable());
	}

	@Test
	public void aDetailOpenedAgainInstallsTheEarlierDownload() throws Exception {
		// A finished download exists before the detail opens, so the screen must pick its install
		// state from stored data.
		ManagerTest.downloadedApp(11, "数独大师");
		AppDetailFragmentActivity detail = detail(11);
		assertSame(detail.buttonInstall, shownButton(detail.buttonInstall));
		detail.buttonInstall.performClick();
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent points at the stored apk, here "com.example.game11.apk".
		assertEquals(downloaded("com.example.game11.apk").getPath(), install.getData().getPath());

		ManagerTest.downloadedApp(19, "全民飞机大战");
		// The coin detail must do the same for a finished download of app 19.
		coinDetail(19).buttonInstall.performClick();
		assertEquals(downloaded("com.example.game19.apk").getPath(), shadowOf(app()).getNextStartedActivity().getData().getPath());
		// Neither install may raise a toast.
		assertTrue(TOASTS.isEmpty());
	}

	@Test
	public void finishInstallsMonitorsAndSoundsAsTheSettingsSay() throws Exception {
		// A one-element array lets the lambda count each media source the player is given, that is
		// each finish sound.
		final int[] sounds = {0};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds[0]++;
			return new ShadowMediaPlayer.MediaInfo();
		});
		// With the default settings, a finished download opens the package installer once and
		// plays one sound.
		download(2);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(downloaded("com.example.game02.apk").getPath(), install.getData().getPath());
		assertEquals(1, sounds[0]);

		// With install-right and finish sound both off, no installer opens and the sound count
		// stays at 1.
		PrefHelper.setSettingBoolean(app(), "P_INSTALL_RIGHT", false);
		PrefHelper.setSettingBoolean(app(), "P_SOUND_FINISH", false);
		download(3);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(1, sounds[0]);

		// Install-right back on together with auto-install opens the installer again.
		PrefHelper.setSettingBoolean(app(), "P_INSTALL_RIGHT", true);
		PrefHelper.setSettingBoolean(app(), "P_AUTO_INSTALL", true);
		download(5);
		assertEquals(downloaded("com.example.game05.apk").getPath(), shadowOf(app()).getNextStartedActivity().getData().getPath());

		// Finishing app 1 starts `LeCoinService` with its monitor action and a rule naming the
		// package.
		download(1);
		Intent monitor = shadowOf(app()).getNextStartedService();
		assertEquals(LeCoinService.FLAG_MORNITOR_GAME, monitor.getAction());
		assertEquals("com.example.game01", ((LeCoinRuler) monitor.getSerializableExtra("lecoin_ruler")).packageName);
	}

	@Test
	public void anLpkIsUnpackedAndItsApkInstalled() throws Exception {
		// App 14's download is an lpk: the apk and the obb data are expected to come out of it.
		AppDetailFragmentActivity detail = download(14);
		waitFor("the unpacked apk", () -> downloaded("com.example.game14.apk").isFile());
		// The apk exists before the installer start is posted, so the looper is run before reading
		// it.
		idle();
		assertEquals(downloaded("com.example.game14.apk").getPath(), shadowOf(app()).getNextStartedActivity().getData().getPath());
		// The obb lands under external storage in Android/obb/<package>/main.obb.
		File obb = new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/com.example.game14/main.obb");
		assertEquals("data of com.example.game14", new String(Files.readAllBytes(obb.toPath()), "UTF-8"));

		// Installing again from the detail unpacks anew, shown by the notification under id 14,
		// and ends in another installer start.
		detail.buttonInstall.performClick();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("俄罗斯方块正在解压安装", shadowOf(notifications).getNotification(14).tickerText);
		waitFor("the apk installed again", () -> shadowOf(app()).getNextStartedActivity() != null);
	}

	@Test
	public void aFailedDownloadIsClearedAndAnUnknownFileReported() throws Exception {
		AppDetailFragmentActivity detail = detail(48);
		// App 48's download fails: after the toast, neither the map nor the database may still
		// list it, and the start button is back.
		detail.buttonStart.performClick();
		waitForToast("下载失败");
		assertFalse(DownloadMgr.downloadingMap.containsKey("com.example.game48"));
		assertFalse(ApkDownSQLite.getInstance(app()).isDownloading("com.example.game48"));
		assertEquals(View.VISIBLE, detail.buttonStart.getVisibility());

		// A completed entry with no file behind it, placed straight into the map.
		QqlAppVO broken = new QqlAppVO();
		broken.setId(48);
		broken.setClassid(302);
		broken.setPackageName("com.example.game48");
		DownloadMgr.completedMap.put("com.example.game48", broken);
		// The test server appends reports to this log; only what follows the earlier length is
		// checked for the package.
		File log = new File(System.getProperty("user.dir"), "target/server/errors.log");
		long before = log.length();
		DownloadFragmentActivity manager = Robolectric.buildActivity(DownloadFragmentActivity.class).setup().get();
		// Tab 1 is the completed tab, where installing the broken entry sends the report.
		manager.getSupportActionBar().getTabAt(1).select();
		idle();
		row(list(manager), "com.example.game48").buttonInstall.performClick();
		waitFor("the report", () -> log.length() > before);
		// The cast to int assumes the log stays under 2 GB.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) before).contains("\"packageName\":\"com.example.game48\""));
		waitForToast("下载出错，可能是服务器或网络问题，已经通知管理员");
	}

	@Test
	public void wifiOnlyWithoutWifiStartsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is mobile, not wifi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		PrefHelper.setSettingBoolean(app(), "P_WORK_WIFI", true);
		// The refusal is synchronous: the toast and the empty map are checked right after the
		// click, with no waiting.
		detail(2).buttonStart.performClick();
		assertEquals("您设置了仅在WIFI环境下下载", ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadMgr.downloadingMap.isEmpty());
	}
}
