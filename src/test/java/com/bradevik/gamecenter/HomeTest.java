/*
 * Tests the home screen that the inherited `launch()` opens. They cover the rotating ad pager and
 * the fixed ad slots, each opening its own screen with its own extras, and the paged app list with
 * pull to refresh. They also cover the first-run guide and the coin zone and web entries. Each
 * click is followed by the inherited `startedActivity`, or by the shadow's next started activity,
 * to check where it leads and with what extras.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.view.ChildViewPager;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

	@Test
	public void adsRotateAndEachAdTypeOpensItsScreen() throws Exception {
		MainFragmentActivity main = launch();
		final ChildViewPager pager = (ChildViewPager) main.findViewById(R.id.pager);
		// The pager is filled with three ads once the first placement's ads have loaded.
		waitFor("the place-1 ads", () -> pager.getAdapter().getCount() == 3);
		// Five seconds of main-looper time are expected to rotate the pager by one page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap. Ad 0 opens the detail with
		// "id=3".
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		AppDetailFragmentActivity detail = startedActivity(main, AppDetailFragmentActivity.class);
		assertEquals("id=3", detail.getIntent().getStringExtra("data"));

		// The four fixed slots open, in turn, a free list, an outside browser address, a detail by
		// package name and a web page with a user extra.
		main.findViewById(R.id.fixed_ad1).performClick();
		SimpleAppListFragmentActivity free = startedActivity(main, SimpleAppListFragmentActivity.class);
		assertEquals("free", free.getIntent().getStringExtra("data"));
		assertEquals("限时免费", free.getIntent().getStringExtra("title"));
		main.findViewById(R.id.fixed_ad2).performClick();
		Intent outside = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://m.gamehub.example/", outside.getDataString());
		main.findViewById(R.id.fixed_ad3).performClick();
		assertEquals("packageName=com.example.game19",
				startedActivity(main, AppDetailFragmentActivity.class).getIntent().getStringExtra("data"));
		main.findViewById(R.id.fixed_ad4).performClick();
		Intent web = startedActivity(main, WebFragmentActivity.class).getIntent();
		assertEquals("http://soft.gamecenter.example/api/v2/gift/", web.getStringExtra("data"));
		assertEquals("礼包中心", web.getStringExtra("title"));
		assertEquals("1", web.getStringExtra("user"));

		// Ad 1 opens a subject list, with id 11 passed as an int extra.
		pager.setCurrentItem(1);
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		assertEquals(11, startedActivity(main, SubjectAppListFragmentActivity.class).getIntent().getIntExtra("id", 0));
	}

	@Test
	public void listPagesToTheAmountAndPullToRefreshReloads() throws Exception {
		MainFragmentActivity main = launch();
		final PullToRefreshListView pullList = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
		// The first page holds 30 rows; reaching the end loads a second page of 18, for 48 in all.
		waitFor("the first page", () -> rows(pullList.getRefreshableView()) == 30);
		scrollToEnd(pullList);
		waitFor("the second page", () -> rows(pullList.getRefreshableView()) == 48);
		ApiAppListAdapter adapter = (ApiAppListAdapter) ((HeaderViewListAdapter) pullList.getRefreshableView().getAdapter()).getWrappedAdapter();
		// Keeps the names of all 48 rows for the comparison at the end.
		List<String> both = names(adapter.appListTO.getAppList());
		Thread.sleep(1000);
		// Scrolling to the end again adds nothing, so 48 is the whole list.
		scrollToEnd(pullList);
		idle();
		assertEquals(48, rows(pullList.getRefreshableView()));

		pullDown(pullList);
		// Pulling down empties the list at once, before the first page is loaded again.
		assertEquals(0, rows(pullList.getRefreshableView()));
		waitFor("the reloaded first page", () -> rows(pullList.getRefreshableView()) == 30 && !pullList.isRefreshing());

		Thread.sleep(1000);
		// A second-page load is started and a refresh is pulled straight after it, while that page
		// is still on its way.
		scrollToEnd(pullList);
		pullDown(pullList);
		waitFor("the list refreshed while a page was on its way", () -> rows(pullList.getRefreshableView()) >= 30 && !pullList.isRefreshing());
		// Lets the late page response arrive and settle before the list is read.
		Thread.sleep(300);
		idle();
		// The list must be a prefix of the earlier full list. With 30 rows it equals the first 30
		// names, so a late page did not land out of order.
		assertEquals(both.subList(0, rows(pullList.getRefreshableView())), names(adapter.appListTO.getAppList()));
	}

	/**
	 * Names in list order, so two app lists can be compared as plain string lists.
	 */
	static List<String> names(List<QqlAppVO> apps) {
		List<String> names = new ArrayList<String>();
		for (QqlAppVO app : apps) {
			names.add(app.getName());
		}
		return names;
	}

	@Test
	public void guideShowsOnceAndEntriesOpenTheirScreens() throws Exception {
		PrefHelper.setIgnoreVersion(RuntimeEnvironment.getApplication(), 13);
		MainFragmentActivity main = launch();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		// The Navigater entry closes the guide and clears the first-guide setting.
		guide.findViewById(R.id.Navigater).performClick();
		idle();
		assertFalse(guide.isShowing());
		assertFalse(PrefHelper.getSettingBoolean(RuntimeEnvironment.getApplication(), "P_FIRST_GUIDE"));
		int shown = ShadowDialog.getShownDialogs().size();
		// A second launch shows no new dialog, so the count of shown dialogs stays the same.
		launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		main.findViewById(R.id.coin_zone).performClick();
		startedActivity(main, CoinZoneActivity.class);
		// Each pair is a view id name and the address the web screen must receive for it.
		String[][] entries = {{"wyx", "http://m.gamecenter.example/wyx/?gc"}, {"gift", "http://soft.gamecenter.example/api/v2/gift/"},
				{"news", "http://soft.gamecenter.example/api/v2/news/"}};
		for (String[] entry : entries) {
			// The id is looked up by its resource name at run time.
			View view = main.findViewById(main.getResources().getIdentifier(entry[0], "id", main.getPackageName()));
			view.performClick();
			assertEquals(entry[1], startedActivity(main, WebFragmentActivity.class).getIntent().getStringExtra("data"));
		}
	}
}
