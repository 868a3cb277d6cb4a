/*
 * Shows one app's detail page: it builds an app record from the launching intent, fetches the full
 * details off the UI thread, then fills in the text, icon, screenshot gallery, comment preview and
 * one download-state button. The shared appVO field is replaced by the background load and is then
 * read by the click listeners, the gallery adapter and the broadcast receiver. Download progress
 * broadcasts received between onStart and onStop call setState. setState works out which button to
 * show from DownloadMgr's installed, completed and downloading maps and from the downloaded byte
 * count stored in SQLite. initView must run before LoadingTask starts, because showDetail writes
 * into the views that initView looks up.
 */
package com.bradevik.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bradevik.gamecenter.activity.BaseFragmentActivity;
import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.helper.ApiHelper;
import com.bradevik.gamecenter.helper.AppHelper;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.listener.AnimateFirstDisplayListener;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.MathUtil;
import com.bradevik.gamecenter.view.ProgressDialog;
import com.bradevik.gamecenter.vo.QqlAppVO;

public class AppDetailFragmentActivity extends BaseFragmentActivity{
	
	
	/**
	 * Shared app record. It starts as the intent's copy or a stub, is replaced by
	 * ApiHelper.appDetail on the background thread, and is then read by the listeners, the adapter
	 * and the receiver.
	 */
	private QqlAppVO appVO;
 
	/**
	 * Value of the intent's "data" extra, passed unchanged to ApiHelper.appDetail.
	 */
	private String apiGetInfo;
	
	/**
	 * Image options shared by the icon and every gallery screenshot; built once in onCreate before
	 * any image load.
	 */
	private DisplayImageOptions options;

	private ImageView appIconView;//图标
	private TextView appNameView;//名字
	private TextView versionNameView;//版本名
	private TextView englishNameView;//英文名
	private ImageView ratingBar;//评分		
	private TextView downloadCountView;
	
	private TextView appDescView;
	
	private TextView appComments;//应用评论总数
	private TextView commentUser;//评论用户
	private TextView commentTime;//评论时间
	private TextView commentContent;//评论内容
	
	private Gallery gallery;
	private View split_line2;
	private View split_line3;
	private RelativeLayout layComments;//评论区
	private TextView appGuide;//游戏攻略
	private TextView appGift;//游戏礼包
	
