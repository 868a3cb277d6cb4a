/*
 * Holds one hot search tag as a plain bean: an id, a name, a background color string and a type,
 * each set through its own setter; only the name and the color can be read back.
 */
package com.bradevik.gamecenter.vo;

/**
 * 热门搜索标签
 */
public class Sotag {
	private int tagid;
	private String name;
	private String color;	//背景颜色，如 #FF8800
	private int type;

	public void setTagid(int tagid) { this.tagid = tagid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
	public void setType(int type) { this.type = type; }
}
