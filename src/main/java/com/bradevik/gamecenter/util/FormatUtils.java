/*
 * Formats today's date, in the device's default time zone, as a yyyy-MM-dd string.
 */
package com.bradevik.gamecenter.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

	public static String date2String(){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(new Date());
	}
}