	/**
	 * setState makes only one of these visible at a time. Each click handler makes its own button
	 * unclickable until the next setState call re-enables it.
	 */
	public Button buttonStart, buttonPause,buttonCancel,buttonDelete,buttonInstall,buttonUninstall,buttonError;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appdetail);
		ActionBar actionBar =  getSupportActionBar(); 
		actionBar.setIcon(R.drawable.main_logo);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.resetViewBeforeLoading()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300)).build();	
		// A full record passed as the "app" extra is preferred. Without it, a stub holding only
		// the id and package name is sent to the detail request and used to match broadcasts. The
		// intent's extras bundle must be present here.
		appVO=(QqlAppVO) getIntent().getExtras().get("app");
		if(appVO==null){
			appVO=new QqlAppVO();
			appVO.setId(getIntent().getExtras().getInt("appid"));
			appVO.setPackageName(getIntent().getExtras().getString("packageName"));
		}
		apiGetInfo=getIntent().getExtras().getString("data");	
		initView();
		// The views must already be bound, since the task's onPostExecute calls showDetail, which
		// writes into them.
		new LoadingTask().execute();
		
	}
	private void initView(){
        appNameView = (TextView) findViewById(R.id.appName);
        versionNameView = (TextView) findViewById(R.id.appVersionName);
        englishNameView = (TextView) findViewById(R.id.appEnglishName);
        ratingBar = (ImageView) findViewById(R.id.appRating);
        downloadCountView = (TextView) findViewById(R.id.appDownloadAccount);
        appIconView = (ImageView) findViewById(R.id.appIcon);
        appDescView = (TextView) findViewById(R.id.appDesc);
        appComments = (TextView) findViewById(R.id.appcomments);
        commentUser = (TextView) findViewById(R.id.commentUser);
        commentTime = (TextView) findViewById(R.id.commentTime);
        commentContent = (TextView) findViewById(R.id.commentContent);
        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonPause = (Button)findViewById(R.id.buttonPause);
        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonDelete = (Button)findViewById(R.id.buttonDelete);		
        buttonInstall = (Button)findViewById(R.id.buttonInstall);
        buttonUninstall = (Button)findViewById(R.id.buttonUninstall);
        buttonError = (Button)findViewById(R.id.buttonError);
        layComments = (RelativeLayout) findViewById(R.id.layComments);
        appGuide = (TextView) findViewById(R.id.appGuide);
        appGift = (TextView) findViewById(R.id.appGift);
        split_line2=findViewById(R.id.split_line2);
        split_line3=findViewById(R.id.split_line3);
        // The comment count label and the comment area both open the same web comment page. Its
        // query is built from the id, class id, URL-encoded name, comment count and package name.
        appComments.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		    	Intent toIntent = new Intent(); 
		    	Bundle bundle = new Bundle();
	    		toIntent.setClass(getApplicationContext(), WebFragmentActivity.class);    		
	    		// Uri.encode keeps a name with spaces or non-ASCII characters from breaking the
	    		// query string.
	    		bundle.putString("data","http://soft.appstore.example/api/v2/web/usercomment.html?id="+appVO.getId()+"&classid="+appVO.getClassid()+"&appname="+Uri.encode(appVO.getName())+"&commentnum="+appVO.getCommentNum()+"&packagename="+appVO.getPackageName());	    		
	    		bundle.putString("title", "正在载入...");
	    		bundle.putString("user", "1");
	    		toIntent.putExtras(bundle);
	    		startActivity(toIntent);		
			}
		});
        
        layComments.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		    	Intent toIntent = new Intent(); 
		    	Bundle bundle = new Bundle();
	    		toIntent.setClass(getApplicationContext(), WebFragmentActivity.class);    		
	    		bundle.putString("data","http://soft.appstore.example/api/v2/web/usercomment.html?id="+appVO.getId()+"&classid="+appVO.getClassid()+"&appname="+Uri.encode(appVO.getName())+"&commentnum="+appVO.getCommentNum()+"&packagename="+appVO.getPackageName());	    		
	    		bundle.putString("title", "正在载入...");
	    		bundle.putString("user", "1");
	    		toIntent.putExtras(bundle);
	    		startActivity(toIntent);		
			}
		});
        appGuide.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		    	Intent toIntent = new Intent(); 
		    	Bundle bundle = new Bundle();
	    		toIntent.setClass(getApplicationContext(), WebFragmentActivity.class);    		
	    		// The guide and gift pages take only the id and class id.
	    		bundle.putString("data","http://soft.appstore.example/api/v2/news/?id="+appVO.getId()+"&classid="+appVO.getClassid());
	    		bundle.putString("title", "正在载入...");
	    		bundle.putString("user", "1");
	    		toIntent.putExtras(bundle);
	    		startActivity(toIntent);		
			}
		});
        appGift.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
		    	Intent toIntent = new Intent(); 
		    	Bundle bundle = new Bundle();
	    		toIntent.setClass(getApplicationContext(), WebFragmentActivity.class);    		
	    		bundle.putString("data","http://soft.appstore.example/api/v2/gift/?id="+appVO.getId()+"&classid="+appVO.getClassid());
	    		bundle.putString("title", "正在载入...");
	    		bundle.putString("user", "1");
	    		toIntent.putExtras(bundle);
	    		startActivity(toIntent);		
			}
		});
        buttonStart.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DownloadMgr.start(appVO);
                // The button stays unclickable until setState runs again, which happens when a
                // progress broadcast for this package arrives.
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
                appVO.setDownloadSize(0);
                // Redraws the buttons; setState reads the stored byte count from SQLite again
                // itself.
                setState();
                v.setClickable(false);
            }
        });
        buttonInstall.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	v.setClickable(false);
            	AppHelper.installAppOrLpk(getApplicationContext(),appVO);
            }
        });
        
        buttonUninstall.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	v.setClickable(false);
            	// setState labels this button "打开", and tapping it opens the installed app through
            	// AppHelper.openApp.
            	AppHelper.openApp(getApplicationContext(), appVO);
            }
        	
        });
	}
	
    private void showDetail(){

		
		ImageLoader.getInstance().displayImage(appVO.getIconUrl(), appIconView, options, new AnimateFirstDisplayListener(appVO));
		appNameView.setText(appVO.getName());
		versionNameView.setText(appVO.getVersionName());
		englishNameView.setText(appVO.getEnglishName());
		// The drawable level is half the rate, truncated: a rate of 7 gives 3.5, which is stored
		// as level 3.
		ratingBar.getDrawable().setLevel((int)(appVO.getRate() / 2.0F));
		downloadCountView.setText(appVO.getHits()+"次下载");
		appComments.setText("评论("+appVO.getCommentNum()+")");
		// Adding to "" turns the parsed HTML back into plain text, so styling is dropped. A null
		// description shows as the literal text "null".
		appDescView.setText(""+Html.fromHtml(""+appVO.getDescription()));
		commentUser.setText(appVO.getCommentUser());
		commentTime.setText(appVO.getCommentTime());
		commentContent.setText(appVO.getCommentContent());
		
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageGalleryAdapter());
		// The gallery starts with the second screenshot selected.
		gallery.setSelection(1);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The gallery position is also used as the index into the high-resolution picture
				// list handed to the pager.
				startImagePagerActivity(position);
			}
		});
		// With no comments, the user and time lines are hidden and the content line shows a
		// centred placeholder instead.
		if(appVO.getCommentNum()==0){
			commentUser.setVisibility(View.GONE);
			commentTime.setVisibility(View.GONE);
			commentContent.setText("\r\n^_^暂无评论！快来说两句吧！\r\n");
			commentContent.setGravity(Gravity.CENTER);
		}
		// A zero flag hides the entry together with the divider line next to it.
		if(appVO.getAppGuide()==0){
			appGuide.setVisibility(View.GONE);
			split_line3.setVisibility(View.GONE);
		}
		if(appVO.getAppGift()==0){
			appGift.setVisibility(View.GONE);
			split_line2.setVisibility(View.GONE);
		}
		// The button state depends on the fetched download URL and file size, so it is set only
		// after the detail has loaded.
		setState();          
    }
    private void setState(){
		// Every button is first hidden and made clickable, so each branch below only has to show
		// the one it needs.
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
        // Bytes already downloaded for this package, as recorded in SQLite; the percentages below
        // are computed from this count.
        long downSize = ApkDownSQLite.getInstance(getApplicationContext()).queryDone(appVO.getPackageName());
        appVO.setDownloadSize(downSize);
        DebugHelper.log("更新详细内容的状态");
        MathUtil.getLevel(appVO.getDownloadSize(), appVO.getFileSize());
        // The checks run in priority order: installed, then completed file, then active download,
        // then missing URL, and otherwise a fresh download. An installed app shows the open button
        // even if its file is also in the completed map.
        if(DownloadMgr.installedMap.containsKey(appVO.getPackageName())){
            buttonUninstall.setVisibility(View.VISIBLE);
            buttonUninstall.setText("打开");
        }else if(DownloadMgr.completedMap.containsKey(appVO.getPackageName())){
            buttonInstall.setVisibility(View.VISIBLE);
            buttonInstall.setText("已下载，点击安装");
            // Copies the finished file's name onto the record so the install click can find the
            // file.
            appVO.setFileName(DownloadMgr.completedMap.get(appVO.getPackageName()).getFileName());
            buttonInstall.setClickable(true);
            buttonStart.setClickable(false);
        }else if(DownloadMgr.downloadingMap.containsKey(appVO.getPackageName())){
        	// The downloading entry's state chooses between a resume button, a pause button
        	// showing progress and a waiting cancel button. Any other state leaves every button
        	// hidden.
        	int downloadState = DownloadMgr.downloadingMap.get(appVO.getPackageName()).getDownloadState();
            String percentInfo;
            // 0: 已暂停, 1: 下载中, 2: 等待中
            switch (downloadState) {
                case DownloadMgr.DOWNLOAD_STATE_NULL:
                    buttonStart.setVisibility(View.VISIBLE);
                    percentInfo = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
					buttonStart.setText("已暂停"+"("+percentInfo+")");
                    buttonPause.setVisibility(View.GONE);
                    buttonStart.setClickable(true);
                    break;
                case DownloadMgr.DOWNLOAD_STATE_ING:
                    buttonPause.setVisibility(View.VISIBLE);
                    percentInfo = MathUtil.getPercent(appVO.getDownloadSize(), appVO.getFileSize(), 1);
					buttonPause.setText("下载中"+"("+percentInfo+")");
                    buttonStart.setVisibility(View.GONE);
                    buttonPause.setClickable(true);
                    break;
	            case DownloadMgr.DOWNLOAD_STATE_PENDING:
	                buttonCancel.setVisibility(View.VISIBLE);
	                percentInfo = "等待中";
					buttonCancel.setText("等待中"+"("+percentInfo+")");
	                break;
	            default:
	                break;
            }
        }else if(appVO.getDownloadUrl() == null ||appVO.getDownloadUrl().length() < 1){
            buttonError.setVisibility(View.VISIBLE);
            buttonError.setText("暂无下载");
        }else{
            buttonStart.setVisibility(View.VISIBLE);
            String size=appVO.getFileSizeString();
			String percentInfo = "下载安装("+size+")";
			buttonStart.setText(percentInfo);
        }
    }
    
    /**
	 * 预览图片
	 * @param position 图片索引
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, AppScreenshotActivity.class);
		// The pager receives the full high-resolution list and the tapped position to start from.
		intent.putExtra("imageUrls", appVO.getHdpic());
		intent.putExtra("position", position);
		startActivity(intent);
	}	
	/**
	 * 预览图片Adapter类
	 */
    private class ImageGalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
        	int len=0;
        	try {
        		// Any exception, such as one from a null screenshot list, gives an empty gallery.
        		len=appVO.getScreenshotList().length;
			} catch (Exception e) {
			}
            return len;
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
            // Reuses the recycled view when one is passed in; otherwise inflates a new ImageView.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.item_app_gallery_image, parent, false);
            }
            // Starts an image load only when a screenshot exists at this position; otherwise the
            // view is returned without a new load.
            if(appVO!=null && appVO.getScreenshotList()!=null && position<appVO.getScreenshotList().length){
	            ImageLoader.getInstance().displayImage(appVO.getScreenshotList()[position], imageView, options);
            }
            return imageView;
        }
    }
    public class LoadingTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			ProgressDialog.createProgressDialog(AppDetailFragmentActivity.this, "请稍等。。。", false, 6000, null).show();
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Void... param) {	
			// Runs off the UI thread and replaces the shared record with the fetched one. The
			// result is always true and is not checked afterwards.
			appVO=ApiHelper.appDetail(getApplicationContext(), appVO, apiGetInfo);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {	
			// Skips the dialog and all view updates when the activity is already finishing.
			if (!AppDetailFragmentActivity.this.isFinishing()) { 
				ProgressDialog.dismissDialog(); 
				showDetail();
			}	
		}
	}
    private DownloadStateReceiver downloadBroadcastReceiver;
    @Override
    public void onStart() {
        // A new receiver is registered on the application context at every start, and onStop must
        // unregister that same instance.
        downloadBroadcastReceiver = new DownloadStateReceiver();
        downloadBroadcastReceiver.registerAction(DownloadMgr.PROGRESS_BROADCAST);
        super.onStart();
        
    }
    
    @Override
    public void onStop() {
        getApplicationContext().unregisterReceiver(downloadBroadcastReceiver);
        super.onStop();
        
    }
    
    public class DownloadStateReceiver extends BroadcastReceiver{
        public void registerAction(String action) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			getApplicationContext().registerReceiver(this, filter);
		}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carries either a full app record or just a package name. Only broadcasts
            // for this page's package are acted on.
            QqlAppVO appInfo = (QqlAppVO) intent.getSerializableExtra("appinfo");
            String pkname ;
            if(appInfo == null){
                pkname = intent.getStringExtra("pkname");
            }else{
                pkname = appInfo.getPackageName();
            } 
            if(pkname ==null || !pkname.equals(appVO.getPackageName()))
                return;
            
            // When the record has no file size, it is read from SQLite so that the progress
            // percentages have a total to divide by.
            if(appVO.getFileSize() <= 0){
            	appVO.setFileSize(ApkDownSQLite.getInstance(context).queryFileSize(pkname));
            }
            setState();
        }

    }
	
}
