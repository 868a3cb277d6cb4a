/*
 * Binds coin-list rows: bindViewHolder inflates or reuses a row, looks its views up into a
 * ViewHolder, wires the action buttons to DownloadMgr and AppHelper, loads the icon and then calls
 * ViewHolder.setView. setView fills the texts, coin and gift badges and progress, hides every
 * action button, and lets setState show the one that fits the package's entry in DownloadMgr's
 * installed, completed and downloading maps. Each click handler disables its button, and the next
 * setView makes it clickable again.
 */
package com.bradevik.gamecenter.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bradevik.gamecenter.R;
import com.bradevik.gamecenter.WebFragmentActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.lecoin.LeCoin;

public abstract class AbsLeCoinListAdapter extends AbsBaseAdapter {
    public static class ViewHolder {
	    public ImageView appIcon;
	    public ImageView statusImageView;
	    public TextView appNameView;
	    public TextView appSizeView;
	    public TextView statusTextView;
	    public TextView englishNameView;
	    public ImageView ratingBar;
	    public TextView languageView;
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
	    public ProgressBar progress;

        public QqlAppVO appVO;

		public TextView appCoin;
		public ImageView coinPic;
		public TextView tag;
		public TextView coin;
		public ImageView gift;
	    /**
	     * Chooses the installed-package button in setState: true shows Uninstall, false shows
	     * Open. It is set only when the holder is created, so a reused row keeps the flag it was
	     * first inflated with.
	     */
	    Boolean fixed;
	    
        public ViewHolder(Boolean fixed) {
            this.fixed = fixed;
        }

        /**
         * Every view used here must already be assigned by bindViewHolder. Each visibility and
         * text is set on both branches, so a recycled row shows nothing left over from its
         * previous item.
         */
        public void setView() {
            appNameView.setText(appVO.getName());
            appSizeView.setText(appVO.getFileSizeString());
            englishNameView.setText(appVO.getEnglishName());
            ratingBar.getDrawable().setLevel(appVO.getRate());
            languageView.setText(" [" + appVO.getLanguage() + "] ");
            // Both sizes are divided by 10 before the int cast, so byte counts up to ten times
            // Integer.MAX_VALUE don't overflow and the ratio stays the same: 3,000,000 of
            // 12,000,000 bytes becomes 300,000 of 1,200,000, a quarter filled.
            progress.setMax((int)(appVO.getFileSize() / 10));
            progress.setProgress((int)(appVO.getDownloadSize() / 10));
            // With a positive device coin status, the badge appears only for a positive coin
            // value, in the highlight colour with the iscoin icon.
            if(appVO.getDeviceCoinSta()>0){
            	if(appVO.getCoin()>0){
            		coinPic.setVisibility(View.VISIBLE);
            		coin.setVisibility(View.VISIBLE);
            		coin.setText("+"+appVO.getCoin());
                    coin.setTextColor(0xffefa600);
                    coinPic.setImageResource(R.drawable.iscoin);
            	}else{
            		coinPic.setVisibility(View.GONE);
            		coin.setVisibility(View.GONE);
            	}
            }else{
            	coinPic.setVisibility(View.VISIBLE);
            	coin.setVisibility(View.VISIBLE);
            	coin.setText("+"+appVO.getCoin());
            	coin.setTextColor(0xff888888);
            	coinPic.setImageResource(R.drawable.iscoin_b);
            }
            if(appVO.getGift()>0){
            	gift.setVisibility(View.VISIBLE);
            }else{
            	gift.setVisibility(View.GONE);
            }
            // The tag label is hidden for both a null and an empty tag.
            if(appVO.getTag()!=null&&appVO.getTag().length()>0){
    	    	tag.setVisibility(View.VISIBLE);
    	    	tag.setText(appVO.getTag());
    	    }else{
    	    	tag.setVisibility(View.GONE);
    	    }
            // All eight buttons are hidden and made clickable again before setState shows one,
            // which undoes the setClickable(false) that the click handlers apply; the error button
            // stays non-clickable.
            buttonStart.setVisibility(View.GONE);
            buttonPause.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);
            buttonInstall.setVisibility(View.GONE);
            buttonUninstall.setVisibility(View.GONE);
            buttonOpen.setVisibility(View.GONE);
            buttonError.setVisibility(View.GONE);
            buttonStart.setClickable(true);
            buttonPause.setClickable(true);
            buttonCancel.setClickable(true);
            buttonDelete.setClickable(true);
            buttonInstall.setClickable(true);
            buttonUninstall.setClickable(true);
            buttonOpen.setClickable(true);
            buttonError.setClickable(false);
            setState(appVO);
        }

