/*
 * Calls to the store server that build request parameters, fetch JSON through HttpUtil and turn it
 * into value objects with JsonParseHelper. Each method returns the parsed result directly, so the
 * request finishes on the calling thread. Paged requests send startIndex and endIndex first, then
 * any pairs the caller supplies. When the show-image preference is off, icon and screenshot URLs
 * are stripped from the results.
 */
package com.bradevik.gamecenter.helper;

import android.content.Context;

import com.bradevik.gamecenter.to.AppListTO;
import com.bradevik.gamecenter.to.SubjectListTO;
import com.bradevik.gamecenter.util.HttpUtil;
import com.bradevik.gamecenter.vo.AppSortListVO;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.QqlAdVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.QqlConfig;
import com.bradevik.gamecenter.vo.Sotag;
import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHelper implements ApiConstant {
	/**
	 * app 列表
	 * @return
	 */
	public static AppListTO appList(Context context, String api, Map<String, String> paramMap, int startIndex, int endIndex) {
		// Example: startIndex 0, endIndex 20 and a map of {classid=5} send startIndex=0,
		// endIndex=20, classid=5. A map key named startIndex would be sent a second time.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("startIndex", ""+ startIndex));
		params.add(new BasicNameValuePair("endIndex", "" + endIndex));
		if (paramMap != null) {
			for (String keyString : paramMap.keySet()) {
				params.add(new BasicNameValuePair(keyString, paramMap.get(keyString)));
			}
		}
		
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + api, params, true);
		AppListTO appListTO = JsonParseHelper.parseAppListTO(json);
		
		if (appListTO != null && appListTO.getAppList() != null) {
			// With the show-image preference off, every icon URL in the list is replaced by an
			// empty string.
			if (!PrefHelper.getSettingBoolean(context, PrefHelper.P_SHOW_IMAGE)) {
				for (QqlAppVO vo : appListTO.getAppList()) {
					vo.setIconUrl("");
				}
			}
		}
		
		try {
			// Used only for logging. A null result or null list makes size() throw, and the catch
			// logs the empty marker instead. The result, possibly null, is still returned.
			DebugHelper.log("indexApp", "加载数据量："+ appListTO.getAppList().size());
		} catch (Exception e) {
			DebugHelper.log("indexApp", "加载数据量："+ "空");
		}
		
		return appListTO;
	}
	
	/**
	 * Unpaged; the request sends no parameters.
	 */
	public static List<QqlAdVO> indexPic(Context context) {
		JSONArray json = HttpUtil.getJsonArrayFromUrl(context, ApiHelper.URL_API + API_INDEXPIC, null, true);
		List<QqlAdVO> list = JsonParseHelper.parseAdList(json);
		
		try {
			DebugHelper.log("indexPic", "加载数据量："+ list.size());
		} catch (Exception e) {
			DebugHelper.log("indexPic", "加载数据量："+ "空");
		}
		return list;
	}
	
	public static List<AppSortListVO> sorts(Context context) {
		JSONArray json = HttpUtil.getJsonArrayFromUrl(context, ApiHelper.URL_API + API_SORTS, null, true);
		List<AppSortListVO> list = JsonParseHelper.parseAppSortListVOs(json);
		try {
			DebugHelper.log("sorts", "加载数据量："+ list.size());
		} catch (Exception e) {
			DebugHelper.log("sorts", "加载数据量："+ "空");
		}
		return list;
	}
	
	public static SubjectListTO subjects(Context context, Map<String, String> paramMap, int startIndex, int endIndex) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("startIndex", ""+ startIndex));
		params.add(new BasicNameValuePair("endIndex", "" + endIndex));
		if (paramMap != null) {
			for (String keyString : paramMap.keySet()) {
				params.add(new BasicNameValuePair(keyString, paramMap.get(keyString)));
			}
		}
		
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_SUBJECT, params, true);
		SubjectListTO list = JsonParseHelper.parseSubjectListTO(json);
		
		try {
			DebugHelper.log("sorts", "加载数据量："+ list.getList().size());
		} catch (Exception e) {
			DebugHelper.log("sorts", "加载数据量："+ "空");
		}
		return list;
	}
	
	public static SubjectVO subjectInfo(Context context, Map<String, String> paramMap) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The fixed window of 0 to 1 asks for a single subject, and paramMap says which one under
		// the key id.
		params.add(new BasicNameValuePair("startIndex", "0"));
		params.add(new BasicNameValuePair("endIndex", "1"));
		if (paramMap != null) {
			for (String keyString : paramMap.keySet()) {
				params.add(new BasicNameValuePair(keyString, paramMap.get(keyString)));
			}
		}
		
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_APPS_OF_SUBJECT, params, true);
		SubjectVO subjectVO = JsonParseHelper.parseSubject(json);
		// If the parsed subject has id 0, the id falls back to the one in paramMap, so the result
		// still names the requested subject. A missing or non-numeric id there throws.
		if (subjectVO.getId() == 0 && paramMap != null) {
			subjectVO.setId(Integer.valueOf(paramMap.get("id")));
		}
		return subjectVO;
	}
	
	public static QqlAppVO appDetail(Context context, QqlAppVO qqlAppVO, String apiGetInfo) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject json;
		// A caller-supplied query string wins: it is appended to the URL, and the empty params
		// list adds nothing. Otherwise id, classid and packageName identify the app, and a null
		// packageName is sent as the text null through string concatenation.
		if (apiGetInfo != null && apiGetInfo.length() > 0) {
			json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_APP_DETAIL + "?" + apiGetInfo, params, true);
		} else {
			params.add(new BasicNameValuePair("id", "" + qqlAppVO.getId()));
			params.add(new BasicNameValuePair("classid", "" + qqlAppVO.getClassid()));
			params.add(new BasicNameValuePair("packageName", "" + qqlAppVO.getPackageName()));
			
			json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_APP_DETAIL, params, true);
		}
		
		QqlAppVO vo = JsonParseHelper.parseQqlAppVO(qqlAppVO, json);
		if (vo != null) {
			if (!PrefHelper.getSettingBoolean(context, PrefHelper.P_SHOW_IMAGE)) {
				// Screenshots are dropped as well as the icon when images are off.
				vo.setScreenshotList(null);
				vo.setIconUrl("");
			}
		}
		
		return vo;
	}
	
	/**
	 * 获取新版本
	 * @param context
	 * @return
	 */
	public static NewVersionVO getNewVersion(Context context) {
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_NEWVERSION, null, true);
		
		NewVersionVO newVersion = JsonParseHelper.parseNewVersion(json);
		return newVersion;
	}
	
	public static List<Sotag> getSotags(Context context) {
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_SOTAG, null, true);
		
		return JsonParseHelper.parseSotags(json);
	}
	
	public static QqlConfig getConfig(Context context) {
		JSONObject json = HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_CONFIG, null, true);
		
		QqlConfig qqlConfig = JsonParseHelper.parseQqlConfig(json);
		return qqlConfig;
	}
	
	public static void appErrorDetail(Context context, QqlAppVO qqlAppVO) {
		// Returns without a request when either argument is null.
		if (context == null || qqlAppVO == null) {
			return ;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", "" + qqlAppVO.getId()));
		params.add(new BasicNameValuePair("classid", "" + qqlAppVO.getClassid()));
		params.add(new BasicNameValuePair("packageName", "" + qqlAppVO.getPackageName()));
		
		// The response is ignored; the call only sends the app's identifiers to the error
		// endpoint.
		HttpUtil.getJsonFromUrl(context, ApiHelper.URL_API + API_APP_ERROR, params, false);
	}
	


}
