/*
 * One app's download or install state as one of six int codes, defaulting to not downloaded, plus
 * total and downloaded sizes for progress display.
 */
package com.bradevik.gamecenter.vo;

import java.io.Serializable;

/**
 * 表示应用的进度状态
 *
 */
public class AppProgressStatus implements Serializable{
	
	/** 未下载状态 */
	public static final int STATUS_UNDOWNLOAD = 1;
	/** 暂停状态 */
	public static final int STATUS_PAUSED     = 2;
	/** 等待状态 */
	public static final int STATUS_WAITING    = 3;
	/** 已下载状态 */
	public static final int STATUS_DOWNLOADED = 4;
	/** 下载中状态 */
	public static final int STATUS_DOWNLOADING= 5;
	/** 已安装状态 */
	public static final int STATUS_INSTALLED  = 6;
	
	public int    appStatus = STATUS_UNDOWNLOAD;  //表示app当前的状态，默认是未下载状态 
	public float  totalAppSize = 0 ;    //表示app总大小
	public float  downloadedAppSize = 0 ;    //表示app已下载大小
}
