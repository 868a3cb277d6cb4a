/*
 * Shows the apps of one subject: a header image and intro text above a pull-to-refresh list filled
 * from the subject-apps API. onCreate either takes a full SubjectVO from the launching intent or,
 * when only an id is passed, fetches the subject in LoadingTask behind a progress dialog; both
 * paths end in initList. initList builds the headers and the ApiAppListAdapter and stores that
 * adapter in listAdapters, the array given to the ListDownloadStateReceiver created in onStart.
 * The receiver is registered in onStart and unregistered in onStop.
 */
package com.bradevik.gamecenter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.view.ProgressDialog;
import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.HashMap;
import java.util.Map;

public class SubjectAppListFragmentActivity extends BaseFragmentActivity {
	ActionBar actionBar;

	private PullToRefreshListView mPullRefreshListView;
	private DisplayImageOptions options;
	/**
	 * One listener for the activity, used by the header image load.
	 */
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	ApiAppListAdapter adapter;
	ListView listView;
	private SubjectVO subjectVO;
	private ListDownloadStateReceiver downloadBroadcastReceiver;
	// The receiver reads the list's adapter from this slot, which initList fills.
	private final AbsAppListAdapter[] listAdapters = new AbsAppListAdapter[1];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subjectapp);
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);

		actionBar.setDisplayHomeAsUpEnabled(true);
		// ARGB_8888 keeps full color for the large header picture, and EXACTLY_STRETCHED lets it
		// scale up as well as down to fill its view.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// The intent must carry extras, since getExtras is dereferenced directly here and again
		// for the id.
		subjectVO = (SubjectVO) getIntent().getExtras().get("subject");
		if (subjectVO == null) {
			// Only the id is set on this placeholder; LoadingTask reads it and then replaces
			// subjectVO with the fetched object.
			subjectVO = new SubjectVO();
			subjectVO.setId(getIntent().getExtras().getInt("id"));
			new LoadingTask().execute();
		} else {
			initList();
		}

	}

	private void initList() {
		// Concatenating with an empty string turns the name into a String for setTitle.
		actionBar.setTitle(subjectVO.getZtname() + "");
		imageView = new ImageView(getApplicationContext());
		// FIT_XY with full width and wrapped height stretches the picture across the whole list
		// width.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(p);

		textView = new TextView(getApplicationContext());
		textView.setTextColor(Color.BLACK);
		textView.setText(subjectVO.getIntro());

		ImageLoader.getInstance().displayImage(subjectVO.getBigpic(),
				imageView, options, animateFirstListener);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.applist);
		listView = mPullRefreshListView.getRefreshableView();
		// Headers are added before setAdapter, which ListView on older Android versions requires.
		listView.addHeaderView(imageView);
		listView.addHeaderView(textView);
		Map<String, String> paramMap = new HashMap<String, String>();
		// The subject id is passed as a string parameter, with which the adapter queries
		// API_APPS_OF_SUBJECT.
		paramMap.put("id", subjectVO.getId() + "");
		adapter = new ApiAppListAdapter(this, listView, ApiConstant.API_APPS_OF_SUBJECT, paramMap);
		// Filling slot 0 lets the download receiver reach this adapter; until initList runs the
		// slot holds null.
		listAdapters[0] = adapter;
		listView.setAdapter(adapter);

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Reaching the last item is handed to the adapter together with the
						// refresh view.
						adapter.onLastItemVisible(mPullRefreshListView);
					}
				});
	}

	ImageView imageView;
	TextView textView;

	public class LoadingTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Shown before the background fetch starts and dismissed in onPostExecute.
			ProgressDialog.createProgressDialog(
					SubjectAppListFragmentActivity.this, "请稍等。。。", false, 6000,
					null).show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("id", subjectVO.getId() + "");
			// Runs off the main thread and replaces the placeholder subjectVO as a whole.
			subjectVO = ApiHelper.subjectInfo(getApplicationContext(),
					paramMap);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ProgressDialog.dismissDialog();
			// initList runs here on the main thread, where it may touch views.
			initList();
		}
	}

	@Override
	public void onStart() {
		// 注册广播接收器
		downloadBroadcastReceiver = new ListDownloadStateReceiver(this, listAdapters);
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);
		super.onStart();
	}

	@Override
	public void onStop() {
		// 取消注册广播接收器
		unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}
}
