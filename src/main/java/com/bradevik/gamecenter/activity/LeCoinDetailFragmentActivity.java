/*
 * Shows one coin-reward app task: it loads the full record from the server, then renders task
 * tips, the icon, details and screenshots, plus one download action button. onCreate reads the
 * intent extras, initView wires the buttons, and loadData posts the request. Its success callback
 * replaces appVO and calls showDetail, which ends in setState. setState chooses the visible button
 * from the DownloadMgr maps and the ApkDownSQLite record. A receiver registered in onStart and
 * unregistered in onStop calls setState again whenever a progress broadcast names this package.
 */
package com.bradevik.gamecenter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.AppScreenshotActivity;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.helper.QQLJsonHttpResponseHandler;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.view.ProgressDialog;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;

import org.apache.http.Header;

public class LeCoinDetailFragmentActivity extends BaseFragmentActivity {

	private DownloadStateReceiver downloadBroadcastReceiver;
	/**
	 * Starts from the intent extras and is replaced by the server response in loadData. Click
	 * listeners, the gallery adapter and the receiver all read this field at call time, so they
	 * always see the latest object.
	 */
	private LeCoin appVO;
	/**
	 * Shared by the icon and every gallery screenshot.
	 */
	private DisplayImageOptions options;
	private TextView appDescView;
	private ImageView appIconView;
	private TextView appNameView;
	private TextView versionNameView;
	private TextView appTips;
	private TextView englishNameView;
	private TextView downloadCountView;
	private Gallery gallery;
	private ImageView ratingBar;
	public Button buttonStart;
	public Button buttonPause;
	public Button buttonCancel;
	public Button buttonDelete;
	public Button buttonInstall;
	public Button buttonUninstall;
	public Button buttonError;
	private String apiGetInfo;
	/**
	 * Task label chosen in showDetail from the coin type and inserted into each tip line.
	 */
	private String Cointype;

	private boolean isLoadingData;// 是否正在加载数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecoin_detail_layout);

		// 设置ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.main_logo);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Empty or failed URIs fall back to fixed drawables and images are cached on disk. RGB_565
		// uses two bytes per pixel instead of four, and images fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();

		// The "app" extra may carry a ready LeCoin. Otherwise a minimal one is built from "appid"
		// and "packageName", so that loadData can send the id and setState can match the package
		// before any server data arrives.
		appVO = (LeCoin) getIntent().getExtras().get("app");
		if (appVO == null) {
			appVO = new LeCoin();
			appVO.setId(getIntent().getExtras().getInt("appid"));
			appVO.setPackageName(getIntent().getExtras().getString("packageName"));
		}
		apiGetInfo=getIntent().getExtras().getString("data");

