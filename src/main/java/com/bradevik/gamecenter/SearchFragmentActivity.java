/*
 * Lets the user search for apps. A background task loads hot search tags and shows them as
 * coloured, clickable labels. Submitting a query replaces the tags panel with a result list driven
 * by a new PrefetchAppListAdapter on ApiConstant.API_SEARCH. Clicking a tag fills the SearchView
 * and submits it, so tags and typed queries take the same path through onQueryTextSubmit, and
 * clearing the text brings the tags back. A ListDownloadStateReceiver registered from onStart to
 * onStop reaches the current result adapter through a shared one-slot array.
 */
package com.bradevik.gamecenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.PrefetchAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.view.AutoWrapLayout;
import com.bradevik.gamecenter.vo.Sotag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragmentActivity extends BaseFragmentActivity implements
		SearchView.OnQueryTextListener {

	ListView listView;
	PrefetchAppListAdapter adapter;
	SearchView searchView;

	private DisplayImageOptions options;

	private ListDownloadStateReceiver downloadBroadcastReceiver;
	// The receiver reads the results' adapter from this slot, which each submit fills.
	private final AbsAppListAdapter[] resultAdapters = new AbsAppListAdapter[1];

	List<Sotag> sotags;

	AutoWrapLayout autoWrapLayout;

	LinearLayout hottagLayout;

	LinearLayout tagViewLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_search);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.bar_icon);
		actionBar.setDisplayHomeAsUpEnabled(true);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		initView();

		initHotTag();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_search, menu);
		MenuItem item = menu.findItem(R.id.menu_search);
		// searchView is assigned only here; tag clicks and the keyboard hiding in
		// onQueryTextSubmit both use it.
		searchView = (SearchView) item.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		return true;
	}


	public void initView() {

		listView = (ListView) findViewById(R.id.apkListView);		
		hottagLayout = (LinearLayout) this.findViewById(R.id.hottag);
		tagViewLayout = (LinearLayout) this.findViewById(R.id.tagView);
		// Start on the tags panel; onQueryTextSubmit and onQueryTextChange switch between it and
		// the result list.
		tagViewLayout.setVisibility(View.VISIBLE);

		autoWrapLayout = new AutoWrapLayout(this, 14, 14);
	}

	/**
	 * 初始化热门so标签
	 */
	private void initHotTag() {
		new LoadingSoTagTask().execute();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("key", "" + query);

		// Each submit builds a new adapter and puts it in the slot the receiver reads.
		adapter = new PrefetchAppListAdapter(this, listView, ApiConstant.API_SEARCH, paramMap);
		resultAdapters[0] = adapter;

		listView.setAdapter(adapter);

		listView.setVisibility(View.VISIBLE);
		tagViewLayout.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard only when an input method is active, using the SearchView's
		// window token.
		if (imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
		// Returning false leaves the SearchView free to run its own default submit handling
		// afterwards.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Only an empty query switches back to the tags; editing a non-empty query keeps the
		// current results shown.
		if (newText == null || newText.length() < 1) {
			tagViewLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onStart() {
		// Until the first submit, the slot handed over here holds null.
		downloadBroadcastReceiver = new ListDownloadStateReceiver(this, resultAdapters);
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		super.onStart();
	}

	@Override
	public void onStop() {
		unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

	public class LoadingSoTagTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			// Runs off the UI thread and stores the list in the shared sotags field, which
			// onPostExecute reads afterwards on the UI thread. The returned flag is always true.
			sotags = ApiHelper.getSotags(getApplicationContext());
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// A null tag list adds nothing, leaving the hot-tag panel empty.
			if (sotags != null) {
				for (int i = 0; i < sotags.size(); i++) {
					// position is copied into a final local so each click listener looks up its
					// own tag at click time.
					final int position = i ;
					TextView textView = new TextView(getApplicationContext());
					textView.setText(sotags.get(i).getName());
					// Each tag's colour string must be a form Color.parseColor accepts, such as
					// "#RRGGBB", or it throws IllegalArgumentException here.
					textView.setBackgroundColor(Color.parseColor(sotags.get(i)
							.getColor()));
					textView.setTextSize(20);
					textView.setPadding(10, 4, 10, 4);
					textView.setTextColor(Color.WHITE);

					textView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Passing true also submits the query, which runs onQueryTextSubmit
							// just as a typed search would.
							searchView.setQuery(sotags.get(position).getName(), true);
						}
					});
					autoWrapLayout.addView(textView);
				}
				hottagLayout.addView(autoWrapLayout);

			}
		}
	}

}
