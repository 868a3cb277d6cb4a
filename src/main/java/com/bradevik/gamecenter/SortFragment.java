/*
 * Shows app categories as a list in which each row holds a grid of subcategories, and opens a
 * subcategory's app list when one of its cells is tapped. onCreateView keeps the inflater, starts
 * a loading animation and runs LoadingTask, which fetches the category list into sortLists off the
 * main thread. Only after that fetch does onPostExecute attach TopSortViewAdapter and hide the
 * loading layout, so both adapters read sortLists and mLayoutInflater once they are set. Each row
 * binds a SortGridViewAdapter over its category's own sub-list, and each cell loads its icon with
 * the options built in onCreate.
 */
package com.bradevik.gamecenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.adapter.QqlsortGridView;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.vo.AppSortListVO;
import com.bradevik.gamecenter.vo.AppSortVO;

import java.util.List;

public class SortFragment extends BaseFragment {
	private LayoutInflater mLayoutInflater;
	private ListView listView;
	/**
	 * Built once in onCreate and used by every grid cell's icon load.
	 */
	private DisplayImageOptions options; 
	/**
	 * Written on the background thread by LoadingTask and read by both adapters only after
	 * onPostExecute runs on the main thread.
	 */
	List<AppSortListVO> sortLists;
	GifView gifView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RGB_565 uses two bytes per pixel instead of four, EXACTLY decodes icons down to the
		// target view size, loaded icons are cached on disk, and empty or failed URLs show fixed
		// drawables instead.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(100))
		.build();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the adapters can inflate their rows and cells with it.
		mLayoutInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_sort, container, false);
		listView = (ListView) view.findViewById(R.id.sortList);
		gifView= (GifView)view.findViewById(R.id.gif);
		gifView.setGifImage(R.drawable.list_loading);
		loadingLayout =(LinearLayout)view.findViewById(R.id.loading);
		// The view is returned at once; the list stays empty behind the loading layout until the
		// task finishes.
		new LoadingTask().execute();
		return view;
	}
	LinearLayout loadingLayout;
	public class LoadingTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			sortLists = ApiHelper.sorts(getActivity());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The adapter is created only here, after sortLists has been assigned, because its
			// getCount reads that list's size.
			listView.setAdapter(new TopSortViewAdapter());
			loadingLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	public class TopSortViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sortLists.size();
		}

		@Override
		public AppSortListVO getItem(int position) {
			return sortLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, but its title and grid adapter are set again on every
			// call, so it never keeps an earlier category's contents.
			if(convertView==null){
				convertView = mLayoutInflater.inflate(R.layout.item_topsort_list,null);
			}
			TextView nameView = (TextView)convertView.findViewById(R.id.topSortName);
			// For example, a category named X with an app amount of 12 is shown as X(12个).
			nameView.setText(getItem(position).getName()+"("+getItem(position).getAppAmount()+"个)");
			QqlsortGridView toolbarGrid = (QqlsortGridView)convertView.findViewById(R.id.GridView_toolbar);
			toolbarGrid.setGravity(Gravity.CENTER);
			toolbarGrid.setHorizontalSpacing(1);
			toolbarGrid.setVerticalSpacing(1);
			// A new grid adapter is made on each bind, wrapping only that category's sub-list.
			toolbarGrid.setAdapter(new SortGridViewAdapter(getItem(position).getList()));
			return convertView;	
		}
	}
	
	public class SortGridViewAdapter extends BaseAdapter {
		private List<AppSortVO> list;
		public SortGridViewAdapter(List<AppSortVO> list) {
			this.list = list;
		}
		
		protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AppSortVO getItem(int paramInt) {
			return list.get(paramInt);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on every call, whether or not a convertView is passed in.
			View view = mLayoutInflater.inflate(R.layout.item_sort_grid,null);
			TextView sortName = (TextView)view.findViewById(R.id.topicName);
			sortName.setText(getItem(position).getName()+"("+getItem(position).getAppAmount()+")");
			ImageView topicImage = (ImageView)view.findViewById(R.id.topicImage);
			// The icon loads asynchronously into the cell, using the shared options and this
			// adapter's own first-display listener.
			ImageLoader.getInstance().displayImage(getItem(position).getIconUrl() ,topicImage, options, animateFirstListener);
			// position is final so the click handler looks up this same cell's item when it is
			// tapped.
			view.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent toIntent = new Intent(getActivity(),SortAppListFragmentActivity.class);
					Bundle bundle = new Bundle();
					// The whole AppSortVO goes along as a Serializable under the key sort for the
					// started activity to read.
					bundle.putSerializable("sort", getItem(position));
					toIntent.putExtras(bundle);
					startActivity(toIntent);
				}
			});
			return view;
		}
	}
}
