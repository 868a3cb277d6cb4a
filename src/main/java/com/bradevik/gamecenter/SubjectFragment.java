/*
 * Builds the subject tab as a ListView whose adapter, ApiSubjectListAdapter, also receives the
 * list itself.
 */
package com.bradevik.gamecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bradevik.gamecenter.adapter.ApiSubjectListAdapter;

/**
 * 专题标签页：分页加载的专题列表
 */
public class SubjectFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout root must be a ListView; false lets the fragment manager attach it.
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_subject, container, false);
		listView.setAdapter(new ApiSubjectListAdapter(getActivity(), listView, null));
		return listView;
	}
}
