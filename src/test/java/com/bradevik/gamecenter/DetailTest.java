/*
 * Opens AppDetailFragmentActivity from a home list row and from "data" extras holding an id. It
 * checks the fields, comments, links, buttons and screenshots filled from the test server. The
 * @Before sets the ignored version to 13 and turns P_FIRST_GUIDE off so neither dialog covers the
 * screens. opened polls until the app name is filled, because details load asynchronously. The
 * last test checks that turning P_SHOW_IMAGE off empties icon URLs and the screenshot gallery.
 */
package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DetailTest extends AppTest {

	@Before
	public void noDialogs() {
		PrefHelper.setIgnoreVersion(RuntimeEnvironment.getApplication(), 13);
		PrefHelper.setSettingBoolean(RuntimeEnvironment.getApplication(), "P_FIRST_GUIDE", false);
	}

	/**
	 * Reads a TextView's text by id; the cast fails if the id names another kind of view.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AppDetailFragmentActivity opened(AppDetailFragmentActivity detail) throws Exception {
		// An empty app name means the details have not arrived yet.
		waitFor("the app's details", () -> text(detail, R.id.appName).length() > 0);
		return detail;
	}

	@Test
	public void detailFromAListRowShowsTheAppAndItsScreenshots() throws Exception {
		MainFragmentActivity main = launch();
		final ListView home = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor("the home list", () -> rows(home) > 0);
		idle();
		// The header count is added so the click lands on the second data row.
		home.getAdapter().getView(home.getHeaderViewsCount() + 1, null, home).performClick();
		AppDetailFragmentActivity detail = opened(startedActivity(main, AppDetailFragmentActivity.class));

		assertEquals("仙剑奇缘", text(detail, R.id.appName));
		assertEquals("1.1.0", text(detail, R.id.appVersionName));
		assertEquals("4779次下载", text(detail, R.id.appDownloadAccount));
		assertTrue(text(detail, R.id.appDesc).startsWith("仙剑奇缘是一款角色扮演游戏，第2号。"));
		assertEquals("评论(1)", text(detail, R.id.appcomments));
		assertEquals("玩家14", text(detail, R.id.commentUser));
		assertEquals("很好玩，推荐！", text(detail, R.id.commentContent));
		assertEquals(View.GONE, detail.findViewById(R.id.appGuide).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.appGift).getVisibility());
		assertEquals(View.VISIBLE, detail.buttonStart.getVisibility());
		// The start button carries the download size, here 0.5KB.
		assertEquals("下载安装(0.5KB)", detail.buttonStart.getText().toString());

		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// Clicking the first screenshot passes every URL as "imageUrls" to AppScreenshotActivity,
		// whose pager has one page per URL.
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		AppScreenshotActivity shots = startedActivity(detail, AppScreenshotActivity.class);
		String[] urls = shots.getIntent().getStringArrayExtra("imageUrls");
		assertEquals("http://soft.appstore.example/img/hdshot/2-1.png", urls[0]);
		assertEquals(3, ((android.support.v4.view.ViewPager) shots.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void detailFromAnAdShowsItsLinksAndState() throws Exception {
		Intent noComment = new Intent(RuntimeEnvironment.getApplication(), AppDetailFragmentActivity.class).putExtra("data", "id=5");
		AppDetailFragmentActivity detail = Robolectric.buildActivity(AppDetailFragmentActivity.class, noComment).setup().get();
		// A waiting dialog is showing right after setup, before the details arrive.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("请稍等。。。"));
		detail = opened(detail);
		assertEquals("天龙八部", text(detail, R.id.appName));
		// With no comment, commentUser is hidden and the content reports that there are none.
		assertEquals(View.GONE, detail.findViewById(R.id.commentUser).getVisibility());
		assertTrue(text(detail, R.id.commentContent).contains("暂无评论"));
		assertEquals(View.GONE, detail.findViewById(R.id.appGuide).getVisibility());
		// The gift link opens a web page for the same id with classid 101.
		detail.findViewById(R.id.appGift).performClick();
		assertEquals("http://soft.appstore.example/api/v2/gift/?id=5&classid=101",
				startedActivity(detail, WebFragmentActivity.class).getIntent().getStringExtra("data"));

		// Marking com.example.game01 installed before opening id 1 makes the detail show the open
		// button in place of start.
		QqlAppVO installed = new QqlAppVO();
		installed.setPackageName("com.example.game01");
		DownloadMgr.installedMap.put("com.example.game01", installed);
		Intent withGuide = new Intent(RuntimeEnvironment.getApplication(), AppDetailFragmentActivity.class).putExtra("data", "id=1");
		detail = opened(Robolectric.buildActivity(AppDetailFragmentActivity.class, withGuide).setup().get());
		detail.findViewById(R.id.appGuide).performClick();
		assertEquals("http://soft.appstore.example/api/v2/news/?id=1&classid=101",
				startedActivity(detail, WebFragmentActivity.class).getIntent().getStringExtra("data"));
		detail.findViewById(R.id.appcomments).performClick();
		Intent comments = startedActivity(detail, WebFragmentActivity.class).getIntent();
		// The comments URL begins with id=1 and continues with further query parameters.
		assertTrue(comments.getStringExtra("data").startsWith("http://soft.appstore.example/api/v2/web/usercomment.html?id=1&"));
		assertEquals(View.VISIBLE, detail.buttonUninstall.getVisibility());
		assertEquals("打开", detail.buttonUninstall.getText().toString());
		assertEquals(View.GONE, detail.buttonStart.getVisibility());
	}

	@Test
	public void theShowImagesSettingDecidesWhetherIconsLoad() throws Exception {
		final MainFragmentActivity main = launch();
		List<QqlAppVO> shown = BrowseTest.apps(main.getWindow().getDecorView(), R.id.pull_refresh_list);
		final QqlAppVO first = shown.get(0);
		assertEquals("http://soft.appstore.example/img/icon/1.png", first.getIconUrl());
		// With images on, the icon URL points at the server and the icon is eventually loaded.
		waitFor("the icon from the server", () -> first.getIcon() != null);

		// With P_SHOW_IMAGE off, a freshly launched main screen gives an empty icon URL, and the
		// detail's gallery has no screenshots.
		PrefHelper.setSettingBoolean(RuntimeEnvironment.getApplication(), "P_SHOW_IMAGE", false);
		List<QqlAppVO> blank = BrowseTest.apps(launch().getWindow().getDecorView(), R.id.pull_refresh_list);
		assertEquals("", blank.get(0).getIconUrl());
		Intent fromAd = new Intent(RuntimeEnvironment.getApplication(), AppDetailFragmentActivity.class).putExtra("data", "id=2");
		AppDetailFragmentActivity detail = opened(Robolectric.buildActivity(AppDetailFragmentActivity.class, fromAd).setup().get());
		assertEquals(0, ((Gallery) detail.findViewById(R.id.gallery)).getAdapter().getCount());
	}
}
