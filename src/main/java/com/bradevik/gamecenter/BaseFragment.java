/*
 * Base fragment that routes messages through a handler created with the fragment and tracks
 * whether the fragment is running or destroyed. Messages with UPDATE_UI call updateUI, and all
 * others go to onHandleMessage. Subclasses override these two hooks and post work through the
 * sendMessage helpers. Once onDestroy sets destroyFlag, any message still queued is dropped
 * instead of reaching the hooks.
 */
package com.bradevik.gamecenter;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.bradevik.gamecenter.helper.DebugHelper;

public class BaseFragment extends Fragment {

	private static final String TAG = "BaseFragment";
	public static final int UPDATE_UI=1;
	/**
	 * True from onStart or onResume until the next onPause or onStop; subclasses can check it
	 * before doing UI work.
	 */
	protected boolean runningFlag=true;
	public boolean destroyFlag=false;
	/**
	 * Created when the fragment is constructed, so it posts to the Looper of the thread that
	 * builds the fragment.
	 */
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(!destroyFlag){
				switch (msg.what) {
				case UPDATE_UI:
					updateUI();
					break;
				default:
					onHandleMessage(msg);
					break;
				}
			}
			
		};
	};
	
	/**
	 * 更新UI
	 */
	protected void updateUI(){};
	/**
	 * 接受消息
	 * @param msg
	 */
	protected void onHandleMessage(Message msg){};
	
	
	
	/*************************************生命周期*****************************************************/
	@Override
	public void onStart() {
		super.onStart();
		runningFlag=true;
		DebugHelper.log(TAG, "onStart");
	}
	@Override
	public void onResume() {
		super.onResume();
		runningFlag=true;
		DebugHelper.log(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		runningFlag=false;
		DebugHelper.log(TAG, "onPause");
	}
	@Override
	public void onStop() {
		super.onStop();
		runningFlag=false;
		DebugHelper.log(TAG, "onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugHelper.log(TAG, "onDestroy");
		
		destroyFlag=true;
		System.gc();
	}
	
	/*************************************公共函数*****************************************************/
	public final void sendMessage(int what) {
		mHandler.sendMessage(mHandler.obtainMessage(what));
	}
	protected final void sendMessage(int what, int arg1, int arg2) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2));
	}
	protected final void sendMessageDelayed(int what,long delayMillis) {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(what), delayMillis);
	}
	protected final void sendMessageDelayed(int what, int arg1, int arg2,long delayMillis) {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg1, arg2)	, delayMillis);
	}
	protected final void sendMessage(int what,Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what,obj));
	}
	protected final void sendMessage(int what, int arg1, int arg2,Object obj) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2,obj));
	}
	/**
	 * Removes pending messages with this code from the queue, delayed ones included.
	 */
	protected final void removeMessages(int what){
		mHandler.removeMessages(what);
	}
	
 
	
}
