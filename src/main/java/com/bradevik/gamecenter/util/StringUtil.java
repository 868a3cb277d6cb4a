/*
 * Small string checks.
 */
package com.bradevik.gamecenter.util;

public class StringUtil {

	/**
	 * null 或空字符串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 字符长度：汉字等双字节字符算两个，其余算一个
	 */
	public static int getCharsLength(char[] chars) {
		int length = 0;
		for (char c : chars) {
			// Any char above 0xff counts as two; for "ab中" the result is 1 + 1 + 2 = 4.
			length += c > 0xff ? 2 : 1;
		}
		return length;
	}
}
