/*
 * Data holder for one app that mixes three sources: server catalog fields such as URLs, ratings
 * and comments; local package facts filled from PackageManager at startup; and download progress
 * fields set by the download code. The same object sits in DownloadMgr's maps, keyed by
 * packageName, and in adapter lists, so a field changed through one holder is seen by every other.
 * The coin getters at the end return fixed values.
 */
package com.bradevik.gamecenter.vo;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * 应用信息
 *
 * Parsed by JsonParseHelper from the server's lists and by gson from the coin lists and the web
 * page bridge; the icon is transient, so neither gson nor a Bundle carries it.
 */
public class QqlAppVO implements Serializable {
	/**
	 * These fields are public and also have getters and setters, so direct writes and setter calls
	 * change the same value.
	 */
	public int id;
	public int classid;
	/**
	 * packageName is the key under which startup code stores the object in DownloadMgr's maps, and
	 * adapters use it for database lookups.
	 */
	public String packageName;
	public String fileSizeString;	//文件大小（服务器给出的文字）
	/**
	 * fileSize holds numeric bytes while fileSizeString holds the server's display text; nothing
	 * here keeps the two in step.
	 */
	public long fileSize;			//文件大小，字节
	public String pic;				//截图，逗号分隔
	public int coinnum;				//乐币任务数
	public int gametime;			//试玩时间，秒
	public int overdueTime;			//监控过期时间，秒

	private String name;
	private String englishName;
	private String language;
	private String downloadUrl;
	private String iconUrl;
	private int rate;
	private String tag;
	private int coin;
	private int gift;
	private int fen;
	private int hits;
	private String[] screenshotList;
	private String[] hdpic;
	private String description;
	private int commentNum;
	private String commentUser;
	private String commentTime;
	private String commentContent;
	private int appGuide;
	private int appGift;
	private int versionCode;
	private String versionName;
	private String fileName;		//下载后的文件名
	/**
	 * List adapters fill this from ApkDownSQLite.queryDone before a row is bound.
	 */
	private long downloadSize;		//已下载字节
	/**
	 * At startup, rows read back from the database are reset to DOWNLOAD_STATE_NULL.
	 */
	private int downloadState;		//DownloadMgr.DOWNLOAD_STATE_*
	/**
	 * transient keeps the Drawable, which is not Serializable, out of Java serialization, so a
	 * deserialized copy has a null icon.
	 */
	private transient Drawable icon;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getClassid() { return classid; }
	public void setClassid(int classid) { this.classid = classid; }
	public String getPackageName() { return packageName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getFileSizeString() { return fileSizeString; }
	public void setFileSizeString(String fileSizeString) { this.fileSizeString = fileSizeString; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEnglishName() { return englishName; }
	public void setEnglishName(String englishName) { this.englishName = englishName; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public int getRate() { return rate; }
	public void setRate(int rate) { this.rate = rate; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public int getCoin() { return coin; }
	public void setCoin(int coin) { this.coin = coin; }
	public int getGift() { return gift; }
	public void setGift(int gift) { this.gift = gift; }
	public void setFen(int fen) { this.fen = fen; }
	public int getHits() { return hits; }
	public void setHits(int hits) { this.hits = hits; }
	public String[] getScreenshotList() { return screenshotList; }
	public void setScreenshotList(String[] screenshotList) { this.screenshotList = screenshotList; }
	public String[] getHdpic() { return hdpic; }
	public void setHdpic(String[] hdpic) { this.hdpic = hdpic; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getCommentNum() { return commentNum; }
	public void setCommentNum(int commentNum) { this.commentNum = commentNum; }
	public String getCommentUser() { return commentUser; }
	public void setCommentUser(String commentUser) { this.commentUser = commentUser; }
	public String getCommentTime() { return commentTime; }
	public void setCommentTime(String commentTime) { this.commentTime = commentTime; }
	public String getCommentContent() { return commentContent; }
	public void setCommentContent(String commentContent) { this.commentContent = commentContent; }
	public int getAppGuide() { return appGuide; }
	public void setAppGuide(int appGuide) { this.appGuide = appGuide; }
	public int getAppGift() { return appGift; }
	public void setAppGift(int appGift) { this.appGift = appGift; }
	public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
	public String getVersionName() { return versionName; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public long getDownloadSize() { return downloadSize; }
	public void setDownloadSize(long downloadSize) { this.downloadSize = downloadSize; }
	public int getDownloadState() { return downloadState; }
	public void setDownloadState(int downloadState) { this.downloadState = downloadState; }
	public Drawable getIcon() { return icon; }
	public void setIcon(Drawable icon) { this.icon = icon; }

	/** 乐币任务数 */
	public int getCoinNum() { return coinnum; }

	/** The coin task values below belong to coin games (LeCoin); any other app has none. */
	public int getCoinType() { return 0; }
	public int getCoinActive() { return 0; }
	public int getDeviceCoinSta() { return 0; }
	public int getDeviceInstalSta() { return 0; }
}
