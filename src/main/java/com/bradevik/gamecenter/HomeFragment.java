/*
 * Shows the home screen: a pull-to-refresh list of apps whose header holds an auto-scrolling image
 * carousel, four fixed image slots and shortcut buttons. onCreateView builds the header and the
 * list, then starts LoadingAdTask, whose result is split into pageAdList for the carousel and
 * fixedAdList for the slots. The carousel advances through a self-rescheduling MSG_SCROLL message
 * handled in onHandleMessage, and onStart and LoadingAdTask each remove any pending MSG_SCROLL
 * before posting a new one. A download-state receiver is created and registered in onStart and
 * unregistered in onStop, so the two must stay paired. Taps on carousel pages and on fixed slots
 * both go through OnAdClick.
 */
package com.bradevik.gamecenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.activity.CoinZoneActivity;
import com.bradevik.gamecenter.adapter.AbsAppListAdapter;
import com.bradevik.gamecenter.adapter.ApiAppListAdapter;
import com.bradevik.gamecenter.broadcast.ListDownloadStateReceiver;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AdHelper;
import com.bradevik.gamecenter.helper.ApiConstant;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.helper.PrefHelper;
import com.bradevik.gamecenter.util.IntentUtil;
import com.bradevik.gamecenter.view.ChildViewPager;
import com.bradevik.gamecenter.vo.QqlAdVO;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
	private static final String TAG = "HomeFragment";
	private ChildViewPager mPager;
	private PageIndicator mIndicator;
	private DisplayImageOptions options;
	public LayoutInflater inflater;
	private PullToRefreshListView mPullRefreshListView;
	private ApiAppListAdapter appListAdapter;

	/**
	 * Message code for one carousel advance; onStart, LoadingAdTask and onHandleMessage itself
	 * post it.
	 */
	public static final int MSG_SCROLL = 1000;
	/**
	 * Carousel ads, the entries with place 1; ImagePagerAdapter reads this same list object.
	 */
	public List<QqlAdVO> pageAdList = new ArrayList<QqlAdVO>();
	/**
	 * Ads for the four fixed slots, in the order the API returned them.
	 */
	public List<QqlAdVO> fixedAdList = new ArrayList<QqlAdVO>();
	private ImageView fixedImageView1, fixedImageView2, fixedImageView3,
			fixedImageView4;
	/**
	 * Index of the carousel page on screen; both manual swipes and the auto-scroll step write it,
	 * so automatic advance continues from whichever page the user last swiped to.
	 */
	private int currentItem = 0;
	/**
	 * Delay between carousel advances, in milliseconds.
	 */
	private Long DELAYED_TIME = 5000L;

	private ListDownloadStateReceiver downloadBroadcastReceiver;
	/**
	 * Starts true but is overwritten from preferences in onCreateView before it is read.
	 */
	private boolean isGuide = true;

	/**
	 * Advances the carousel one page and posts the next MSG_SCROLL, so the chain keeps itself
	 * going until runningFlag is false, the pager is null or there are no carousel ads; then
	 * nothing is posted and scrolling waits for onStart or LoadingAdTask to restart it.
	 */
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SCROLL:
			if (runningFlag && mPager != null && pageAdList.size() > 0) {
				// Wraps to the first page after the last: with 3 ads, currentItem 2 becomes (2 +
				// 1) % 3 = 0.
				currentItem = (currentItem + 1) % pageAdList.size();
				mPager.setCurrentItem(currentItem);
				sendMessageDelayed(MSG_SCROLL, DELAYED_TIME);
			}
			break;

		default:
			break;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shared by carousel pages and fixed slots: empty URIs and failed loads show placeholder
		// drawables, the old image is cleared before loading, results are cached on disc and
		// decoded as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), then faded in over
		// 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept because ImagePagerAdapter inflates each page with this inflater.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		// Inflated with no parent because it becomes the list's header view below.
		final View topView = inflater.inflate(R.layout.fragment_home_top, null,
				false);

		mPager = (ChildViewPager) topView.findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(pageAdList));
		mPager.setOnSingleTouchListener(new SingleTouchListener());
		// 绑定ViewPage的指示标锚
		mIndicator = (LinePageIndicator) topView.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Keeps currentItem in step with manual swipes, so the next automatic advance starts from
		// the page the user left.
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentItem = position;
			}

		});

		// The guide dialog appears only while this preference is true; closing it stores false, so
		// it shows once.
		isGuide = PrefHelper.getSettingBoolean(getActivity(), PrefHelper.P_FIRST_GUIDE);
		// 首次打开程序时的引导提示
		if (isGuide) {
			final Dialog dialog = new Dialog(getActivity(),
					R.style.Dialog_Fullscreen);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.activity_guide);
			RelativeLayout Navigater = (RelativeLayout) dialog
					.findViewById(R.id.Navigater);
			final ImageView topImageView = (ImageView) dialog
					.findViewById(R.id.ivNavigater_top);
			final ImageView centerImageView = (ImageView) dialog
					.findViewById(R.id.ivNavigater_center);
			final ImageView bottomImageView = (ImageView) dialog
					.findViewById(R.id.ivNavigater_bottom);
			final ImageView clickableImageView = (ImageView) dialog
					.findViewById(R.id.ivNavigater_clickable);
			// Clears the flag however the dialog closes, including the back key, since
			// setCanceledOnTouchOutside(false) only blocks outside taps.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PrefHelper.setSettingBoolean(getActivity(),
							PrefHelper.P_FIRST_GUIDE, false);
				}
			});

			// A tap anywhere on the guide layout closes it; the flag is written here and again by
			// onDismiss.
			Navigater.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					PrefHelper.setSettingBoolean(getActivity(),
							PrefHelper.P_FIRST_GUIDE, false);
				}
			});

			dialog.show();

		}

		// The four slots are assigned before LoadingAdTask starts; its onPostExecute loads images
		// into them and binds their clicks.
		fixedImageView1 = (ImageView) topView.findViewById(R.id.fixed_ad1);
		fixedImageView2 = (ImageView) topView.findViewById(R.id.fixed_ad2);
		fixedImageView3 = (ImageView) topView.findViewById(R.id.fixed_ad3);
		fixedImageView4 = (ImageView) topView.findViewById(R.id.fixed_ad4);
		new LoadingAdTask().execute();
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		final ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		actualListView.addHeaderView(topView);
		appListAdapter = new ApiAppListAdapter(getActivity(), actualListView,
				ApiConstant.API_INDEXAPP, null);
		registerForContextMenu(actualListView);
		actualListView.setAdapter(appListAdapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// Abbreviated date and time of this pull, shown as the last-updated label in the
				// pull header; the reload itself is handed to appListAdapter.pullToRefresh.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				appListAdapter.pullToRefresh(mPullRefreshListView);
				
			}
		});
		
		// Loading past the end of the list is delegated to appListAdapter.onLastItemVisible.
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				appListAdapter.onLastItemVisible(mPullRefreshListView);
			}
		});

		topView.findViewById(R.id.coin_zone).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentUtil.startActivity(getActivity(), CoinZoneActivity.class);
					}
				});
		
		
		
		// Each of the three shortcut buttons opens WebFragmentActivity with the same bundle keys:
		// data holds the URL, title holds a loading message and user is "1"; only the URL differs
		// between them.
		topView.findViewById(R.id.wyx).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent toIntent = new Intent();
						Bundle bundle = new Bundle();
						toIntent.setClass(topView.getContext(), WebFragmentActivity.class);
						String url = "http://m.gamecenter.example/wyx/?gc";
						bundle.putString("data", url);
						bundle.putString("title", "正在加载中...");
						bundle.putString("user", "1");
						toIntent.putExtras(bundle);
						startActivity(toIntent);
					}
				});
		
		topView.findViewById(R.id.gift).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent toIntent = new Intent();
						Bundle bundle = new Bundle();
						toIntent.setClass(topView.getContext(), WebFragmentActivity.class);
						String url = "http://soft.gamecenter.example/api/v2/gift/";
						bundle.putString("data", url);
						bundle.putString("title", "正在加载中...");
						bundle.putString("user", "1");
						toIntent.putExtras(bundle);
						startActivity(toIntent);
					}
				});
		
		topView.findViewById(R.id.news).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent toIntent = new Intent();
						Bundle bundle = new Bundle();
						toIntent.setClass(topView.getContext(), WebFragmentActivity.class);
						String url = "http://soft.gamecenter.example/api/v2/news/";
						bundle.putString("data", url);
						bundle.putString("title", "正在加载中...");
						bundle.putString("user", "1");
						toIntent.putExtras(bundle);
						startActivity(toIntent);
					}
				});
		
		
		

		return view;
	}

	/**
	 * Runs on every start, so a new receiver is made each time; onStop unregisters it, keeping one
	 * registration per start–stop cycle.
	 */
	@Override
	public void onStart() {

		downloadBroadcastReceiver = new ListDownloadStateReceiver(
				getActivity(), new AbsAppListAdapter[] { appListAdapter });
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);

		if (appListAdapter != null) {
			// Redraws the rows each time the fragment comes back to the foreground.
			appListAdapter.notifyDataSetChanged();
		}
		// On the first start pageAdList is still empty, so LoadingAdTask starts the carousel
		// instead; on later starts, removing pending MSG_SCROLL first keeps a single advance
		// chain.
		if (mPager != null && pageAdList != null && pageAdList.size() > 0) {
			removeMessages(MSG_SCROLL);
			sendMessageDelayed(MSG_SCROLL, DELAYED_TIME);
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

	/**
	 * 远程广告轮播
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * The same list object passed in, so getCount follows later changes to pageAdList;
		 * LoadingAdTask still sets a fresh adapter so the pager rebuilds its pages.
		 */
		private List<QqlAdVO> adVOs;

		ImagePagerAdapter(List<QqlAdVO> adVOs) {
			this.adVOs = adVOs;
		}

		/**
		 * 销毁预加载以外的view对象, 会把需要销毁的对象的索引位置传进来就是position
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return adVOs.size();
		}

		// 创建一个view
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final QqlAdVO adVO = adVOs.get(position);
			View imageLayout = inflater.inflate(R.layout.item_index_image,
					container, false);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			
			// The spinner shows while the image loads and is hidden on both success and failure,
			// so it does not stay up after a finished load.
			ImageLoader.getInstance().displayImage(adVO.getImageUrl(), imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});
			// The inflated layout itself is the page key returned to the pager, which is why
			// isViewFromObject compares by equality and destroyItem can remove the object
			// directly.
			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * 
	 * 加载广告数据
	 * 
	 */
	public class LoadingAdTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the background thread and read in onPostExecute; a null result from
		 * ApiHelper.indexPic is reported as failure.
		 */
		List<QqlAdVO> list;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			list = ApiHelper.indexPic(getActivity());
			if (list == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure both lists keep their earlier contents, yet the adapter is still reset
			// and the carousel restarted below.
			if (success) {
				pageAdList.clear();
				fixedAdList.clear();
				for (QqlAdVO adVO : list) {
					// place 1 是轮播广告，其余为固定广告位
					if (adVO.getPlace() == 1) {
						pageAdList.add(adVO);
					} else {
						fixedAdList.add(adVO);
					}
				}

			}
			// A new adapter makes the pager rebuild from pageAdList; removing pending MSG_SCROLL
			// before posting keeps one advance chain running.
			mPager.setAdapter(new ImagePagerAdapter(pageAdList));
			removeMessages(MSG_SCROLL);
			sendMessageDelayed(MSG_SCROLL, DELAYED_TIME);

			// Slots fill in order until fixedAdList runs out: get throws at the first missing
			// index and the rest are skipped, so with 2 fixed ads slots 1 and 2 get images and
			// slots 3 and 4 are left as laid out.
			try {
				ImageLoader.getInstance().displayImage(
						fixedAdList.get(0).getImageUrl(), fixedImageView1, options,
						null);
				ImageLoader.getInstance().displayImage(
						fixedAdList.get(1).getImageUrl(), fixedImageView2, options,
						null);
				ImageLoader.getInstance().displayImage(
						fixedAdList.get(2).getImageUrl(), fixedImageView3, options,
						null);
				ImageLoader.getInstance().displayImage(
						fixedAdList.get(3).getImageUrl(), fixedImageView4, options,
						null);
			} catch (Exception e) {
			}
			// Click binding sits in its own try, so it runs even when image loading stopped early;
			// it stops at the same missing index, and later slots get no ad click.
			try {
				fixedImageView1.setOnClickListener(new OnAdClick(fixedAdList
						.get(0)));
				fixedImageView2.setOnClickListener(new OnAdClick(fixedAdList
						.get(1)));
				fixedImageView3.setOnClickListener(new OnAdClick(fixedAdList
						.get(2)));
				fixedImageView4.setOnClickListener(new OnAdClick(fixedAdList
						.get(3)));
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * 广告点击事件
	 * 
	 */
	public class OnAdClick implements View.OnClickListener {

		private QqlAdVO adVO;

		public OnAdClick(QqlAdVO adVO) {
			this.adVO = adVO;
		}

		/**
		 * Ignores the clicked view, which lets SingleTouchListener call it with null; the hosting
		 * activity and the ad are handed to AdHelper.toAd.
		 */
		@Override
		public void onClick(View v) {

			AdHelper.toAd(getActivity(), adVO);

		}

	}

	/**
	 * Turns a single tap on the carousel into an ad click for the page on screen.
	 */
	private class SingleTouchListener implements ChildViewPager.OnSingleTouchListener {

		@Override
		public void onSingleTouch() {
			if (mPager != null && pageAdList != null && pageAdList.size() > 0) {
				int index = mPager.getCurrentItem();
				// Skips the click when the pager's index is beyond pageAdList, because
				// LoadingAdTask can clear and refill that list.
				if (index < pageAdList.size()) {
					new OnAdClick(pageAdList.get(index)).onClick(null);
				}
			}
		}

	}

	/**
	 * Removes all page views from the pager before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		mPager.removeAllViews();
		super.onDestroy();
	}

}
