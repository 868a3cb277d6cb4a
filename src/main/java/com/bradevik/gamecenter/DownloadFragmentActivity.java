/*
 * Screen with three action-bar tabs for download management. Each tab's fragment is created here
 * but is attached by addFragmentTab only when its tab is first selected; the up button finishes
 * the screen through the base class.
 */
package com.bradevik.gamecenter;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;

/**
 * 下载管理：下载中、已下载、已安装三个标签页
 */
public class DownloadFragmentActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setTitle("下载管理");
		actionBar.setDisplayHomeAsUpEnabled(true);
		addFragmentTab("下载中", new DownloadingFragment());
		addFragmentTab("已下载", new DownloadCompletedFragment());
		addFragmentTab("已安装", new InstalledFragment());
	}
}
