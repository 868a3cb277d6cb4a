/*
 * Holds the ad type codes found in the type field of parsed ads, plus one global QqlConfig. That
 * config is public and not final, so any code can fill it or replace it, and readers see an empty
 * config until that happens.
 */
package com.bradevik.gamecenter.helper;

import com.bradevik.gamecenter.vo.QqlConfig;

public class QqlConstant {

	public static final int	AD_TYPE_APP = 1;		//跳转一个应用
	public static final int AD_TYPE_APPS	=	2;		//跳转多个应用
	public static final int AD_TYPE_SUBJECT = 3;	//跳专题
	public static final int AD_TYPE_URL	 =	4;		//跳Url
	public static final int AD_TYPE_URL_OUT = 5;	//跳Url外

	public static	QqlConfig	qqlConfig	=	new	QqlConfig();
	
}
