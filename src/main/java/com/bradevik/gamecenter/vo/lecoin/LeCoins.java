/*
 * One page of coin apps with its index range and total amount.
 */
package com.bradevik.gamecenter.vo.lecoin;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LeCoins implements Serializable{
	
	public String classname;
	public int startIndex ;
	public int endIndex;
	public int amount;

	public List<LeCoin> getAppList() {
		return coins;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Gson fills this from the JSON key appList, and getAppList returns it.
	 */
	@SerializedName("appList")
	public List<LeCoin> coins ;
	
}
