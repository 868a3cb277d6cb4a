package com.bradevik.gamecenter.helper;

import com.bradevik.gamecenter.vo.user.UserResponse;

public class UserHelper {

	public static boolean isResgistSuccess(UserResponse response){
		if(response == null || response.result != 1){
			return false;
		}
		return true;
	}
}