		// initView must run before loadData, because the request callback reaches setState, which
		// uses every button field.
		initView();
		loadData();

	}

	private void initView() {

		appNameView = (TextView) findViewById(R.id.appName);
		versionNameView = (TextView) findViewById(R.id.appVersionName);
		englishNameView = (TextView) findViewById(R.id.appEnglishName);
		ratingBar = (ImageView) findViewById(R.id.appRating);
		downloadCountView = (TextView) findViewById(R.id.appDownloadAccount);
		appIconView = (ImageView) findViewById(R.id.appIcon);
		appDescView = (TextView) findViewById(R.id.appDesc);
		appTips = (TextView) findViewById(R.id.appTips);
		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonPause = (Button) findViewById(R.id.buttonPause);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonDelete = (Button) findViewById(R.id.buttonDelete);
		buttonInstall = (Button) findViewById(R.id.buttonInstall);
		buttonUninstall = (Button) findViewById(R.id.buttonUninstall);
		buttonError = (Button) findViewById(R.id.buttonError);

		// Each action button disables itself after a tap. setState makes all buttons clickable
		// again on the next refresh, for example when a progress broadcast arrives.
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadMgr.start(appVO);

				v.setClickable(false);
			}
		});

		buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadMgr.pause(appVO.getPackageName());
				v.setClickable(false);
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadMgr.cancel(appVO.getPackageName());
				v.setClickable(false);
			}
		});


		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size set here is immediately overwritten, because setState reloads it from
				// ApkDownSQLite before choosing a button.
				appVO.setDownloadSize(0L);
				setState();
				v.setClickable(false);
			}
		});

		buttonInstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setClickable(false);
				// Relies on setState having copied the completed file name into appVO.
				AppHelper.installAppOrLpk(getApplicationContext(), appVO);
			}
		});

		buttonUninstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setClickable(false);
				// This button is labelled "open" by setState and is shown only for installed
				// packages.
				AppHelper.openApp(getApplicationContext(), appVO);
			}
		});

	}

	/**
	 * The tip lines come from the coin type, the number of task steps (getCoinNum, 1 to 3) and how
	 * many steps this device has completed (getDeviceInstalSta). Example: 3 steps with status 1
	 * marks step one done and steps two and three not done. With 2 steps and a status outside 0–2,
	 * or 3 steps and a status outside 0–3, appTips keeps its previous text. Any other step count
	 * shows the failure text followed by the count.
	 */
	private void showDetail() {

		// 任务说明：按加载到的乐币游戏（任务数、类型、本机完成情况）显示
		if(appVO.getCoinType()==0)Cointype="试用";
		else if(appVO.getCoinType()==1)Cointype="注册试玩";
		else Cointype="试玩";
		// Amounts are wrapped in red font tags and completion marks in green or red, for
		// Html.fromHtml to render.
		String CoinInstall="<font color=#ff0000>"+appVO.getCoin()+"</font>";
		String CoinActive="<font color=#ff0000>"+appVO.getCoinActive()+"</font>";
		String TaskOK="<font color=#00aa00>"+"    -完成"+"</font>";
		String TaskNO="<font color=#ff0000>"+"    -未完成"+"</font>";
		switch(appVO.getCoinNum()){
		case 1:
			appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"));
			break;
		case 2:
			if(appVO.getDeviceInstalSta()==0){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskNO+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskNO));
			}else if(appVO.getDeviceInstalSta()==1){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币 "+TaskOK+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskNO));
			}else if(appVO.getDeviceInstalSta()==2){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskOK+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskOK));
			}
			break;
		case 3:
			if(appVO.getDeviceInstalSta()==0){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskNO+
										"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskNO+
										"<br>"+"\u2462 第三天深度试玩送"+CoinActive+"乐币"+TaskNO));
			}else if(appVO.getDeviceInstalSta()==1){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskOK+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskNO+
						"<br>"+"\u2462 第三天深度试玩送"+CoinActive+"乐币"+TaskNO));
			}else if(appVO.getDeviceInstalSta()==2){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskOK+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskOK+
						"<br>"+"\u2462 第三天深度试玩送"+CoinActive+"乐币"+TaskNO));
			}else if(appVO.getDeviceInstalSta()==3){
				appTips.setText(Html.fromHtml("\u2460 首次"+Cointype+"送"+CoinInstall+"乐币"+TaskOK+
						"<br>"+"\u2461 第二天继续试玩送"+CoinActive+"乐币"+TaskOK+
						"<br>"+"\u2462 第三天深度试玩送"+CoinActive+"乐币"+TaskOK));
			}
			break;
		default:
			appTips.setText("失败"+appVO.getCoinNum());
		}


		// 截屏
		if (!StringUtil.isEmpty(appVO.pic)) {
			appVO.setScreenshotList(appVO.pic.split(","));
		}

		ImageLoader.getInstance().displayImage(appVO.getIconUrl(), appIconView, options,new AnimateFirstDisplayListener(appVO));

		appNameView.setText(appVO.getName());
		versionNameView.setText(appVO.getVersionName());
		englishNameView.setText(appVO.getEnglishName());
		// The drawable level is half the rate, truncated: a rate of 9 gives 4.5, which becomes
		// level 4.
		ratingBar.getDrawable().setLevel((int) (appVO.getRate() / 2.0F));
		downloadCountView.setText(appVO.getHits() + "次下载");
		// The HTML is parsed and then turned back into a plain string by the concatenation, so
		// styling is dropped and only the text remains.
		appDescView.setText(""+Html.fromHtml("" + appVO.getDescription()));

		gallery = (Gallery) findViewById(R.id.gallery);
		// The adapter reads the screenshot list on each call, so it must be set after the split
		// above.
		gallery.setAdapter(new ImageGalleryAdapter());
		gallery.setSelection(1);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startImagePagerActivity(position);
			}
		});

		setState();
	}

	/**
	 * Exactly one button ends up visible, chosen in this order of precedence: installed, completed
	 * download, active download entry (by its state), and finally start or error depending on the
	 * download URL.
	 */
	private void setState() {
		// 先隐藏所有按钮，再显示当前状态对应的按钮
		buttonStart.setVisibility(View.GONE);
		buttonPause.setVisibility(View.GONE);
		buttonCancel.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.GONE);
		buttonInstall.setVisibility(View.GONE);
		buttonUninstall.setVisibility(View.GONE);
		buttonError.setVisibility(View.GONE);

		buttonStart.setClickable(true);
		buttonPause.setClickable(true);
		buttonCancel.setClickable(true);
		buttonDelete.setClickable(true);
		buttonInstall.setClickable(true);
		buttonUninstall.setClickable(true);
		buttonError.setClickable(true);
		// The downloaded size always comes from the database, so percentages reflect persisted
		// progress.
		appVO.setDownloadSize(ApkDownSQLite.getInstance(getApplicationContext()).queryDone(
				appVO.getPackageName()));
		DebugHelper.log("更新详细内容的状态");
		MathUtil.getLevel(appVO.getDownloadSize(), appVO.getFileSize());
		if (DownloadMgr.installedMap.containsKey(appVO.getPackageName())) {
			buttonUninstall.setVisibility(View.VISIBLE);
			buttonUninstall.setText("打开");
		} else if (DownloadMgr.completedMap.containsKey(appVO.getPackageName())) {
			buttonInstall.setVisibility(View.VISIBLE);
			buttonInstall.setText("已下载，点击安装");
			// The completed record's file name is needed later by the install button.
			appVO.setFileName(DownloadMgr.completedMap.get(appVO.getPackageName()).getFileName());
		} else if (DownloadMgr.downloadingMap.containsKey(appVO.getPackageName())) {
			int state = DownloadMgr.downloadingMap.get(appVO.getPackageName()).getDownloadState();
			switch (state) {
			case DownloadMgr.DOWNLOAD_STATE_ING:
				buttonPause.setVisibility(View.VISIBLE);
				// Percent of downloaded bytes over the file size. The receiver fills the file size
				// from the database when it is unknown.
				String p = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
				buttonPause.setText("下载中（" + p + ")");
				break;
			case DownloadMgr.DOWNLOAD_STATE_PENDING:
				buttonCancel.setVisibility(View.VISIBLE);
				String p2 = "等待中";
				buttonCancel.setText("等待中（" + p2 + ")");
				break;
			// An entry still in the downloading map with the null state is shown as paused.
			// Tapping Start resumes it through DownloadMgr.start.
			case DownloadMgr.DOWNLOAD_STATE_NULL:
				buttonStart.setVisibility(View.VISIBLE);
				String p3 = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
				buttonStart.setText("已暂停（" + p3 + ")");
				break;
			default:
				break;
			}
		} else {
			// A non-null URL of at least one character enables start; otherwise the no-download
			// button is shown.
			if(appVO.getDownloadUrl()!=null&&appVO.getDownloadUrl().length()>=1){
				buttonStart.setVisibility(View.VISIBLE);
				buttonStart.setText("一键安装" + "(" + appVO.getFileSizeString() + ")");
			}else{
				buttonError.setVisibility(View.VISIBLE);
				buttonError.setText("暂无下载");
			}
		}

	}

	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, AppScreenshotActivity.class);
		// The whole URL array and the tapped index go together, so the viewer can open at that
		// image.
		intent.putExtra("imageUrls", appVO.getScreenshotList());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	private class ImageGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int length = 0;
			try {
				// A null list throws here and is caught, leaving the count at 0.
				length = appVO.getScreenshotList().length;
			} catch (Exception e) {
			}
			return length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as-is; a new one is inflated only when none is passed in.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = (ImageView) getLayoutInflater().inflate(R.layout.item_app_gallery_image,
						parent, false);
			}

			if(appVO !=null && appVO.getScreenshotList() != null){
				// Guards against positions beyond the list if it changed after the count was
				// taken.
				if (position < appVO.getScreenshotList().length) {
					ImageLoader.getInstance().displayImage(appVO.getScreenshotList()[position],
							imageView, options);
				}
			}

			return imageView;
		}

	}
	@Override
	public void onStart() {
		// 注册数据变化广播(下载的)
		downloadBroadcastReceiver = new DownloadStateReceiver();
		downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);
		super.onStart();
	}

	public class DownloadStateReceiver extends BroadcastReceiver {

		public void registerAction(String action) {
			IntentFilter fileFilter = new IntentFilter();
			fileFilter.addAction(action);
			getApplicationContext().registerReceiver(this, fileFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String pkname;
			// A broadcast names the package either through a serialized QqlAppVO under "appinfo"
			// or a plain "pkname" string. Broadcasts with neither are ignored.
			QqlAppVO item = (QqlAppVO) intent.getSerializableExtra("appinfo");
			if (item == null) {
				pkname = intent.getStringExtra("pkname");
			} else {
				pkname = item.getPackageName();
			}
			if (null == pkname) {
				return;
			}
			if (pkname.equals(appVO.getPackageName())) {
				// An unknown file size (zero or below) is loaded from the database so the percent
				// in setState can be computed.
				if(appVO.getFileSize() <= 0) {
					appVO.setFileSize(ApkDownSQLite.getInstance(context).queryFileSize(pkname));
				}
				setState();
			}

		}
	}
	@Override
	public void onStop() {
		// Pairs with the registration in onStart.
		getApplicationContext().unregisterReceiver(downloadBroadcastReceiver);
		super.onStop();
	}

	/**
	 * 加载数据
	 */

	private void loadData() {
		// Prevents overlapping requests; both callbacks clear the flag.
		if(isLoadingData){
			return;
		}
		isLoadingData = true;
		String url="https://api.example/api/v2/ownCoinAppInfo.php";
		ProgressDialog.createProgressDialog(this, "请稍等。。。", false, 6000L, null).show();
		RequestParams params = new RequestParams();
		params.add("device", PhoneHelper.getDeviceId(this));
		params.add("ver", AppUtil.getVersionName(this));
		// Session and user id are sent only when a user is logged in.
		if (BradevikApplication.getInstance().getLoginUser() != null) {
			params.add("session", BradevikApplication.getInstance().getLoginUser().session);
			params.add("userid", String.valueOf(BradevikApplication.getInstance().getLoginUser().userId));
		}
		// Taken from the current appVO, which may be the minimal object built in onCreate.
		params.add("id", String.valueOf(appVO.id));
		params.add("tbname", appVO.tbname);
		HttpUtil.mAsyncHttpClient.post(this, url, params,
				new QQLJsonHttpResponseHandler<LeCoin>(LeCoin.class) {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String responseString, LeCoin errorResponse) {
				isLoadingData = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString,
					LeCoin response) {
				// A null response keeps the existing appVO, and the detail is still shown from it.
				if (response != null) {
					appVO = response;
					appVO.fitForOldVersion();
				}

				// Skips dialog and view updates once the activity is finishing.
				if (!LeCoinDetailFragmentActivity.this.isFinishing()) {
					ProgressDialog.dismissDialog();
					showDetail();
				}
				isLoadingData = false;
			}
		});
	}

}
