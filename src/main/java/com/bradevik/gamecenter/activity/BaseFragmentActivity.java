/*
 * Base class for the app's screens. The home (up) item finishes the current activity.
 * addFragmentTab switches the action bar to tab navigation; each tab owns one fragment, which is
 * added into R.id.content on first selection and afterwards only shown or hidden.
 */
package com.bradevik.gamecenter.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bradevik.gamecenter.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 所有界面的基类：ActionBarSherlock 的界面，标题栏的返回键关闭当前界面
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {
	/**
	 * Each activity instance owns one SlidingMenu, created with the activity and exposed to
	 * subclasses.
	 */
	private final SlidingMenu slidingMenu = new SlidingMenu();

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 标题栏上的一个标签页：选中时显示它的 fragment（第一次时加入 R.id.content），离开时隐藏
	 */
	protected void addFragmentTab(String title, final Fragment fragment) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			// setting the mode again would unselect the selected tab and hide its fragment
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		// Tabs appear in call order, so subclasses set the tab order by the order of their
		// addFragmentTab calls.
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Hiding instead of removing keeps each fragment and its view alive, so switching
				// back to a tab neither rebuilds its list nor reloads its data.
				if (fragment.isAdded()) {
					ft.show(fragment);
				} else {
					ft.add(R.id.content, fragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.hide(fragment);
			}

			// Reselecting the current tab does nothing.
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}
}
