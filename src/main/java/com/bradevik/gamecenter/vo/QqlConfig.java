package com.bradevik.gamecenter.vo;

import java.util.HashMap;
import java.util.Map;

public class QqlConfig {
	private Map<Integer,String> listtagMap = new HashMap<Integer,String>() ;           //列表
	private Map<Integer,String> toptagMap =  new HashMap<Integer,String>();           //排行
	private Map<Integer,String> zttagMap =   new HashMap<Integer,String>();           //专题
	
	/**
	 * Gets the value of listtagMap.
	 *
	 * @return the listtagMap
	 */
	public Map<Integer, String> getListtagMap() {
		// An empty map is filled with defaults on first read, including a map passed to the
		// setter. The getter calls size(), so the stored map must not be null.
		if(listtagMap.size() == 0){
			listtagMap.put(1, "最新");
			listtagMap.put(2, "五星");
			listtagMap.put(3, "人气");
			listtagMap.put(4, "中文");
		}
		return listtagMap;
	}
	/**
	 * Sets the value of listtagMap.
	 *
	 * @param listtagMap the listtagMap
	 */
	public void setListtagMap(Map<Integer, String> listtagMap) {
		// The given map is stored as is. If it is empty, the getter will later fill it with the
		// defaults.
		this.listtagMap = listtagMap;
	}
	/**
	 * Gets the value of toptagMap.
	 *
	 * @return the toptagMap
	 */
	public Map<Integer, String> getToptagMap() {
		if(toptagMap.size() == 0){
			toptagMap.put(1, "周排行");
			toptagMap.put(2, "月排行");
			toptagMap.put(3, "总排行");
		}
		return toptagMap;
	}
	/**
	 * Sets the value of toptagMap.
	 *
	 * @param toptagMap the toptagMap
	 */
	public void setToptagMap(Map<Integer, String> toptagMap) {
		this.toptagMap = toptagMap;
	}
	/**
	 * Gets the value of zttagMap.
	 *
	 * @return the zttagMap
	 */
	public Map<Integer, String> getZttagMap() {
		if(zttagMap.size() == 0 ){
			zttagMap.put(1, "精品游戏");
			zttagMap.put(2, "顶尖开发商");
			zttagMap.put(3, "精品应用");
		}
		return zttagMap;
	}
	/**
	 * Sets the value of zttagMap.
	 *
	 * @param zttagMap the zttagMap
	 */
	public void setZttagMap(Map<Integer, String> zttagMap) {
		this.zttagMap = zttagMap;
	}
	
	
	
}
