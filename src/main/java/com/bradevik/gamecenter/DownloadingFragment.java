/*
 * Lists the downloads in progress held in DownloadMgr.downloadingMap, and shows an empty-text view
 * when the adapter has no rows. Between onStart and onStop, a ListDownloadStateReceiver for the
 * progress broadcast holds the adapter. updateUI repeats the empty check.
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

public class DownloadingFragment extends BaseFragment {
	private ListView listView;
	private FixedAppListAdapter appListAdapter;
	private TextView empty_text;
	private ListDownloadStateReceiver downloadBroadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloading, container,false);
		listView = (ListView) view.findViewById(R.id.applist);
		 appListAdapter = new FixedAppListAdapter(this,DownloadMgr.downloadingMap,false);
		listView.setAdapter(appListAdapter);
		empty_text = (TextView)view.findViewById(R.id.empty_text);		
		if(appListAdapter.getCount()<1){
			empty_text.setVisibility(View.VISIBLE);
		}else{
			empty_text.setVisibility(View.GONE);
		}		
		return view;
	}
	
	
	@Override
	protected void updateUI() {
		// The null guard covers calls that arrive before onCreateView has created the adapter and
		// view.
		if(appListAdapter !=null && empty_text !=null){
			if(appListAdapter.getCount()<1){
				empty_text.setVisibility(View.VISIBLE);
			}else{
				empty_text.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onStart() {
		 // A new receiver is built on each start because onStop unregisters the old one. The
		 // adapter it receives was created in onCreateView, which runs before onStart.
		 downloadBroadcastReceiver = new ListDownloadStateReceiver(getActivity(), new AbsAppListAdapter[]{appListAdapter});
		 downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);
		super.onStart();
	}


	@Override
	public void onStop() {
		// This must pair with the registration in onStart, since unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

	
	
}
