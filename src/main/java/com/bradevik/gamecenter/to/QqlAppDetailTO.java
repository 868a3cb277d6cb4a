package com.bradevik.gamecenter.to;

import java.util.List;

/**
 * The int fields read 0 when unset, while fileSize and updateTime are Long and stay null.
 */
public class QqlAppDetailTO {
	private int id;
	// 英文名称
	private String englishName;
	// 中文名称
	private String name;
	// 版本号 int
	private int versionCode;
	// 版本号 String
	private String versionName;
	// 星级
	private int rate;

	// 下载量
	private int downloadAmount;

	private Long fileSize;

	// 应用包名
	private String packageName;

	// 修改时间
	private Long updateTime;
	
	private int sort;
	
	private String  iconUrl;
	
	private String iconUrlHdpi;
	
	// 下载地址
	private String downloadUrl;
	private String language;
	// 游戏的类型
	private int type;
	// 软件的描述
	private String  description;

	// 图片下载地址
	private List<String> screenshotList;

}
