/*
 * Carries one serializable subject (专题): an id, a name, an intro, a picture and a banner picture,
 * each set through its own setter; every field but the picture also has a getter.
 */
package com.bradevik.gamecenter.vo;

import java.io.Serializable;

/**
 * 专题
 */
public class SubjectVO implements Serializable {
	private int id;
	private String ztname;	//专题名
	private String intro;	//介绍
	private String pic;
	private String bigpic;	//横幅

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getZtname() { return ztname; }
	public void setZtname(String ztname) { this.ztname = ztname; }
	public String getIntro() { return intro; }
	public void setIntro(String intro) { this.intro = intro; }
	public void setPic(String pic) { this.pic = pic; }
	public String getBigpic() { return bigpic; }
	public void setBigpic(String bigpic) { this.bigpic = bigpic; }
}
