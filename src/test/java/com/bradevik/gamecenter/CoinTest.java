/*
 * Runs the coin zone, the coin game detail, LeCoinService's play-time watcher and the ad SDK
 * points flow against the test server, checking the user's gold before and after. Helpers open the
 * coin zone and wait for its five games, log in through AccountTest, and build a LeCoinService by
 * hand. The service is then fed the service intents the app started, since Robolectric only
 * records startService calls. The service learns the foreground game from ActivityManager's
 * running tasks, which serviceWithOnTop sets. Network and watcher work run off the main thread, so
 * tests poll with waitFor, or sleep and then idle, to let posted results reach the main looper.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.LeCoinDetailFragmentActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.adapter.AbsLeCoinListAdapter;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.service.LeCoinService;
import com.bradevik.gamecenter.sqlite.LeCoinDBUtil;
import com.bradevik.gamecenter.util.FormatUtils;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.UserUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;
import com.bradevik.gamecenter.vo.lecoin.LeCoins;
import com.bradevik.gamecenter.vo.user.User;
import com.bradevik.gamecenter.vo.user.UserResponse;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import net.youmi.android.offers.EarnPointsOrderInfo;
import net.youmi.android.offers.EarnPointsOrderList;
import net.youmi.android.offers.PointsReceiver;

import org.apache.http.conn.params.ConnRoutePNames;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class CoinTest extends AppTest {

	/** The coin zone with its games in. */
	static ListView coinZone() throws Exception {
		// The list fills after an asynchronous load; the wait for exactly 5 rows ties these tests
		// to the server's coin list.
		CoinZoneActivity zone = Robolectric.buildActivity(CoinZoneActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) zone.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor("the coin games", () -> rows(list) == 5);
		return list;
	}

	static AbsLeCoinListAdapter.ViewHolder row(ListView list, int position) {
		// The list's adapter counts the pull-to-refresh headers, so the header count is added to
		// reach the given data row.
		return (AbsLeCoinListAdapter.ViewHolder) list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list).getTag();
	}

	static User loggedIn() throws Exception {
		// The login screen finishes itself on success, so isFinishing signals that the login user
		// is stored.
		UserLoginActivity login = AccountTest.login("player", "secret123");
		waitFor("the login", login::isFinishing);
		return BradevikApplication.getInstance().getLoginUser();
	}

	/** A coin service whose device shows the given game on top, fed the commands the app sent it. */
	static LeCoinService serviceWithOnTop(String packageName) {
		// A single task whose top activity belongs to the package makes that package the
		// foreground app the service reads.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		task.numRunning = 1;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Only create() runs here; the start commands come from feed.
		LeCoinService service = Robolectric.buildService(LeCoinService.class).create().get();
		feed(service);
		return service;
	}

	static void feed(LeCoinService service) {
		idle();
		// Each queued service intent is passed to onStartCommand until the queue is empty, all
		// with startId 1.
		for (Intent command = shadowOf(app()).getNextStartedService(); command != null; command = shadowOf(app()).getNextStartedService()) {
			service.onStartCommand(command, 0, 1);
		}
	}

	/** The threads that watch for coin games on top. */
	static long watchers() {
		// Counts live threads with any frame in a nested or anonymous class of LeCoinService, so a
		// second watcher started by a screen toggle would give 2.
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(LeCoinService.class.getName() + "$"))).count();
	}

	/** The coins the server holds for a user, asked the way the app asks for its user. */
	static long serverGold(User user) throws Exception {
		// Reads gold straight from the server rather than the cached login user, so claims the app
		// did not refresh locally still show.
		URL info = new URL("http://soft.appstore.example/api/v2/user_info.php?userid=" + user.userId + "&session=" + user.session);
		try (InputStream in = info.openStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), "UTF-8"), UserResponse.class).loginUser.currentGold;
		}
	}

	static Notification notificationFor(Class<?> screen) {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// A notification matches by the component of its content intent. Ones without a
			// component are skipped, and null comes back when none matches.
			ComponentName target = shadowOf(notification.contentIntent).getSavedIntent().getComponent();
			if (target != null && target.getClassName().equals(screen.getName())) {
				return notification;
			}
		}
		return null;
	}

	@Test
	public void coinZoneListsTheGamesAndItsEntriesWork() throws Exception {
		ListView list = coinZone();
		AbsLeCoinListAdapter.ViewHolder first = row(list, 0);
		assertEquals("三国战记", first.appNameView.getText().toString());
		assertEquals("+50", first.coin.getText().toString());
		CoinZoneActivity zone = (CoinZoneActivity) list.getContext();

		// Clicking data row 1 opens the web page for coin game id 10 with "user" "1", so the page
		// adds the login parameters.
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).performClick();
		Intent page = shadowOf(zone).getNextStartedActivity();
		assertTrue(page.getStringExtra("data").startsWith("http://soft.example/api/v2/web/lecoin_appinfo.php?id=10&classid="));
		assertEquals("1", page.getStringExtra("user"));

		zone.findViewById(R.id.coin_wall).performClick();
		// The coin wall click is observed only as one log line under the tag OffersManager.
		assertEquals(1, ShadowLog.getLogsForTag("OffersManager").size());

		// Start on row 2 queues com.example.game19 at once, and its completion is polled.
		row(list, 2).buttonStart.performClick();
		assertTrue(DownloadMgr.downloadingMap.containsKey("com.example.game19"));
		waitFor("the coin game downloaded", () -> DownloadMgr.completedMap.containsKey("com.example.game19"));

		final PullToRefreshListView pullList = (PullToRefreshListView) zone.findViewById(R.id.pull_refresh_list);
		// pullDown empties the rows before reloading, so 0 is asserted at once and 5 only after
		// the reload.
		pullDown(pullList);
		assertEquals(0, rows(list));
		waitFor("the reloaded games", () -> rows(list) == 5);

		final int footers = list.getFooterViewsCount();
		// Pointing the shared HTTP client at port 9 on localhost makes the reload fail. A footer
		// appears during the reload and goes after the failure, and the finally removes the proxy
		// so later requests reach the server again.
		HttpUtil.mAsyncHttpClient.setProxy("127.0.0.1", 9);
		try {
			pullDown(pullList);
			assertEquals(footers + 1, list.getFooterViewsCount());
			waitFor("the failed reload's footer gone", () -> list.getFooterViewsCount() == footers);
		} finally {
			HttpUtil.mAsyncHttpClient.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	@Test
	public void coinGameDetailShowsItsTasks() throws Exception {
		// The detail gets row 2's LeCoin as the "app" extra. Its tasks text is built from HTML
		// with <br> lines, so the expected text goes through Html.fromHtml too.
		LeCoin fromList = (LeCoin) row(coinZone(), 2).appVO;
		final LeCoinDetailFragmentActivity detail = Robolectric.buildActivity(LeCoinDetailFragmentActivity.class,
				new Intent(app(), LeCoinDetailFragmentActivity.class).putExtra("app", fromList)).setup().get();
		final TextView tips = (TextView) detail.findViewById(R.id.appTips);
		waitFor("the game", () -> ((TextView) detail.findViewById(R.id.appName)).getText().length() > 0);
		assertEquals(Html.fromHtml("\u2460 首次试玩送70乐币    -未完成<br>\u2461 第二天继续试玩送20乐币    -未完成<br>"
				+ "\u2462 第三天深度试玩送20乐币    -未完成").toString(), tips.getText().toString());
		assertTrue(detail.buttonStart.getText().toString().startsWith("一键安装("));

		// Opening by id 10 instead gives a first task worth 60 coins.
		LeCoinDetailFragmentActivity byId = DownloadTest.coinDetail(10);
		assertTrue(((TextView) byId.findViewById(R.id.appTips)).getText().toString().startsWith("\u2460 首次注册试玩送60乐币"));
	}

	@Test
	public void aPlayedCoinGameEarnsItsCoinsOnce() throws Exception {
		// Marking game10 installed makes row 1 show the open button, and clicking it asks the
		// service to watch that package.
		long before = loggedIn().currentGold;
		QqlAppVO installed = new QqlAppVO();
		installed.setPackageName("com.example.game10");
		DownloadMgr.installedMap.put("com.example.game10", installed);
		row(coinZone(), 1).buttonOpen.performClick();
		final LeCoinService service = serviceWithOnTop("com.example.game10");

		// While the screen is off the watcher counts no play time, so continueTime is still 0
		// after 3.5 seconds.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		feed(service);
		Thread.sleep(3500);
		assertEquals("no play time counts while the screen is off", 0, service.getLeCoinRulerByPackageName("com.example.game10").continueTime);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		feed(service);
		// A second off/on toggle checks that screen-on does not start another watcher alongside
		// the first.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		feed(service);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		feed(service);
		// the scans go on while nothing runs the main thread, then it takes their messages at once
		Thread.sleep(10000);

		// A successful claim adds 60 to the login user's gold, leaves no failed row, drops the
		// package's ruler, posts a notification leading to the coin zone and shows a toast.
		waitFor("the coins", () -> BradevikApplication.getInstance().getLoginUser().currentGold == before + 60);
		assertTrue("a claim that came through is not kept as failed", LeCoinDBUtil.getInstance(app()).findAll().isEmpty());
		assertEquals("one watcher after the screen went off and on", 1, watchers());
		assertNull(service.getLeCoinRulerByPackageName("com.example.game10"));
		assertEquals("添加乐币成功", notificationFor(CoinZoneActivity.class).tickerText);
		waitForToast("试玩开心消消乐获得60乐币");
		// onDestroy stops the watcher so it does not outlive the test.
		service.onDestroy();
	}

	@Test
	public void claimsWithoutALoginAskForOneAndFailedClaimsAreKept() throws Exception {
		// Row 3 holds com.example.game28. With nobody logged in, its claim posts a notification
		// leading to the login screen.
		LeCoin game = (LeCoin) row(coinZone(), 3).appVO;
		com.bradevik.gamecenter.helper.LeCoinServiceHelper.addToMonitor(app(), game);
		LeCoinService service = serviceWithOnTop("com.example.game28");
		waitFor("the login request", () -> notificationFor(UserLoginActivity.class) != null);

		// A user with a stale session makes the next claim fail.
		User stale = new User();
		stale.userId = 1001;
		stale.session = "stale";
		BradevikApplication.getInstance().setLoginUser(stale);
		LeCoins coins = BradevikApplication.getInstance().getLeCoins();
		// With the coin list cleared the game is not found, so nothing is stored. Restoring the
		// list lets the failed claim be kept with today's date.
		BradevikApplication.getInstance().setLeCoins(null);
		// SCREEN_ON with a new startId restarts the scan for the game on top.
		service.onStartCommand(new Intent(LeCoinService.SCREEN_ON), 0, 2);
		Thread.sleep(5000);
		idle();
		assertTrue("a game no longer on the coin list is not claimed", LeCoinDBUtil.getInstance(app()).findAll().isEmpty());
		BradevikApplication.getInstance().setLeCoins(coins);
		waitFor("the claim kept for later", () -> !LeCoinDBUtil.getInstance(app()).findAll().isEmpty());
		LeCoin kept = LeCoinDBUtil.getInstance(app()).findAll().get(0);
		assertEquals("com.example.game28", kept.packageName);
		assertEquals(FormatUtils.date2String(), kept.date);
		service.onDestroy();
	}

	@Test
	public void adSdkPointsAreClaimedOnceAndViewingThemOpensTheCoinZone() throws Exception {
		final long before = loggedIn().currentGold;
		// The nanoTime order id is new to the server on each run. Delivering the same intent a
		// second time must not add gold again.
		Intent earned = new Intent(PointsReceiver.ACTION_EARN_POINTS).putExtra("order", "order" + System.nanoTime())
				.putExtra("points", 30).putExtra("status", 1).putExtra("custom_userid", "qqlyoumi_1001");
		ManagerTest.deliver(earned);
		waitFor("the points", () -> BradevikApplication.getInstance().getLoginUser().currentGold == before + 30);
		ManagerTest.deliver(earned);
		Thread.sleep(1000);
		idle();
		assertEquals(before + 30, BradevikApplication.getInstance().getLoginUser().currentGold);
		EarnPointsOrderList orders = new EarnPointsOrderList();
		orders.add(new EarnPointsOrderInfo("order" + System.nanoTime(), "qqlyoumi_1001", 10, 1));
		orders.add(new EarnPointsOrderInfo("order" + System.nanoTime(), "qqlyoumi_1001", 20, 1));
		// An empty order list adds nothing. The two orders add 10 and 20, so server gold reaches
		// before + 30 + 30.
		UserUtil.addEarnYoumiCoin(app(), new EarnPointsOrderList());
		UserUtil.addEarnYoumiCoin(app(), orders);
		final User user = BradevikApplication.getInstance().getLoginUser();
		waitFor("every order's points", () -> serverGold(user) == before + 60);

		// The view-points broadcast opens the coin zone from the application context.
		ManagerTest.deliver(new Intent(PointsReceiver.ACTION_VIEW_POINTS));
		assertEquals(CoinZoneActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
