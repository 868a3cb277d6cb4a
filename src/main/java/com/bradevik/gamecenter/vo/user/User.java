/*
 * User profile parsed by Gson. @SerializedName maps the JSON keys userid, username, mobile,
 * overcoin and cashcoin onto these Java names, while the other fields use their own names as keys.
 */
package com.bradevik.gamecenter.vo.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {
	@SerializedName("userid")
	public long userId;
	public String deviceid;
	@SerializedName("username")
	public String userName;
	public String userfen;
	public String userlevel;
	public String userlevelname ;
	@SerializedName("mobile")
	public String telephone;
	public String sid;
	public String session;
	@SerializedName("overcoin")
	public long currentGold;
	@SerializedName("cashcoin")
	public long cashGold;
	public String password ;
	public String registertime;
	public String xnum ;
}
