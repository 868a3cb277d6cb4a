/*
 * An app entry that adds device install and activation fields and coin fields on top of QqlAppVO.
 * Four getters override the parent's so that they return these fields directly.
 */
package com.bradevik.gamecenter.vo.lecoin;

import com.bradevik.gamecenter.util.StringUtil;
import com.bradevik.gamecenter.vo.QqlAppVO;

import java.io.Serializable;

/**
 * 返回应该趣币列表的对象
 * 
 */
public class LeCoin extends QqlAppVO implements Serializable{
	public int deviceactivetime; 
	public int devicecoinsta ;
	public int deviceinstalsta ;
	public int deviceinstaltime ;
	public int coininstall;
	public int cointype;
	public int coinactive;
	public String sign ;
	public String tbname ;
	public String date;
	
	@Override
	public int getDeviceInstalSta() {
		return deviceinstalsta ;
	}
	@Override
	public int getDeviceCoinSta() {
		return devicecoinsta ;
	}
	@Override
	public int getCoinType() {
		return cointype ;
	}
	@Override
	public int getCoinActive() {
		return coinactive ;
	}
	/**
	 * 兼容旧版本的文件大小字段
	 */
	public void fitForOldVersion()
	{
		// 如果fileSizeString中的数据为空，则是旧版本的，把fileSize中的值转存到fileSizeString
		if(StringUtil.isEmpty(fileSizeString))
		{
			// E.g. fileSize 2048 with an empty fileSizeString becomes "2048", and fileSize is then
			// reset to 0.
			fileSizeString = String.valueOf(fileSize);
			fileSize = 0; 
		}
	}
	
}
