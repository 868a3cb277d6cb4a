/*
 * A loading dialog that shows an animated GIF above a text message, with one shared instance and
 * its message kept in static fields. createProgressDialog builds that instance and stores the
 * message; show() then inflates the layout and puts the stored message into the text view.
 * setMessage updates both the stored message and the view. If a timeout was given, onStart
 * schedules a one-shot Timer that posts to a Handler, which calls the listener if there is one and
 * then dismisses the shared dialog. onStop cancels any pending timer.
 */
package com.bradevik.gamecenter.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.bradevik.gamecenter.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialog extends android.app.ProgressDialog{
	public final static String TAG = "ProgressDialog";
	/**
	 * Static and shared by all instances; it must be set before show(), because initView reads it
	 * when building the view.
	 */
	private static String doingMsg;
	private static ProgressDialog progressDialog;
	private GifView gif;
	LinearLayout layout;
	private static ImageView imageView;
	/**
	 * Assigned in initView, so setMessage before the first show only stores the text.
	 */
	private static TextView textView;
	
	/**
	 * Delay in milliseconds passed to Timer.schedule; 0 means onStart schedules nothing.
	 */
	private long mTimeOut = 0;
	private OnTimeOutListener mTimeOutListener = null;
	private Timer mTimer = null;

	public interface OnTimeOutListener{
		public void onTimeOut(ProgressDialog progressBar);
	}
	
	public ProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Keeps one shared instance, dismissing any earlier one first. A time of 0 means no timeout. A
	 * null cancelable throws when unboxed.
	 */
	public static ProgressDialog createProgressDialog(Context context,String msg,Boolean cancelable,long time,OnTimeOutListener l) {
		if(null != progressDialog){
			dismissDialog();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(cancelable);
		doingMsg = msg;
		if(time != 0){
			progressDialog.setTimeOut(time,l);
		}
	    return progressDialog;
	}

	@Override
	public void setMessage(CharSequence message) {
		// String.valueOf turns a null message into the text "null".
		doingMsg = String.valueOf(message);
		if (null != textView) {
			textView.setText(message);
		}
	}
	/**
	 * 关闭dialog，解决NULL异常
	 */
	public static void dismissDialog(){
		if(null != progressDialog){
			progressDialog.dismiss();
		}
	}
	 
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the dialog, so
	 * dismiss runs there and not on the Timer's background thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mTimeOutListener != null) {
				mTimeOutListener.onTimeOut(ProgressDialog.this);
				try {
					// Acts on the static shared instance, and any exception from dismiss is
					// swallowed.
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}else{
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	};
	
	private void setTimeOut(long timeout , OnTimeOutListener timeOutListener){
		mTimeOut = timeout;
		// A null listener leaves mTimeOutListener unchanged, which on a new instance is still
		// null, so the timeout only dismisses.
		if(timeOutListener != null){
			mTimeOutListener = timeOutListener;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mTimer != null) {
			// Cancelling here stops a pending timeout from dismissing after the dialog has already
			// stopped.
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mTimeOut != 0){
			mTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// The message carries no data; only its arrival matters.
					Message msg = mHandler.obtainMessage();
					mHandler.sendMessage(msg);
				}
			};
			// Fires once, e.g. mTimeOut 10000 gives a dismiss 10 s after start.
			mTimer.schedule(timerTask, mTimeOut);
		} 
	}

	@Override
	public void show() {
		super.show();
		// The custom layout is built after super.show(), so it replaces the default progress
		// content each time the dialog is shown.
		initView();
	}

	private void initView(){
		// The content view is set on the static shared instance rather than on this.
		if(null != progressDialog){
			layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_list_loading, null);
			gif = (GifView) layout
					.findViewById(R.id.gif);
			gif.setGifImage(R.drawable.dialog_loading);
			textView = (TextView) layout.findViewById(R.id.loading_text);
			textView.setText(doingMsg);
			progressDialog.setContentView(layout);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds a looping animation from drawables progress_dialog_1 to progress_dialog_8, found by
	 * name, at 200 ms per frame, so one cycle lasts 1.6 s.
	 */
	private void startAnim(){
		AnimationDrawable anim = new AnimationDrawable();
		int id = 0;
		for(int i = 1 ; i < 9;i++){
			String str = "progress_dialog_"+i;
			id=getContext().getResources().getIdentifier(str, "drawable", getContext().getPackageName());
			Drawable mBitAnimation = getContext().getResources().getDrawable(id);
			anim.addFrame(mBitAnimation, 200);
		}
		anim.setOneShot(false);
		imageView.setBackgroundDrawable(anim);
		anim.start(); 
	}
}
