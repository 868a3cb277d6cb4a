/*
 * Downloads one app file in the background, resuming from the byte count already saved and
 * appending to a file in the app's folder. The constructor marks the app pending, broadcasts that
 * state, makes sure the folder exists and checks the database record before the task runs. The
 * read loop stores the new byte count in the database after each chunk and publishes progress at
 * most once a second. work_state is shared by the loop and the lifecycle callbacks: it stops the
 * loop, and onProgressUpdate and onPostExecute choose between delete, pause, error and done from
 * it. A file whose length matches the expected size is handed to DownloadMgr.finish.
 */
package com.bradevik.gamecenter.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;
import com.bradevik.gamecenter.sqlite.ApkDownSQLite;
import com.bradevik.gamecenter.util.AppUtil;
import com.bradevik.gamecenter.util.FileUtil;
import com.bradevik.gamecenter.util.ToastUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.user.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAsyncTask extends
		AsyncTask<QqlAppVO, Integer, Boolean> {
	private static final String TAG = "DownloadTask";
	/**
	 * Static, so the one-second throttle is shared by every task instance, not kept per download.
	 */
	private static long lastTime = 0;
	//work_state 表示下载状态-1表示取消 0表示暂停 1表示工作状态,2表示错误
	public static int WORK_STATE_CANCEL = -1;
	public static int WORK_STATE_PAUSE = 0;
	public static int WORK_STATE_WORKING = 1;
	public static int WORK_STATE_ERROR = 2;
	private int work_state = WORK_STATE_WORKING;
	private QqlAppVO appInfo;
	
	private Context mContext;
	public DownloadAsyncTask(Context context,QqlAppVO appInfo) {
		this.mContext = context;
		this.appInfo = appInfo;
		appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_PENDING);
		DownloadMgr.sendProgressBroadcast(appInfo);

		FileUtil.checkFolderExists(AppUtil.getMyFilePath(mContext));
		ApkDownSQLite.getInstance(mContext).checkInfo(appInfo);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}

	@Override
	protected Boolean doInBackground(QqlAppVO... params) {
		appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_ING);
		try {
			String downloadurl = appInfo.getDownloadUrl();
			//积分游戏需要加上session和deviceid等参数
			String userParams = "";
			// Only apps with a coin cost carry user id, session, device and version in the URL.
			if(appInfo.getCoin()>0){
				userParams = "&userid="+myUserId()+"&session="+myUserSession()+"&device="+PhoneHelper.getDeviceId(mContext)+"&ver="+AppUtil.getVersionCode(mContext);
				downloadurl+=userParams;
			}
			
			URL url = new URL(downloadurl);
			if(appInfo.getFileSize()==0 && !FileUtil.checkSDFreeState(mContext, appInfo.getFileSize())){
				Toast.makeText(mContext, "存储空间不足", Toast.LENGTH_LONG).show();
				return false;
			}
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置请求头保证下载速度，防止服务器压缩内容
			conn.setRequestProperty("Accept-Encoding", "identity");
			// 设置请求头保证断点续传
			conn.setRequestProperty("range",
					"bytes=" + appInfo.getDownloadSize() + "-");
			Log.i("Download", "getDownloadSize" + appInfo.getDownloadSize());

			// Sends the request so the headers read next are available.
			conn.getResponseCode();
			// With a range request the server reports only the remaining bytes, so the total is
			// the offset plus that length: 400 bytes saved and a Content-Length of 600 give 1000.
			// A missing header makes parseLong throw, which lands in the error path.
			appInfo.setFileSize(appInfo.getDownloadSize()+Long.parseLong(conn.getHeaderField("Content-Length")));

			//从URL中获取文件名称，不带用户参数，换了session续传的仍是同一个文件
			String fileName = conn.getURL().toString().replace(userParams, "");
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1 );
			appInfo.setFileName(fileName);
			//更新数据库进度信息
			ApkDownSQLite.getInstance(mContext).updateFileLen(appInfo);
			Log.i("Download", "fileLength = " + appInfo.getFileSize());
			File file = new File(AppUtil.getMyFilePath(mContext),
					appInfo.getFileName());
			RandomAccessFile raf = new RandomAccessFile(file, "rws");
			// Writing starts at the saved offset so the new bytes extend the partial file.
			raf.seek(appInfo.getDownloadSize());

			InputStream in = conn.getInputStream();
			byte[] buf = new byte[524288];
			int len = 0;
			long total = appInfo.getDownloadSize();
			while ((len = in.read(buf)) != -1) {
				raf.write(buf, 0, len);
				total += len;
				Log.i("Download", "total = " + total);

				appInfo.setDownloadSize(total);
				ApkDownSQLite.getInstance(mContext).updateDone(appInfo);

				DebugHelper.log("work_state", appInfo.getDownloadSize()+"@"+appInfo.getFileSize());
				if (canProgressUpdate()) {
					publishProgress((int) appInfo.getDownloadSize());
				}
				// The chunk just read is already written and saved before a pause or cancel stops
				// the loop.
				if (work_state != WORK_STATE_WORKING) {
					break;
				}
				
			}
			in.close();
			raf.close();
			
		} catch (Exception e) {
			DebugHelper.log("doInBackground", e.getMessage());
			e.printStackTrace();
			work_state = WORK_STATE_ERROR;
		}finally{
			// Runs after success, error or interruption alike; completion is judged only by the
			// file length matching the expected size.
			try{
				File file = new File(AppUtil.getMyFilePath(mContext)+appInfo.getFileName());
				FileInputStream fis = new FileInputStream(file);
				if(fis.available() == appInfo.getFileSize()){
					// A complete file resets the state to working so onPostExecute takes its
					// normal branch even after an earlier error.
					work_state = WORK_STATE_WORKING;
					DebugHelper.log("finally", "下载完成");
					appInfo.setDownloadSize(appInfo.getFileSize());
					ApkDownSQLite.getInstance(mContext).updateDone(appInfo);
					publishProgress((int) appInfo.getDownloadSize());
					DownloadMgr.finish(appInfo);
				}else{
					DebugHelper.log("finally", "未下载完成");
				}
				fis.close();
			}catch(Exception e){}
		}
		// The result is always false; onPostExecute decides what to do from work_state, not from
		// this value.
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// A cancelled download clears its count, database row and partial file, so the next start
		// begins from zero.
		if (work_state == WORK_STATE_CANCEL) {//已经取消
			appInfo.setDownloadSize(0);
			appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
			ApkDownSQLite.getInstance(mContext).deleteUnconditionally(appInfo.getPackageName());
			FileUtil.deleteApkLpkFile(AppUtil
					.getMyFilePath(mContext)
					+ appInfo.getFileName());
		}else{
			ApkDownSQLite.getInstance(mContext).updateDone(appInfo);
			// Paused downloads keep their saved progress and only return to the idle state, so a
			// later task can resume.
			if (work_state == WORK_STATE_PAUSE) {//暂停
				appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
			}
		}
		
		DownloadMgr.sendProgressBroadcast(appInfo);
		super.onProgressUpdate(progress);
	}

	
	@Override
	protected void onPostExecute(Boolean result) {
		if (work_state == WORK_STATE_ERROR) {
			ToastUtil.showMessage(mContext, "下载失败");
			appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
			DownloadMgr.error(appInfo.getPackageName());
		}else if (work_state == WORK_STATE_CANCEL) {
			DownloadMgr.delNotificaction(appInfo);
			
			// Only the package name is broadcast here, unlike the other branches.
			DownloadMgr.sendProgressBroadcast(appInfo.getPackageName());
		} else {
			// Covers both a completed file and a pause, each leaving the app idle.
			appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
			DownloadMgr.sendProgressBroadcast(appInfo);
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		work_state = WORK_STATE_CANCEL;
		// A task cancelled before it started sending progress never reaches onProgressUpdate, so
		// the reset is broadcast here.
		if (appInfo.getDownloadState() == DownloadMgr.DOWNLOAD_STATE_PENDING) {
			appInfo.setDownloadState(DownloadMgr.DOWNLOAD_STATE_NULL);
			DownloadMgr.sendProgressBroadcast(appInfo.getPackageName(), true);
		}
		super.onCancelled();
	}
	
	/**
	 * Not an AsyncTask callback, so it runs only when called directly; the pause state stops the
	 * loop after its current chunk.
	 */
	protected void onPaused() {
		work_state = WORK_STATE_PAUSE;
		super.onCancelled();
	}


	public QqlAppVO getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(QqlAppVO appInfo) {
		this.appInfo = appInfo;
	}
	
	
	private boolean canProgressUpdate() {
		long curTime = System.currentTimeMillis();
		boolean can = true;
		// Only a working task is throttled, so a pause or cancel always reports at once; with the
		// last update at 5000 ms, a call at 5600 is refused and one at 6100 passes and stores
		// 6100.
		if ((work_state == WORK_STATE_WORKING) && (curTime - lastTime < 1000)) {
			can = false;
		} else {
			lastTime = curTime;
		}
		
		return can;
	}
	
	/**
	 * With no logged-in user, an empty session and user id 0 are sent.
	 */
	private String myUserSession(){
		User user = BradevikApplication.getInstance().getLoginUser();
		if(user!=null){
			return user.session;
		}
		return "";
	}
	
	private long myUserId(){
		User user = BradevikApplication.getInstance().getLoginUser();
		if(user!=null){
			return user.userId;
		}
		return 0;
	}
	
}
