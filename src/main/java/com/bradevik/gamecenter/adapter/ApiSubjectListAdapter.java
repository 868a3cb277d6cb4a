/*
 * Feeds a list of subjects that a background task loads in pages of 10. The constructor starts the
 * task for the first page. After that, getView starts the next page when the bound position comes
 * within one page of the loaded end and the server reports more entries. Each task shows a loading
 * footer, calls ApiHelper.subjects off the main thread, then merges the page and clears
 * isLoadingData on the main thread.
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
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.to.SubjectListTO;
import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.Map;

public class ApiSubjectListAdapter extends AbsSubjectListAdapter {
	public static final int PAGE_SIZE = 10;
	private SubjectListTO subjectListTO;
	/**
	 * Set in getView before a follow-up task starts and cleared in onPostExecute whether the load
	 * succeeded or not. The constructor's first task does not set it.
	 */
	private Boolean isLoadingData = false;
	private ListView listView;
	private Map<String, String> paramMap;

	public ApiSubjectListAdapter(Context context, ListView listView,
			Map<String, String> paramMap) {
		this.listView = listView;
		this.paramMap = paramMap;
		initCommon(context);
		new LoadingSubjectTask().execute(0);
	}

	@Override
	public int getCount() {
		if (subjectListTO == null || subjectListTO.getList() == null) {
			return 0;
		}

		return subjectListTO.getList().size();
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
		if (subjectListTO != null && subjectListTO.getList() != null
				&& subjectListTO.getList().size() > position) {

			SubjectVO subjectVO = subjectListTO.getList().get(position);
			convertView = bindViewHolder(position, convertView, subjectVO);

			if (!isLoadingData
					&& subjectListTO.getList().size() < subjectListTO
							.getAmount()) {
				// Loads ahead once the bound position is within PAGE_SIZE of the loaded end. For
				// example, with 10 loaded, binding position 1 gives 10 < 11, so entries from index
				// 10 are requested.
				if (subjectListTO.getList().size() < position + PAGE_SIZE) {
					isLoadingData = true;
					new LoadingSubjectTask().execute(subjectListTO.getList().size());
				}
			}
		}

		return convertView;
	}

	public class LoadingSubjectTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Holds the page fetched in doInBackground until onPostExecute merges it.
		 */
		private SubjectListTO tmpListTO;
		LinearLayout footerLayout;

		@Override
		protected void onPreExecute() {
			footerLayout = (LinearLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.view_list_loading, null);
			GifView gifView = (GifView) footerLayout.findViewById(R.id.gif);
			gifView.setGifImage(R.drawable.list_loading);
			listView.addFooterView(footerLayout);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int startIndex = params[0];
			tmpListTO = ApiHelper.subjects(mContext, paramMap, startIndex,
					startIndex + PAGE_SIZE);
			// A response counts as a success only when both it and its list are non-null.
			if (tmpListTO != null && tmpListTO.getList() != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			listView.removeFooterView(footerLayout);
			if (result) {
				// The first page becomes the list. Later pages append and take the server's newest
				// amount. On failure the list stays unchanged.
				if (subjectListTO == null)
					subjectListTO = tmpListTO;
				else {
					subjectListTO.setAmount(tmpListTO.getAmount());
					subjectListTO.getList().addAll(tmpListTO.getList());
				}

				notifyDataSetChanged();
			}

			isLoadingData = false;
		}

	}
}
