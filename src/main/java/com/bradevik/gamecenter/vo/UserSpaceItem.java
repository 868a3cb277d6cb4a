/*
 * Pairs a drawable resource id with a title for one user space list entry.
 */
package com.bradevik.gamecenter.vo;

/**
 * 个人空间用户统计列表对象
 *
 */
public class UserSpaceItem {
	public UserSpaceItem(int drawableId, String title) {
		super();
		this.drawableId = drawableId;
		this.title = title;
	}
	public int drawableId;       //在软件中配置好的图片
	public String title;         //表示UserSpaceitem的标题
	
}
