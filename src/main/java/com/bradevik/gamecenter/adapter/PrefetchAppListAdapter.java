/*
 * Variant of the API list adapter that requests the next page while rows are being bound, so
 * loading starts before the user reaches the end of the list. It reuses the parent's
 * LoadingAppTask, canConnect throttle and isLoadingData flag.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.Map;

public class PrefetchAppListAdapter extends ApiAppListAdapter {
    
	public PrefetchAppListAdapter(Context context, ListView listView, 
	        String defaultApi, Map<String, String> params) {
        super(context, listView, defaultApi, params);
	}

    @Override
    public void onLastItemVisible(PullToRefreshListView pullRefreshListView) {
        // paging is triggered from getView instead
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (appListTO != null && appListTO.getAppList() != null 
                && appListTO.getAppList().size() > position) {
            final QqlAppVO appInfo = appListTO.getAppList().get(position);
            appInfo.setDownloadSize(ApkDownSQLite.getInstance(mContext).queryDone(appInfo.getPackageName()));
            view = bindViewHolder(position, view, appInfo, false);
            // A page is fetched once the bound position is within PAGE_SIZE + 5 of the loaded
            // count. With 60 loaded, position 26 qualifies (60 < 26 + 35) but 25 does not, and the
            // request starts at 60.
            if (!isLoadingData && canConnect()
                    && appListTO.getAppList().size() < appListTO.getAmount()
                    && appListTO.getAppList().size() < position + PAGE_SIZE + 5) {
                isLoadingData = true;
                new LoadingAppTask().execute(appListTO.getAppList().size());
            }
        }
        return view;
    }
	
}
