/*
 * Feeds a ListView with an app list fetched page by page from an API. The constructor loads the
 * first page, pullToRefresh clears and reloads it, and onLastItemVisible appends the next one.
 * Each load runs in a LoadingAppTask, which shows a footer spinner, fetches PAGE_SIZE items on a
 * background thread and merges them into appListTO on the main thread. On the append path,
 * isLoadingData and the one-second canConnect throttle stop repeated triggers. updateItemView
 * redraws only visible rows whose package matches, with sizes re-read from ApkDownSQLite.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ant.liao.GifView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.to.AppListTO;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.Map;

public class ApiAppListAdapter extends AbsAppListAdapter {
    public ListView listView;
	public AppListTO appListTO;
	public String api;
	public Map<String, String> paramMap;
	public Boolean isLoadingData = false;
	public long lastTime = 0;
	PullToRefreshListView mPullRefreshListView;
	public static final int PAGE_SIZE = 30;
	
	public ApiAppListAdapter(Context context, ListView listView, 
	        String defaultApi, Map<String, String> params) {
		this.listView = listView;
		this.paramMap = params;
		this.api = defaultApi;
		// initCommon must come before execute, because onPreExecute runs at once on the calling
		// thread and uses mContext and listView.
		initCommon(context);
        new LoadingAppTask().execute(0);
	}
	
	public void pullToRefresh(PullToRefreshListView pullRefreshListView){
		// Clearing the data first makes getCount return 0 until page 0 arrives.
		appListTO = null;		
		notifyDataSetChanged();
		new LoadingAppTask().execute(0);
		
		// Stored after starting the task; onPostExecute reads it later on the main thread to end
		// the refresh animation.
		this.mPullRefreshListView = pullRefreshListView;
		
		
	}
	
	public void onLastItemVisible(PullToRefreshListView pullRefreshListView) {
		// The next page starts at the count already loaded, so 30 loaded of an amount of 75
		// requests items 30 to 60. canConnect is evaluated only when no load is running, so a call
		// during a load does not use up the throttle window.
		if(!isLoadingData && canConnect() && appListTO != null && appListTO.getAppList().size() < appListTO.getAmount() )
		{
			isLoadingData = true;
			 new LoadingAppTask().execute(appListTO.getAppList().size());
			this.mPullRefreshListView = pullRefreshListView;
		}
	}
	
	
	 @Override
    public void updateItemView(String pkname) {
        if (pkname != null && listView != null && appListTO != null && appListTO.getAppList() != null) {
            int firstPos = listView.getFirstVisiblePosition();
            int headNum = listView.getHeaderViewsCount();
            int size = listView.getChildCount();
            for (int i = 0; i < size; i++) {
                // Child i sits at list position firstPos + i, with header rows first: firstPos 3,
                // one header and child 2 give data index 4. Negative indices are headers, and
                // indices past the list are footers.
                int index = i + firstPos - headNum;
                if (index > -1 && index < appListTO.getAppList().size()
						&& pkname.equals(appListTO.getAppList().get(index).getPackageName())){
                	View view = listView.getChildAt(i);
									
					// A matching child without a holder ends the whole scan.
					if(view==null||view.getTag()==null){
						return;
					}
					ViewHolder holder = (ViewHolder)view.getTag();
					// The downloaded size is always re-read, but the file size is fetched only
					// when not yet known (0 or less).
					holder.appVO.setDownloadSize(ApkDownSQLite.getInstance(mContext).queryDone(pkname));
					if(holder.appVO.getFileSize()<=0){
						holder.appVO.setFileSize(ApkDownSQLite.getInstance(mContext).queryFileSize(pkname));
					}
					// Only this row is redrawn, with no full notifyDataSetChanged.
					holder.setView();
                }
            }
        }
    }
   
    @Override
    public int getCount() {
        return appListTO != null && appListTO.getAppList() != null ? appListTO.getAppList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	// For positions past the loaded list, the given view is returned unbound.
    	if (appListTO != null && appListTO.getAppList() != null 
    			&& appListTO.getAppList().size() > position) {
    		    final QqlAppVO appInfo = appListTO.getAppList().get(position);
    		    // The downloaded size is refreshed from ApkDownSQLite on every bind, so the row
    		    // shows current progress.
    		    appInfo.setDownloadSize(ApkDownSQLite.getInstance(mContext).queryDone(appInfo.getPackageName()));
                view = bindViewHolder(position, view, appInfo, false);
        }
        return view;
    }

	/**
	 * Shows a loading footer during a request. A first page (start 0) replaces the list; later
	 * pages are appended and update the total, unless a refresh has cleared the list meanwhile.
	 */
	public class LoadingAppTask extends AsyncTask<Integer, Void, Boolean> {
		LinearLayout footerLayout;
		private AppListTO tmpAppListTO;
		private int startIndex;
		@Override
		protected void onPreExecute() {
			footerLayout =  (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.view_list_loading, null);
			GifView gifImageFirst = (GifView)footerLayout.findViewById(R.id.gif);
			gifImageFirst.setGifImage(R.drawable.list_loading);
			listView.addFooterView(footerLayout);
			super.onPreExecute();
		}
		@Override
        protected Boolean doInBackground(Integer... params) {
			try{
				startIndex = params[0];
                // Requests the range startIndex to startIndex + PAGE_SIZE, for example 30 to 60. A
                // null result, a null list or any exception makes the task report failure.
                tmpAppListTO = ApiHelper.appList(mContext, api, paramMap, startIndex, startIndex + PAGE_SIZE);
                if (tmpAppListTO == null || tmpAppListTO.getAppList() == null) {
                    return false;
                }
			}catch(Exception e){
			e.printStackTrace();
			return false;
			}
			return true;
        }
       
        @Override
        protected void onPostExecute(Boolean b) {
        	// The footer is removed whatever the result; on failure the list is left as it was.
        	if(listView != null && footerLayout != null)
        	listView.removeFooterView(footerLayout);
            if (b) {
            	if(startIndex == 0)
            	{
            		appListTO = tmpAppListTO;
            	}
            	else if(appListTO != null)
            	{
            		appListTO.setAmount(tmpAppListTO.getAmount());
            		appListTO.getAppList().addAll(tmpAppListTO.getAppList());
            	}
                notifyDataSetChanged();
            }
            
            if(mPullRefreshListView != null)
            mPullRefreshListView.onRefreshComplete();
            
            // Reset in every outcome, including failure, so a later trigger can retry.
            isLoadingData = false;
            
        }
        
        
    }
	
	public boolean canConnect()
	{
		// Returns true at most once per second and records the time only then. With lastTime
		// 10,000, a call at 10,400 returns false and leaves it unchanged; a call at 11,000 returns
		// true and stores 11,000.
		long curTime = System.currentTimeMillis();
		if(curTime - lastTime < 1000)
		return false;
		else
		{
			lastTime = curTime;
			return true;
		}
	}

}
