/*
 * Walks the rank, category, subject and free-list screens a user reaches, checking their labels
 * and the first apps that the server replacement returns. apps() is the shared probe: it waits
 * until a pull-to-refresh list has rows and then reads the app records from its adapter. Before
 * each test the version offer and the first-run guide are switched off, so no dialog covers the
 * screens. Screens opened by a click are built from the intent the app started, through
 * startedActivity.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.adapter.QqlsortGridView;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.helper.QqlConstant;
import com.bradevik.gamecenter.vo.AppSortVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Rank, categories, subjects and the free list, as a user reaches them. */
public class BrowseTest extends AppTest {

	@Before
	public void noDialogs() {
		// Ignoring version 13 keeps the update offer for that version off the screens, as in
		// AccountTest.
		PrefHelper.setIgnoreVersion(RuntimeEnvironment.getApplication(), 13);
		PrefHelper.setSettingBoolean(RuntimeEnvironment.getApplication(), "P_FIRST_GUIDE", false);
	}

	/** The apps an app list shows, once its first page is in. */
	static List<QqlAppVO> apps(View root, int pullListId) throws Exception {
		// The list wraps its adapter in a HeaderViewListAdapter, and this probe casts what is
		// inside to ApiAppListAdapter, so it suits only lists backed by that adapter.
		final ListView list = ((PullToRefreshListView) root.findViewById(pullListId)).getRefreshableView();
		waitFor("the list " + root.getResources().getResourceEntryName(pullListId), () -> rows(list) > 0);
		return ((ApiAppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).appListTO.getAppList();
	}

	@Test
	public void rankTabsTakeTheConfigAndListTheirRanking() throws Exception {
		MainFragmentActivity main = launch();
		// An extra entry goes into the rank tab map after launch but before the rank tab opens;
		// the loop below checks only the three labels the server config gives.
		QqlConstant.qqlConfig.getToptagMap().put(4, "年榜");
		main.getSupportActionBar().getTabAt(1).select();
		idle();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		for (String label : new String[] {"周榜", "月榜", "总榜"}) {
			assertNotNull(label, shadowOf(tabs).getSpecByTag(label));
		}
		View rank = main.findViewById(R.id.tabhost);
		// Each rank list is checked by its first app.
		assertEquals("剑侠情缘", apps(rank, R.id.rank_week).get(0).getName());
		assertEquals("保卫萝卜", apps(rank, R.id.rank_month).get(0).getName());
		assertEquals("合金弹头", apps(rank, R.id.rank_total).get(0).getName());
	}

	@Test
	public void categoriesShowEveryCellAndASubcategoryListsItsFourTags() throws Exception {
		MainFragmentActivity main = launch();
		main.getSupportActionBar().getTabAt(2).select();
		idle();
		final ListView sorts = (ListView) main.findViewById(R.id.sortList);
		// The category list is ready once it shows four rows.
		waitFor("the categories", () -> sorts.getAdapter() != null && sorts.getChildCount() == 4);
		assertEquals("角色扮演(12个)", ((TextView) sorts.getChildAt(0).findViewById(R.id.topSortName)).getText().toString());
		QqlsortGridView lastGrid = (QqlsortGridView) sorts.getChildAt(3).findViewById(R.id.GridView_toolbar);
		assertEquals(3, lastGrid.getChildCount());
		// A third cell lying fully inside the grid's height shows the grid grows tall enough for
		// its second row and is not cut to one row.
		assertTrue("the third cell shows on a second row",
				lastGrid.getChildAt(2).getTop() > 0 && lastGrid.getChildAt(2).getBottom() <= lastGrid.getHeight());
		assertEquals("塔防(4)", ((TextView) lastGrid.getChildAt(2).findViewById(R.id.topicName)).getText().toString());

		((QqlsortGridView) sorts.getChildAt(0).findViewById(R.id.GridView_toolbar)).getChildAt(0).performClick();
		// The first cell of the first category opens the category screen titled with its
		// subcategory.
		SortAppListFragmentActivity sort = startedActivity(main, SortAppListFragmentActivity.class);
		assertEquals("分类-武侠", sort.getSupportActionBar().getTitle());
		TabHost tabs = (TabHost) sort.findViewById(R.id.tabhost);
		for (String label : new String[] {"最新", "五星", "人气", "中文"}) {
			assertNotNull(label, shadowOf(tabs).getSpecByTag(label));
		}
		View root = sort.getWindow().getDecorView();
		List<QqlAppVO> newest = apps(root, R.id.list1);
		assertEquals(6, newest.size());
		assertEquals("猎龙者", newest.get(0).getName());
		assertEquals("天龙八部", apps(root, R.id.list2).get(0).getName());
		// list4 belongs to the fourth tab, 中文, which holds three apps.
		assertEquals(3, apps(root, R.id.list4).size());
	}

	@Test
	public void subjectsPageAndOpenFromARowOrById() throws Exception {
		MainFragmentActivity main = launch();
		main.getSupportActionBar().getTabAt(3).select();
		idle();
		final ListView subjects = (ListView) main.findViewById(R.id.listview);
		// Twelve subjects appear only after the second page has loaded; the idle that follows lays
		// the rows out before the click.
		waitFor("every subject, over two pages", () -> subjects.getAdapter() != null && subjects.getAdapter().getCount() == 12);
		idle();
		subjects.getChildAt(0).performClick();
		SubjectAppListFragmentActivity subject = startedActivity(main, SubjectAppListFragmentActivity.class);
		assertEquals("专题1：暑期必玩", subject.getSupportActionBar().getTitle());
		assertEquals("本专题收录3款好游戏。", subject.textView.getText().toString());
		assertEquals(3, apps(subject.getWindow().getDecorView(), R.id.applist).size());

		// Opened by id alone, the subject screen fetches the subject itself, so the wait is for
		// its adapter.
		Intent byId = new Intent(main, SubjectAppListFragmentActivity.class).putExtra("id", 11);
		final SubjectAppListFragmentActivity fetched = Robolectric.buildActivity(SubjectAppListFragmentActivity.class, byId).setup().get();
		waitFor("the subject", () -> fetched.adapter != null);
		assertEquals("专题2：经典重温", fetched.getSupportActionBar().getTitle());
		QqlAppVO first = apps(fetched.getWindow().getDecorView(), R.id.applist).get(0);
		assertEquals(4, apps(fetched.getWindow().getDecorView(), R.id.applist).size());
		// Marking the first app as downloaded and sending the progress broadcast with its package
		// name switches its row to the install button.
		DownloadMgr.completedMap.put(first.getPackageName(), first);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("PROGRESS_BROADCAST").putExtra("pkname", first.getPackageName()));
		idle();
		assertEquals(View.VISIBLE, DownloadTest.row(fetched.listView, first.getPackageName()).buttonInstall.getVisibility());
	}

	@Test
	public void freeListIsTitledAndFilteredByTheAd() throws Exception {
		// The free list takes its title from the intent and its content from the data extra
		// "free", and the test expects 12 apps.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleAppListFragmentActivity.class)
				.putExtra("data", "free").putExtra("title", "限时免费");
		SimpleAppListFragmentActivity free = Robolectric.buildActivity(SimpleAppListFragmentActivity.class, intent).setup().get();
		assertEquals("限时免费", free.getSupportActionBar().getTitle());
		List<QqlAppVO> apps = apps(free.getWindow().getDecorView(), R.id.list);
		assertEquals(12, apps.size());
		assertEquals("仙剑奇缘", apps.get(0).getName());
	}
}
