package com.bradevik.gamecenter.vo;

import java.io.Serializable;

/**
 * 对应检查客户端更新接口返回的数据
 *
 */
public class NewVersionVO implements Serializable {

	/**
	 * Other fields are private and reached only through the accessors below.
	 */
	private int versionCode ;	//表示版本号
	/**
	 * Public with no accessor, so callers read and write it directly.
	 */
	public  int upgradeProgress;  //记录下载进度
	private String versionName ;	//表示版本的名字
	private int updateLevel ; //表示更新类型
	private String date ;    //表示版本时间
	private String apkUrl ;   //表示下载地址        
	private String up ;   //表示更新公告
	
	/**
	 * Gets the value of versionCode.
	 *
	 * @return the versionCode
	 */
	public int getVersionCode() {
		return versionCode;
	}
	/**
	 * Sets the value of versionCode.
	 *
	 * @param versionCode the versionCode
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	
	/**
	 * Gets the value of versionName.
	 *
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}
	/**
	 * Sets the value of versionName.
	 *
	 * @param versionName the versionName
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	/**
	 * Gets the value of updateLevel.
	 *
	 * @return the updateLevel
	 */
	public int getUpdateLevel() {
		return updateLevel;
	}
	/**
	 * Sets the value of updateLevel.
	 *
	 * @param updateLevel the updateLevel
	 */
	public void setUpdateLevel(int updateLevel) {
		this.updateLevel = updateLevel;
	}
	/**
	 * Gets the value of date.
	 *
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
	/**
	 * Sets the value of date.
	 *
	 * @param date the date
	 */
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * Gets the value of apkUrl.
	 *
	 * @return the apkUrl
	 */
	public String getApkUrl() {
		return apkUrl;
	}
	/**
	 * Sets the value of apkUrl.
	 *
	 * @param apkUrl the apkUrl
	 */
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}
	/**
	 * Gets the value of up.
	 *
	 * @return the up
	 */
	public String getUp() {
		return up;
	}
	/**
	 * Sets the value of up.
	 *
	 * @param up the up
	 */
	public void setUp(String up) {
		this.up = up;
	}
	   
}
