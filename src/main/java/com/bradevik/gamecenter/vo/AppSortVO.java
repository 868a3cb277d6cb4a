/*
 * Serializable data holder for one subcategory, so it can travel in an Intent extra. It has no
 * logic, and tags stays null until set.
 */
package com.bradevik.gamecenter.vo;

import java.io.Serializable;

/**
 * 子分类：SortFragment 的格子，传给 SortAppListFragmentActivity
 */
public class AppSortVO implements Serializable {
	private int id;
	private String name;
	private String iconUrl;
	private int appAmount;		//应用数量
	private String[] tags;		//四个列表标签的id

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public int getAppAmount() { return appAmount; }
	public void setAppAmount(int appAmount) { this.appAmount = appAmount; }
	public String[] getTags() { return tags; }
	public void setTags(String[] tags) { this.tags = tags; }
}
