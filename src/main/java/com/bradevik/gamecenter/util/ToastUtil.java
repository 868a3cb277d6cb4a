package com.bradevik.gamecenter.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 弹出框显示信息管理类(避免多个弹框并存)<br />
 */
public class ToastUtil {
	static Handler handler = new Handler(Looper.getMainLooper());
	static Toast toast = null;

	private static Toast customToast = null;
	static Object synObj = new Object();

	/**
	 * 弹出框显示信息
	 * 
	 * @param act
	 *            所在的Context
	 * @param msg
	 *            对话框显示的文字
	 */
	public static void showMessage(Context act, String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 弹出框显示信息
	 * 
	 * @param act
	 *            所在的Context
	 * @param msg
	 *            对话框显示的文字资源ID
	 */
	public static void showMessage(Context act, int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 自定义显示时长显示文字描述
	 * 
	 * @param act
	 *            所在的Context
	 * @param msg
	 *            对话框显示的文字
	 * @param len
	 *            弹出框显示时间参数
	 */
	public static void showMessage(Context act, String msg, int len) {
		int sdkLevel = Build.VERSION.SDK_INT;
		new Thread(new ToastTextTask(sdkLevel, msg, len, act)).start();
	}

	/**
	 * 自定义显示时长显示文字描述
	 * 
	 * @param act
	 *            所在的Context
	 * @param msg
	 *            对话框显示的文字资源ID
	 * @param len
	 *            弹出框显示时间参数
	 */
	public static void showMessage(Context act, int msg, int len) {
		int sdkLevel = Build.VERSION.SDK_INT;
		new Thread(new ToastResIdTask(sdkLevel, msg, len, act)).start();
	}
}
