/*
 * Turns org.json objects from server responses into the app's value objects: app lists, ads,
 * category groups, version info, search tags, subject lists and tag-name maps. Each list method
 * walks a JSONArray and passes every element to a single-item parser, keeping only non-null
 * results. The single-item parsers fail in different ways: some return null so the list skips that
 * item, while others return a partly filled object. The list parsers mostly print the error and
 * return whatever they collected before the failure. parseAppListTO is the only method that also
 * passes its result on, to DownloadMgr, after parsing.
 */
package com.bradevik.gamecenter.helper;

import com.bradevik.gamecenter.download.DownloadMgr;
import com.bradevik.gamecenter.to.AppListTO;
import com.bradevik.gamecenter.to.SubjectListTO;
import com.bradevik.gamecenter.vo.AppSortListVO;
import com.bradevik.gamecenter.vo.AppSortVO;
import com.bradevik.gamecenter.vo.NewVersionVO;
import com.bradevik.gamecenter.vo.QqlAdVO;
import com.bradevik.gamecenter.vo.QqlAppVO;
import com.bradevik.gamecenter.vo.QqlConfig;
import com.bradevik.gamecenter.vo.Sotag;
import com.bradevik.gamecenter.vo.SubjectVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON解析工具类
 */
public class JsonParseHelper {

