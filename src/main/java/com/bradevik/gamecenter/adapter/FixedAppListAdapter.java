/*
 * Shows a fixed set of apps taken from the values of the map the caller passes in. The rows are a
 * list copied from that map. updateItemView copies the list again, redraws and sends the fragment
 * an UPDATE_UI message. getView binds each row and builds a size and version line. It then shows
 * either a long press that deletes a finished download, or the progress views of a running
 * download.
 */
package com.bradevik.gamecenter.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bradevik.gamecenter.BaseFragment;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FixedAppListAdapter extends AbsAppListAdapter {
	private List<QqlAppVO> appList;
	private Map<String, QqlAppVO> appMap;
	private boolean isFixed = false;
	private BaseFragment mBaseFragment;

	public FixedAppListAdapter(BaseFragment bf, Map<String, QqlAppVO> appMap,
			boolean isFixed) {
		this.appMap = appMap;
		// A copy of the map's values, in the map's iteration order, so the adapter can index rows
		// by position.
		this.appList = new ArrayList<QqlAppVO>(appMap.values());
		mBaseFragment = bf;
		this.isFixed = isFixed;
		initCommon(mBaseFragment.getActivity());
	}

	@Override
	public int getCount() {
		return (appList == null) ? 0 : appList.size();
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
	public void updateItemView(String pkname) {
		if (pkname == null)
			return;
		Log.d("", "收到更新广播");
		// Any non-null package name rebuilds every row from appMap. The name itself is not used
		// beyond the null check.
		appList = new ArrayList<QqlAppVO>(appMap.values());
		notifyDataSetChanged();
		if (mBaseFragment != null)
			mBaseFragment.sendMessage(BaseFragment.UPDATE_UI);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (appList != null && appList.size() > position) {

			final QqlAppVO appInfo = appList.get(position);

			appInfo.setDownloadSize(ApkDownSQLite.getInstance(mContext)
					.queryDone(appInfo.getPackageName()));
			convertView = bindViewHolder(position, convertView, appInfo,
					isFixed);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			String infoString = appInfo.getFileSizeString() + " | " + appInfo.getVersionName();
			// Missing parts print as "null" and are stripped. For example, "null | 1.0" becomes "
			// | 1.0", then "| 1.0" after the trim, and then " 1.0" once the bar is removed.
			infoString = infoString.replace("null", "").trim();
			if (infoString.startsWith("|") || infoString.endsWith("|")) {
				infoString = infoString.replace("|", "");
			}
			holder.appSizeView.setText(infoString);

			// Rows are recycled, so optional views are hidden and the long press is dropped first,
			// and shown below according to the download state.
			convertView.setOnLongClickListener(null);
			holder.englishNameView.setVisibility(View.GONE);
			holder.ratingBar.setVisibility(View.GONE);
			holder.languageView.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);

			// A finished download takes precedence over a running one, so a package found in both
			// maps gets the delete action.
			if (DownloadMgr.completedMap.containsKey(appInfo.getPackageName())) {
				holder.englishNameView.setVisibility(View.VISIBLE);
				holder.englishNameView.setText("长按删除安装包");
				convertView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Drops the finished entry from the rows and from completedMap, deletes
						// its package file and database record, then refreshes through
						// updateItemView, which rebuilds the rows from appMap.
						appList.remove(DownloadMgr.completedMap.get(appInfo
								.getPackageName()));
						DownloadMgr.completedMap.remove(appInfo
								.getPackageName());
						FileUtil.deleteApkLpkFile(AppUtil.getMyFilePath(mContext) + appInfo.getFileName());
						ApkDownSQLite.getInstance(mContext).deleteUnconditionally(appInfo.getPackageName());
						updateItemView(appInfo.getPackageName());
						return true;
					}
				});
			} else if (DownloadMgr.downloadingMap.containsKey(appInfo
					.getPackageName())) {
				// A running download shows its progress bar and cancel button instead of the
				// delete hint.
				holder.progress.setVisibility(View.VISIBLE);
				holder.buttonCancel.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
