/*
 * Plain holder for one page of subjects. list stays null until set, and amount is not derived from
 * its size.
 */
package com.bradevik.gamecenter.to;

import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.List;

/**
 * 一页专题列表，amount 为专题总数
 */
public class SubjectListTO {
	private int amount;
	private List<SubjectVO> list;

	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public List<SubjectVO> getList() { return list; }
	public void setList(List<SubjectVO> list) { this.list = list; }
}
