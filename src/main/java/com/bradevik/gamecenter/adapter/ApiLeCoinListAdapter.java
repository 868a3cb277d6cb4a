/*
 * Feeds a pull-to-refresh list of coin entries that are fetched from a server in pages of 30. The
 * constructor asks for the first page, pullToRefresh clears the list and asks for it again, and
 * onLastItemVisible asks for the next page starting at the number of entries already loaded.
 * loadData lets only one request run at a time through isLoadingData. It shows a loading footer
 * while the request runs, then merges the response, publishes it on the application object and
 * ends the pull-to-refresh animation. updateItemView redraws the visible row of one package with
 * its download progress from the database.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ant.liao.GifView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;
import com.bradevik.gamecenter.vo.lecoin.LeCoins;

import java.util.Map;

import org.apache.http.Header;

public class ApiLeCoinListAdapter extends AbsLeCoinListAdapter {
	public static final int PAGE_SIZE = 30;
	public LeCoins appListTO;
	/**
	 * Set when a request starts and cleared when it succeeds, when it fails, or when pullToRefresh
	 * runs, so overlapping page requests are refused.
	 */
	public Boolean isLoadingData = false;
	public ListView listView;
	public Map<String, String> paramMap;
	/**
	 * Time in milliseconds of the last call that canConnect let through. It starts at 0, so the
	 * first call always passes.
	 */
	public long lastTime = 0;
	PullToRefreshListView mPullRefreshListView;

	public String api;

	public ApiLeCoinListAdapter(Context context, ListView listView, String api,
			Map<String, String> paramMap) {
		this.listView = listView;
		this.paramMap = paramMap;
		this.api = api;
		initCommon(context);
		loadData(0);
	}

	public void pullToRefresh(PullToRefreshListView pullRefreshListView) {
		// The list is cleared before the request so that the response replaces the old data
		// instead of appending to it. A page still on its way does not hold the refresh back; it
		// is dropped when it comes.
		appListTO = null;
		notifyDataSetChanged();
		isLoadingData = false;
		loadData(0);
		// Kept so that the response handler of this and later requests can end the refresh
		// animation.
		this.mPullRefreshListView = pullRefreshListView;
	}

	public void onLastItemVisible(PullToRefreshListView pullRefreshListView) {
		if (isLoadingData)
			return;
		if (!canConnect())
			return;
		// 如果已经全部加载完毕就不再执行
		if (appListTO == null)
			return;
		// The amount is the server's total count. For example, 30 loaded entries against an amount
		// of 30 means nothing is left to fetch.
		if (appListTO.getAppList().size() >= appListTO.getAmount())
			return;

		// 加载下一页数据，加入到主列表中
		loadData(appListTO.getAppList().size());
		this.mPullRefreshListView = pullRefreshListView;
	}

	@Override
	public void updateItemView(String pkname) {
		if (pkname == null)
			return;

		if (listView == null || appListTO == null
				|| appListTO.getAppList() == null)
			return;

		int firstPos = listView.getFirstVisiblePosition();
		int headNum = listView.getHeaderViewsCount();
		int size = listView.getChildCount();

		for (int i = 0; i < size; i++) {
			// Child i of the list maps to adapter position i + firstPos - headNum. With firstPos 5
			// and one header, child 0 is item 4. Header and footer children fall outside the range
			// and are skipped.
			int index = i + firstPos - headNum;
			if ((index > -1) && (index < appListTO.getAppList().size())) {
				if (pkname.equals(appListTO.getAppList().get(index).getPackageName())) {
					View view = listView.getChildAt(i);
					// A row without a holder ends the whole scan, not just this child.
					if (view == null || view.getTag() == null)
						return;
					AbsLeCoinListAdapter.ViewHolder holder = (AbsLeCoinListAdapter.ViewHolder) view
							.getTag();
					holder.appVO.setDownloadSize(ApkDownSQLite
							.getInstance(mContext).queryDone(pkname));
					// The file size is read from the database only when the entry has no positive
					// size of its own.
					if (holder.appVO.getFileSize() <= 0) {
						holder.appVO
								.setFileSize(ApkDownSQLite
										.getInstance(mContext)
										.queryFileSize(pkname));
					}
					holder.setView();
				}
			}
		}

	}

	@Override
	public int getCount() {
		if (appListTO == null || appListTO.getAppList() == null) {
			return 0;
		}

		return appListTO.getAppList().size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (appListTO != null && appListTO.getAppList() != null
				&& appListTO.getAppList().size() > position) {
			final LeCoin appInfo = appListTO.getAppList().get(position);
			// Download progress is read again from the database on each bind, so recycled rows
			// show the current state.
			appInfo.setDownloadSize(ApkDownSQLite.getInstance(mContext)
					.queryDone(appInfo.getPackageName()));
			appInfo.fitForOldVersion();
			convertView = bindViewHolder(position, convertView, appInfo, false);
		}

		return convertView;
	}

	private void loadData(final int startIndex) {
		if (isLoadingData)
			return;
		isLoadingData = true;
		RequestParams requestParams = new RequestParams("startIndex",
				String.valueOf(startIndex));
		// For example, a startIndex of 0 sends the range 0 to 30.
		requestParams.add("endIndex", String.valueOf(startIndex + PAGE_SIZE));
		requestParams.add("device", PhoneHelper.getDeviceId(mContext));
		requestParams.add("ver", AppUtil.getVersionName(mContext));
		// Session and user id are sent only when a user is logged in.
		if (BradevikApplication.getInstance().getLoginUser() != null) {
			requestParams.add("session", BradevikApplication.getInstance()
					.getLoginUser().session);
			requestParams.add("userid", BradevikApplication.getInstance()
					.getLoginUser().userId + "");
		}

		// A loading footer is added for each request and removed when it is answered.
		final LinearLayout footerLayout = (LinearLayout) LayoutInflater.from(
				mContext).inflate(R.layout.view_list_loading, null);
		GifView gifView = (GifView) footerLayout.findViewById(R.id.gif);
		gifView.setGifImage(R.drawable.list_loading);
		listView.addFooterView(footerLayout);

		HttpUtil.mAsyncHttpClient.post(mContext,
				ApiConstant.API_OWN_COIN_LIST, requestParams,
				new QQLJsonHttpResponseHandler<LeCoins>(LeCoins.class) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String responseString,
							LeCoins errorResponse) {
						if (listView != null && footerLayout != null) {
							listView.removeFooterView(footerLayout);
						}
						if (mPullRefreshListView != null) {
							mPullRefreshListView.onRefreshComplete();
						}
						// On failure the list keeps its data and the flag is reset, so the next
						// scroll or refresh can try again.
						isLoadingData = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString, LeCoins response) {
						if (listView != null && footerLayout != null) {
							listView.removeFooterView(footerLayout);
						}

						DownloadMgr.setLeCoinAppDownloadState(response.coins);
						// The first page replaces the list. Later pages append and take the
						// server's latest amount, unless pullToRefresh has cleared the list since.
						if (startIndex == 0)
							appListTO = response;
						else if (appListTO != null) {
							appListTO.setAmount(response.getAmount());
							appListTO.getAppList().addAll(response.getAppList());
						}
						// The merged list is published to the application, or null if a refresh
						// cleared it while a later page was loading.
						BradevikApplication.getInstance().setLeCoins(appListTO);
						notifyDataSetChanged();
						if (mPullRefreshListView != null) {
							mPullRefreshListView.onRefreshComplete();
						}
						isLoadingData = false;
					}

				});

	}

	/**
	 * Throttles paging: it returns false if less than 1000 ms have passed since the last accepted
	 * call, and only accepted calls move lastTime forward. For example, with an accepted call at
	 * t, a call at t+500 ms is refused and a call at t+1200 ms passes.
	 */
	public boolean canConnect() {
		boolean b = true;
		long curTime = System.currentTimeMillis();
		if (curTime - lastTime < 1000) {
			b = false;
		} else {
			b = true;
			lastTime = curTime;
		}
		return b;

	}

}