	/**
	 * Reads "amount" first, then each entry of "appList". If "amount" or "appList" is missing, the
	 * exception is printed and setAppList is never called here. An element that is not an object
	 * also skips setAppList, so entries parsed before it are not stored on the TO either.
	 */
	public static AppListTO parseAppListTO(JSONObject jsonObject) {
		AppListTO appListTO = new AppListTO();
		JSONObject oj;
		try {
			appListTO.setAmount(jsonObject.getInt("amount"));
			List<QqlAppVO> list = new LinkedList<QqlAppVO>();
			JSONArray array = jsonObject.getJSONArray("appList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				oj = array.getJSONObject(i);
				QqlAppVO qqlAppVO = parseQqlAppVO(new QqlAppVO(), oj);
				if (qqlAppVO != null) {
					list.add(qqlAppVO);
				}
			}
			appListTO.setAppList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure, so DownloadMgr.setAppDownloadState receives whatever
		// list AppListTO holds at that point.
		DownloadMgr.setAppDownloadState(appListTO.getAppList());
		return appListTO;
	}

	/**
	 * Fills the passed object in place and returns it, so this method never returns null. The keys
	 * are read in three independent try blocks, and errors in each block are swallowed silently. A
	 * missing key stops only its own block at that key, and the later blocks still run. For
	 * example, an item without "gametime" keeps id through gift, never sets coinnum or
	 * overdueTime, and still gets "fen" and the detail fields when they are present.
	 */
	public static QqlAppVO parseQqlAppVO(QqlAppVO qqlApp, JSONObject jsonObject) {

		try {
			qqlApp.setId(jsonObject.getInt("id"));
			qqlApp.setName(jsonObject.getString("name"));
			qqlApp.setEnglishName(jsonObject.getString("englishName"));
			qqlApp.setLanguage(jsonObject.getString("language"));
			qqlApp.setDownloadUrl(jsonObject.getString("downloadUrl"));
			qqlApp.setFileSizeString(jsonObject.getString("fileSize"));
			qqlApp.setIconUrl(jsonObject.getString("iconUrl"));
			qqlApp.setPackageName(jsonObject.getString("packageName"));
			qqlApp.setRate(jsonObject.getInt("rate"));
			qqlApp.setClassid(jsonObject.getInt("classid"));
			qqlApp.setTag(jsonObject.getString("tag"));
			qqlApp.setCoin(jsonObject.getInt("coin"));
			qqlApp.setGift(jsonObject.getInt("gift"));
			qqlApp.gametime = jsonObject.getInt("gametime");
			qqlApp.coinnum = jsonObject.getInt("coinnum");
			qqlApp.overdueTime = jsonObject.getInt("overdueTime");
		} catch (Exception e) {
		}
		try {
			qqlApp.setFen(jsonObject.getInt("fen"));
		} catch (Exception e) {
		}
		try {
			qqlApp.setHits(jsonObject.getInt("hits"));
			// "pic" and "hdpic" are comma-separated strings split into arrays, so "a.png,b.png"
			// gives two screenshots.
			qqlApp.setScreenshotList(jsonObject.getString("pic").split(","));
			qqlApp.setHdpic(jsonObject.getString("hdpic").split(","));
			qqlApp.setDescription(jsonObject.getString("intro"));
			qqlApp.setCommentNum(jsonObject.getInt("commentNum"));
			qqlApp.setCommentUser(jsonObject.getString("commentUser"));
			qqlApp.setCommentTime(jsonObject.getString("commentTime"));
			qqlApp.setCommentContent(jsonObject.getString("commentContent"));
			qqlApp.setAppGuide(jsonObject.getInt("appGuide"));
			qqlApp.setAppGift(jsonObject.getInt("appGift"));
			qqlApp.setVersionName(jsonObject.getString("versionName"));
		} catch (Exception e) {
		}
		return qqlApp;
	}

	/**
	 * An element that is not an object throws and ends the loop. Ads added before it are kept and
	 * returned.
	 */
	public static List<QqlAdVO> parseAdList(JSONArray array) {
		List<QqlAdVO> list = new ArrayList<QqlAdVO>();
		try {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject oj = array.getJSONObject(i);
				QqlAdVO model = parseAdVO(oj);
				if (model != null) {
					list.add(model);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Any missing or mistyped field makes the whole ad null, so parseAdList drops it.
	 */
	public static QqlAdVO parseAdVO(JSONObject jsonObject) {
		QqlAdVO model = new QqlAdVO();
		try {
			model.setType(jsonObject.getInt("type"));
			model.setImageUrl(jsonObject.getString("imageUrl"));
			model.setPlace(jsonObject.getInt("place"));
			model.setData(jsonObject.getString("data"));
			model.setTitle(jsonObject.getString("title"));
			model.setUser(jsonObject.getString("user"));
		} catch (Exception e) {
			model = null;
			e.printStackTrace();
		}
		return model;
	}

	public static List<AppSortListVO> parseAppSortListVOs(JSONArray array) {
		List<AppSortListVO> list = new ArrayList<AppSortListVO>();
		try {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject oj = array.getJSONObject(i);
				AppSortListVO model = parseAppSortListVO(oj);
				if (model != null) {
					list.add(model);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the group's "total" and "name", then its "data" array of categories, dropping any
	 * category that parseSortVO rejects. If the header fields or "data" are missing, the group is
	 * still returned with only the fields set before the failure, and parseAppSortListVOs keeps
	 * it.
	 */
	public static AppSortListVO parseAppSortListVO(JSONObject jsonObject) {
		AppSortListVO model = new AppSortListVO();
		try {
			model.setAppAmount(jsonObject.getInt("total"));
			model.setName(jsonObject.getString("name"));
			List<AppSortVO> list = new ArrayList<AppSortVO>();
			JSONArray array = jsonObject.getJSONArray("data");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject oj = array.getJSONObject(i);
				AppSortVO sortModel = parseSortVO(oj);
				if (sortModel != null) {
					list.add(sortModel);
				}
			}
			model.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public static AppSortVO parseSortVO(JSONObject jsonObject) {
		AppSortVO model = new AppSortVO();
		try {
			model.setAppAmount(jsonObject.getInt("total"));
			model.setIconUrl(jsonObject.getString("icon"));
			model.setId(jsonObject.getInt("id"));
			model.setName(jsonObject.getString("name"));

			// "tags" is a comma-separated string split into an array. A missing key throws, and
			// the whole category becomes null.
			String tagString = jsonObject.getString("tags");
			if (tagString != null) {
				model.setTags(tagString.split(","));

			}
		} catch (Exception e) {
			e.printStackTrace();
			model = null;
		}
		return model;
	}

	/**
	 * Returns null when any of the six fields is missing, so callers must check for null before
	 * reading version data.
	 */
	public static NewVersionVO parseNewVersion(JSONObject jsonObject) {
		NewVersionVO model = new NewVersionVO();
		try {
			model.setApkUrl(jsonObject.getString("apkUrl"));
			model.setDate(jsonObject.getString("date"));
			model.setUp(jsonObject.getString("up"));
			model.setUpdateLevel(jsonObject.getInt("updateLevel"));
			model.setVersionCode(jsonObject.getInt("versionCode"));
			model.setVersionName(jsonObject.getString("versionName"));
		} catch (Exception e) {
			model = null;
		}
		return model;
	}

	//搜索标签解析
	public static List<Sotag> parseSotags(JSONObject jsonObject) {
		// Unlike the other list parsers, this returns null rather than a partial list when
		// "sotags" is missing or an element is not an object. Incomplete tags inside the array are
		// dropped because parseSotag returns null for them.
		List<Sotag> list = new ArrayList<Sotag>();
		try {
			JSONArray array = jsonObject.getJSONArray("sotags");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject oj = array.getJSONObject(i);
				Sotag model = parseSotag(oj);
				if (model != null) {
					list.add(model);
				}
			}
		} catch (Exception e) {
			list = null;
		}

		return list;
	}

	//搜索标签
	public static Sotag parseSotag(JSONObject jsonObject) {
		// Each tag needs color, name, id and type, and any one missing yields null. The JSON key
		// "id" is stored as tagid.
		Sotag sotag = new Sotag();
		try {
			sotag.setColor(jsonObject.getString("color"));
			sotag.setName(jsonObject.getString("name"));
			sotag.setTagid(jsonObject.getInt("id"));
			sotag.setType(jsonObject.getInt("type"));
		} catch (Exception e) {
			sotag = null;
		}

		return sotag;
	}
	/**
	 * Reads subjects from the "appList" key in the same shape as parseAppListTO, but with no
	 * DownloadMgr step. A failure leaves the list unset on the TO.
	 */
	public static SubjectListTO parseSubjectListTO(JSONObject jsonObject) {
		SubjectListTO subjectListTO = new SubjectListTO();
		JSONObject oj;
		try {
			subjectListTO.setAmount(jsonObject.getInt("amount"));
			List<SubjectVO> list = new LinkedList<SubjectVO>();
			JSONArray array = jsonObject.getJSONArray("appList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				oj = array.getJSONObject(i);
				SubjectVO subject = parseSubject(oj);
				if (subject != null) {
					list.add(subject);
				}
			}
			subjectListTO.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subjectListTO;
	}
	/**
	 * Never returns null. A missing field prints the stack trace and returns the object with only
	 * the fields set before it, so parseSubjectListTO keeps such entries.
	 */
	public static SubjectVO parseSubject(JSONObject jsonObject) {
		SubjectVO model = new SubjectVO();
		try {
			model.setBigpic(jsonObject.getString("bigpic"));
			model.setIntro(jsonObject.getString("intro"));
			model.setPic(jsonObject.getString("pic"));
			model.setZtname(jsonObject.getString("ztname"));
			model.setId(jsonObject.getInt("id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	/**
	 * 解析并且设置TAG
	 */
	public static QqlConfig parseQqlConfig(JSONObject jsonObject) {
		// Builds three id-to-name maps from "listtag", "toptag" and "zttag". Each map is stored on
		// the config only after its loop finishes, so a failure in "toptag" leaves the list-tag
		// map set but the top and zt maps unset. Duplicate ids keep the last name, because
		// HashMap.put replaces the earlier value.
		QqlConfig qqlConfig = new QqlConfig();
		try {
			Map<Integer, String> listtagMap = new HashMap<Integer, String>();
			JSONArray listtagArray = jsonObject.getJSONArray("listtag");
			for (int i = 0; i < listtagArray.length(); i++) {
				listtagMap.put(listtagArray.getJSONObject(i).getInt("listid"),
						listtagArray.getJSONObject(i).getString("listname"));
			}
			qqlConfig.setListtagMap(listtagMap);

			Map<Integer, String> toptagMap = new HashMap<Integer, String>();
			JSONArray toptagArray = jsonObject.getJSONArray("toptag");
			for (int i = 0; i < toptagArray.length(); i++) {
				toptagMap.put(toptagArray.getJSONObject(i).getInt("topid"),
						toptagArray.getJSONObject(i).getString("topname"));
			}
			qqlConfig.setToptagMap(toptagMap);
			
			Map<Integer, String> zttagMap = new HashMap<Integer, String>();
			JSONArray zttagArray = jsonObject.getJSONArray("zttag");
			for (int i = 0; i < zttagArray.length(); i++) {
				zttagMap.put(zttagArray.getJSONObject(i).getInt("ztid"),
						zttagArray.getJSONObject(i).getString("ztname"));
			}
			qqlConfig.setZttagMap(zttagMap);
		} catch (Exception e) {
			DebugHelper.log(e.getMessage());
		}
		return qqlConfig;
	}
}
