/*
 * Adds the user object, read from the JSON key user, to the common response fields.
 */
package com.bradevik.gamecenter.vo.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserResponse extends Response implements Serializable{
	
	@SerializedName("user")
	public User loginUser;
}
