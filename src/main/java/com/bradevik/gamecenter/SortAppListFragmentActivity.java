/*
 * Shows the apps of one category in four tabs, one pull-to-refresh list per tab, using an
 * AppSortVO passed as the "sort" extra. Tab i is labelled by looking up the category's i-th tag in
 * the list-tag map of QqlConstant.qqlConfig. List i asks ApiConstant.API_APPS_OF_SORTS for the
 * category id with that same tag, so labels and lists line up by index. Each list passes its
 * last-item event to its own adapter. From onStart to onStop a ListDownloadStateReceiver passes
 * download progress broadcasts to all four adapters.
 */
package com.bradevik.gamecenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.QqlConstant;
import com.bradevik.gamecenter.vo.AppSortVO;

import java.util.HashMap;
import java.util.Map;

public class SortAppListFragmentActivity extends BaseFragmentActivity {

	private AppSortVO appSortVO;
	
	ListView list1View;
	ApiAppListAdapter adapter1;
	private PullToRefreshListView mPullRefreshListView1;
	ListView list2View;
	ApiAppListAdapter adapter2;
	private PullToRefreshListView mPullRefreshListView2;

	ListView list3View;
	ApiAppListAdapter adapter3;
	private PullToRefreshListView mPullRefreshListView3;
	ListView list4View;
	ApiAppListAdapter adapter4;
	private PullToRefreshListView mPullRefreshListView4;
	
	
	private ListDownloadStateReceiver downloadBroadcastReceiver;

	private DisplayImageOptions options;

	View tab1;
	View tab2;
	View tab3;
	View tab4;

	/**
	 * Filled in initList with one inflated indicator per tab; tabIds[i] is the content view for
	 * tab i.
	 */
	View[] tabs = { tab1, tab2, tab3, tab4 };
	int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_applist);

		// The extra must be present and be an AppSortVO, and its tags array needs at least four
		// entries for initList.
		appSortVO = (AppSortVO) getIntent().getExtras().get("sort");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setTitle("分类-" + appSortVO.getName());
		actionBar.setDisplayHomeAsUpEnabled(true);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		initList();

	}

	private void initList() {

		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() has to come before addTab for a TabHost found in a layout rather than hosted by
		// a TabActivity.
		tabHost.setup();

		for (int i = 0; i < tabs.length; i++) {

			tabs[i] = LayoutInflater.from(this).inflate(R.layout.sort_tab, null);
			TextView text = (TextView) tabs[i].findViewById(R.id.tab_label);
			// Each tag is parsed with Integer.valueOf, so it must be a decimal number or a
			// NumberFormatException is thrown. qqlConfig must already be loaded, and a tag missing
			// from the map gives the label "null".
			String tabString = ""
					+ QqlConstant.qqlConfig.getListtagMap().get(
							Integer.valueOf(appSortVO.getTags()[i]));

			text.setText(tabString);

			// The label doubles as the tab's tag string passed to newTabSpec.
			tabHost.addTab(tabHost.newTabSpec(tabString).setIndicator(tabs[i])
					.setContent(tabIds[i]));
		}

		mPullRefreshListView1 = (PullToRefreshListView) findViewById(R.id.list1);
		mPullRefreshListView2 = (PullToRefreshListView) findViewById(R.id.list2);

		mPullRefreshListView3 = (PullToRefreshListView) findViewById(R.id.list3);
		mPullRefreshListView4 = (PullToRefreshListView) findViewById(R.id.list4);
		
		list1View = mPullRefreshListView1.getRefreshableView();
		list2View = mPullRefreshListView2.getRefreshableView();
		list3View = mPullRefreshListView3.getRefreshableView();
		list4View = mPullRefreshListView4.getRefreshableView();

       // classid is the category id as a string and tagid is the raw tag string, so list i and tab
       // i share tags[i]. For example, tags {"3","5","8","9"} sends tagid "5" for the second list.
       Map<String, String> paramMap1 = new HashMap<String, String>();
       paramMap1.put("classid",""+appSortVO.getId());
       paramMap1.put("tagid",appSortVO.getTags()[0]);
       Map<String, String> paramMap2 = new HashMap<String, String>();
       paramMap2.put("classid",""+appSortVO.getId());
       paramMap2.put("tagid",appSortVO.getTags()[1]);
       Map<String, String> paramMap3 = new HashMap<String, String>();
       paramMap3.put("classid",""+appSortVO.getId());
       paramMap3.put("tagid",appSortVO.getTags()[2]);
       Map<String, String> paramMap4 = new HashMap<String, String>();
       paramMap4.put("classid",""+appSortVO.getId());
       paramMap4.put("tagid",appSortVO.getTags()[3]);

		adapter1 = new ApiAppListAdapter(this, list1View, ApiConstant.API_APPS_OF_SORTS, paramMap1);
		adapter2 = new ApiAppListAdapter(this, list2View, ApiConstant.API_APPS_OF_SORTS, paramMap2);
		adapter3 = new ApiAppListAdapter(this, list3View, ApiConstant.API_APPS_OF_SORTS, paramMap3);
		adapter4 = new ApiAppListAdapter(this, list4View, ApiConstant.API_APPS_OF_SORTS, paramMap4);

		list1View.setAdapter(adapter1);
		list2View.setAdapter(adapter2);
		list3View.setAdapter(adapter3);
		list4View.setAdapter(adapter4);

		// Each list hands its last-item event, with its own refresh view, to its own adapter.
		mPullRefreshListView1
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						adapter1.onLastItemVisible(mPullRefreshListView1);

					}
				});
		mPullRefreshListView2
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						adapter2.onLastItemVisible(mPullRefreshListView2);

					}
				});
		mPullRefreshListView3
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						adapter3.onLastItemVisible(mPullRefreshListView3);

					}
				});
		mPullRefreshListView4
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						adapter4.onLastItemVisible(mPullRefreshListView4);

					}
				});

	}

	
	@Override
	public void onStart() {
		// All four adapters exist by now because onCreate runs initList before onStart; a fresh
		// receiver is built on each start.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(this,
				new AbsAppListAdapter[] { adapter1, adapter2, adapter3, adapter4 });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		super.onStart();
	}

	@Override
	public void onStop() {

		// Releases the receiver registered in onStart so no progress updates reach the lists while
		// the activity is stopped.
		unregisterReceiver(downloadBroadcastReceiver);

		super.onStop();
	}

}
