/*
 * Counts registration as successful only for a non-null response whose result is 1.
 */
package com.bradevik.gamecenter.helper;

import com.bradevik.gamecenter.vo.user.UserResponse;

public class UserHelper {

	public static boolean isRegistSuccess(UserResponse response){
		if(response == null || response.result != 1){
			return false;
		}
		return true;
	}
}
