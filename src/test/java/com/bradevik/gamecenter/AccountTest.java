/*
 * Drives the account tab and the login and register screens under Robolectric against the server
 * replacement, clicking real views and checking the toasts, saved preferences and started
 * activities the app produces. Each test starts from the fresh app that AppTest prepares, with the
 * first-run guide switched off. accountTab() launches the main activity again each time, so a
 * second call stands for the next app start and re-reads the saved session and the current login
 * user. Login, registration and the version check answer later, so their assertions follow waitFor
 * or waitForToast rather than a single idle.
 */
package com.bradevik.gamecenter;

import static com.bradevik.gamecenter.DownloadTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.activity.UserLoginActivity;
import com.bradevik.gamecenter.activity.UserRegistActivity;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.UpgradeSelfHelper;
import com.bradevik.gamecenter.service.LeCoinService;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.user.User;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	@Before
	public void noGuide() {
		PrefHelper.setSettingBoolean(app(), "P_FIRST_GUIDE", false);
	}

	/** The account tab of a freshly started app. */
	static ListView accountTab() throws Exception {
		// The version test shows that skipping the offer stores 13 here, so storing it up front
		// stands for a user who has already skipped the offer for version 13.
		PrefHelper.setIgnoreVersion(app(), 13);
		MainFragmentActivity main = launch();
		// Tab 4 is the last of the five tabs that launch() waits for, and it holds the account
		// page.
		main.getSupportActionBar().getTabAt(4).select();
		idle();
		// The subjects tab also uses R.id.listview, so the search starts two levels above the
		// version label, inside the account page, and not from the whole activity.
		return (ListView) ((View) main.findViewById(R.id.current_vertion).getParent().getParent()).findViewById(R.id.listview);
	}

	static MainFragmentActivity main(View view) {
		return (MainFragmentActivity) view.getContext();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh login screen, fills in both fields and taps login; the answer comes later, so
	 * callers wait for a toast or for the screen to finish.
	 */
	static UserLoginActivity login(String name, String password) {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.user_name)).setText(name);
		((TextView) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.user_login).performClick();
		return login;
	}

	@Test
	public void headerFollowsTheLoginAndEveryEntryOpensItsPage() throws Exception {
		ListView list = accountTab();
		View header = list.getChildAt(0);
		assertEquals(View.VISIBLE, header.findViewById(R.id.no_login_desc).getVisibility());
		assertEquals(View.GONE, ((View) header.findViewById(R.id.user_gold).getParent()).getVisibility());
		header.findViewById(R.id.user_icon).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// These are adapter rows 1 to 6 in order, since row 0 is the header; the null entry is a
		// row that starts no activity, and every other row opens a page whose address ends with
		// the given path.
		String[] pages = {"web/recommend.php", "gift/usergiftlist.html", "web/rankinglist.php", null, "http://m.gamehub.example/", "web/help.php"};
		for (int i = 0; i < pages.length; i++) {
			list.getAdapter().getView(i + 1, null, list).performClick();
			Intent page = shadowOf(app()).getNextStartedActivity();
			if (pages[i] == null) {
				assertNull(page);
			} else {
				assertTrue(page.getStringExtra("data").endsWith(pages[i]));
				// Each page gets the extra user "1" even though nobody is logged in at this point.
				assertEquals("1", page.getStringExtra("user"));
			}
		}
		header.findViewById(R.id.coin_mall).performClick();
		assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("data").endsWith("web/coinmall.php"));
		header.findViewById(R.id.coin_zone).performClick();
		assertEquals(CoinZoneActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		((View) list.getParent()).findViewById(R.id.feedback).performClick();
		assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("data").endsWith("web/guestbook.php"));

		// Setting the login user directly and then building a new tab shows that the header reads
		// the application's login user when the tab is made.
		User user = new User();
		user.userName = "player";
		user.currentGold = 120;
		BradevikApplication.getInstance().setLoginUser(user);
		header = accountTab().getChildAt(0);
		assertEquals("player", text(header, R.id.user_name));
		// The gold line keeps a leading space before the amount and its unit.
		assertEquals(" 120乐币", text(header, R.id.user_gold));
		assertEquals(View.GONE, header.findViewById(R.id.no_login_desc).getVisibility());
	}

	@Test
	public void loginChecksItsFormAndKeepsTheSessionForTheNextStart() throws Exception {
		UserLoginActivity refused = login("ab", "secret123");
		waitForToast("请输入用户名在3到50范围内");
		login("player", "12345");
		waitForToast("请输入密码在6到20范围之内");
		final UserLoginActivity wrong = login("player", "wrong-password");
		waitForToast("用户名或密码错误");
		// Refused attempts leave their screens open and set no login user.
		assertFalse(wrong.isFinishing() || refused.isFinishing());
		assertNull(BradevikApplication.getInstance().getLoginUser());

		final UserLoginActivity right = login("player", "secret123");
		// A successful login is seen only by the screen finishing.
		waitFor("the login", right::isFinishing);
		SharedPreferences saved = app().getSharedPreferences("user", 0);
		// The "user" preferences keep the user id from the server replacement and the same session
		// string the logged-in user holds, and the next start uses them.
		assertEquals(1001, saved.getLong("userid", 0));
		assertEquals(BradevikApplication.getInstance().getLoginUser().session, saved.getString("session", ""));

		right.findViewById(R.id.user_forget_passwrod).performClick();
		assertTrue(shadowOf(app()).getNextStartedActivity().getStringExtra("data").endsWith("user/QueryPWD.html"));

		// With no login user but the saved session in place, a new tab logs in by itself and the
		// header fills in the name.
		BradevikApplication.getInstance().setLoginUser(null);
		final View header = accountTab().getChildAt(0);
		waitFor("the automatic login", () -> "player".equals(text(header, R.id.user_name)));
		// the tab asks when it starts and again when it resumes; both answers land
		waitFor("both automatic logins", () -> Collections.frequency(TOASTS, "自动登入成功") == 2);

		BradevikApplication.getInstance().setLoginUser(null);
		// A session the server refuses makes the automatic login at the next start fail with its
		// own message.
		saved.edit().putString("session", "stale").commit();
		accountTab();
		waitForToast("自动登入失败");
	}

	@Test
	public void registerChecksItsFormAndLogsTheNewUserIn() throws Exception {
		final UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		((TextView) regist.findViewById(R.id.user_name)).setText("player");
		((TextView) regist.findViewById(R.id.user_password)).setText("secret123");
		((TextView) regist.findViewById(R.id.user_telphone)).setText("1380000");
		regist.findViewById(R.id.user_regist).performClick();
		// A seven-digit phone number is refused before the name is looked at.
		waitForToast("请输入11位有效的手机号");
		((TextView) regist.findViewById(R.id.user_telphone)).setText("13812345678");
		regist.findViewById(R.id.user_regist).performClick();
		waitForToast("用户名已被注册");
		// A taken name leaves the register button clickable so the user can try again.
		assertTrue(regist.findViewById(R.id.user_regist).isClickable());

		// Takes a name from the clock's nanoseconds modulo 10^8, so 123456789012 gives
		// "new56789012"; each run is then likely to pick a name not yet registered.
		String name = "new" + System.nanoTime() % 100000000;
		((TextView) regist.findViewById(R.id.user_name)).setText(name);
		regist.findViewById(R.id.user_regist).performClick();
		waitFor("the registration", regist::isFinishing);
		User user = BradevikApplication.getInstance().getLoginUser();
		assertEquals(name, user.userName);
		assertEquals("gamecenter", user.sid);
	}

	@Test
	public void settingsAndDeviceInfoRows() throws Exception {
		ListView list = accountTab();
		// Adapter row 4 is the settings row; one click opens its settings part and a second click
		// closes it.
		View settings = list.getAdapter().getView(4, null, list);
		View part = settings.findViewById(R.id.setting_part);
		settings.performClick();
		assertEquals(View.VISIBLE, part.getVisibility());
		int[] boxes = {R.id.workOnlyWifi, R.id.showImage, R.id.installRightNow, R.id.autoInstall, R.id.autoDeleteAPK, R.id.soundOnFinish};
		String[] keys = {"P_WORK_WIFI", "P_SHOW_IMAGE", "P_INSTALL_RIGHT", "P_AUTO_INSTALL", "P_AUTO_DELETE", "P_SOUND_FINISH"};
		// These are the values of a fresh install, matched by index to the boxes and the
		// preference keys.
		boolean[] defaults = {false, true, true, false, false, true};
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = (CheckBox) part.findViewById(boxes[i]);
			assertEquals(keys[i], defaults[i], box.isChecked());
			((View) box.getParent()).performClick();
			// Clicking the row around a box flips the preference stored under its key.
			assertEquals(keys[i], !defaults[i], PrefHelper.getSettingBoolean(app(), keys[i]));
		}
		settings.performClick();
		assertEquals(View.GONE, part.getVisibility());

		// A new tab reads the flipped values back into its boxes.
		list = accountTab();
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(keys[i], !defaults[i], ((CheckBox) list.getAdapter().getView(4, null, list).findViewById(boxes[i])).isChecked());
		}
		// Adapter row 7 describes the device; its second line ends with the root flag, which is
		// false here.
		View device = list.getAdapter().getView(7, null, list);
		assertTrue(text(device, R.id.devName).startsWith("品牌型号："));
		String other = text(device, R.id.devOther);
		assertTrue(other, other.startsWith("系统版本：Android ") && other.contains("核") && other.contains("屏分辨率：")
				&& other.contains("机身内存：总 ") && other.contains("SD卡容量：总 ") && other.endsWith("是否Root：false"));
	}

	@Test
	public void versionCheckOffersTheNewVersionAndUpdates() throws Exception {
		ListView list = accountTab();
		View version = ((View) list.getParent()).findViewById(R.id.current_vertion);
		// The installed version name is 1.2.0.
		assertEquals(" 当前版本：1.2.0", ((TextView) version).getText().toString());
		// Clearing the ignored version lets the first check show its offer.
		PrefHelper.setIgnoreVersion(app(), 0);
		version.performClick();
		waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button skips the offer and stores the offered version code as ignored.
		offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(13, PrefHelper.getIgnoreVersion(app()));

		// Resetting the dialogs makes the wait below see a new offer; a manual check still offers
		// version 13 although it is now ignored.
		ShadowAlertDialog.reset();
		version.performClick();
		waitFor("the offer again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The positive button downloads the update: notification 1 names version 1.3.0, and the
		// install screen then opens an apk file named after the version code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(String.valueOf(shadowOf(notifications).getNotification(1).tickerText).contains("1.3.0"));
		waitFor("the install screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/13.apk"));

		// Robolectric only records started services, so each recorded command is handed to
		// LeCoinService by hand; after these commands the upgrade notification is gone.
		LeCoinService service = Robolectric.buildService(LeCoinService.class).create().get();
		for (Intent command = shadowOf(app()).getNextStartedService(); command != null; command = shadowOf(app()).getNextStartedService()) {
			service.onStartCommand(command, 0, 1);
		}
		assertNull("the upgrade notification is gone", shadowOf(notifications).getNotification(1));

		NewVersionVO unreachable = new NewVersionVO();
		unreachable.setVersionCode(14);
		unreachable.setApkUrl("http://soft.appstore.example:9/apk/14.apk");
		// An apk address the test expects to be unreachable must end in the update-failed message.
		UpgradeSelfHelper.updateSelf(main(version), unreachable);
		waitForToast("更新失败。");

		// Raising the installed version code to 13 makes the check report that the app is up to
		// date.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 13;
		version.performClick();
		waitFor("the newest-version message", () -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));

		ShadowToast.reset();
		version.performClick();
		MainFragmentActivity main = main(version);
		// The check is started and its fragment removed before the answer arrives; after a second
		// and another idle no toast has appeared, so an answer for a removed fragment shows
		// nothing.
		main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentById(R.id.content)).commit();
		idle();
		Thread.sleep(1000);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
