package com.bradevik.gamecenter.vo;

import java.util.List;

/**
 * App排序列表
 *
 */
public class AppSortListVO {
   private String name ;        //表示标题的名称 ， 例如：“最新”
   /**
    * Set separately from list, so it is not kept equal to list.size().
    */
   private int appAmount ;      //表示应用的总数量 
   private List<AppSortVO> list ;   //表示应用列表
   
   
/**
 * Gets the value of name.
 *
 * @return the name
 */
public String getName() {
	return name;
}
/**
 * Sets the value of name.
 *
 * @param name the name
 */
public void setName(String name) {
	this.name = name;
}
/**
 * Gets the value of appAmount.
 *
 * @return the appAmount
 */
public int getAppAmount() {
	return appAmount;
}
/**
 * Sets the value of appAmount.
 *
 * @param appAmount the appAmount
 */
public void setAppAmount(int appAmount) {
	this.appAmount = appAmount;
}
/**
 * Gets the value of list.
 *
 * @return the list
 */
public List<AppSortVO> getList() {
	// Returns the stored reference. It is null until setList is called.
	return list;
}
/**
 * Sets the value of list.
 *
 * @param list the list
 */
public void setList(List<AppSortVO> list) {
	this.list = list;
}
   
   
}
