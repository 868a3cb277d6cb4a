package com.bradevik.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.view.AutoWrapLayout;
import com.bradevik.gamecenter.vo.QqlAppVO;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Drives the search screen from start to finish. The hot tags load and wrap into rows, and a typed
 * query swaps the tag panel for the result list. A completed-download broadcast shows its row's
 * install button, and clearing the query brings the tags back. A tag click searches for that tag,
 * and a query with no match leaves the list empty.
 */
public class SearchTest extends AppTest {

	@Test
	public void hotTagsQueriesAndClearing() throws Exception {
		final SearchFragmentActivity search = Robolectric.buildActivity(SearchFragmentActivity.class).setup().get();
		final LinearLayout hottag = (LinearLayout) search.findViewById(R.id.hottag);
		// The hot tags arrive as one AutoWrapLayout inside hottag; the position checks below
		// compare laid-out views and are read only after idle().
		waitFor("the hot tags", () -> hottag.getChildCount() == 1);
		idle();
		AutoWrapLayout tags = (AutoWrapLayout) hottag.getChildAt(0);
		assertEquals(10, tags.getChildCount());
		TextView first = (TextView) tags.getChildAt(0);
		assertEquals("三国", first.getText().toString());
		assertEquals(Color.parseColor("#E53935"), ((ColorDrawable) first.getBackground()).getColor());
		View last = tags.getChildAt(9);
		// Ten tags do not fit in one row, so the last one sits lower than the first and still ends
		// inside the layout's width.
		assertTrue("a full row wraps", last.getTop() > first.getTop());
		assertTrue(last.getRight() <= tags.getWidth());

		search.searchView.setQuery("a", true);
		assertEquals(View.VISIBLE, search.listView.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.tagView).getVisibility());
		waitFor("every match, the second page fetched ahead", () -> rows(search.listView) == 33);
		QqlAppVO result = search.adapter.appListTO.getAppList().get(0);
		// The first result is marked completed, and then a progress broadcast carrying only its
		// package name under pkname makes its row refresh.
		DownloadMgr.completedMap.put(result.getPackageName(), result);
		search.sendBroadcast(new Intent("PROGRESS_BROADCAST").putExtra("pkname", result.getPackageName()));
		idle();
		assertEquals(View.VISIBLE, DownloadTest.row(search.listView, result.getPackageName()).buttonInstall.getVisibility());

		// With submit set to false, clearing the text by itself switches the panels back.
		search.searchView.setQuery("", false);
		assertEquals(View.VISIBLE, search.findViewById(R.id.tagView).getVisibility());
		assertEquals(View.GONE, search.listView.getVisibility());

		// The ninth tag is clicked; its text, "master", becomes the query, and three rows match
		// it.
		tags.getChildAt(8).performClick();
		waitFor("the tag's matches", () -> rows(search.listView) == 3);
		assertEquals("master", search.searchView.getQuery().toString());

		search.searchView.setQuery("zzzz", true);
		// This waits on the adapter's list object rather than on the row count, because a count of
		// zero alone cannot tell an empty answer from one still loading.
		waitFor("the empty answer", () -> search.adapter.appListTO != null);
		assertEquals(0, rows(search.listView));
	}
}