        /**
         * Shows at most one button, checking the package name in this order: installed, download
         * completed, downloading, then none of these; a package found in several maps takes the
         * first match. statusString stays empty unless a download is paused, running or pending,
         * which clears text left on a recycled row.
         */
        private void setState(QqlAppVO appVO) {
        	String statusString = "";
            // index is used only as the drawable level of the start and pause icons, and is
            // derived from the downloaded and total sizes.
            int index = MathUtil.getLevel(appVO.getDownloadSize(), appVO.getFileSize());
            if (DownloadMgr.installedMap.containsKey(appVO.getPackageName())) {
                if (fixed) {
                    buttonUninstall.setVisibility(View.VISIBLE);
                } else {
                    buttonOpen.setVisibility(View.VISIBLE);
                }
            } else if (DownloadMgr.completedMap.containsKey(appVO.getPackageName())) {
                buttonInstall.setVisibility(View.VISIBLE);
            } else if (DownloadMgr.downloadingMap.containsKey(appVO.getPackageName())) {
                // The downloading entry's state picks the button; any other state value leaves
                // every button hidden and the status empty.
                int downloadState = DownloadMgr.downloadingMap.get(appVO.getPackageName()).getDownloadState();
                DebugHelper.log("downloadState " + downloadState);
                switch (downloadState) {
                    case DownloadMgr.DOWNLOAD_STATE_NULL: // paused
                    	buttonStart.setVisibility(View.VISIBLE);
                		buttonStart_img.getDrawable().setLevel(index);
                        statusString = MathUtil.getPercent(appVO.getDownloadSize(),appVO.getFileSize(),1);
                        break;
                    case DownloadMgr.DOWNLOAD_STATE_ING: // downloading
                    	Log.i("Download", "appVO.getDownloadSize() = " + appVO.getDownloadSize());
                    	Log.i("Download", "appVO.getFileSize() = " + appVO.getFileSize());
                        buttonPause.setVisibility(View.VISIBLE);
                        buttonPause_img.getDrawable().setLevel(index);
                        statusString = MathUtil.getPercent(appVO.getDownloadSize(),appVO.getFileSize(),1);
                        break;
                    case DownloadMgr.DOWNLOAD_STATE_PENDING: // waiting
                        // Pending downloads show Cancel and a fixed text instead of a percentage.
                        buttonCancel.setVisibility(View.VISIBLE);
                        statusString = "等待下载";
                        break;
                    default:
                        break;
                }
            } else {
                // For a package not tracked in any map, a non-empty download URL offers Start with
                // its icon level reset to 0, while a null or empty URL shows the error button.
                if (appVO.getDownloadUrl() != null && appVO.getDownloadUrl().length() >= 1) {
                	buttonStart_img.getDrawable().setLevel(0);
                	buttonStart.setVisibility(View.VISIBLE);
                	
                } else {
                	buttonError.setVisibility(View.VISIBLE);
                }
            }
            statusTextView.setText(statusString);
        }
    }
    
	/**
	 * Returns the row view for appInfo and reuses view when the list recycles one; fixed is read
	 * only when a new holder is created.
	 */
	public View bindViewHolder(final int position, View view, 
			final LeCoin appInfo, Boolean fixed) {
    	ViewHolder viewHolder = null;
        if (view == null) {
        	viewHolder = new ViewHolder(fixed);
            view = mInflater.inflate(R.layout.item_coinlist, null);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The lookups run on every call, not only on inflation, so the holder always refers to
        // this view's children before setView uses them.
        viewHolder.appIcon = (ImageView) view.findViewById(R.id.appIcon);
        viewHolder.statusTextView  = (TextView) view.findViewById(R.id.appStatus);
        viewHolder.englishNameView = (TextView) view.findViewById(R.id.appEnglishName);
        viewHolder.ratingBar = (ImageView) view.findViewById(R.id.appRating);
        viewHolder.languageView = (TextView) view.findViewById(R.id.appLanguage);
        viewHolder.appSizeView = (TextView) view.findViewById(R.id.appSize);
        viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);

        viewHolder.coinPic = (ImageView) view.findViewById(R.id.coinPic);
        viewHolder.tag = (TextView) view.findViewById(R.id.tagtext);
        viewHolder.coin = (TextView) view.findViewById(R.id.coin);
        viewHolder.gift = (ImageView) view.findViewById(R.id.giftPic);
        viewHolder.buttonStart = (LinearLayout) view.findViewById(R.id.buttonStart);
        viewHolder.buttonPause = (LinearLayout) view.findViewById(R.id.buttonPause);
        viewHolder.buttonCancel = (LinearLayout) view.findViewById(R.id.buttonCancel);
        viewHolder.buttonDelete = (LinearLayout) view.findViewById(R.id.buttonDelete);
        viewHolder.buttonInstall = (LinearLayout) view.findViewById(R.id.buttonInstall);
        viewHolder.buttonUninstall = (LinearLayout) view.findViewById(R.id.buttonUninstall);
        viewHolder.buttonOpen = (LinearLayout) view.findViewById(R.id.buttonOpen);
        viewHolder.buttonError = (LinearLayout) view.findViewById(R.id.buttonError);
        
        viewHolder.buttonStart_img = (ImageView) view.findViewById(R.id.buttonStart_img);
        viewHolder.buttonPause_img = (ImageView) view.findViewById(R.id.buttonPause_img);
        
        viewHolder.appNameView = (TextView) view.findViewById(R.id.appName);

        // Each handler captures this call's appInfo, and binding again replaces the listeners, so
        // a recycled row acts on its new item. Start, Pause and Cancel forward to DownloadMgr and
        // then disable the tapped button until the next setView.
        viewHolder.buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadMgr.start(appInfo);
                v.setClickable(false);
            }
        });
        viewHolder.buttonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadMgr.pause(appInfo.getPackageName());
                v.setClickable(false);
            }
        });

        viewHolder.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadMgr.cancel(appInfo.getPackageName());
                v.setClickable(false);
            }
        });
        // Delete only zeroes the in-memory downloaded size and redraws all rows; it does not go
        // through DownloadMgr.
        viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appInfo.setDownloadSize(0);
               notifyDataSetChanged();
                v.setClickable(false);
            }
        });
        viewHolder.buttonInstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Install, Uninstall and Open disable the button first, then hand the item to
            	// AppHelper with the adapter's Context.
            	v.setClickable(false);
                AppHelper.installAppOrLpk(mContext, appInfo);
            }
        });
        viewHolder.buttonUninstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	v.setClickable(false);
                AppHelper.uninstallApp(mContext, appInfo);
            }
        });
        viewHolder.buttonOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	v.setClickable(false);
                AppHelper.openApp(mContext, appInfo);
            }
        });

        // appVO must be set before setView, which reads everything from it; a LeCoin can be
        // assigned here because it is a QqlAppVO.
        viewHolder.appVO = appInfo;
        // Without an icon URL, the item's own drawable is used. Any exception from getting or
        // setting it is swallowed, and the previous image stays.
        if (appInfo.getIconUrl() == null) {
            try {
                viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
            } catch (Exception e) {
            }            
        } else {
            // With a URL, a drawable the item already holds is shown directly; otherwise
            // ImageLoader fetches the image with the shared options and a listener given appInfo.
            if (appInfo.getIcon() == null) {
                ImageLoader.getInstance().displayImage(appInfo.getIconUrl(), viewHolder.appIcon, options, 
                        new AnimateFirstDisplayListener(appInfo));
            } else {
                viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
            }
        }
        viewHolder.setView();
        
        // Tapping the row opens the item's detail page. The app name is encoded for the URL.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toIntent = new Intent();
                Bundle bundle = new Bundle();
    			toIntent.setClass(mContext, WebFragmentActivity.class);
    			// The data extra carries the page address with id, class id, app name, comment
    			// count and package name as query parameters; title is a fixed caption and user is
    			// "1".
    			bundle.putString("data", "http://soft.example/api/v2/web/lecoin_appinfo.php?" +
    					"id=" + appInfo.getId() + "&classid=" + 
    			appInfo.getClassid() + "&appname=" + Uri.encode(appInfo.getName()) + 
    			"&commentnum=" + appInfo.getCommentNum() + "&packagename=" + appInfo.getPackageName());
				bundle.putString("title", "正在载入...");
				bundle.putString("user", "1");
				toIntent.putExtras(bundle);
				mContext.startActivity(toIntent);
            }
        });

        return view;
	}
	
}
