/*
 * Shows app rankings in three tabs, each with its own pull-to-refresh list and ApiAppListAdapter
 * that queries ApiConstant.API_RANK with a different tagid. onCreate first fills the tab titles
 * and tag ids from the top-tag map in QqlConstant.qqlConfig, when that config exists. onCreateView
 * then builds the tabs, lists and adapters from those arrays, so the arrays must be settled before
 * the view is created. Reaching a list's last item is passed to that list's adapter. From onStart
 * to onStop a ListDownloadStateReceiver listens for download progress broadcasts with all three
 * adapters.
 */
package com.bradevik.gamecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.QqlConstant;

import java.util.HashMap;
import java.util.Map;

public class RankFragment extends BaseFragment {



	ListView weekListView;
	ListView monthListView;
	ListView totalListView;
	private PullToRefreshListView weekPullRefreshListView;
	private PullToRefreshListView monthPullRefreshListView;
	private PullToRefreshListView totalPullRefreshListView;

	

	ApiAppListAdapter weekAdapter;
	ApiAppListAdapter monthAdapter;
	ApiAppListAdapter totalAdapter;
	
	private ListDownloadStateReceiver downloadBroadcastReceiver;


	View weekTab;
	View monthTab;
	View totalTab;

	/**
	 * Defaults used when qqlConfig is null; title[i], tagid[i] and tabIds[i] all describe tab i.
	 * For example, a config map iterating as {5:"A", 7:"B"} leaves title {"A","B","总"} and tagid
	 * {5,7,3}.
	 */
	String[] title = { "周", "月", "总" };
	int[] tagid = { 1, 2, 3 };

	/**
	 * Filled in onCreateView with one inflated indicator view per tab, in the same order as title.
	 */
	View[] tabs = { weekTab, monthTab, totalTab };
	int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3 };




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int i = 0;

		// Entries are copied by position in the map's key iteration order. With fewer than three
		// entries, the remaining defaults stay. Entries past the third have no tab and are skipped.
		if(QqlConstant.qqlConfig!=null)
			for (int topid : QqlConstant.qqlConfig.getToptagMap().keySet()) {
				if (i == title.length)
					break;
				title[i] = QqlConstant.qqlConfig.getToptagMap().get(topid);
				tagid[i] = topid;
				i++;
			}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_rank, container, false);

		TabHost tabHost = (TabHost) view.findViewById(R.id.tabhost);
		// setup() must run before addTab because this TabHost comes from an inflated layout rather
		// than a TabActivity.
		tabHost.setup();

		// Each indicator is inflated from rank_tab and labelled with title[i]. The label also
		// serves as the tab's tag, and tabIds[i] names the content view shown when that tab is
		// selected.
		for (int i = 0; i < tabs.length; i++) {

			tabs[i] = LayoutInflater.from(getActivity()).inflate(
					R.layout.rank_tab, null);
			TextView text = (TextView) tabs[i].findViewById(R.id.tab_label);
			text.setText(title[i]);

			tabHost.addTab(tabHost.newTabSpec(title[i]).setIndicator(tabs[i])
					.setContent(tabIds[i]));
		}
		weekPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.rank_week);
		
		monthPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.rank_month);
		totalPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.rank_total);

		weekListView = weekPullRefreshListView.getRefreshableView();
		monthListView = monthPullRefreshListView.getRefreshableView();
		totalListView = totalPullRefreshListView.getRefreshableView();

		// Each adapter gets its own map whose tagid is the decimal string of the matching entry,
		// e.g. tagid[0] = 1 gives "1".
		Map<String, String> weekParamMap = new HashMap<String, String>();
		weekParamMap.put("tagid", "" + tagid[0]);
		Map<String, String> monthParamMap = new HashMap<String, String>();
		monthParamMap.put("tagid", "" + tagid[1]);
		Map<String, String> totalParamMap = new HashMap<String, String>();
		totalParamMap.put("tagid", "" + tagid[2]);

		weekAdapter = new ApiAppListAdapter(getActivity(), weekListView,
				ApiConstant.API_RANK, weekParamMap);
		monthAdapter = new ApiAppListAdapter(getActivity(), monthListView,
				ApiConstant.API_RANK, monthParamMap);
		totalAdapter = new ApiAppListAdapter(getActivity(), totalListView,
				ApiConstant.API_RANK, totalParamMap);
		

		weekListView.setAdapter(weekAdapter);
		monthListView.setAdapter(monthAdapter);
		totalListView.setAdapter(totalAdapter);

		// Each list hands its last-item event, with its own refresh view, to its own adapter.
		weekPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						weekAdapter
								.onLastItemVisible(weekPullRefreshListView);

					}
				});
		
		monthPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						monthAdapter
								.onLastItemVisible(monthPullRefreshListView);

					}
				});
		
		totalPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						totalAdapter
								.onLastItemVisible(totalPullRefreshListView);

					}
				});

		return view;
	}
	
	@Override
	public void onStart() {
		// A new receiver is built on every start. The fragment lifecycle runs onCreateView before
		// onStart, so the three adapters already exist here.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(getActivity(),
				new AbsAppListAdapter[] { weekAdapter, monthAdapter, totalAdapter });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		super.onStart();
	}

	@Override
	public void onStop() {
		// Releases the receiver from the matching onStart so no progress broadcasts reach the
		// lists while the fragment is stopped.
		getActivity().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

}
