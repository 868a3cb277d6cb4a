/*
 * Shows a pull-to-refresh list of apps, fed by an ApiLeCoinListAdapter that loads from the
 * index-list API, and keeps the rows' download state current through a broadcast receiver.
 * onCreateView builds the list and the adapter. It sends pull-down refreshes and end-of-list
 * events to the adapter, passing it the PullToRefreshListView so the adapter can drive that view.
 * onStart registers a new receiver for download progress over the same adapter and redraws the
 * rows, and onStop unregisters it.
 */
package com.bradevik.gamecenter.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradevik.gamecenter.BaseFragment;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.adapter.ApiLeCoinListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;

public class LeCoinFragment extends BaseFragment {
	private static final String TAG = "LeCoinFragment";
	
	private PullToRefreshListView mPullRefreshListView;
	
	private ApiLeCoinListAdapter appListAdapter;
	private ListDownloadStateReceiver downloadBroadcastReceiver;
	
	/**
	 * Set again on each onCreateView call.
	 */
	public LayoutInflater inflater;
	
	@Override
	protected void onHandleMessage(Message msg) {
	
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
	
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		
		// No extra request parameters are passed besides the endpoint.
		appListAdapter = new ApiLeCoinListAdapter(getActivity(), actualListView, ApiConstant.API_INDEXAPP, null);
		
		registerForContextMenu(actualListView);
		
		actualListView.setAdapter(appListAdapter);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Current date and time in abbreviated form, shown as the refresh header's
				// last-updated text before the adapter reloads.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				appListAdapter.pullToRefresh(mPullRefreshListView);
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				appListAdapter.onLastItemVisible(mPullRefreshListView);
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		// A new receiver is made on each start because onStop unregisters the last one. It wraps
		// the adapter built in onCreateView, so onCreateView must have run first.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(getActivity(), new ApiLeCoinListAdapter[] { appListAdapter });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);
		
		if (appListAdapter != null) {
			// Redraws the rows so they match any state that changed while the fragment was
			// stopped.
			appListAdapter.notifyDataSetChanged();
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Pairs with the registration in onStart.
		getActivity().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
