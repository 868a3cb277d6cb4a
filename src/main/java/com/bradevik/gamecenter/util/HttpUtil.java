/*
 * Sends HTTP requests in two ways: a shared asynchronous client with fixed headers, and blocking
 * Apache HttpClient calls that run on the caller's thread. The POST path adds screen metrics and
 * the Android version to the form parameters, sends them as UTF-8 and returns the raw response.
 * getStringFromResponse turns a 200 response into text, and the JSON helpers parse that text,
 * optionally reading from or refreshing a file cache keyed by the MD5 of the URL plus its query
 * string.
 */
package com.bradevik.gamecenter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.bradevik.gamecenter.BradevikApplication;
import com.bradevik.gamecenter.helper.DebugHelper;
import com.bradevik.gamecenter.helper.PhoneHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
    public static final AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
    static {
        mAsyncHttpClient.addHeader("Accept-Charset", "UTF-8");
        // Runs once, when the class loads, so the application instance must already exist before
        // HttpUtil is first used; the header value is never refreshed after that.
        mAsyncHttpClient.addHeader("qHeader", PhoneHelper.getHttpHeader(BradevikApplication.getInstance()));
    }

    public static HttpResponse getResponse(String url) {
        System.out.println(url);
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(request);
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Any failure, including a network error, is printed and swallowed, so the caller gets
        // null and must check for it.
        return httpResponse;
    }

    public static HttpResponse getResponse(Context context, String url, List<NameValuePair> params)
            throws Exception {
        HttpPost httpRequest = new HttpPost(url);
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        // These four entries go into the caller's own list when one is passed, so that list grows
        // on each call and getFullUrlString later sees them; a null list is replaced by a new
        // local one.
        params.add(new BasicNameValuePair("density", "" + PhoneInfoUtil.getDisplayMetrics(context).density));
        params.add(new BasicNameValuePair("widthPixels", "" + PhoneInfoUtil.getDisplayMetrics(context).widthPixels));
        params.add(new BasicNameValuePair("heightPixels", "" + PhoneInfoUtil.getDisplayMetrics(context).heightPixels));
        params.add(new BasicNameValuePair("androidVersion", "" + PhoneInfoUtil.getAndroidVersion()));

        DebugHelper.log("getResponse", "url:" + url);
        /*
         * 添加请求参数到请求对象
         */
        if (params != null) {
            for (NameValuePair nameValuePair : params) {
                DebugHelper.log("nameValuePair", nameValuePair.getName() + ":" + nameValuePair.getValue());
            }
            httpRequest.addHeader("qHeader", PhoneHelper.getHttpHeader(context));
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        }

        /*
         * 发送请求并等待响应
         */
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        // 关闭 Expect: 100-continue 请求头
        httpParams.setParameter("http.protocol.expect-continue", false);
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        return httpResponse;
    }

    /**
     * Returns null for any status other than 200 or for a missing entity, so null means no usable
     * text; a null response throws here.
     */
    public static String getStringFromResponse(HttpResponse response) throws Exception {
        String result = null;
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // 获得响应信息
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = EntityUtils.toString(entity, HTTP.UTF_8);
                DebugHelper.log("getJSONFromResponse", result);
            }

        }
        return result;
    }

    /**
     * On a network or status failure json ends up null or empty. With cached set, an empty result
     * is replaced by the stored copy and a non-empty one overwrites it, so cached data is used
     * only when the fresh fetch gives nothing. Parse failures are caught and null is returned.
     */
    public static JSONArray getJsonArrayFromUrl(Context context, String url, List<NameValuePair> params, boolean cached) {
        String json = "";
        JSONArray jObj = null;

        try {

            HttpResponse response = getResponse(context, url, params);
            json = HttpUtil.getStringFromResponse(response);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cached) {
            // When the caller passed a list, it already holds the device entries that getResponse
            // added, so the key includes them; for a null list the key is just the URL.
            String fullUrl = HttpUtil.getFullUrlString(url, params);
            String md5Key = MD5Util.md5(fullUrl);
            if (json == null || json.length() < 1) {
                String saveJson = FileUtil.get(md5Key);
                if (saveJson != null && saveJson.length() > 0) {
                    json = saveJson;
                }
            } else {
                FileUtil.put(md5Key, json);
            }
        }
        try {
            jObj = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObj;
    }

    public static JSONObject getJsonFromUrl(Context context, String url, List<NameValuePair> params, boolean cached) {
        String json = "";
        JSONObject jObj = null;

        try {

            HttpResponse response = getResponse(context, url, params);
            json = HttpUtil.getStringFromResponse(response);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cached) {
            String fullUrl = HttpUtil.getFullUrlString(url, params);
            String md5Key = MD5Util.md5(fullUrl);
            if (json == null || json.length() < 1) {
                String saveJson = FileUtil.get(md5Key);
                if (saveJson != null && saveJson.length() > 0) {
                    json = saveJson;
                }
            } else {
                FileUtil.put(md5Key, json);
            }
        }
        try {

            // A leading U+FEFF byte order mark would make JSONObject reject the text, so it is
            // removed before parsing.
            if (null != json && json.startsWith("\uFEFF")) {
                json = json.substring(1);
            }
            jObj = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jObj;
    }

    /**
     * Example: url u with a=1 and b="x y" gives u?a=1&b=x+y. A null list returns the URL
     * unchanged, while an empty list yields u? with a bare question mark.
     */
    public static String getFullUrlString(String nonQueryUrl, List<NameValuePair> params) {

        String fullUrl = nonQueryUrl;
        if (params != null) {
            String queryString = URLEncodedUtils.format(params, HTTP.UTF_8);
            fullUrl += "?" + queryString;
        }
        return fullUrl;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network reports CONNECTED; a missing service or a null array
        // gives false.
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
