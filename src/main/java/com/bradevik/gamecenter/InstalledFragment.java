/*
 * Lists installed apps from DownloadMgr.installedMap through a FixedAppListAdapter and shows an
 * empty-state text when there are no rows. That text is checked when the view is built and again
 * whenever updateUI runs. A download-progress receiver feeding the adapter is created and
 * registered in onStart and unregistered in onStop, so the two must stay paired.
 */
package com.bradevik.gamecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.FixedAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;

public class InstalledFragment extends BaseFragment {
	private ListView listView;

	private FixedAppListAdapter appListAdapter;

	private TextView empty_text;
	private ListDownloadStateReceiver downloadBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloading, container,
				false);
		listView = (ListView) view.findViewById(R.id.applist);
		appListAdapter = new FixedAppListAdapter(this,DownloadMgr.installedMap,true);
		listView.setAdapter(appListAdapter);
		empty_text = (TextView) view.findViewById(R.id.empty_text);
		// The empty text is visible only when the adapter has zero rows.
		if (appListAdapter.getCount() < 1) {
			empty_text.setVisibility(View.VISIBLE);
		} else {
			empty_text.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected void updateUI() {
		// Both views are null until onCreateView has run, so earlier calls change nothing.
		if (appListAdapter != null && empty_text != null) {
			if (appListAdapter.getCount() < 1) {
				empty_text.setVisibility(View.VISIBLE);
			} else {
				empty_text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStart() {

		// A new receiver on every start; onStop unregisters it, so each start–stop cycle holds one
		// registration.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(getActivity(),
				new AbsAppListAdapter[] { appListAdapter });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		super.onStart();
	}
	
	@Override
	public void onStop() {
	        getActivity().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

}
