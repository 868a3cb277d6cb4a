/*
 * Plain data holder for one ad, with no logic; every field stays 0 or null until a setter fills
 * it. Unlike the app and category value objects, it is not Serializable.
 */
package com.bradevik.gamecenter.vo;

/**
 * 广告：place 1 为轮播，其余为固定广告位；type 见 QqlConstant.AD_TYPE_*
 */
public class QqlAdVO {
	private int type;
	private String imageUrl;
	private int place;
	private String data;
	private String title;
	private String user;

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public int getPlace() { return place; }
	public void setPlace(int place) { this.place = place; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
}
