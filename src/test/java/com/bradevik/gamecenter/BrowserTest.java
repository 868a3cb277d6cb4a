/*
 * Drives WebFragmentActivity under Robolectric, checking the URL it loads, its swap between error
 * view and page, the back key, the file chooser, link routing and downloads. It also checks the
 * JavaScript bridge the activity registers as "webaction". The open, web and bridge helpers build
 * a fully set-up activity and reach its shadow WebView and bridge object, which all three tests
 * share. Login state is written to the "user" shared preferences before the activity opens,
 * because the loaded URL and the bridge read userid and session from there. Bridge downloads
 * finish away from the main thread, so their states are polled with waitFor instead of being
 * asserted at once.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.activity.UserRegistActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.vo.AppProgressStatus;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends AppTest {
	static final String HELP = "http://soft.gamehub.example/api/v2/web/help.php";

	/**
	 * The "data" extra carries the page URL and the title is fixed. "user" is added only when
	 * non-null. setup() takes the activity through create, start and resume, so the first page
	 * load has already been requested when this returns.
	 */
	static WebFragmentActivity open(String data, String user) {
		Intent intent = new Intent(app(), WebFragmentActivity.class).putExtra("data", data).putExtra("title", "帮助");
		if (user != null) {
			intent.putExtra("user", user);
		}
		return Robolectric.buildActivity(WebFragmentActivity.class, intent).setup().get();
	}

	/**
	 * The shadow records loads, reloads, back calls and the installed clients and listeners, and
	 * the assertions read these instead of a rendered page.
	 */
	static ShadowWebView web(WebFragmentActivity browser) {
		return shadowOf(browser.webView);
	}

	/**
	 * Fetches the object the activity added under the JavaScript name "webaction"; the cast ties
	 * the test to the JavaScriptInterface type.
	 */
	static WebFragmentActivity.JavaScriptInterface bridge(WebFragmentActivity browser) {
		return (WebFragmentActivity.JavaScriptInterface) web(browser).getJavascriptInterface("webaction");
	}

	@Test
	public void pagesCarryTheUserAndRecoverFromErrors() throws Exception {
		// The device id is read the way the activity reads it, so the expected URL can be built
		// from it.
		String device = PhoneHelper.getDeviceId(app());
		WebFragmentActivity browser = open(HELP, "1");
		assertEquals("帮助", browser.getSupportActionBar().getTitle());
		// With user "1" and no stored login, the page gets userid=0, session=null, the device and
		// ver=12 appended after "?", because HELP has no query yet.
		assertEquals(HELP + "?userid=0&session=null&device=" + device + "&ver=12", web(browser).getLastLoadedUrl());
		// Without the "user" extra the URL is loaded unchanged.
		assertEquals(HELP, web(open(HELP, null)).getLastLoadedUrl());

		// commit() writes synchronously, so the activity opened next already sees userid 1001 and
		// session s1.
		app().getSharedPreferences("user", 0).edit().putLong("userid", 1001).putString("session", "s1").commit();
		browser = open(HELP + "?id=3", "1");
		// The URL already carries "?id=3", so the added parameters are joined with "&" instead of
		// "?".
		assertEquals(HELP + "?id=3&userid=1001&session=s1&device=" + device + "&ver=12", web(browser).getLastLoadedUrl());
		// Opening the page also leaves the stored session on the application's login user.
		assertEquals("s1", BradevikApplication.getInstance().getLoginUser().session);

		// A load error makes the client hide the WebView and show failLayout; clicking refresh
		// reverses the swap and reloads exactly once.
		web(browser).getWebViewClient().onReceivedError(browser.webView, -2, "offline", HELP);
		assertEquals(View.VISIBLE, browser.failLayout.getVisibility());
		assertEquals(View.GONE, browser.webView.getVisibility());
		browser.refresh.performClick();
		assertEquals(1, web(browser).getReloadInvocations());
		assertEquals(View.GONE, browser.failLayout.getVisibility());
		assertEquals(View.VISIBLE, browser.webView.getVisibility());

		// With canGoBack true, the back key steps back inside the page, consumes the event and
		// leaves the activity open.
		web(browser).setCanGoBack(true);
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(browser).getGoBackInvocations());
		assertFalse(browser.isFinishing());

		Intent pick = new Intent().setData(Uri.parse("content://media/1"));
		final Uri[] picked = {null};
		// A one-element array lets the lambda store the URI the chooser hands back.
		ValueCallback<Uri> page = value -> picked[0] = value;
		// openFileChooser with a single ValueCallback argument is looked up by reflection on the
		// client's runtime class and invoked there.
		web(browser).getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class)
				.invoke(web(browser).getWebChromeClient(), page);
		Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Returning RESULT_OK with a data URI to the activity must pass that same URI to the
		// page's callback.
		shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, pick);
		assertEquals(pick.getData(), picked[0]);

		// Both calls return true. A URL on the site's own host loads in the WebView, while another
		// host is handed to a started activity and leaves the last loaded URL as it was.
		assertTrue(web(browser).getWebViewClient().shouldOverrideUrlLoading(browser.webView, "http://soft.gamehub.example/api/v2/web/recommend.php"));
		assertEquals("http://soft.gamehub.example/api/v2/web/recommend.php", web(browser).getLastLoadedUrl());
		assertTrue(web(browser).getWebViewClient().shouldOverrideUrlLoading(browser.webView, "http://other.example/page.html"));
		assertEquals("http://soft.gamehub.example/api/v2/web/recommend.php", web(browser).getLastLoadedUrl());
		assertEquals("http://other.example/page.html", shadowOf(browser).getNextStartedActivity().getDataString());

		// A download link is not fetched inside the app; it becomes an ACTION_VIEW on the URL.
		web(browser).getDownloadListener().onDownloadStart("http://soft.example/a.zip", "", "", "application/zip", 10);
		Intent outside = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://soft.example/a.zip", outside.getDataString());
	}

	@Test
	public void theBridgeAnswersAndActsForThePage() throws Exception {
		// The user is set both on the application and in preferences, so the bridge's getters and
		// the stored login agree.
		User user = new User();
		user.userId = 1001;
		user.session = "s2";
		BradevikApplication.getInstance().setLoginUser(user);
		app().getSharedPreferences("user", 0).edit().putLong("userid", 1001).putString("session", "s2").commit();
		WebFragmentActivity browser = open(HELP, "1");
		WebFragmentActivity.JavaScriptInterface bridge = bridge(browser);

		assertEquals(Long.valueOf(1001), bridge.userId());
		assertEquals("s2", bridge.userSession());
		assertEquals(PhoneHelper.getDeviceId(app()), bridge.userDevice());
		assertEquals(12, bridge.userVer());
		assertEquals(android.os.Build.VERSION.RELEASE, bridge.getAndroidVersion());
		// isInstall returns 1 for the test's own package and 0 for a package that is not
		// installed.
		assertEquals(1, bridge.isInstall(app().getPackageName()));
		assertEquals(0, bridge.isInstall("com.example.none"));

		// paste on an empty clipboard gives "" rather than null.
		assertEquals("", bridge.paste());
		bridge.showTips("你好");
		waitForToast("你好");
		// copy trims surrounding spaces before writing, and paste reads the trimmed text back.
		bridge.copy(" 礼包码 ABC ");
		assertEquals("礼包码 ABC", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("礼包码 ABC", bridge.paste());

		bridge.reload();
		assertEquals(1, web(browser).getReloadInvocations());
		bridge.OpenBrowser("http://m.gamehub.example/");
		assertEquals("http://m.gamehub.example/", shadowOf(browser).getNextStartedActivity().getDataString());
		bridge.share("分享", "好游戏", "快来玩");
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// share wraps a send intent in a chooser, and its third argument becomes EXTRA_TEXT.
		assertEquals("快来玩", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// The login, register and coin zone screens are started from the application context, so
		// they are read from the application's shadow, not the activity's.
		bridge.userlogin();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		bridge.userreg();
		assertEquals(UserRegistActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		bridge.coinzone();
		assertEquals(CoinZoneActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// loginout clears the login user, resets the stored userid to 0, finishes the page and
		// shows a toast.
		bridge.loginout();
		assertNull(BradevikApplication.getInstance().getLoginUser());
		assertEquals(0, app().getSharedPreferences("user", 0).getLong("userid", -1));
		assertTrue(browser.isFinishing());
		waitForToast("注销用户成功");
	}

	/**
	 * Parses the bridge's JSON answer into AppProgressStatus and keeps only appStatus.
	 */
	static int status(WebFragmentActivity.JavaScriptInterface bridge, String json) {
		return new com.google.gson.Gson().fromJson(bridge.queryAppInfoStatus(json), AppProgressStatus.class).appStatus;
	}

	@Test
	public void theBridgeDownloadsAndReportsEveryState() throws Exception {
		// Opens without a user, since only the bridge's download calls are used.
		final WebFragmentActivity.JavaScriptInterface bridge = bridge(open(HELP, null));
		final String wuxia = "{\"id\":4,\"name\":\"武侠风云\",\"packageName\":\"com.example.game04\","
				+ "\"downloadUrl\":\"http://soft.appstore.example/apk/com.example.game04.apk\"}";
		assertEquals(AppProgressStatus.STATUS_UNDOWNLOAD, status(bridge, wuxia));
		bridge.downloadAppInfo(wuxia);
		// Download, pause and finish are reached off the main thread, so each is polled. Cancel
		// resets to undownloaded at once and is asserted directly.
		waitFor("the download", () -> status(bridge, wuxia) == AppProgressStatus.STATUS_DOWNLOADING);
		bridge.pauseDownloadAppInfo(wuxia);
		waitFor("the pause", () -> status(bridge, wuxia) == AppProgressStatus.STATUS_PAUSED);
		bridge.cancelDownloadAppInfo(wuxia);
		assertEquals(AppProgressStatus.STATUS_UNDOWNLOAD, status(bridge, wuxia));
		// After a cancel, continue starts the download again and runs it to completion.
		bridge.continueDownloadAppInfo(wuxia);
		waitFor("the finished download", () -> status(bridge, wuxia) == AppProgressStatus.STATUS_DOWNLOADED);
		// The sleep and idle let the completion's posted work run. The loop then drains the
		// activities it started, so the next read sees only the install request.
		Thread.sleep(300);
		idle();
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the install screen the finished download asked for
		}
		bridge.installAppInfo(wuxia);
		// installAppInfo starts an activity whose data path ends in the downloaded APK's name.
		assertTrue(shadowOf(app()).getNextStartedActivity().getData().getPath().endsWith("com.example.game04.apk"));

		QqlAppVO waiting = new QqlAppVO();
		waiting.setPackageName("com.example.game02");
		waiting.setDownloadState(DownloadMgr.DOWNLOAD_STATE_PENDING);
		// A pending entry put straight into downloadingMap reads as waiting. Adding the same
		// package to installedMap then makes it read as installed, so installed takes precedence.
		DownloadMgr.downloadingMap.put("com.example.game02", waiting);
		assertEquals(AppProgressStatus.STATUS_WAITING, status(bridge, "{\"packageName\":\"com.example.game02\"}"));
		DownloadMgr.installedMap.put("com.example.game02", waiting);
		assertEquals(AppProgressStatus.STATUS_INSTALLED, status(bridge, "{\"packageName\":\"com.example.game02\"}"));
		// Uninstall starts an activity on a "package:" URI for the package.
		bridge.unInstallAppInfo("{\"packageName\":\"com.example.game02\"}");
		assertEquals("package:com.example.game02", shadowOf(app()).getNextStartedActivity().getDataString());

		// Malformed or non-object JSON is taken without throwing, and the status query answers
		// null for it.
		bridge.downloadAppInfo("{not json");
		bridge.installAppInfo("[1,2]");
		assertNull(bridge.queryAppInfoStatus("{not json"));
	}
}
