/*
 * Plain holder for one page of apps. Adapters fetch another page while getAppList().size() is
 * below getAmount(), for example when 40 of 60 are loaded.
 */
package com.bradevik.gamecenter.to;

import com.bradevik.gamecenter.vo.QqlAppVO;

import java.util.List;

/**
 * 一页应用列表，amount 为符合条件的总数
 */
public class AppListTO {
	private int amount;
	private List<QqlAppVO> appList;

	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public List<QqlAppVO> getAppList() { return appList; }
	public void setAppList(List<QqlAppVO> appList) { this.appList = appList; }
}
