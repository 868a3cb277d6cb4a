/*
 * Endpoint paths and absolute URLs for the store server. ApiHelper implements this interface to
 * use the short relative names unqualified and joins them to URL_API. The coin-site entries and
 * the push URL are full URLs used as they are. API_NEWVERSION has no v2 prefix, so it resolves
 * directly under URL_API.
 */
package com.bradevik.gamecenter.helper;

public interface ApiConstant {
	public final static String URL_API = "http://soft.appstore.example/api/";
	
	public final static String API_CONFIG      = "v2/public.php";
	public final static String API_INDEXAPP    = "v2/indexlist.php";
	public final static String API_APP_DETAIL  = "v2/appinfo.php";
	
	public final static String API_APPS_OF_SORTS = "v2/list.php";
	public final static String API_APPS_OF_SUBJECT = "v2/ztinfo.php";
	public final static String API_SIMPLE_LIST = "v2/freelist.php";
	
	public final static String API_INDEXPIC    = "v2/indexpic.php";   
	public final static String API_RANK       = "v2/top.php"; 
	public final static String API_SOTAG      = "v2/sotags.php"; 
	public final static String API_SUBJECT    = "v2/ztlist.php";  
	public final static String API_SEARCH     = "v2/so.php";  
	public final static String API_SORTS      = "v2/class.php";   
	public final static String API_APP_ERROR  = "v2/error.php";  
	
  public final static String API_NEWVERSION = "update.php";  

  /**
   * Absolute and on a different host from URL_API, so it must not be joined to it.
   */
  public final static String API_BAIDUPUSH  = "http://ajax.appstore.example/Coin/Public/pushBaiduInfo/";

  //金币站 start
   public final static String API_COIN_ZONE    = "https://soft.appstore.example/api/v2/user_login.php";
   
   public final static String API_USER_LOGIN    = "https://soft.appstore.example/api/v2/user_login.php";
   
   public final static String API_USER_REGIST    = "https://soft.appstore.example/api/v2/user_register.php";
    
    public final static String API_USER_INFO   =  "https://soft.appstore.example/api/v2/user_info.php"; 
    
    public final static String API_COIN_LIST    =  "https://soft.appstore.example/api/v2/coinlist.php"; 
    
    public final static String API_COIN_ADD    =  "https://soft.appstore.example/api/v2/coin_add.php"; 

    public final static String API_OWN_COIN_LIST    = "https://soft.appstore.example/api/v2/ownCoinList.php"; 
    
    public final static String API_OWN_COIN_DETAIL  = "https://soft.appstore.example/api/v2/ownCoinAppInfo.php"; 
    
    public final static String API_OWN_COIN_ADD     = "https://soft.appstore.example/api/v2/ownCoinAdd.php"; 

  //金币站 end
}
