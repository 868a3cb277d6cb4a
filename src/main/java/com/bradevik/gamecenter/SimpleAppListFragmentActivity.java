/*
 * Shows one paged app list whose title and query come from the launching intent's "title" and
 * "data" extras, so it must be started with extras present. The data string is appended to the
 * ApiConstant.API_SIMPLE_LIST URL as its query string and is also sent as the tag parameter of an
 * ApiAppListAdapter. Reaching the list's end is forwarded to that adapter. Download progress
 * broadcasts reach it through a receiver held from onStart to onStop.
 */
package com.bradevik.gamecenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ListView;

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

import java.util.HashMap;
import java.util.Map;

public class SimpleAppListFragmentActivity extends BaseFragmentActivity {

	ListView listView;
	ApiAppListAdapter adapter;

	private PullToRefreshListView mPullRefreshListView;

	private DisplayImageOptions options;

	private ListDownloadStateReceiver downloadBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_simple_applist);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		// Concatenating with "" turns a missing title extra into the text "null" instead of
		// failing.
		actionBar.setTitle(""
				+ getIntent().getExtras().getString("title"));
		actionBar.setDisplayHomeAsUpEnabled(true);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		initList();

	}

	private void initList() {

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		listView = mPullRefreshListView.getRefreshableView();

		

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("tag",
				"" + getIntent().getExtras().getString("data"));
		// For data "a=1", the adapter gets the URL API_SIMPLE_LIST + "?a=1" and the parameter tag
		// = "a=1".
		adapter = new ApiAppListAdapter(this, listView,
				ApiConstant.API_SIMPLE_LIST + "?" + getIntent().getExtras().getString("data"), paramMap);

		listView.setAdapter(adapter);

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						adapter.onLastItemVisible(mPullRefreshListView);

					}
				});

	}
	
	@Override
	public void onStart() {
		// Built anew on each start, after onCreate has run initList, so the receiver gets the
		// adapter created there.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(this,
				new AbsAppListAdapter[] { adapter });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		super.onStart();
	}

	@Override
	public void onStop() {

		// Pairs with the registration in onStart; the next start builds a fresh receiver.
		unregisterReceiver(downloadBroadcastReceiver);

		super.onStop();
	}
}
