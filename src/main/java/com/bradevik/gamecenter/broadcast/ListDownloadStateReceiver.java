/*
 * Receiver for download progress broadcasts. It reads the package name from the pkname extra and
 * asks each registered adapter to redraw that app's row.
 */
package com.bradevik.gamecenter.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bradevik.gamecenter.adapter.AbsBaseAdapter;

/**
 * 下载进度广播：通知每个列表更新对应应用的那一行
 */
public class ListDownloadStateReceiver extends BroadcastReceiver {
	private final Context context;
	/**
	 * The caller's array is kept by reference, so slots filled in after construction are seen by
	 * later broadcasts.
	 */
	private final AbsBaseAdapter[] adapters;

	public ListDownloadStateReceiver(Context context, AbsBaseAdapter[] adapters) {
		this.context = context;
		this.adapters = adapters;
	}

	public void registerAction(String action) {
		// Registration goes through the context stored at construction, not the one later passed
		// to onReceive.
		context.registerReceiver(this, new IntentFilter(action));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String pkname = intent.getStringExtra("pkname");
		for (AbsBaseAdapter adapter : adapters) {
			// 列表还没有创建适配器时为 null
			if (adapter != null) {
				adapter.updateItemView(pkname);
			}
		}
	}
}
