/*
 * Binds one row of an app list. bindViewHolder reuses or inflates a row and looks up its views
 * into a ViewHolder. It then wires each action button to a download, install, uninstall or open
 * call for this row's app, loads the icon, and makes the row itself open either a coin web page or
 * the app detail screen. ViewHolder.setView fills in the texts, rating, progress and badges, then
 * hides every action button and re-enables them. setState then shows the button that matches the
 * app's entry in DownloadMgr's installed, completed or downloading maps, falling back to a start
 * button when a download URL exists and an error button otherwise. mInflater, mContext and options
 * come from AbsBaseAdapter.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bradevik.gamecenter.AppDetailFragmentActivity;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.WebFragmentActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

public abstract class AbsAppListAdapter extends AbsBaseAdapter {
	private static final String TAG = AbsAppListAdapter.class.getName();

	/**
	 * fixed only reaches a new ViewHolder when a row is inflated; a recycled row keeps the value
	 * its holder was created with, even if a different one is passed here.
	 */
	public View bindViewHolder(int position, View convertView, final QqlAppVO appInfo, Boolean fixed) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder(fixed);
			convertView = mInflater.inflate(R.layout.item_applist, null);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The views are looked up again on every bind, even for recycled rows whose holder already
		// has them.
		viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
		viewHolder.statusTextView = (TextView) convertView.findViewById(R.id.appStatus);
		viewHolder.englishNameView = (TextView) convertView.findViewById(R.id.appEnglishName);
		viewHolder.ratingBar = (ImageView) convertView.findViewById(R.id.appRating);
		viewHolder.languageView = (TextView) convertView.findViewById(R.id.appLanguage);
		viewHolder.appSizeView = (TextView) convertView.findViewById(R.id.appSize);
		viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
		viewHolder.coinPic = (ImageView) convertView.findViewById(R.id.coinPic);
		viewHolder.tag = (TextView) convertView.findViewById(R.id.tagtext);
		viewHolder.coin = (TextView) convertView.findViewById(R.id.coin);
		viewHolder.gift = (ImageView) convertView.findViewById(R.id.giftPic);

		viewHolder.buttonStart = (LinearLayout) convertView.findViewById(R.id.buttonStart);
		viewHolder.buttonPause = (LinearLayout) convertView.findViewById(R.id.buttonPause);
		viewHolder.buttonCancel = (LinearLayout) convertView.findViewById(R.id.buttonCancel);
		viewHolder.buttonDelete = (LinearLayout) convertView.findViewById(R.id.buttonDelete);
		viewHolder.buttonInstall = (LinearLayout) convertView.findViewById(R.id.buttonInstall);
		viewHolder.buttonUninstall = (LinearLayout) convertView.findViewById(R.id.buttonUninstall);
		viewHolder.buttonOpen = (LinearLayout) convertView.findViewById(R.id.buttonOpen);
		viewHolder.buttonError = (LinearLayout) convertView.findViewById(R.id.buttonError);

		viewHolder.buttonStart_img = (ImageView) convertView.findViewById(R.id.buttonStart_img);
		viewHolder.buttonPause_img = (ImageView) convertView.findViewById(R.id.buttonPause_img);

		viewHolder.appNameView = (TextView) convertView
				.findViewById(R.id.appName);
		// The listeners are set again on every bind, so each one captures this call's appInfo and
		// replaces the listener a recycled row had for its previous app.
		viewHolder.buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button disables itself when tapped to block repeat taps; setView enables it
				// again the next time the row is bound.
				v.setEnabled(false);
				Log.i(TAG, "buttonStart");
				DownloadMgr.start(appInfo);
			}
		});
		viewHolder.buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				DownloadMgr.pause(appInfo.getPackageName());
			}
		});

		viewHolder.buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				DownloadMgr.cancel(appInfo.getPackageName());
			}
		});

		viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				// Delete only zeroes the VO's download size and redraws, so the progress bar
				// returns to 0; the DownloadMgr maps are not touched here.
				appInfo.setDownloadSize(0L);
				AbsAppListAdapter.this.notifyDataSetChanged();
			}
		});

		viewHolder.buttonInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				AppHelper.installAppOrLpk(mContext, appInfo);
			}
		});

		viewHolder.buttonUninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				AppHelper.uninstallApp(mContext, appInfo);
			}
		});

		viewHolder.buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				AppHelper.openApp(mContext, appInfo);
			}
		});

		// appVO must be assigned before setView and setState, which read every value from it.
		viewHolder.appVO = appInfo;

		// No URL: use the VO's own drawable, ignoring any failure. With a URL, an already held
		// drawable wins; otherwise ImageLoader fetches it. A load still pending for the app this
		// recycled row showed before is cancelled first.
		ImageLoader.getInstance().cancelDisplayTask(viewHolder.appIcon);
		if (appInfo.getIconUrl() == null) {
			try {
				viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
			} catch (Exception e) {
			}
		} else {
			if (appInfo.getIcon() == null) {
				ImageLoader.getInstance().displayImage(appInfo.getIconUrl(), viewHolder.appIcon, options, new AnimateFirstDisplayListener(appInfo));
			} else {
				viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
			}
		}
		viewHolder.setView();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A coin value above 0 opens a web page whose query carries the id, class id,
				// name, comment count and package name. Only the name is URL-encoded, so a name
				// like "A B" is sent as "A%20B".
				if (appInfo.getCoin() > 0) {
					Intent toIntent = new Intent();
					Bundle bundle = new Bundle();
					toIntent.setClass(mContext, WebFragmentActivity.class);
					bundle.putString("data", "http://api.appstore.example/api/v2/web/lecoin_appinfo.php?id=" + appInfo.getId() + "&classid=" + appInfo.getClassid() + "&appname=" + Uri.encode(appInfo.getName()) + "&commentnum=" + appInfo.getCommentNum() + "&packagename=" + appInfo.getPackageName());
					bundle.putString("title", "正在载入...");
					bundle.putString("user", "1");
					toIntent.putExtras(bundle);
					mContext.startActivity(toIntent);
				} else {
					Intent toIntent = new Intent(mContext, AppDetailFragmentActivity.class);
					Bundle bundle = new Bundle();
					// The icon is cleared on the list's own VO while it goes into the bundle, and
					// put back once the screen is asked for, so the row keeps showing it.
					Drawable icon = appInfo.getIcon();
					appInfo.setIcon(null);
					bundle.putSerializable("app", appInfo);
					bundle.putString("packageName", appInfo.getPackageName());
					toIntent.putExtras(bundle);
					mContext.startActivity(toIntent);
					appInfo.setIcon(icon);
				}
			}
		};
		// The whole row shares one listener, built fresh for this bind's app.
		convertView.setOnClickListener(clickListener);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView appIcon;
		public ImageView statusImageView;
		public TextView statusTextView;
		public TextView appNameView;
		public TextView englishNameView;
		public ImageView ratingBar;
		public TextView languageView;
		public TextView appSizeView;
		public QqlAppVO appVO;
		public ProgressBar progress;
		public ImageView coinPic;
		public TextView tag;
		public ImageView gift;
		public TextView coin;

		public LinearLayout buttonStart;
		public LinearLayout buttonPause;
		public LinearLayout buttonCancel;
		public LinearLayout buttonDelete;
		public LinearLayout buttonInstall;
		public LinearLayout buttonUninstall;
		public LinearLayout buttonOpen;
		public LinearLayout buttonError;

		public ImageView buttonStart_img;
		public ImageView buttonPause_img;

		/**
		 * Used only for installed apps: true shows the uninstall button, false shows the open
		 * button.
		 */
		Boolean fixed;

		public ViewHolder(Boolean fixed) {
			this.fixed = fixed;
		}

		public void setView() {
			appNameView.setText(appVO.getName());
			appSizeView.setText(appVO.getFileSizeString());
			englishNameView.setText(appVO.getEnglishName());
			// The app's rate is applied as the level of the rating image's drawable.
			ratingBar.getDrawable().setLevel(appVO.getRate());
			languageView.setText(" [" + appVO.getLanguage() + "] ");
			// Both sizes are divided by 10 before the int cast, which keeps the ratio and extends
			// the range before the cast overflows. For example, a file size of 50,000,000 gives a
			// max of 5,000,000, and a downloaded size of 12,345,678 gives a progress of 1,234,567.
			progress.setMax((int) (appVO.getFileSize() / 10));
			progress.setProgress((int) (appVO.getDownloadSize() / 10));
			// The coin badge and its "+N" text appear together only when the coin value is above
			// 0; otherwise both are removed from the layout.
			if (appVO.getCoin() > 0) {
				coinPic.setVisibility(View.VISIBLE);
				coin.setVisibility(View.VISIBLE);
				coin.setText("+" + appVO.getCoin());
			} else {
				coinPic.setVisibility(View.GONE);
				coin.setVisibility(View.GONE);
			}

			if (appVO.getGift() > 0) {
				gift.setVisibility(View.VISIBLE);
			} else {
				gift.setVisibility(View.GONE);
			}
			// The tag is shown only when it is non-null and non-empty, so a recycled row never
			// keeps the previous app's tag.
			if (appVO.getTag() != null && appVO.getTag().length()>0) {
				tag.setVisibility(View.VISIBLE);
				tag.setText(appVO.getTag());
			} else {
				tag.setVisibility(View.GONE);
			}

			// View init to gone
			buttonStart.setVisibility(View.GONE);
			buttonPause.setVisibility(View.GONE);
			buttonCancel.setVisibility(View.GONE);
			buttonDelete.setVisibility(View.GONE);
			buttonInstall.setVisibility(View.GONE);
			buttonUninstall.setVisibility(View.GONE);
			buttonOpen.setVisibility(View.GONE);
			buttonError.setVisibility(View.GONE);
			// This re-enables every button that a tap disabled. The error button is the exception:
			// it stays disabled and has no listener.
			buttonStart.setEnabled(true);
			buttonPause.setEnabled(true);
			buttonCancel.setEnabled(true);
			buttonDelete.setEnabled(true);
			buttonInstall.setEnabled(true);
			buttonUninstall.setEnabled(true);
			buttonOpen.setEnabled(true);
			buttonError.setEnabled(false);

			setState(appVO);
		}

		private void setState(QqlAppVO appVO) {

			// The status text stays empty except for the start and pause download states, which
			// also clears any text left on a recycled row.
			String statusString = "";

			// The level is used only for the start and pause drawables while the app is
			// downloading.
			int level = MathUtil.getLevel(appVO.getDownloadSize(), appVO.getFileSize());
			DebugHelper.log("level", level + "");

			// 已安装：按 fixed 显示卸载或打开按钮
			if (DownloadMgr.installedMap.containsKey(appVO.getPackageName())) {
				if (fixed) {
					buttonUninstall.setVisibility(View.VISIBLE);
				} else {
					buttonOpen.setVisibility(View.VISIBLE);
				}
			} else if (DownloadMgr.completedMap.containsKey(appVO.getPackageName())) {
				buttonInstall.setVisibility(View.VISIBLE);
			}

			// 正在下载：按下载状态显示按钮
			else if (DownloadMgr.downloadingMap.containsKey(appVO.getPackageName())) {
				int downloadState = DownloadMgr.downloadingMap.get(appVO.getPackageName()).getDownloadState();
				DebugHelper.log("downloadState " + downloadState);
				// A download state other than these three leaves every button hidden and the
				// status text empty.
				switch (downloadState) {
				case DownloadMgr.DOWNLOAD_STATE_NULL:
					buttonStart.setVisibility(View.VISIBLE);
					buttonStart_img.getDrawable().setLevel(level);
					statusString = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
					break;
				case DownloadMgr.DOWNLOAD_STATE_ING:
					buttonPause.setVisibility(View.VISIBLE);
					buttonPause_img.getDrawable().setLevel(level);
					statusString = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
					break;
				case DownloadMgr.DOWNLOAD_STATE_PENDING:
					buttonCancel.setVisibility(View.VISIBLE);
					statusString = "等待下载";
					break;
				}
			} else if (appVO.getDownloadUrl() != null && appVO.getDownloadUrl().length() >= 1) {
				buttonStart_img.getDrawable().setLevel(0);
				buttonStart.setVisibility(View.VISIBLE);
			} else {
				buttonError.setVisibility(View.VISIBLE);
			}
			statusTextView.setText(statusString);
		}

	}
}
